package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载中对话框（一次只显示一个）
 */
public class DialogUtils {

    private static DialogUtils sInstance;

    private Dialog mDialog;

    public static synchronized DialogUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DialogUtils();
        }
        return sInstance;
    }

    /**
     * The previous dialog is closed first, even when the new activity is unusable, so at most one
     * dialog is ever showing.
     */
    public void showDialog(Activity activity) {
        dismissDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(new ProgressBar(activity));
        // The back key cannot close it, so dismissDialog must be called. Until then the dialog
        // keeps a reference to the activity.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
