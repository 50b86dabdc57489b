/*
 * Exposes GlobalTempConfigData to other processes through a bound service: onBind builds a new
 * stub on each call, and the stub's readData and setData forward to that class's static methods,
 * so every bound client reads and writes the same store.
 */
package com.wellebex.gmubase.aidlservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.wellebex.gmubase.HsGlobalConfigInterface;
import com.wellebex.gmubase.utils.GlobalTempConfigData;

/**
 * 通过AIDL 做到多进程配置共享
 */

public class MultiProcessConfigService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MyStub();
    }

    private static class MyStub extends HsGlobalConfigInterface.Stub {

        @Override
        public String readData(String key) throws RemoteException {
            String config = GlobalTempConfigData.getConfig(key);
            // A missing key is returned as an empty string, so remote callers never get null and
            // cannot tell an absent key from one stored as empty.
            if (config == null) {
                config = "";
            }
            return config;
        }

        @Override
        public void setData(String key, String value) throws RemoteException {
            GlobalTempConfigData.putConfig(key, value);
        }
    }
}
