package com.wellebex.imageacquisition.mutilimagechoose.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LightResourcePathUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 图片信息的回调
     */
    public interface ImageInfoCallback {
        void onSuccess(JSONObject resultData);

        void onFailed(String errCode, String errMessage);
    }

    /**
     * @param src 轻资源路径或文件路径
     * @return {width, height, type(如"jpeg"), path}
     */
    public static void getImageInfo(String src, ImageInfoCallback callback) {
        String path = LightResourcePathUtils.isLightResourcePath(src) ? GmuUtils.getLightResourceFilePath(src) : src;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated, so decodeFile returns null and the
        // results land in options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file leaves no size or mime type. The mime type is needed
        // below, so its absence also counts as not found.
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outMimeType == null) {
            callback.onFailed("10004", "API内部错误:未找到图片");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("width", options.outWidth);
            result.put("height", options.outHeight);
            // This drops the "image/" prefix, e.g. "image/jpeg" becomes "jpeg".
            result.put("type", options.outMimeType.substring(6));
            // The caller's src is returned, not the resolved file path, so a light resource path
            // comes back as given.
            result.put("path", src);
            callback.onSuccess(result);
        } catch (JSONException e) {
            callback.onFailed("10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * @return 图片，文件不存在或无法解码时为null
     */
    public static Bitmap getBitmapByPath(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static boolean isEmptyBitmap(Bitmap bitmap) {
        return bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }

    /**
     * 按文件头判断图片类型
     *
     * @return 0未知(或无法读取)，1 PNG，2 JPEG，3 WEBP，4 GIF
     */
    public static int getImageType(File file) {
        byte[] head = new byte[12];
        try {
            InputStream in = new FileInputStream(file);
            try {
                // A file shorter than the 12 header bytes is reported as unknown.
                if (in.read(head) < head.length) {
                    return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
        String ascii = new String(head, 0, 12, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("\u0089PNG")) {
            return 1;
        } else if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
            return 2;
        } else if (ascii.startsWith("RIFF") && ascii.endsWith("WEBP")) {
            return 3;
        } else if (ascii.startsWith("GIF8")) {
            return 4;
        }
        return 0;
    }

    /**
     * @return 缩放为width x height的图片
     */
    public static Bitmap compressBySize(Bitmap src, int width, int height, boolean recycle) {
        Bitmap result = Bitmap.createScaledBitmap(src, width, height, true);
        // createScaledBitmap can return src itself when the size is unchanged, and recycling it
        // then would break the result.
        if (recycle && result != src) {
            src.recycle();
        }
        return result;
    }

    /**
     * 按格式和质量把图片写入文件
     */
    public static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality, boolean recycle) {
        // An empty bitmap is rejected without being recycled.
        if (isEmptyBitmap(bitmap)) {
            return false;
        }
        boolean saved = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                saved = bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When asked, the bitmap is recycled even if compress or the write failed.
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return saved;
    }

    public static Bitmap base64ToBitmap(String base64) {
        return ImageTool.base64ToBitmap(base64);
    }
}
