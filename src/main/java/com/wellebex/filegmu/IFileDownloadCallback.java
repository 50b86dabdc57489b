package com.wellebex.filegmu;

/**
 * FileUtiles下载、预览的回调
 */
public interface IFileDownloadCallback {
    /**
     * Sizes are ints here, unlike IDownloadCallback, so they stop near 2 GB.
     */
    void onDownloadProcess(int currentSize, int totalSize, boolean finish);

    void onDownloadFinish(boolean success, String message, String filePath);

    void onDownloadFail(String errorCode, String message);
}
