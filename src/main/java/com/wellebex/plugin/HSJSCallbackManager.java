package com.wellebex.plugin;

import com.wellebex.JSAPI.IPluginCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 按页面id和JSAPI方法名保存页面最近一次调用的回调，供之后的事件(如scheme)回给该页面
 */
public class HSJSCallbackManager {

    private static HSJSCallbackManager sInstance;

    private final Map<String, IPluginCallback> mCallbacks = new HashMap<String, IPluginCallback>();

    /**
     * The instance is created lazily, and synchronized ensures only one is created.
     */
    public static synchronized HSJSCallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new HSJSCallbackManager();
        }
        return sInstance;
    }

    /**
     * @param callbackId 页面的回调id，可为null
     */
    public synchronized void storeJSCallback(String pageId, String action, String callbackId, IPluginCallback callback) {
        // The key is pageId#action, so a newer call from the same page and method replaces the
        // older one. callbackId is not part of the key.
        mCallbacks.put(pageId + "#" + action, callback);
    }

    /**
     * @return 该页面该方法的回调，没有时为null
     */
    public synchronized IPluginCallback getJSCallback(String pageId, String action) {
        return mCallbacks.get(pageId + "#" + action);
    }
}
