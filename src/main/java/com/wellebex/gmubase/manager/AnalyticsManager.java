/*
 * Starts one of two analytics integrations from module configuration, reaching each through
 * reflection so neither module has to be compiled against. initAnaly loads both configs. It then
 * either initializes the "analyticsgrowingio" integration with values read from its config object
 * or, only when that config has no "config" entry, runs the static preInit of the "analyticsumeng"
 * integration. Every reflection or JSON failure is logged or printed and swallowed, so a missing
 * module just leaves analytics uninitialized.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计埋点组件初始化控制: 第三方的统计分析控制类
 *
 */
public class AnalyticsManager {
    private static final String DEFAULT_GIOTRACKHOST = "growtrack.example";
    /**
     * Created lazily in getInstance, which is synchronized so concurrent first calls still produce
     * one instance.
     */
    private static AnalyticsManager mInstance;

    /**
     * 单例模式
     *
     * @return AnalyticsManager
     */
    public static synchronized AnalyticsManager getInstance() {
        if (null == mInstance) {
            mInstance = new AnalyticsManager();
        }
        return mInstance;
    }

    /**
     * 根据配置文件初始化统计分析
     * \~chinese
     *
     * @param application Application
     */
    public void initAnaly(Application application) {

        JSONObject growingIO = getAnalyticsJSONByGmuName("analyticsgrowingio");
        JSONObject umeng = getAnalyticsJSONByGmuName("analyticsumeng");


        // The "analyticsgrowingio" branch takes priority: if both configs carry "config", only
        // initGIO runs. If both names fell back to the shared "analytics" config, the same object
        // is tested twice and the first branch wins whenever it has "config".
        if (growingIO != null && growingIO.has("config")) {
            initGIO(application, growingIO);
        } else if (umeng != null && umeng.has("config")) {
            preInitUM(application);
        }
    }

    /**
     * Returns the module's own config, or the shared "analytics" config when that is null; the
     * result can still be null, which initAnaly checks.
     */
    private JSONObject getAnalyticsJSONByGmuName(String gmuName) {
        JSONObject config = GmuManager.getInstance().loadGmuConfig(gmuName);
        if (config == null) {
            config = GmuManager.getInstance().loadGmuConfig("analytics");
        }
        return config;
    }


    private void preInitUM(Application application) {
        try {
            Class<?> cls = Class.forName("com.wellebex.analyticsumgmu.umeng.service.UMengInformationCollectionImpl");

            // invoke is given a null receiver, so preInit must be a static method taking an
            // Application.
            Method method = cls.getMethod("preInit", Application.class);
            method.invoke(null, application);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogUtils.e("initUMAnaly preInit" , ": NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.e("initUMAnaly preInit" , ": IllegalAccessException");
        } catch (InvocationTargetException e) {
            // The target's own exception is unwrapped and printed; it is not rethrown.
            e.getCause().printStackTrace();
            LogUtils.e("initUMAnaly preInit" , ": InvocationTargetException");
        }
    }

    private void initGIO(Application application, JSONObject growingIO) {
        try {
            // The caller already checked has("config"), so getJSONObject throws here only when the
            // value is not a JSON object; the outer catch then skips initialization.
            JSONObject config = growingIO.getJSONObject("config");


            String accountId = config.optString("accountId_Android", "");
            String dataSourceId = config.optString("dataSourceId_Android", "");
            String trackerHost = config.optString("trackerHost", DEFAULT_GIOTRACKHOST);
            String appStore = config.optString("appStore", "");
            String urlScheme = config.optString("urlScheme_Android", "");

            // An empty or absent accountId_Android skips the whole integration; the other fields
            // fall back to empty strings or the default tracker host.
            if (!TextUtils.isEmpty(accountId)) {
                try {
                    Class<?> cls = Class.forName("com.wellebex.analyticsgrowingiogmu.GrowIOInformationCollectionImpl");

                    Method getInstance = cls.getMethod("getInstance");
                    // getInstance is invoked with a null receiver, so it must be static; the
                    // object it returns is the receiver for init.
                    Object GrowIOInformationCollectionImpl = getInstance.invoke(null);

                    Method initGIO = cls.getMethod("init", Application.class, String.class, Map.class);
                    HashMap<String, Object> map = new HashMap();
                    map.put("accountId_Android", accountId);
                    map.put("dataSourceId_Android", dataSourceId);
                    map.put("trackerHost", trackerHost);
                    map.put("isDebug", isDebugMode(application));
                    map.put("appStore", appStore);
                    // The key is renamed here: the config's urlScheme_Android is passed on as
                    // "urlScheme".
                    map.put("urlScheme", urlScheme);
                    // The String argument is always an empty string; every setting travels in the
                    // map.
                    initGIO.invoke(GrowIOInformationCollectionImpl, application, "", map);
                } catch (NoSuchMethodException e) {
                    LogUtils.e("initGIOAnaly" , ": NoSuchMethodException");
                } catch (IllegalAccessException e) {
                    LogUtils.e("initGIOAnaly" , ": IllegalAccessException");
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    cause.printStackTrace();
                    LogUtils.e("dfy","Throwable" + cause.toString());
                    LogUtils.e("initGIOAnaly" , ": InvocationTargetException");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isDebugMode(Context context) {
        if (context == null) {
            return false;
        }
        int flags = context.getApplicationInfo().flags;
        // FLAG_DEBUGGABLE is a single bit, so the masked value is nonzero exactly when the app is
        // debuggable, and that result is passed on as isDebug.
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

}
