package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 屏幕工具：屏幕宽度，整屏置灰
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 把view（通常是DecorView）显示为灰度
     */
    public static void openGray(View view) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to its grey value.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // A hardware layer with this paint filters the whole view tree at once; it replaces any
        // layer type set before.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    public static void closeGray(View view) {
        // Dropping the layer also drops its paint, undoing openGray.
        view.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * 读取保存的置灰状态(isScreenGray)，为"true"时把view置灰
     */
    public static void isOpenGray(final View view) {
        MultiProcessConfigHelper.readConfig(HybridCore.getInstance().getContext(), new MultiProcessConfigHelper.OnConfigReadListener() {
            @Override
            public void onConfigRead(String[] values) {
                // values[0] belongs to the single key asked for; only the exact string "true"
                // turns gray.
                if ("true".equals(values[0])) {
                    openGray(view);
                }
            }
        }, "isScreenGray");
    }
}
