package com.wellebex.servicegmu;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义升级页面(CustomUpdateDialogActivity)的记录，取消升级时一并关闭
 */
public class CustomActivityManager {

    private static CustomActivityManager sInstance;

    /**
     * Entries leave only through removeActivity().
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static synchronized CustomActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new CustomActivityManager();
        }
        return sInstance;
    }

    public synchronized void pushActivity(Activity activity) {
        mActivities.add(activity);
    }

    /**
     * 关闭记录的全部页面
     */
    public synchronized void removeActivity() {
        for (Activity activity : mActivities) {
            // Pages already finishing are skipped, so finish() is not called on them again.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }
}
