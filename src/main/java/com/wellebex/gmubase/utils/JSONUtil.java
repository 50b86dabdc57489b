package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/**
 * 按类型取JSON参数：没有该值或类型不符时取默认值
 */
public class JSONUtil {

    /**
     * @return 字符串值，否则""
     */
    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public static String optString(JSONObject json, String key, String defaultValue) {
        // opt returns null for a missing key. JSONObject.NULL is neither a String, a Number nor a
        // Boolean, so it also gives the default.
        Object value = json.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static Integer optInteger(JSONObject json, String key, int defaultValue) {
        Object value = json.opt(key);
        // No conversion from strings: "5" gives the default, unlike JSONObject.optInt. A fraction
        // is truncated, so 3.9 gives 3.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static Double optDouble(JSONObject json, String key, double defaultValue) {
        Object value = json.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = json.opt(key);
        // The string "true" is not accepted and gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
