package com.wellebex.share.utils;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 下载在线文件（分享文件用）；请求在工作线程中进行
 */
public class DownFileUtil {

    /**
     * @return 服务端给的文件名（Content-Disposition），没有时取URL路径的最后一段
     */
    public static String getReallyFileName(final String url) {
        final String[] name = {""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.connect();
                    conn.getResponseCode();
                    String filename = conn.getHeaderField("Content-Disposition");
                    if (!TextUtils.isEmpty(filename)) {
                        filename = URLDecoder.decode(filename, "UTF-8");
                        for (String str : filename.split(";")) {
                            if (str.contains("filename")) {
                                if (str.contains("*=")) {
                                    filename = str.split("'")[2];
                                } else {
                                    filename = str.substring(str.lastIndexOf("=") + 1);
                                    if (filename.startsWith("\"")) {
                                        filename = filename.substring(1, filename.lastIndexOf('"'));
                                    }
                                }
                            }
                        }
                    } else {
                        filename = conn.getURL().getPath();
                    }
                    name[0] = filename.substring(filename.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    name[0] = Uri.parse(url).getLastPathSegment();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return name[0];
    }

    /**
     * 下载到savePath，成功后把保存路径放在Message.obj中发给handler
     */
    public static void downloadFileFromServer(final String url, final String savePath, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    InputStream is = conn.getInputStream();
                    new File(savePath).getParentFile().mkdirs();
                    OutputStream fos = new FileOutputStream(savePath);
                    byte[] buf = new byte[64 * 1024];
                    int length;
                    while ((length = is.read(buf)) != -1) {
                        fos.write(buf, 0, length);
                    }
                    fos.close();
                    is.close();
                    handler.sendMessage(handler.obtainMessage(0, savePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
