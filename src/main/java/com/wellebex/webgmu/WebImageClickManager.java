package com.wellebex.webgmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.ImageTool;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * web页面中的图片操作：先加载图片（http(s)地址或base64）确认有效，再弹出图片的操作菜单
 */
public class WebImageClickManager {

    /**
     * 图片加载的结果
     */
    public interface ValidInterface {
        /**
         * @param bitmap 加载出的图片，地址或数据无效时为null
         */
        void getResult(Bitmap bitmap);
    }

    /**
     * Shared by all pages. sBitmap holds the result of whichever load finished last, and
     * ImageClick saves that one.
     */
    private static ValidInterface sValidInterface;
    private static Bitmap sBitmap;

    public static void setValidInterface(ValidInterface validInterface) {
        sValidInterface = validInterface;
    }

    /**
     * 在后台加载图片：http(s)地址下载，否则按base64解码（可带data:...;base64,前缀）；结果在主线程交给ValidInterface
     */
    public static void validUrl(final String image) {
        // Read once here, so a listener set later does not get this result.
        final ValidInterface validInterface = sValidInterface;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because a network read on it would throw.
                final Bitmap bitmap = load(image);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sBitmap = bitmap;
                        if (validInterface != null) {
                            validInterface.getResult(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap load(String image) {
        try {
            // Only these lowercase prefixes count as links. Everything else is taken as base64.
            if (image.startsWith("http://") || image.startsWith("https://")) {
                InputStream in = new URL(image).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            // Without a comma, indexOf gives -1 and the whole string is decoded.
            // "data:image/png;base64,AAAA" decodes "AAAA".
            return ImageTool.base64ToBitmap(image.substring(image.indexOf(",") + 1));
        } catch (Exception e) {
            // Any failure, including a null image, yields a null bitmap.
            return null;
        }
    }

    /**
     * 在当前页面弹出最近加载的图片的操作菜单：保存图片到相册
     */
    public static void ImageClick(JSONObject params) {
        final Activity activity = PageManager.getInstance().getCurrentActivity();
        // A null bitmap makes compress throw, and the catch turns that into the failure toast.
        final Bitmap bitmap = sBitmap;
        new AlertDialog.Builder(activity).setItems(new String[]{"保存图片"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean saved = false;
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, "image_" + System.currentTimeMillis() + ".png");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    OutputStream out = activity.getContentResolver().openOutputStream(uri);
                    try {
                        // PNG is lossless, so the quality value 100 has no effect.
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(activity, saved ? "图片已保存到相册" : "图片保存失败", Toast.LENGTH_SHORT).show();
            }
        }).setNegativeButton("取消", null).show();
    }
}
