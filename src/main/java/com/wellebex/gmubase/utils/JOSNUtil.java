package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/**
 * 按类型取JSON参数：值不是该类型时取默认值
 */
public class JOSNUtil {

    public static String optString(JSONObject json, String key, String defaultValue) {
        Object value = json.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static int optInteger(JSONObject json, String key, int defaultValue) {
        Object value = json.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = json.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
