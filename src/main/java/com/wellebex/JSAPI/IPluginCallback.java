package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一次JSAPI调用的回调：把结果或错误送回发起调用的页面
 */
public interface IPluginCallback {

    /**
     * @return 发起调用的页面(bundle)的URL，可能为null
     */
    String getBundleUrl();

    /**
     * Results may be sent as an object or an array; only the object form takes keepCallback.
     */
    void sendSuccessInfoJavascript(JSONObject result);

    void sendSuccessInfoJavascript(JSONArray result);

    /**
     * @param keepCallback 之后还会有结果，页面的回调保留
     */
    void sendSuccessInfoJavascript(JSONObject result, boolean keepCallback);

    void sendFailInfoJavascript(String errorNo, String errorInfo);

    void sendFailInfoJavascript(JSONObject data, String errorNo, String errorInfo);

    void sendFailInfoJavascript(JSONObject data, String errorNo, String errorInfo, String extInfo);
}
