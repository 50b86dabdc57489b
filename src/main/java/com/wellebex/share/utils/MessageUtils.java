package com.wellebex.share.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 统一的消息提示封装类
 */
public class MessageUtils {

    /**
     * Only one dialog is tracked at a time. It is cleared by the button's click handler, or before
     * the next dialog once it is no longer showing or its activity has finished.
     */
    private static AlertDialog mAlertDialog;

    /**
     * 显示toast
     *
     * @param context 上下文
     * @param text    文本内容
     */
    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 20);
        toast.show();
    }

    /**
     * 显示只有按钮的对话框，按钮的提示内容要手动指定
     *
     * @param context       上下文
     * @param message       提示信息
     * @param listener      按钮被点击后的监听
     * @param title         标题
     * @param buttonMessage 按钮消息
     */
    public static void showDialog(Context context, String message, final DialogInterface.OnClickListener listener, String title, String buttonMessage) {
        if (mAlertDialog != null) {
            Activity owner = mAlertDialog.getOwnerActivity();
            if (!mAlertDialog.isShowing() || (owner != null && ActivityUtils.isActivityFinished(owner))) {
                mAlertDialog = null;
            }
        }
        //检测当前的Activity是否已经销毁
        if (mAlertDialog != null || ActivityUtils.isActivityFinished(context)) {
            // A dialog is skipped while another tracked one is still showing, or when the
            // context's activity is finishing.
            return;
        }

        //弹出一个自定义等级的alertDialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(title).setMessage(message);
        alertDialog.setNegativeButton(buttonMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reference is cleared before the caller's listener runs, so the listener may
                // open a new dialog.
                mAlertDialog = null;
                dialog.dismiss();
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        });
        // The dialog cannot be cancelled, so the button is the only way for the user to close it.
        alertDialog.setCancelable(false);
        mAlertDialog = alertDialog.show();
        mAlertDialog.setCanceledOnTouchOutside(false);
    }
}
