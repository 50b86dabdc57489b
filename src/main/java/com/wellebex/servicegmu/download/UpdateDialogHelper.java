package com.wellebex.servicegmu.download;

import android.content.DialogInterface;

/**
 * 交给UpdateDialogActivity的按钮监听(打开页面前设置)
 */
public class UpdateDialogHelper {

    /**
     * One listener pair serves the whole process. The pair stays set after use until the next
     * dialog replaces it.
     */
    private static UpdateDialogHelper sInstance;

    private DialogInterface.OnClickListener mClickListenerPos;
    private DialogInterface.OnClickListener mClickListenerNeg;

    /**
     * Created lazily, with the lock so that only one instance exists.
     */
    public static synchronized UpdateDialogHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateDialogHelper();
        }
        return sInstance;
    }

    public DialogInterface.OnClickListener getmClickListenerPos() {
        return mClickListenerPos;
    }

    public void setmClickListenerPos(DialogInterface.OnClickListener clickListenerPos) {
        mClickListenerPos = clickListenerPos;
    }

    public DialogInterface.OnClickListener getmClickListenerNeg() {
        return mClickListenerNeg;
    }

    public void setmClickListenerNeg(DialogInterface.OnClickListener clickListenerNeg) {
        mClickListenerNeg = clickListenerNeg;
    }
}
