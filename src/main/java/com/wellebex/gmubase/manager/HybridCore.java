package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 框架核心单例：在HybridApplication之上跟踪当前Activity和应用前后台状态
 */
public class HybridCore extends HybridApplication {

    private static HybridCore sInstance;

    private Activity mCurrentActivity;
    private int mStartedActivities;
    /**
     * Stays true until the first Activity starts.
     */
    private boolean mIsAppBackground = true;
    private boolean mMiniAppMode;
    private String mCurrentXUIKey;
    private final List<IAppStateCallback> mAppStateCallbacks = new ArrayList<IAppStateCallback>();

    /**
     * 应用切到前台(onActivated)或后台(onDeactivated)时回调
     */
    public interface IAppStateCallback {
        void onActivated();

        void onDeactivated();
    }

    protected HybridCore(Application application) {
        super(application);
        // Set right after the parent is constructed. If a second instance is created, it replaces
        // the first.
        sInstance = this;
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * @return 单例，框架未初始化时为null
     */
    public static HybridCore getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean isIsAppBackground() {
        return mIsAppBackground;
    }

    public boolean isMiniAppMode() {
        return mMiniAppMode;
    }

    public String getCurretnXUIKey() {
        return mCurrentXUIKey;
    }

    public void registerAppStateCallbacks(IAppStateCallback callback) {
        // null and duplicate callbacks are ignored.
        if (callback != null && !mAppStateCallbacks.contains(callback)) {
            mAppStateCallbacks.add(callback);
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Also set here, so an Activity counts as current before it reaches onResume.
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Counts started Activities. Going from 0 to 1 means the app came to the foreground.
            // Switching between two Activities keeps the count above 0, because the next one
            // starts before the previous one stops.
            if (mStartedActivities++ == 0) {
                mIsAppBackground = false;
                // Loops over a copy, so a callback can register another callback during the loop
                // without a ConcurrentModificationException.
                for (IAppStateCallback callback : new ArrayList<IAppStateCallback>(mAppStateCallbacks)) {
                    callback.onActivated();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Going from 1 to 0 means every Activity is stopped and the app is in the background.
            if (--mStartedActivities == 0) {
                mIsAppBackground = true;
                for (IAppStateCallback callback : new ArrayList<IAppStateCallback>(mAppStateCallbacks)) {
                    callback.onDeactivated();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears the field only if this Activity is still the current one. A newer Activity
            // set in onActivityResumed stays.
            if (mCurrentActivity == activity) {
                mCurrentActivity = null;
            }
        }
    }
}
