/*
 * Bridges H5 event-channel calls to EventChannelManager. The scoped calls on, emit and off pass
 * name, callback id, scope and the callback's bundle URL to the manager and reply with what it
 * returns. The global calls globalon, globalemit and globaloff use the manager's global map, and
 * emit and off also fan results out with a local broadcast so other pages and modules can react.
 * Each public method first rejects a null param, then checks required keys through validParam,
 * which sends the failure reply itself; nothing is sent while the callback is null.
 */
package com.wellebex.JSAPI;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.HybridCore;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client:Android
 * Comment:EventChannel API类
 */
public class EventChannelJSAPI {

    /**
     * Per-instance callback, used both for replies and, through getBundleUrl, to tag channels with
     * the caller's bundle URL.
     */
    private IPluginCallback mPluginCallback = null;
    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    public void on(JSONObject param) {
        if (param == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");
            }
            return;
        }

        // validParam has already sent the failure reply, so these lines only stop further work.
        if(!validParam(param, "eventName")) return;
        if(!validParam(param, "callbackId")) return;

        String eventName = param.optString("eventName").trim();
        String callbackId = param.optString("callbackId").trim();
        String eventType;
        // isNull is true for both a missing key and an explicit JSON null, so either falls back to
        // type "on"; other values are trimmed, e.g. " once " becomes "once".
        if(param.isNull("type")) {
            eventType = "on";
        } else {
            eventType = (param.optString("type", "on")).trim();
        }

        String eventScope;
        if(param.isNull("scope")) {
            eventScope = "global";
        } else {
            eventScope = (param.optString("scope", "global")).trim();
        }

        // Each EventBean the manager returns has its callbackId and args echoed to the caller
        // under "emits"; an empty list gives an empty array.
        ArrayList<EventBean> onceList = EventChannelManager.getInstance().onEventChannel(eventName, callbackId, eventType, eventScope, getBundleUrl());
        JSONObject jsonObject = new JSONObject();
        JSONArray emitsArray = new JSONArray();
        try {
            for (EventBean eventBean : onceList) {
                JSONObject item = new JSONObject();
                item.put("callbackId", eventBean.getCallBackId());
                item.put("args", eventBean.getJsonArgs());
                emitsArray.put(item);
            }
            
            jsonObject.put("emits", emitsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(jsonObject);
        }
    }


