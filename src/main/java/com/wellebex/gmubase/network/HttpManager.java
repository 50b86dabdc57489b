package com.wellebex.gmubase.network;

import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的HTTP请求
 */
public class HttpManager {

    /**
     * 10 seconds for connecting and another 10 seconds for reading.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * 同步GET（不可在主线程调用）
     *
     * @return 响应体解析成的JSONObject；请求失败或响应不是JSON时为null
     */
    public static Object syncGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // An error status makes getInputStream throw, and a body that is not a JSON object
            // makes JSONObject throw. Both cases end as null.
            return new JSONObject(GmuUtils.getString(conn.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
