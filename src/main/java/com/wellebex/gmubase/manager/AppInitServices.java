/*
 * Runs every InitializerListener found through ServiceLoader at three points: Application
 * onCreate, after assets are copied, and after the privacy agreement is accepted. The singleton
 * discovers the implementations once in its constructor and keeps them in a list. Each invoke
 * method walks that list in discovery order and then sets its own finish flag, so each phase runs
 * at most once per process. The phases are independent: nothing here checks that an earlier phase
 * ran, so callers must invoke them in lifecycle order.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;

import com.wellebex.gmubase.Interface.InitializerListener;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * \~chinese
 * SPI 方式 实现 初始化接口类
 * <p>
 * 系统方法 的 ServiceLoader 使用
 * ServiceLoader.load(Class)
 * 遍历所有的实现类
 *
 *
 *
 */
public class AppInitServices {

    private static final String TAG = "AppInitServices";

    /**
     * 初始化接口 实现 数组
     */
    private ArrayList<InitializerListener> initializerListenerArrayList;

    /**
     * 单例模式
     */
    private static AppInitServices instance;

    /**
     * 初始化状态是否执行成功
     */
    private boolean applicationCreateInitFinish = false;
    /**
     * Each phase has its own flag, set only after its loop completes; a listener that throws
     * leaves the flag false, so a later call reruns that phase from the first listener.
     */
    private boolean afterAssetsCopyInitFinish = false;
    private boolean afterPrivacyInitFinish = false;

    /**
     * 私有的 构造函数
     *
     * 加载所有的初始化实现类
     */
    private AppInitServices() {
        if (initializerListenerArrayList == null) {
            //加载所有的实现类
            Iterator<InitializerListener> it = ServiceLoader.load(InitializerListener.class).iterator();
            initializerListenerArrayList = new ArrayList<>();
            // ServiceLoader instantiates each provider while iterating, so every implementation is
            // created here, once, when the singleton is first built.
            while (it.hasNext()) {
                InitializerListener next = it.next();
                initializerListenerArrayList.add(next);
            }
        } else {
            LogUtils.d(TAG, "AppInitServices 已经遍历过初始化实现类");
        }

    }

    public static AppInitServices getInstance() {
        if (instance == null) {
            instance = new AppInitServices();
        }
        return instance;
    }

    /**
     * \~chinese
     *
     * application onCreate 方法调用
     *
     * <p>
     * 遍历每一个实现类进行初始化 invokeInitOnApplicationCreate 方法
     */
    public void invokeInitOnApplicationCreate(Application application) {
        // With no listeners found, the flag is never set, but the call does nothing anyway.
        if (initializerListenerArrayList != null && initializerListenerArrayList.size() > 0 && !applicationCreateInitFinish) {
            long startTime;
            for (InitializerListener initializerListener : initializerListenerArrayList) {
                startTime = System.currentTimeMillis();
                // Timing is logged only when the listener returns true; a false return, as
                // DefaultAppInitializerImpl gives for all three phases, logs nothing.
                if (initializerListener.initOnApplicationCreate(application)) {
                    LogUtils.d(TAG, "[" + initializerListener + "] initOnApplicationCreate use" + (System.currentTimeMillis() - startTime) + "ms");
                }
            }
            applicationCreateInitFinish = true;
        }
    }


    /**
     * \~chinese
     *
     * assets 拷贝结束后调用
     *
     * <p>
     * 遍历每一个实现类进行初始化 initAfterAssetsCopy 方法
     */
    public void invokeInitAfterAssetsCopy() {
        if (initializerListenerArrayList != null && initializerListenerArrayList.size() > 0 && !afterAssetsCopyInitFinish) {
            long startTime;
            for (InitializerListener initializerListener : initializerListenerArrayList) {
                startTime = System.currentTimeMillis();
                if (initializerListener.initAfterAssetsCopy()) {
                    LogUtils.d(TAG, "[" + initializerListener + "] invokeInitAfterAssetsCopy use" + (System.currentTimeMillis() - startTime) + "ms");
                }
            }
            afterAssetsCopyInitFinish = true;
        }
    }

    /**
     * \~chinese
     *
     * 隐私协议 确认后调用
     *
     * <p>
     * 遍历每一个实现类进行初始化 initAfterPrivacy 方法
     */
    public void invokeInitAfterPrivacy() {
        if (initializerListenerArrayList != null && initializerListenerArrayList.size() > 0 && !afterPrivacyInitFinish) {
            long startTime;
            for (InitializerListener initializerListener : initializerListenerArrayList) {
                startTime = System.currentTimeMillis();
                if (initializerListener.initAfterPrivacy()) {
                    LogUtils.d(TAG, "[" + initializerListener + "] invokeInitAfterPrivacy use" + (System.currentTimeMillis() - startTime) + "ms");
                }
            }
            afterPrivacyInitFinish = true;
        }
    }


}
