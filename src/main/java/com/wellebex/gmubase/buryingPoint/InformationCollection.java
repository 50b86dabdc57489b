/*
 * Abstract analytics contract with a process-wide holder: an implementation is registered with
 * setInstance and looked up with getInstance, which returns null until one is set, and LightJSAPI
 * checks for that before each call. The abstract methods cover setup, page lifecycle, user id and
 * event reporting.
 */
package com.wellebex.gmubase.buryingPoint;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class InformationCollection {
    /**
     * Static map shared by all callers; the accessors only read and replace the reference.
     */
    private static HashMap<String, String> map;
    private static InformationCollection instance;

    public static HashMap<String, String> getMap() {
        return map;
    }

    public static void setMap(HashMap<String, String> map) {
        InformationCollection.map = map;
    }

    public static void setInstance(InformationCollection instance){
        // A later call replaces the earlier instance for every caller.
        InformationCollection.instance = instance;
    }

    public static InformationCollection getInstance(){
        // Returns the stored instance as is, or null when none has been registered.
        return null == instance ? null : instance;
    }

    public  abstract void init(Context activity);
    public abstract void init(Context activity, String appKey, final Map<Object, Object> config);
    public abstract void onResume(Context activity, String page);
    public abstract void onPause(Context activity,String  pageName);
    public abstract void setUserId(String userId);
    public abstract void openPage(String pageName, Map params);
    public abstract void closePage(String pageName, Map params);
    public abstract void sendEvent(String eventId, Map<String, String> paramsMap);
    public abstract void sendEvent(final String eventId, final Map<String, String> paramsMap, final long duration);
    public abstract void sendUserInfo(String params);
    public abstract void clearUserId();
}
