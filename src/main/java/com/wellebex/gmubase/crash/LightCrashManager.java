package com.wellebex.gmubase.crash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.utils.SharedPreferencesManager;

/**
 * \~chinese
 * 解耦方式接入Crash
 *
 * \~english
 * Crash Access Decoupling Method
 *
 */
public class LightCrashManager implements HLCrashServiceInterface{

    private static final String TAG = "LightCrashManager";

    /**
     * Created lazily by getInstance with no locking; two threads calling it at once can each build
     * an instance.
     */
    private static LightCrashManager _crashManager = null;
    private HLCrashServiceInterface crashAction;

    /**
     * Loads the crash implementation by name so this module compiles without it; if the class is
     * absent or cannot be built, crashAction stays null and every call below does nothing.
     */
    private LightCrashManager() {
        try {
            Class cls = Class.forName("com.wellebex.gmubase.crash.HLCrashServiceImpl");
            // Needs a public no-argument constructor on the named class, otherwise
            // InstantiationException or IllegalAccessException is logged and the service stays
            // off.
            crashAction = (HLCrashServiceInterface) cls.newInstance();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "LightCrashManager:ClassNotFoundException- ", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "LightCrashManager:IllegalAccessException- ", e);
        } catch (InstantiationException e) {
            Log.e(TAG, "LightCrashManager:InstantiationException- ", e);
        }
    }

    /**
     * 获取单例对象（线程不安全）
     * \~chinese
     *
     * \~english
     *
     */
    public static LightCrashManager getInstance() {
        if (_crashManager == null) {
            _crashManager = new LightCrashManager();
        }
        return _crashManager;
    }

    public HLCrashServiceInterface getCrashAction() {
        return crashAction;
    }

    /**
     * Replaces the reflectively loaded implementation; passing null turns every forwarding method
     * into a no-op.
     */
    public void setCrashAction(HLCrashServiceInterface crashAction) {
        this.crashAction = crashAction;
    }

    /**
     * Service initialization
     * \~chinese
     *
     * @param context 上下文
     * @param appkey  UBAS的appKey
     * @param server  UBAS的server
     * @param context ApplicationContext
     * @param appkey  the appkey for mobile analytics
     * @param server  the server for mobile analytics
     */
    @Override
    public void initServiceWithAppkey(Context context, String appkey, String server) {

        // Empty appkey or server falls back to the values saved in shared preferences, and these
        // lookups run only when an implementation exists.
        if (crashAction != null) {
            // UBAS appkey 根据此AppKey对该应用本身进行统计
            if (TextUtils.isEmpty(appkey)) {
                appkey = SharedPreferencesManager.getStringPreferenceSaveValue("light_ubasKey");
            }
            // UBAS Server
            if (TextUtils.isEmpty(server)) {
                server = SharedPreferencesManager.getStringPreferenceSaveValue("ubasserver");
            }
            crashAction.initServiceWithAppkey(context, appkey, server);
        }
    }

    /**
     * Spark 异常处理 切换 server 时调用
     * \~chinese
     *
     * @param context 上下文
     * @param appkey  UBAS的appKey
     * @param server  UBAS的server
     * @param context ApplicationContext
     * @param appkey  the appkey for mobile analytics
     * @param server  the server for mobile analytics
     */
    @Override
    public void resetServiceWithAppkey(Context context, String appkey, String server) {
        // Unlike init, the preference fallbacks run even when crashAction is null; the resolved
        // values are then only forwarded if an implementation exists.
        if (TextUtils.isEmpty(appkey)) {
            appkey = SharedPreferencesManager.getStringPreferenceSaveValue("light_ubasKey");
        }
        // UBAS Server
        if (TextUtils.isEmpty(server)) {
            server = SharedPreferencesManager.getStringPreferenceSaveValue("ubasserver");
        }
        if (crashAction != null) {
            crashAction.resetServiceWithAppkey(context, appkey, server);
        }
    }


    /**
     * \~chinese
     * Spark 异常处理 存储用户信息
     *
     * @param crashUserInfo 用户“信息对象
     * \~english
     * Spark exception handling stores user information
     *
     * @param crashUserInfo The user "information object
     */
    @Override
    public void setUserInfo(CrashUserInfo crashUserInfo) {
        // Each forwarding method silently drops the call when no implementation was loaded, so
        // callers never need their own null check.
        if (crashAction != null) {
            crashAction.setUserInfo(crashUserInfo);
        }
    }

    /**
     * \~chinese
     * Spark 异常处理 存储自定义信息
     *
     * @param key    键
     * @param values 值
     * \~english
     * Spark Exception Handling Stores Custom Information
     *
     * @param key    The key
     * @param values The value
     */
    @Override
    public void setCustomValue(String key, String values) {
        if (crashAction != null) {
            crashAction.setCustomValue(key, values);
        }
    }

    /**
     * \~chinese
     * Spark 异常处理 上传自定义“异常”对象
     *
     * @param e 自定义“异常”对象
     * \~english
     * Spark exception handling uploads custom "exception" objects
     *
     * @param e Custom "exception" object
     */
    @Override
    public void reportException(Exception e) {
        if (crashAction != null) {
            crashAction.reportException(e);
        }
    }

    /**
     * \~chinese
     * Spark 异常处理 上传自定义“错误”对象
     *
     * @param e 自定义“错误”对象
     * \~english
     * Spark exception handling uploads custom "error" objects
     *
     * @param e Custom "error" object
     */
    @Override
    public void reportError(java.lang.Error e) {
        if (crashAction != null) {
            crashAction.reportError(e);
        }
    }
}
