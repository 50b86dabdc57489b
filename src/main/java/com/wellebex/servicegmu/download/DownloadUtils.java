package com.wellebex.servicegmu.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.update.IUpdateStartCallBack;

/**
 * 用系统DownloadManager下载安装包(记下任务id)，下载完成后安装
 */
public class DownloadUtils {

    private static final String TAG = "DownloadUtils";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * The polling interval of reportProgress, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static final DownloadUtils INSTANCE = new DownloadUtils();

    public static DownloadUtils getInstance() {
        return INSTANCE;
    }

    public DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * @return 下载任务的状态(DownloadManager.STATUS_*)，没有该任务时为-1
     */
    public int getDownloadStatus(Context context, long downloadId) {
        Cursor cursor = getDownloadManager(context).query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return -1;
        }
        try {
            // A query with no row, as for a removed task, gives -1, the same as a null cursor.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return 下载任务保存到的文件，没有该任务时为null
     */
    public Uri getDownloadUri(Context context, long downloadId) {
        Cursor cursor = getDownloadManager(context).query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return null;
        }
        try {
            // COLUMN_LOCAL_URI stays null until the task has a local file.
            String localUri = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
            return localUri == null ? null : Uri.parse(localUri);
        } finally {
            cursor.close();
        }
    }

    /**
     * 把安装包下载到公共下载目录，记下任务id
     *
     * @return 任务id
     */
    public long startDownload(Context context, String url, String apkName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(apkName);
        request.setMimeType(APK_MIME_TYPE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        long downloadId = getDownloadManager(context).enqueue(request);
        // installAPK reads this id through getLocalDownloadId. Each new download overwrites it, so
        // only the latest download can be installed.
        SharedPreferencesManager.setPreferenceValue(UpdateHelper.KEY_DOWNLOAD_ID, downloadId);
        return downloadId;
    }

    /**
     * 开始下载并打开进度页面；callBack(可为null)收到进度(0到1)和失败
     */
    public void startDownload(Context context, String url, String apkName, IUpdateStartCallBack callBack) {
        long downloadId = startDownload(context, url, apkName);
        ProgressDialogActivity.openDialogPage(context, downloadId);
        if (callBack != null) {
            // The polling Runnable keeps only the application context, not the calling Activity.
            reportProgress(context.getApplicationContext(), downloadId, callBack);
        }
    }

    /**
     * 定期查询下载任务，进度变化时回调，直到下载完成、失败或任务被移除
     */
    private void reportProgress(final Context context, final long downloadId, final IUpdateStartCallBack callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // Starting at -1 makes the first poll always report, even a progress of 0.
            private float mProgress = -1;

            @Override
            public void run() {
                int status = -1;
                long bytesSoFar = 0;
                long totalBytes = 0;
                Cursor cursor = getDownloadManager(context).query(new DownloadManager.Query().setFilterById(downloadId));
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    }
                    cursor.close();
                }
                // -1 means the task was removed or has no row. The failure is reported once, and
                // polling stops.
                if (status == -1 || status == DownloadManager.STATUS_FAILED) {
                    callBack.updateFail("10004", "API内部错误:安装包下载失败");
                    return;
                }
                // For example, 2500000 of 10000000 bytes gives 0.25. An unknown total of 0 or less
                // gives 0, and success gives 1 even if the byte counts are missing.
                float progress = status == DownloadManager.STATUS_SUCCESSFUL ? 1 : totalBytes > 0 ? (float) bytesSoFar / totalBytes : 0;
                // Only changed values are reported, so a pending or paused task does not repeat
                // the same progress.
                if (progress != mProgress) {
                    mProgress = progress;
                    callBack.updateProgress(progress);
                }
                // Polling continues while the task is pending, running or paused, and stops only
                // on success, failure or removal.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    handler.postDelayed(this, PROGRESS_INTERVAL);
                }
            }
        });
    }

    /**
     * 安装最近一次下载完成的安装包
     */
    public void installAPK(Context context) {
        // DownloadManager returns null here unless the task finished successfully, including when
        // no id was saved (-1).
        Uri apk = getDownloadManager(context).getUriForDownloadedFile(UpdateHelper.getLocalDownloadId(context));
        if (apk == null) {
            LogUtils.e(TAG, "no downloaded apk to install");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apk, APK_MIME_TYPE);
        // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
