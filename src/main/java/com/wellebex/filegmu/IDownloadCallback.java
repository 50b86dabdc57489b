package com.wellebex.filegmu;

import org.json.JSONObject;

/**
 * 下载任务(DownloadAsyncTask)的进度回调
 */
public interface IDownloadCallback {
    void onHeaderReceived(String taskId, JSONObject headers);

    /**
     * done and total are longs, so sizes past 2 GB fit.
     */
    void onProgressUpdate(String taskId, long done, long total);

    /**
     * @param path 下载文件的轻资源地址，失败时为""
     */
    void onFinish(String taskId, int statusCode, int errorCode, String errorMsg, String path);
}
