package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

/**
 * 图片工具
 */
public class ImageTool {

    /**
     * @return 解码后的图片，数据无效时为null
     */
    public static Bitmap base64ToBitmap(String base64) {
        // Invalid Base64 throws IllegalArgumentException. Bytes that are not an image make
        // decodeByteArray return null.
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

    /**
     * 下载图片；在工作线程中下载并等待其结束，主线程也可调用
     *
     * @return 图片，下载或解码失败时为null
     */
    public static Bitmap getImageFromUrl(final String url) {
        // A one-element array carries the result out, because the anonymous Runnable can only
        // capture final locals.
        final Bitmap[] bitmap = new Bitmap[1];
        // Network access on the main thread throws NetworkOnMainThreadException, so the download
        // runs on a worker thread. join still blocks the caller for the whole download.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        bitmap[0] = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and null is usually returned, while the worker keeps
            // running.
            Thread.currentThread().interrupt();
        }
        return bitmap[0];
    }

    /**
     * @return 当前界面的截图
     */
    public static Bitmap getScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // The view must already be laid out. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
