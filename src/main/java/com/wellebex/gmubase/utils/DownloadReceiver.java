/*
 * Reacts to DownloadManager broadcasts. When a download completes, it installs the APK only if the
 * finished id equals the id stored by UpdateHelper. It then checks the stored "updateType" and,
 * for "force", dismisses the loading dialog and ends the process, whether or not the ids matched.
 * A notification click opens the system downloads list.
 */
package com.wellebex.gmubase.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellebex.onlineupdate.CustomLoadDialog;
import com.wellebex.servicegmu.download.DownloadUtils;
import com.wellebex.servicegmu.download.UpdateHelper;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 下载完成后的广播
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // 下载成功后的被下载文件id
            long downloadApkId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            long localDownloadId = UpdateHelper
                    .getLocalDownloadId(context);
            // 此处可以对应用的所有下载进行判断，根据downloadApkId来进行安装或其他操作
            if (downloadApkId == localDownloadId) {
                DownloadUtils.getInstance().installAPK(context);
            }

            String updateType = SharedPreferencesManager.getStringPreferenceSaveValue("updateType");
            if ("force".equals(updateType)) {
                CustomLoadDialog.dismisDialog();
                System.exit(0);
            }
        } else if (intent.getAction().equals(
                DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Intent viewDownloadIntent = new Intent(
                    DownloadManager.ACTION_VIEW_DOWNLOADS);
            // A new task is required because a receiver's context is not an Activity.
            viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }

    }

}
