package com.wellebex.gmubase.utils;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.logcollector.upload.URLWrappers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 从兜底地址恢复离线包中缺失或损坏的文件
 */
public class ResourceReCoverUtil {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    /**
     * @return 远程资源的内容流(GET)
     */
    public static InputStream getRemoteUrlResource(String url) throws IOException {
        HttpURLConnection connection = new URLWrappers(url).openConnection(HybridCore.getInstance().getContext(), "GET",
                TIMEOUT, TIMEOUT, null, null, true, null, null, null);
        if (connection == null) {
            throw new IOException("can't open " + url);
        }
        // The caller owns the returned stream and must close it.
        return connection.getInputStream();
    }

    /**
     * 下载remoteUrl覆盖本地文件
     *
     * @return 本地文件路径，失败时为""
     */
    public static String reCoverFileSync(String remoteUrl, String localFilePath) {
        try {
            GmuUtils.writeStreamToFile(getRemoteUrlResource(remoteUrl), new File(localFilePath));
            return localFilePath;
        } catch (Exception e) {
            LogUtils.e("ResourceReCoverUtil", "recover " + localFilePath + " from " + remoteUrl + " failed: " + e);
            // Deletes any partly written file so a broken copy is not left as if recovered.
            new File(localFilePath).delete();
            // "" rather than null, so callers test with isEmpty.
            return "";
        }
    }

    /**
     * 在新线程中恢复，结果交给listener
     */
    public static void reCoverFileAsync(final String remoteUrl, final String localFilePath, final IInterceptListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = reCoverFileSync(remoteUrl, localFilePath);
                if (listener != null) {
                    // Runs on the worker thread, not the main thread; path is "" on failure.
                    listener.onRecovered(path);
                }
            }
        }).start();
    }
}
