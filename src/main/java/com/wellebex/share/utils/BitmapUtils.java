/*
 * Converts, scales and saves Android bitmaps for sharing. getThumbBitmap fits a bitmap inside a
 * width-by-height box while keeping its aspect ratio. getZoomImage(bitmap, totalSize) measures the
 * PNG byte size through bitmapToByteArray and keeps rescaling through the matrix overload of
 * getZoomImage until that size is at or under the limit. saveBitmapToFile writes a PNG file, and
 * getScreenShot hands off to ImageTool. The scaling and conversion methods return null for a null
 * or recycled bitmap.
 */
package com.wellebex.share.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.wellebex.gmubase.utils.ImageTool;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * fun：bitmap相关操作
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * 获取界面截图的Bitmap
     *
     * @param activity 要截图的Activity
     * @return bitmap
     */
    public static Bitmap getScreenShot(Activity activity) {
        return ImageTool.getScreenShot(activity);
    }

    /**
     * 将指定bitmap保存到指定文件
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from opening, compressing, flushing or closing the file, including a
            // null bitmap, is printed and reported as false.
            return false;
        }
    }

    /**
     * 生成指定宽高的缩略图，等比例压缩图片
     *
     * @return 指定尺寸图片的bitmap
     */
    public static Bitmap getThumbBitmap(Bitmap bitmap, int width, int height, boolean isNeedRecycle) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        if (width <= 0 || height <= 0) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // 判断是以宽为缩放比例还是以高为缩放比例
        if (1.0 * bitmapWidth / width > 1.0 * bitmapHeight / height) {
            // The width ratio is larger, so width limits the size and height is derived from it.
            // For example, 1000x500 into 200x200 gives ratios 5 and 2.5, so height = 500*200/1000
            // = 100 and the thumb is 200x100.
            height = (int) (1.0 * bitmapHeight * width / bitmapWidth);
        } else {
            // Height limits the size, or the ratios are equal. For example, 500x1000 into 200x200
            // gives width = 500*200/1000 = 100, so the thumb is 100x200.
            width = (int) (1.0 * bitmapWidth * height / bitmapHeight);
        }

        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (isNeedRecycle) {
            // The source is recycled only after createScaledBitmap has read it, so the thumb is
            // unaffected.
            bitmap.recycle();
        }

        return thumb;
    }

    /**
     * 缩放图片大小 主要用于缩放竖版/横版长截图
     * 如果只是压缩分享的缩略图，请使用 {@link #getThumbBitmap(Bitmap, int, int, boolean)}方法
     *
     * @param bitmap    原始bitmap
     * @param totalSize 压缩后要求的图片限制大小
     */
    public static Bitmap getZoomImage(Bitmap bitmap, double totalSize) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        // The size is in kilobytes and uses integer division before widening to double, so 100000
        // bytes count as 97.
        double currentSize = bitmapToByteArray(bitmap, false).length / 1024;
        double rate;
        while (currentSize > totalSize) {
            // Pixel count scales with the square of the side length, so each side is divided by
            // sqrt(rate). For example, 400 KB against a 100 KB limit gives rate 4, which halves
            // both sides. PNG size does not track pixel count exactly, so the loop measures again
            // after each pass.
            rate = currentSize / totalSize;

            double width = bitmap.getWidth() / Math.sqrt(rate);
            double height = bitmap.getHeight() / Math.sqrt(rate);

            bitmap = getZoomImage(bitmap, width, height);

            currentSize = bitmapToByteArray(bitmap, false).length / 1024;
        }

        return bitmap;
    }

    /**
     * 通过矩阵方式缩放图片
     *
     * @param bitmap 原bitmap
     * @param width  压缩后宽
     * @param height 压缩后高
     * @return 压缩后bitmap
     */
    public static Bitmap getZoomImage(Bitmap bitmap, double width, double height) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        if (width <= 0 || height <= 0) {
            return null;
        }

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // The two axes get independent factors, so the target width and height alone decide the
        // result's aspect ratio.
        matrix.postScale((float) width / bitmapWidth, (float) height / bitmapHeight);

        // Takes the whole source area, applies the matrix and filters while scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, (int) bitmapWidth, (int) bitmapHeight, matrix, true);
    }

    /**
     * bitmap转byte数组,主要用于显示图片
     * 如果要保存图片,请使用{@link #saveBitmapToFile(Bitmap, String)}
     *
     * @param bitmap        原始bitmap
     * @param isNeedRecycle 是否需要回收
     * @return 转换后的字节数组
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean isNeedRecycle) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        //转换为png格式输出,所以quality在这里无效
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        if (isNeedRecycle) {
            // Recycling is safe here because compress has already written the bytes into the
            // stream.
            bitmap.recycle();
        }

        byte[] results = bos.toByteArray();

        try {
            // Closing a ByteArrayOutputStream has no effect; the byte array is already copied out.
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }
}
