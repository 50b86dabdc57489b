/*
 * Starts or resumes an app-update download through a lazy-holder singleton. download first makes
 * sure the system download component is enabled, otherwise it shows a prompt. It then looks at the
 * download id saved by UpdateHelper: with none saved (-1) it starts a new download. For a saved
 * id, its DownloadManager status decides whether to wait, install, or download again.
 */
package com.wellebex.gmubase.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.wellebex.servicegmu.download.DownloadUtils;
import com.wellebex.servicegmu.download.UpdateHelper;

public class UpdateUtil {

    private UpdateUtil() {
    }

    public static UpdateUtil getInstance() {
        return SingHolder.INSTANCE;
    }

    /**
     * The nested holder class creates the instance the first time getInstance reads it.
     */
    private static class SingHolder {
        private static UpdateUtil INSTANCE = new UpdateUtil();
    }


    /**
     * 开始下载安装包
     *
     * @param context Context
     * @param url     下载地址
     * @param titleName  安装包名称
     */
    public void download(Context context, String url, String titleName) {
        // 1. 检测 DownloadManager 应用程序是否已启用
        if (!UpdateHelper.checkDownloadState(context)) {
            // 未启用时弹出提示
            UpdateHelper.showDialog(context);
        } else {
            long downloadId = UpdateHelper.getLocalDownloadId(context);
            if (downloadId != -1) {
                int status = DownloadUtils.getInstance().getDownloadStatus(context, downloadId);
                switch (status) {
                    // Paused, pending and running downloads are left alone, so no second download
                    // of the same package starts.
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // 已经下载完成的
                        Uri uri = DownloadUtils.getInstance().getDownloadUri(context,
                                downloadId);
                        // A finished file matching the expected package is installed at once;
                        // otherwise the old entry is removed and a new download starts. A null uri
                        // skips removal and downloads again directly.
                        if (uri != null) {
                            // 先判断本地文件信息是否和实际想下载文件相同
                            boolean flag = UpdateHelper.compare(context, uri.getPath());
                            if (flag) {
                                // 说明已经下载过该文件了。
                                DownloadUtils.getInstance().installAPK(context);
                                return;
                            }
                            // 删除老版本文件，重新下载
                            DownloadUtils.getInstance().getDownloadManager(context)
                                    .remove(downloadId);
                        }
                        startDownload(context, url, titleName);
                        break;
                    // Failed downloads restart; any other status code does nothing.
                    case DownloadManager.STATUS_FAILED:
                        // 下载失败，重新下载
                        startDownload(context, url, titleName);
                        break;
                }

            } else {
                startDownload(context, url, titleName);
            }
        }

    }


    public void startDownload(Context context, String url, String titleName) {
        DownloadUtils.getInstance().startDownload(context, url, titleName);
    }

}
