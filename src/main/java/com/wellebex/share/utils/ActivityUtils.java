package com.wellebex.share.utils;

import android.app.Activity;
import android.content.Context;

public class ActivityUtils {

    /**
     * @return context是正在结束或已销毁的Activity
     */
    public static boolean isActivityFinished(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // isDestroyed needs API 17. A context that is not an Activity always counts as not
            // finished.
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
