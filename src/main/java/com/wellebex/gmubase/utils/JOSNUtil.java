package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/**
 * JSON取值工具
 */
public class JOSNUtil {

    /**
     * @return key的字符串值；没有该key或为null时为defaultValue
     */
    public static String optString(JSONObject json, String key, String defaultValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }
}
