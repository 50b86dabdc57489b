package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 各进程可见的键值数据（存于SharedPreferences）
 */
public class MultiProcessDataHelper {

    private static final String DATA_NAME = "multi_process_data";
    private static MultiProcessDataHelper sInstance;

    public static synchronized MultiProcessDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MultiProcessDataHelper();
        }
        return sInstance;
    }

    private SharedPreferences preferences() {
        // MODE_MULTI_PROCESS and a fresh lookup on every call let values written by other
        // processes be reread from the file.
        return HybridCore.getInstance().getContext().getSharedPreferences(DATA_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * @return 保存的值，没有时为null
     */
    public String get(String key) {
        return preferences().getString(key, null);
    }

    public void set(String key, String value) {
        // commit writes synchronously, so the value is on disk before set returns and other
        // processes can read it next.
        preferences().edit().putString(key, value).commit();
    }

    public void delete(String key) {
        preferences().edit().remove(key).commit();
    }
}
