package com.wellebex.imageacquisition;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * 把图片存入系统相册（外部存储的Pictures目录，并通知媒体库）
 */
public class ImageSaveManager {

    /**
     * @param image 轻资源路径，或图片的Base64（可带"data:image/...;base64,"头）
     */
    public static void saveImageToGallery(Activity activity, String image, IPluginCallback callback) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // No extension yet, because it depends on the detected type below.
        File file = new File(dir, "IMG_" + System.currentTimeMillis());
        try {
            if (LightResourcePathUtils.isLightResourcePath(image)) {
                File source = new File(GmuUtils.getLightResourceFilePath(image));
                if (!source.exists()) {
                    if (callback != null) {
                        // 10004: the light resource file does not exist.
                        callback.sendFailInfoJavascript(null, "10004", "API内部错误:图片不存在");
                    }
                    return;
                }
                GmuUtils.writeStreamToFile(new FileInputStream(source), file);
            } else {
                // Drops everything up to the first comma. Example: "data:image/png;base64,AAAA"
                // becomes "AAAA".
                Base64Utils.decodeToFile(file.getPath(), image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image);
            }
        } catch (Exception e) {
            // The partly written file is removed before reporting.
            file.delete();
            if (callback != null) {
                callback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            return;
        }
        int type = ImageUtils.getImageType(file);
        // Type 0 means the content was not recognized as an image, so the file is removed.
        if (type == 0) {
            file.delete();
            if (callback != null) {
                callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[image]不是图片");
            }
            return;
        }
        // The type indexes the extension: 1 .png, 2 .jpg, 3 .webp, 4 .gif.
        File named = new File(file.getPath() + new String[]{"", ".png", ".jpg", ".webp", ".gif"}[type]);
        file.renameTo(named);
        // Scanning makes the new file appear in the system gallery.
        MediaScannerConnection.scanFile(activity, new String[]{named.getAbsolutePath()}, null, null);
        if (callback != null) {
            callback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }
}
