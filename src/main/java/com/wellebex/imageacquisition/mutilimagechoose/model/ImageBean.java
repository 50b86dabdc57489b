package com.wellebex.imageacquisition.mutilimagechoose.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;

/**
 * 选中的一张图片，path为其Uri字符串
 */
public class ImageBean {

    private final String path;

    public ImageBean(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return 图片，读不到时为null
     */
    public Bitmap getBitmap() {
        // path must be a Uri string. The result is null when no file path can be resolved.
        return ImageUtils.getBitmapByPath(getRealPathFromUri(HybridCore.getInstance().getContext(), Uri.parse(path)));
    }

    /**
     * @return Uri对应的文件路径：file的路径，content的媒体库_data列；没有时为null
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A Uri without a scheme is treated as a plain file path, e.g. "/sdcard/a.jpg".
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is used, and its _data value may itself be null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
