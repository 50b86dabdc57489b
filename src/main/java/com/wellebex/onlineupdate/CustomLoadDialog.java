package com.wellebex.onlineupdate;

import android.app.Dialog;

/**
 * 安装包下载中的加载框；下载完成时由DownloadReceiver关闭
 */
public class CustomLoadDialog {

    private static Dialog sDialog;

    public static void dismisDialog() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        // The field is cleared even when the dialog is not showing, so repeated calls do nothing.
        sDialog = null;
    }
}
