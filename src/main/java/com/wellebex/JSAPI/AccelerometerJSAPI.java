/*
 * Streams the device accelerometer to H5 listeners, with all state static and shared by every
 * instance. start registers one listener with the SensorManager, onChange adds the current plugin
 * callback to a map under a generated id, and each sensor event is pushed to every callback in
 * that map. stop unregisters the listener but keeps the map, while offChange removes one id or
 * clears the map. Every reply goes to whichever callback setPluginCallback set last, so it must be
 * set before each request.
 */
package com.wellebex.JSAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client:Android
 * Comment:加速度计事件观察类
 */

public class AccelerometerJSAPI {
    /**
     * Callback for the request in progress; each setPluginCallback call replaces it, and it is
     * also the value onChange stores in the map.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * Subscribers keyed by callbackId. Only onChange adds entries and only offChange removes them,
     * so entries outlive stop and receive data again after a later start.
     */
    private static Map<String, IPluginCallback> mPluginCallbackMap = new HashMap<String, IPluginCallback>();

    /**
     * Non-null only while a listener is registered; onChange checks it to decide whether it must
     * call start first.
     */
    private static SensorManager sensorManager = null;
    /**
     * Sensor the listener was registered for, kept so unregisterListener targets the same sensor.
     */
    private static Sensor sensor = null;

    private static SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 实现SensorEventListener接口的onSensorChanged方法，当手机的传感器状态变化的时候会调用此方法
            if (event.sensor == null) {
                return;
            }
            // 获取传感器类型
            int sensorType = event.sensor.getType();
            // values[0]:X轴，values[1]：Y轴向， values[2]：Z轴
            float[] values = event.values;
            // Only accelerometer events are forwarded; other sensor types fall through with no
            // reply.
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // x y z轴坐标取反并乘以0.1后回传给所有已注册的回调
                JSONObject jsonObject = new JSONObject();
                try {
                    // Each axis is negated and scaled by 0.1, e.g. readings 9.8, 0 and -1.2 become
                    // x -0.98, y -0.0 and z about 0.12.
                    jsonObject.put("x", -0.1 * values[0]);
                    jsonObject.put("y", -0.1 * values[1]);
                    jsonObject.put("z", -0.1 * values[2]);
                    // The same JSON object goes to every subscriber and entries holding a null
                    // callback are skipped; with an empty map the reading is dropped.
                    for(IPluginCallback cb : mPluginCallbackMap.values()) {
                        if (cb != null) {
                            cb.sendSuccessInfoJavascript(jsonObject, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /*
    * 设置当前调用方和H5 侧方法的回调接口，由H5 框架层调用
    */
    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 对应H5 侧的 start参数adapter方法
     */
    public void start(JSONObject params) {
        Context context = HybridCore.getInstance().getContext();

        // 获取传递来的参数
        String interval = "normal";
        if (params != null) {
            Object interval_value = params.opt("interval");
            // Only a non-null string value is taken; a number or JSON null leaves the default
            // "normal".
            if (params.has("interval") && !params.isNull("interval") && interval_value instanceof String) {
                interval = params.optString("interval");
            }
        }
        // "game"、"ui"，其余按 "normal" 处理
        int intervalType = SensorManager.SENSOR_DELAY_NORMAL;
        // "game" and "ui" choose those delays; any other string falls back to the normal delay.
        if ("game".equals(interval)) {
            intervalType = SensorManager.SENSOR_DELAY_GAME;
        } else if ("ui".equals(interval)) {
            intervalType = SensorManager.SENSOR_DELAY_UI;
        } else {
            //"normal" 为正常
            intervalType = SensorManager.SENSOR_DELAY_NORMAL;
        }

        // 获得sensorManager对象
        if (sensorManager != null) {
            // Unregistering the earlier listener first makes a repeated start replace the previous
            // registration and its rate rather than add to it.
            sensorManager.unregisterListener(sensorEventListener, sensor);
            sensorManager = null;
        }
        // A null SensorManager is treated as no accelerometer support and answered with the
        // failure reply below.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null){
            // 加速度传感器,获得SensorManager对象后不进行注册的话是不会工作的。
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // 给 sensorManager 注册监听器，参数：1，传感器事件监听器；2，传感器；3，传送数据的频率
            sensorManager.registerListener(sensorEventListener, sensor, intervalType);

            // The start reply carries an empty object; readings arrive later through the map
            // callbacks, not through this reply.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(new JSONObject(), true);
            }

        }else{
            //此设备不支持加速度传感器
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "设备不支持加速度功能");
            }
        }
    }

    /**
     * 对应H5 侧的 stop参数adapter方法
     */
    public void stop(JSONObject params) {
        // Nulling the manager marks the stream stopped; subscribers in the map stay, so a later
        // start or onChange resumes delivery to them.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
            sensorManager = null;
        }
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
        }
    }

    /**
     * 对应H5 侧的 onChange参数adapter方法
     */
    public void onChange(JSONObject params) {
        // When not started, onChange starts with default settings, and that start sends its own
        // success reply to the current callback before the callbackId reply below.
        if (sensorManager == null) {
            //未开始
            start(new JSONObject());
        }

        //返回  callbackId
        JSONObject jsonObject = new JSONObject();
        try {
            // The id is "cbId" followed by the current time in milliseconds; two onChange calls in
            // the same millisecond get the same id, and the second replaces the first entry.
            String callbackId = "cbId" + System.currentTimeMillis();
            jsonObject.put("callbackId", callbackId);

            // Stores the callback current at this moment, which may be null; null entries are then
            // skipped when data is dispatched.
            mPluginCallbackMap.put(callbackId, mPluginCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(jsonObject, true);
        }
    }

    /**
     * 对应H5 侧的 offChange参数adapter方法
     * 取消对加速度数据的监听
     */
    public void offChange(JSONObject params) {
        // A missing, null or non-string callbackId clears every subscriber, not just one, and
        // still reports success.
        boolean isContains = params.has("callbackId");
        Object object = params.opt("callbackId"); //会解析 param 中没有该key的情况，避免crash
        if (!isContains || object == null || object == JSONObject.NULL || !(object instanceof String)) {
            //空
            mPluginCallbackMap.clear();
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
            }
            return;
        }

        String callbackId = params.optString("callbackId");
        // A string id that was never issued, or was already removed, gets the failure reply
        // instead.
        if (mPluginCallbackMap.containsKey(callbackId)) {
            mPluginCallbackMap.remove(callbackId);
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
            }
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10003","未找到指定[callbackId]的回调事件");
            }
        }
    }

}
