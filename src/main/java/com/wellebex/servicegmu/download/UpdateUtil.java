/*
 * Starts the download of an installation package through DownloadUtils, and is held as a lazily
 * created singleton. download records the file name and URL first, so ProgressDialogActivity's
 * retry can read them back even when a check stops the call. It then saves the name to shared
 * preferences and, if an earlier task id is stored, looks up that task's status before starting a
 * new task.
 */
package com.wellebex.servicegmu.download;

import android.app.DownloadManager;
import android.content.Context;

import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.update.IUpdateStartCallBack;

/**
 * 下载安装包用的类
 */
public class UpdateUtil {


    public String getmApkName() {
        return mApkName;
    }

    public void setmApkName(String mApkName) {
        this.mApkName = mApkName;
    }

    /**
     * Public as well as exposed through the accessors; every download call overwrites it.
     */
    public String mApkName;

    public String getMurl() {
        return murl;
    }

    public void setMurl(String murl) {
        this.murl = murl;
    }

    public String murl;

    /**
     * The holder class is loaded, and the instance built, on the first getInstance call; JVM class
     * initialisation ensures only one instance is created.
     */
    private static class SingHolder
    {
        private static UpdateUtil INSTANCE = new UpdateUtil();
    }

    public static UpdateUtil getInstance()
    {
        return SingHolder.INSTANCE;
    }
    private UpdateUtil()
    {

    }
    /**
     * 开始下载
     * @param context   上下文
     * @param url       下载地址
     * @param apkName   下载的文件名
     */
    public void download(Context context,String url,String apkName,IUpdateStartCallBack callBack){

        setmApkName(apkName);
        setMurl(url);

        // If UpdateHelper reports that downloading is not possible, it shows its dialog and no
        // task starts; the name and URL are already stored, but the apkName preference is not.
        if(!UpdateHelper.checkDownloadState(context)){
            UpdateHelper.showDialog(context);
            return;
        }

        SharedPreferencesManager.setPreferenceValue("apkName", apkName);
        long localDownloadId = UpdateHelper.getLocalDownloadId(context);
        // -1 means there is no earlier task. Every status leads to a new download, and only a
        // completed task is removed from DownloadManager first.
        if (localDownloadId != -1) {
            int downloadStatus = DownloadUtils.getInstance().getDownloadStatus(context, localDownloadId);
            switch (downloadStatus) {
                case DownloadManager.STATUS_FAILED:
                    startDownload(context, url, apkName,callBack);
                    break;
                case DownloadManager.STATUS_PAUSED:
                    startDownload(context, url, apkName,callBack);

                    break;
                case DownloadManager.STATUS_PENDING:
                    startDownload(context, url, apkName,callBack);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    startDownload(context, url, apkName,callBack);

                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 已下载完成的任务先移除，再重新下载
                    DownloadUtils.getInstance().getDownloadManager(context).remove(localDownloadId);
                    startDownload(context, url, apkName,callBack);
                    break;
                default:
                    startDownload(context, url, apkName,callBack);
                    break;
            }
        } else {
            startDownload(context, url, apkName,callBack);
        }



    }

    /**
     * 开始下载
     */
    public void startDownload(Context context,  String url, String apkName, IUpdateStartCallBack callBack) {
        // Passes the callback straight to DownloadUtils along with the other arguments.
        DownloadUtils.getInstance().startDownload(context, url, apkName, callBack);
    }


}
