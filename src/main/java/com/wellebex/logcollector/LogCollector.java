/*
 * Collects crash data and uploads logs, all through static state set by init. init runs once per
 * process for a non-null context: it saves the launch time in the "gmu" preferences as
 * "startTime", adds it to the "tempStartTime" set and installs the CrashHandler. The upload
 * methods then rely on the stored context and do nothing until init has run.
 */
package com.wellebex.logcollector;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.logcollector.capture.CrashHandler;
import com.wellebex.logcollector.upload.UploadLogManager;
import com.wellebex.logcollector.utils.Utility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class LogCollector {

    private static final String TAG = LogCollector.class.getName();

    private static LogCollector lInstance;

    private static boolean isInit = false;

    private static Context mContext;

    /**
     * Extra parameters for crash files; setMap replaces the reference and getMap returns the live
     * map, so callers can change it in place.
     */
    private static HashMap<String, String> map = new HashMap<>();

    public static HashMap<String, String> getMap() {
        return map;
    }

    private LogCollector() {
    }

    /**
     * 获得LogCollector对象
     *
     * @return
     */
    public static synchronized LogCollector getInstance() {
        if (lInstance == null) {
            lInstance = new LogCollector();
        }
        return lInstance;
    }

    /**
     * 设置生成Crash信息文件的参数
     *
     * @param map
     */
    public static void setMap(HashMap<String, String> map) {
        LogCollector.map = map;
    }

    /**
     * 初始化
     *
     * @param c Context
     */
    public static void init(Context c) {
        // A null context is ignored and isInit stays false, so a later call with a real context
        // still initializes.
        if (c != null && !isInit) {
            //1 设置上下文
            mContext = c;
            //2 获得我们的私有数据的实例
            SharedPreferences sp = mContext.getSharedPreferences("gmu", Context.MODE_PRIVATE);
            //3 获得更改接口
            SharedPreferences.Editor editor = sp.edit();
            String startTime = System.currentTimeMillis() + "";
            //4 重新设置时间
            editor.putString("startTime", startTime);
            //5 获得存储的时间
            Set<String> tempStartTime = new HashSet<>(sp.getStringSet("tempStartTime", new HashSet<String>()));
            //6 重新存入时间
            tempStartTime.add(startTime);
            //7 把时间设置到editor
            editor.putStringSet("tempStartTime", tempStartTime);
            //8 应用数据
            editor.apply();
            //初始化CrashHandler
            CrashHandler crashHandler = CrashHandler.getInstance(c);
            //调用了CrashHandler的初始化
            crashHandler.init();
            //9 标记已初始化
            isInit = true;
        }
    }


    /**
     * 有网络时上传日志文件
     */
    public void upload() {
        //1判断是否传日志
        if (mContext == null) {
            Log.d(TAG, "please check if init() or not");
        } else if (Utility.isNetworkConnected(mContext)) {
            boolean isWifiMode = Utility.isWifiConnected(mContext);
            boolean isWifiOnly = false;
            //2 wifi模式下用户设置成只在wifi只发送报告
            if (isWifiOnly && !isWifiMode) {
                return;
            } else {
                UploadLogManager.getInstance(mContext).uploadLogFile();
            }
        } else {
            return;
        }
    }

    public void uploadJsonException(JSONObject exObj) {
        // Returns silently unless all four of msg, crashType, crashTime and error are present and
        // non-empty.
        if (exObj == null || TextUtils.isEmpty(exObj.optString("msg", "")) ||
                TextUtils.isEmpty(exObj.optString("crashType", "")) ||
                TextUtils.isEmpty(exObj.optString("crashTime", ""))
                || TextUtils.isEmpty(exObj.optString("error", ""))) {
            return;
        }
        if (mContext == null) {
            Log.d(TAG, "please check if init() or not");
        } else {
            UploadLogManager.getInstance(mContext).uploadLogFile(exObj);//有错误信息才上传
        }
    }

}
