package com.wellebex.servicegmu.download;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 安装包下载进度框
 */
public class DownloadProgressDialog extends ProgressDialog {

    /**
     * Behaves exactly as ProgressDialog.
     */
    public DownloadProgressDialog(Context context) {
        super(context);
    }
}
