/*
 * Abstract base for ServiceLoader initializers whose three phase hooks all return false, so
 * subclasses override only the phases they need and AppInitServices logs no timing for the rest.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;

import com.wellebex.gmubase.Interface.InitializerListener;

/**
 * \~chinese
 * SPI 初始化接口 默认实现类
 * <p>
 * 默认其他初始化类方法 不进行任何的执行
 *
 */
public abstract class DefaultAppInitializerImpl implements InitializerListener {

    @Override
    public boolean initOnApplicationCreate(Application application) {
        return false;
    }

    @Override
    public boolean initAfterAssetsCopy() {
        return false;
    }

    @Override
    public boolean initAfterPrivacy() {
        return false;
    }
}
