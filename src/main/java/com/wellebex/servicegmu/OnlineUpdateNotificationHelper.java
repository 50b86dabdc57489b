package com.wellebex.servicegmu;

import android.app.Activity;
import android.content.DialogInterface;

import com.wellebex.servicegmu.download.UpdateDialogActivity;
import com.wellebex.servicegmu.download.UpdateDialogHelper;

/**
 * 升级提示框：按钮的监听交给UpdateDialogHelper，再打开UpdateDialogActivity
 */
public class OnlineUpdateNotificationHelper {

    /**
     * 只有一个按钮、不能忽略的提示框(强制升级)
     */
    public static void alertDialog(Activity activity, String message, DialogInterface.OnClickListener listener,
                                   String title, String buttonText) {
        UpdateDialogHelper.getInstance().setmClickListenerPos(listener);
        // The negative listener is cleared so one left by an earlier confirmDialog cannot fire
        // from this dialog.
        UpdateDialogHelper.getInstance().setmClickListenerNeg(null);
        // Both listeners must be set before the page opens, because the page reads them from
        // UpdateDialogHelper.
        UpdateDialogActivity.openDialogPage(activity, 3, title, message, buttonText, null);
    }

    /**
     * 可忽略的提示框；ignoreDay大于0时可选择ignoreDay天内不再提示
     */
    public static void confirmDialog(Activity activity, int ignoreDay, String title, String message,
                                     String positiveText, DialogInterface.OnClickListener positiveListener,
                                     String negativeText, DialogInterface.OnClickListener negativeListener) {
        UpdateDialogHelper.getInstance().setmClickListenerPos(positiveListener);
        // Either listener may be null. Both replace whatever the previous dialog left behind.
        UpdateDialogHelper.getInstance().setmClickListenerNeg(negativeListener);
        UpdateDialogActivity.openDialogPage(activity, 2, title, message, positiveText, negativeText, ignoreDay);
    }
}
