/*
 * Bridges JavaScript analytics calls to the registered InformationCollection: each method
 * validates its JSONObject argument, forwards to InformationCollection.getInstance(), and reports
 * the outcome through the plugin callback. Failures use code 10001 for a missing parameter, 10002
 * for a bad format and 10004 for an unset service or a JSON error. setPluginCallback must be
 * called before the other methods, since most branches call the callback directly.
 */
package com.wellebex.gmubase.buryingPoint;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Static, so a callback set through any instance is used by all instances.
     */
    private static IPluginCallback mPluginCallback;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    public void sendEvent(JSONObject map) {
        HashMap<String, String> attributesMap;
        try {
            if (map == null || !map.has("event")) {
                mPluginCallback.sendFailInfoJavascript(null, 10001 + "", "缺少必要的参数:[" + "event" + "]");
                return;
            }
            // 判断参数event
            String event = map.getString("event").trim();
            // The literal text "null" is rejected the same way as a blank event name.
            if (TextUtils.isEmpty(event) || "null".equals(event)) {
                mPluginCallback.sendFailInfoJavascript(null, 10002 + "", "参数格式不正确:[event]不能为空");
                return;
            }
            attributesMap = new HashMap<String, String>();
            // 判断参数attributes
            if (map.has("attributes")) {
                // Attributes must be a JSON object; each value is read with getString, so a number
                // is stored as its text, e.g. {"n":1} gives n mapped to "1".
                if (!(map.get("attributes") instanceof JSONObject)) {
                    mPluginCallback.sendFailInfoJavascript(null, 10002 + "", "参数格式不正确:[" + "attributes" + "]");
                    return;
                }
                // 转换map
                JSONObject jsonObject = map.optJSONObject("attributes");
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    attributesMap.put(key, value);
                }
            }
            long duration = 0;
            // 判断参数duration
            if (map.has("duration")) {
                // Only a value held as Integer passes, so 1.5 or "100" is rejected with 10002.
                if (!(map.get("duration") instanceof Integer)) {
                    mPluginCallback.sendFailInfoJavascript(null, 10002 + "", "参数格式不正确:[" + "duration" + "]");
                    return;
                }
                // The int is turned into a long through its text, so 1500 gives 1500L; without the
                // key, duration stays 0.
                duration = Long.parseLong(map.optInt("duration") + "");
            }
            // Success is reported as soon as the event has been handed to the service.
            if (null != InformationCollection.getInstance()) {
                InformationCollection.getInstance().sendEvent(event, attributesMap, duration);
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            } else {
                mPluginCallback.sendFailInfoJavascript(null, 10004 + "", "API内部错误:埋点服务未设置");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, 10004 + "", "API内部错误:" + e.getMessage());
        }
    }
    public void setUserId(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("userId")) {
            Object userId = jsonObject.opt("userId");
            // Only a String userId passes: a number or JSON null fails with 10002, while an empty
            // string falls through to the 10001 branch below.
            if (!(userId instanceof String)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, 10002 + "", "参数格式不正确:userId不是字符串类型或者不能为空");
                }
                return;
            }
            String userIdStr = jsonObject.optString("userId");
            if (!TextUtils.isEmpty(userIdStr)) {
                if (null != InformationCollection.getInstance()) {
                    InformationCollection.getInstance().setUserId(userIdStr);
                    JSONObject json;

                    try {
                        json = new JSONObject();
                        json.put("data", "设置成功");
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript(json);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    mPluginCallback.sendFailInfoJavascript(null, 10004 + "", "API内部错误:埋点服务未设置");
                }
            } else {
                mPluginCallback.sendFailInfoJavascript(null, 10001 + "", "缺少必要的参数:[" + "userId" +"]");
            }

        } else {
            // A null argument or one without a userId key is reported as a missing parameter.
            mPluginCallback.sendFailInfoJavascript(null, 10001 + "", "缺少必要的参数:[" + "userId" +"]");
        }
    }


    /**
     * The argument is not read; the call clears the user id on the registered service and replies
     * with a data message, or fails with 10004 when none is registered.
     */
    public void clearUserId(JSONObject jsonObject) {

        if (null != InformationCollection.getInstance()) {
            InformationCollection.getInstance().clearUserId();
            JSONObject json;
            try {
                json = new JSONObject();
                json.put("data", "清除成功");
                if (null != mPluginCallback) {
                    mPluginCallback.sendSuccessInfoJavascript(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            mPluginCallback.sendFailInfoJavascript(null,10004 +"","API内部错误:埋点服务未设置");
        }
    }
}
