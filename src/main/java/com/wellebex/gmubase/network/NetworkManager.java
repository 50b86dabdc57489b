package com.wellebex.gmubase.network;

/**
 * 网络状态
 */
public class NetworkManager {

    private static NetworkManager sInstance;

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
        return host != null && host.length() > 0 && port != null && Integer.parseInt(port) != -1;
    }
}
