package com.wellebex.gmubase.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用内存缓存：单个数据与数据集合，进程存活期间有效
 */
public class DataCache {

    /**
     * Every access to either map goes through a method synchronized on the class, so callers on
     * different threads see one consistent state.
     */
    private static final Map<String, Object> appData = new HashMap<String, Object>();
    private static final Map<String, Map<String, Object>> dataSets = new HashMap<String, Map<String, Object>>();

    public static synchronized Object readAppDataForKey(String key) {
        return appData.get(key);
    }

    public static synchronized void writeAppDataForKey(String key, Object value) {
        appData.put(key, value);
    }

    public static synchronized Object readDataSetWithSet(String set, String key) {
        Map<String, Object> data = dataSets.get(set);
        return data == null ? null : data.get(key);
    }

    /**
     * The set is created on its first write. Reading an unknown set gives null, the same as a
     * missing key or a stored null.
     */
    public static synchronized void writeDataSet(String set, String key, Object value) {
        Map<String, Object> data = dataSets.get(set);
        if (data == null) {
            data = new HashMap<String, Object>();
            dataSets.put(set, data);
        }
        data.put(key, value);
    }

    /**
     * Drops every key of the set at once. A later write creates the set again, empty.
     */
    public static synchronized void removeDataSet(String set) {
        dataSets.remove(set);
    }
}
