package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置：持久化的键值配置，以及页面基础路径和切换动画
 */
public class HybridConfig {

    private static final String CONFIG_NAME = "hybrid_config";
    private static final String DOC_BASE = "file:///android_asset/www/";

    private final SharedPreferences mPreferences;

    public HybridConfig(Context context) {
        // MODE_PRIVATE means only this app can read the file.
        mPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    public boolean containKey(String key) {
        return mPreferences.contains(key);
    }

    public String getStringConfig(String key) {
        return mPreferences.getString(key, null);
    }

    public void setStringConfig(String key, String value) {
        // apply() writes to disk in the background. The new value is visible to the next get in
        // this process at once.
        mPreferences.edit().putString(key, value).apply();
    }

    public void deleteConfig(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public String getDocBase() {
        return DOC_BASE;
    }

    /**
     * 默认无切换动画
     */
    public int getAnimIn() {
        // 0 means no animation resource, so the page switch has no animation.
        return 0;
    }

    public int getAnimOut() {
        return 0;
    }
}
