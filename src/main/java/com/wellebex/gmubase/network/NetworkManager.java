package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态；RpcManager.initClient给出应用Context，NetworkStateReceiver在网络变化时更新
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    private Context mContext;
    /**
     * volatile, so a value updated on one thread is seen on any other thread without locking.
     */
    private volatile boolean mConnected;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    /**
     * @return 系统设置了HTTP代理
     */
    public boolean isWifiProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // A port that is not a number makes parseInt throw.
        return host != null && host.length() > 0 && port != null && Integer.parseInt(port) != -1;
    }

    /**
     * 保存应用Context并读取当前网络状态
     */
    public static void CreateInstance(Context context) {
        // Keeps the application Context, so the singleton never holds an Activity.
        getInstance().mContext = context.getApplicationContext();
        getInstance().updateNetworkState();
    }

    public boolean isNetworkConnected() {
        return mConnected;
    }

    /**
     * 重新读取当前网络是否连接
     */
    public void updateNetworkState() {
        // CreateInstance must be called first, because mContext is null until then.
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        mConnected = info != null && info.isConnected();
    }

    /**
     * @return 当前网络是WLAN
     */
    public boolean isWifi(Context context) {
        // Uses the Context passed in, so this works before CreateInstance is called.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
