package com.wellebex.hybrid.app;

import android.app.Application;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.crash.LightCrashManager;
import com.wellebex.gmubase.manager.AnalyticsManager;
import com.wellebex.gmubase.manager.AppInitServices;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的Application：启动框架，并持有框架单例，使其与应用同生命周期
 */
public class SingletonManagerApplication extends Application {

    private final List<Object> mSingletons = new ArrayList<Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The framework is set up before any manager below uses it.
        HybridApplication.initHybridFramework(this);
        AppInitServices.getInstance().invokeInitOnApplicationCreate(this);
        // Order is kept: create-time init hooks, then GmuManager.init, then the after-assets-copy
        // hooks.
        GmuManager.getInstance().init(this);
        // The Application holds a reference for the life of the process.
        addSingleton(GmuManager.getInstance());
        AppInitServices.getInstance().invokeInitAfterAssetsCopy();
        AnalyticsManager.getInstance().initAnaly(this);
        AbstractPushManager.init(this);
        LightCrashManager.getInstance().initServiceWithAppkey(this, null, null);
    }

    public void addSingleton(Object singleton) {
        // Duplicates, by equals, are added only once.
        if (!mSingletons.contains(singleton)) {
            mSingletons.add(singleton);
        }
    }
}
