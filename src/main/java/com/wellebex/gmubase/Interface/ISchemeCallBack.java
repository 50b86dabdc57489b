package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * 应用被scheme地址打开时回调
 */
public interface ISchemeCallBack {
    /**
     * @param url    打开应用的地址
     * @param extras 随地址带来的extras，没有时为null
     */
    void onResult(String url, JSONObject extras);
}
