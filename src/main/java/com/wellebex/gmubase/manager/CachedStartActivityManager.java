package com.wellebex.gmubase.manager;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.SystemJSAPI;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用在后台时页面要求的跳转(SystemJSAPI.push)先记下，应用回到前台时再跳转
 */
public class CachedStartActivityManager implements HybridCore.IAppStateCallback {

    private static CachedStartActivityManager sInstance;

    private final List<JSONObject> mParams = new ArrayList<JSONObject>();
    private final List<IPluginCallback> mCallbacks = new ArrayList<IPluginCallback>();

    public static synchronized CachedStartActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new CachedStartActivityManager();
        }
        return sInstance;
    }

    public void addNavigatePushParams(JSONObject params, IPluginCallback callback) {
        // mParams and mCallbacks are parallel lists; entry i of each belongs to the same push, so
        // both must always be added and removed together.
        mParams.add(params);
        mCallbacks.add(callback);
        HybridCore.getInstance().registerAppStateCallbacks(this);
    }

    @Override
    public void onActivated() {
        while (!mParams.isEmpty()) {
            // A new SystemJSAPI per entry, so each push reports through its own callback.
            SystemJSAPI systemJSAPI = new SystemJSAPI();
            systemJSAPI.setPluginCallback(mCallbacks.remove(0));
            // Entries are removed before pushing and are replayed in the order they were queued.
            systemJSAPI.push(mParams.remove(0));
        }
    }

    @Override
    public void onDeactivated() {
    }
}
