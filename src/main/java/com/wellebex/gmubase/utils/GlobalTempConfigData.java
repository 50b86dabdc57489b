package com.wellebex.gmubase.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的临时配置，由MultiProcessConfigService提供给其他进程
 */
public class GlobalTempConfigData {

    /**
     * HashMap accepts null values, so getConfig returns null both for a missing key and for a
     * stored null.
     */
    private static final Map<String, String> sConfig = new HashMap<String, String>();

    /**
     * @return 配置值，没有时为null
     */
    public static synchronized String getConfig(String key) {
        return sConfig.get(key);
    }

    public static synchronized void putConfig(String key, String value) {
        sConfig.put(key, value);
    }
}