    /**
     * Returns true only for a present, non-blank string. A missing key or JSON null gets the
     * missing-parameter failure (10001) naming the key, and a blank string such as "  " or a
     * non-string such as 5 gets the format failure (10002). When it returns false the reply has
     * already been sent, so callers just return.
     */
    private boolean validParam(JSONObject param, String key) {
        Object object = param.opt(key); //会解析 param 中没有该key的情况，避免crash

        if (param.isNull(key)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:" + key);
            }
            return false;
        } else if (object instanceof String) {
            if (TextUtils.isEmpty(((String) object).trim())) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + key);
                }
                return false;
            }
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + key);
            }
            return false;
        }
        return true;
    }

    /**
     * 触发事件通道
     */
    public void emit(JSONObject param) {
        if (param == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");
            }
            return;
        }

        String eventName;
        String eventScope;

        // args is read before validation and never checked; a missing key gives an empty string,
        // so the manager always receives a string.
        String args = (param.optString("args")).trim();

        if(!validParam(param, "eventName")) return;
        eventName = (param.optString("eventName")).trim();

        if(param.isNull("scope")) {
            eventScope = "global";
        } else {
            eventScope = (param.optString("scope", "global")).trim();
        }

        // The manager returns the callback ids reached by this emit, and they are echoed as
        // "callbacks" next to the trimmed args.
        ArrayList<String> callbackList = EventChannelManager.getInstance().emitEventChannel(eventName, eventScope, args, getBundleUrl());

        JSONObject jsonObject = new JSONObject();
        JSONArray callbacks = new JSONArray(callbackList);

        try {
            jsonObject.put("args", args);
            jsonObject.put("callbacks", callbacks);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(jsonObject);
        }
    }

    /**
     * 关闭事件通道
     */
    public void off(JSONObject param) {
        if (param == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");
            }
            return;
        }

        String eventName;
        String callbackId;
        String eventScope;

        if(!validParam(param, "eventName")) return;

        eventName = param.optString("eventName").trim();

        // Without a callbackId an empty string is passed to the manager rather than null.
        if (param.isNull("callbackId")) {
            callbackId = "";
        } else {
            callbackId = (param.optString("callbackId")).trim();
        }

        if (param.isNull("scope")) {
            eventScope = "global";
        } else {
            eventScope = (param.optString("scope", "global")).trim();
        }

        //关闭事件通道
        EventChannelManager.getInstance().offEventChannel(eventName, callbackId, eventScope, getBundleUrl());

        if (mPluginCallback != null) {
            // off reports success with no data once the manager call returns.
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }

    }

    /**
     * 打开全局通道
     */
    public void globalon(JSONObject param) {
        if (param == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");
            }
            return;
        }

        String eventName;
        String callbackId;
        String eventType;

        if(!validParam(param, "eventName")) return;
        if(!validParam(param, "callbackId")) return;

        eventName = (param.optString("eventName")).trim();
        callbackId = (param.optString("callbackId")).trim();
        // globalon takes no scope, and unlike on it returns no events and replies with no data.
        if (param.isNull("type")) {
            eventType = "on";
        } else {
            eventType = (param.optString("type", "on")).trim();
        }
        EventChannelManager.getInstance().onGlobalEventChannel(eventName, callbackId, eventType, getBundleUrl());

        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }

    /**
     * 触发全局path中的eventBean事件
     */
    public synchronized void globalemit(JSONObject param) {
        if (param == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");
            }
            return;
        }

        String args;
        String eventName;

        // opt returns null for a missing key, so args stays null, and JSONObject.put drops a null
        // value, so the broadcast result then has no "args" key.
        if (param.opt("args") == null) {
            args = null;
        } else {
            args = (param.optString("args")).trim();
        }

        if(!validParam(param, "eventName")) return;

        eventName = (param.optString("eventName")).trim();
        // The method is synchronized, so reading the global list, broadcasting and writing it back
        // at updateGlobalEventMap run as one step per instance, and two emits on this object
        // cannot interleave their removal of once-type beans.
        ArrayList<EventBean> eventBeans = EventChannelManager.getInstance().emitGlobalEventChannel(eventName);

        // With no beans for the name nothing is broadcast or written back, but success is still
        // replied.
        if (eventBeans.size() > 0) {
            Type eventBeanType = new TypeToken<ArrayList<EventBean>>() {
            }.getType();
            // Gson turns the bean list into a string, and that string, not a JSON array, is stored
            // under "eventBeans".
            String eventJsonBeans = new Gson().toJson(eventBeans, eventBeanType);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("args", args);
                jsonObject.put("eventBeans", eventJsonBeans);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //利用Android的监听回调机制来实现全局多module多page的事件emit回调
            Intent emitIntent = new Intent();
            // Receivers registered with LocalBroadcastManager for this action get the event name
            // and the result JSON as extras; delivery stays within the app process.
            emitIntent.setAction("EVENTCHANNEL_EMIT");
            emitIntent.putExtra("eventName", eventName);  //原来的eventName需要往下传递
            emitIntent.putExtra("result", jsonObject.toString());

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(HybridCore.getInstance().getCurrentActivity());
            manager.sendBroadcast(emitIntent);

            // Removal happens after the broadcast, so once-type beans still receive this emit;
            // e.g. beans [A on, B once] are both broadcast, then only [A] is written back.
            ArrayList<EventBean> onceList = new ArrayList<>();
            for (EventBean eventBean : eventBeans) {
                if ("once".equals(eventBean.getEventType())) {
                    //标记一次性事件
                    onceList.add(eventBean);
                }
            }

            eventBeans.removeAll(onceList); //删去一次性事件
            EventChannelManager.getInstance().updateGlobalEventMap(eventName, eventBeans);
        }

        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }

    /**
     * 关闭全局path中的事件
     */
    public void globaloff(JSONObject param) {
        if (param == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");
            }
            return;
        }

        String callbackId;
        String eventName;

        if(!validParam(param, "eventName")) return;

        eventName = (param.optString("eventName")).trim();
        // callbackId is null when absent, and put then leaves it out of the result, so receivers
        // see only "eventBeans".
        if (param.isNull("callbackId")) {
            callbackId = null;
        } else {
            callbackId = (param.optString("callbackId")).trim();
        }

        // The manager returns the global beans for the name; unlike globalemit, the broadcast is
        // sent even when the list is empty.
        ArrayList<EventBean> eventBeans = EventChannelManager.getInstance().offGlobalEventChannel(eventName);
        Type eventBeanType = new TypeToken<ArrayList<EventBean>>() {
        }.getType();
        String eventJsonBeans = new Gson().toJson(eventBeans, eventBeanType);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("callbackId", callbackId);
            jsonObject.put("eventBeans", eventJsonBeans);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //利用Android的监听回调机制来实现多page多module关闭时的事件回调
        Intent emitIntent = new Intent();
        emitIntent.setAction("EVENTCHANNEL_OFF");
        emitIntent.putExtra("eventName", eventName);  //原来的eventName需要往下传递
        emitIntent.putExtra("result", jsonObject.toString());

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(HybridCore.getInstance().getCurrentActivity());
        manager.sendBroadcast(emitIntent);

        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }


    /**
     * Null when there is no callback or it has no bundle URL, in which case the manager receives
     * null.
     */
    private String getBundleUrl(){
        if(mPluginCallback != null && mPluginCallback.getBundleUrl() != null){
            return mPluginCallback.getBundleUrl();
        }
        return null;
    }
}
