package com.wellebex.gmubase.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.wellebex.gmubase.HsGlobalConfigInterface;
import com.wellebex.gmubase.aidlservice.MultiProcessConfigService;

/**
 * 多进程配置的客户端：绑定MultiProcessConfigService，通过AIDL读写配置
 */
public class MultiProcessConfigHelper {

    public interface OnConfigReadListener {
        /**
         * @param values 与请求的keys一一对应，没有的为""
         */
        void onConfigRead(String[] values);
    }

    private interface ConfigAction {
        void run(HsGlobalConfigInterface config) throws RemoteException;
    }

    public static void setConfig(Context context, final String key, final String value) {
        bind(context, new ConfigAction() {
            @Override
            public void run(HsGlobalConfigInterface config) throws RemoteException {
                config.setData(key, value);
            }
        });
    }

    /**
     * The listener is called asynchronously on the main thread. It is never called if binding or
     * any readData fails. With no keys it receives an empty array.
     */
    public static void readConfig(Context context, final OnConfigReadListener listener, final String... keys) {
        bind(context, new ConfigAction() {
            @Override
            public void run(HsGlobalConfigInterface config) throws RemoteException {
                String[] values = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    values[i] = config.readData(keys[i]);
                }
                listener.onConfigRead(values);
            }
        });
    }

    /**
     * 绑定服务，连接后执行action，然后解绑
     */
    private static void bind(Context context, final ConfigAction action) {
        // The application context keeps the binding from being tied to the caller's activity
        // lifetime.
        final Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, MultiProcessConfigService.class);
        appContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    action.run(HsGlobalConfigInterface.Stub.asInterface(service));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // Every call binds once, runs a single action and unbinds, even when the
                    // action fails.
                    appContext.unbindService(this);
                }
            }

            // If the service goes away before it connects, the action is never run.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
