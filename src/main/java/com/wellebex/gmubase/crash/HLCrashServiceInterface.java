package com.wellebex.gmubase.crash;

import android.content.Context;

/**
 * Crash service implemented by the optional crash module (loaded by name in LightCrashManager).
 */
public interface HLCrashServiceInterface {
    /**
     * Takes the same arguments as resetServiceWithAppkey, which re-targets the appkey and server.
     */
    void initServiceWithAppkey(Context context, String appkey, String server);

    void resetServiceWithAppkey(Context context, String appkey, String server);

    void setUserInfo(CrashUserInfo crashUserInfo);

    void setCustomValue(String key, String values);

    /**
     * Exceptions and Errors go through separate methods.
     */
    void reportException(Exception e);

    void reportError(java.lang.Error e);
}
