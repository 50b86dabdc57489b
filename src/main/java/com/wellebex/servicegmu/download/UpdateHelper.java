package com.wellebex.servicegmu.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.wellebex.gmubase.utils.SharedPreferencesManager;

/**
 * 安装包下载的状态：系统下载管理器是否可用、本应用记录的下载任务id、已下载的安装包是否可装
 */
public class UpdateHelper {

    /**
     * Shared with DownloadUtils.startDownload, which writes the id under this key.
     */
    static final String KEY_DOWNLOAD_ID = "downloadId";
    private static final String DOWNLOADS_PACKAGE = "com.android.providers.downloads";

    /**
     * @return 系统下载管理器没有被停用
     */
    public static boolean checkDownloadState(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOADS_PACKAGE);
            // DEFAULT and ENABLED both pass. Only the three disabled states block the download.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // 没有这个包名的下载程序：交给DownloadManager自己处理
            return true;
        }
    }

    /**
     * 提示下载管理器已停用，可去设置中启用
     */
    public static void showDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("系统下载管理器已被停用，请启用后再更新")
                .setPositiveButton("去启用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This opens the details screen of the download provider, where the user
                        // can enable it again. NEW_TASK allows a non-Activity context.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + DOWNLOADS_PACKAGE));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * @return 最近一次开始的下载任务id，没有时为-1
     */
    public static long getLocalDownloadId(Context context) {
        // Reads the preference file of SharedPreferencesManager directly. The result is -1 when no
        // download has been started.
        return context.getSharedPreferences(SharedPreferencesManager.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_DOWNLOAD_ID, -1);
    }

    /**
     * @return path处的安装包是本应用、且版本比已安装的新
     */
    public static boolean compare(Context context, String path) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo apkInfo = packageManager.getPackageArchiveInfo(path, 0);
        // Null archive info means the file is not a readable package. An archive for another
        // package is rejected as well.
        if (apkInfo == null || !context.getPackageName().equals(apkInfo.packageName)) {
            return false;
        }
        try {
            // An equal versionCode returns false, so the same version is never offered as an
            // upgrade.
            return apkInfo.versionCode > packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
