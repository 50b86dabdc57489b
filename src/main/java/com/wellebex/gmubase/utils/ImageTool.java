package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.InputStream;

/**
 * 图片工具
 */
public class ImageTool {

    /**
     * @return 解码后的图片，数据无效时为null
     */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @param name gmu/gmu_icon下的图片名，可不带.png
     * @return 图片，没有时为null
     */
    public static Bitmap getImageFromGmuIconFolder(Context context, String name) {
        String file = GmuUtils.constructAssetName("gmu/gmu_icon/") + (name.endsWith(".png") ? name : name + ".png");
        try {
            InputStream in = context.getAssets().open(file);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
