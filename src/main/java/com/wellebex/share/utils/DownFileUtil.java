package com.wellebex.share.utils;

import android.os.Handler;

import com.wellebex.filegmu.IFileDownloadCallback;
import com.wellebex.filegmu.utils.FileUtiles;

/**
 * 下载在线文件（分享文件用），由文件模块的FileUtiles完成；请求在工作线程中进行
 */
public class DownFileUtil {

    /**
     * @return 服务端给的文件名（带扩展名），取不到时为""
     */
    public static String getReallyFileName(final String url) {
        final FileUtiles fileUtiles = new FileUtiles();
        // The lookup runs on a separate thread, and join below blocks the caller until it ends.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fileUtiles.getReallyFileName(url);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The name read next may not have been set yet.
            Thread.currentThread().interrupt();
        }
        // Read after join, so whatever the worker thread set is visible here.
        return fileUtiles.getPreviewFileName();
    }

    /**
     * 下载到savePath，成功后把保存路径放在Message.obj中发给handler
     */
    public static void downloadFileFromServer(final String url, final String savePath, final Handler handler) {
        final FileUtiles fileUtiles = new FileUtiles();
        fileUtiles.setFileDownloadCallback(new IFileDownloadCallback() {
            @Override
            public void onDownloadProcess(int currentSize, int totalSize, boolean finish) {
            }

            @Override
            public void onDownloadFinish(boolean success, String message, String filePath) {
                // Failures send nothing to handler.
                if (success) {
                    // what is 0, and obj is the saved file path.
                    handler.sendMessage(handler.obtainMessage(0, filePath));
                }
            }

            @Override
            public void onDownloadFail(String errorCode, String message) {
            }
        });
        // Returns immediately. The callback runs on this download thread, and handler delivers on
        // its own looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileUtiles.downloadFile(url, savePath);
            }
        }).start();
    }
}
