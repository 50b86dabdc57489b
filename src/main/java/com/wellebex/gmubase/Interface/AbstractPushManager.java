/*
 * Holds the process-wide push manager and detects at startup which push backend class is on the
 * classpath. init probes three manager classes by reflection in a fixed order and records in TYPE
 * which one loaded; the instance itself is registered separately through setPushManager and read
 * back through getInstance. Every instance method here does nothing or returns a fixed default, so
 * a backend subclass overrides the calls it supports.
 */
package com.wellebex.gmubase.Interface;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Set;

public class AbstractPushManager {

    public static final int JPUSH = 0;
    /**
     * Value of TYPE before init, and the value restored when the later probes fail.
     */
    public static final int UNINITED = -1;
    public static final int ALIPUSH = 1;
    public static final int GETUIPUSH = 2;
    private static int TYPE = UNINITED;
    private static AbstractPushManager instance;

    /**
     * Each probe looks up a class by name and calls its static getInstance; any exception means
     * that backend is absent and the next one is tried. The ALIPUSH backend also receives the
     * Application through setApplipush.
     */
    public static void init(Application application) {
        try {
            Class<?> obj = Class.forName("com.wellebex.pushgmu.HLJPUSHManager");
            if (obj != null) {
                Method method = obj.getMethod("getInstance");
                method.invoke(null);
                // Returning here keeps the later probes from replacing JPUSH.
                TYPE = JPUSH;
                return;
            }
        } catch (Exception e) {
        }
        try {
            Class<?> obj = Class.forName("com.wellebex.alipush.HLAliPUSHManager");
            if (obj != null) {
                Method method = obj.getMethod("getInstance");
                Object ob = method.invoke(null);
                Method method2 = obj.getMethod("setApplipush", Application.class);
                method2.invoke(ob, application);
                TYPE = ALIPUSH;
                return;
            }
        } catch (Exception e) {
            // A failed ALIPUSH probe resets TYPE before the last backend is tried.
            TYPE = UNINITED;
        }
        try {
            Class<?> obj = Class.forName("com.wellebex.getuipush.HLGeTuiPUSHManager");
            if (obj != null) {
                Method method = obj.getMethod("getInstance");
                method.invoke(null);
                TYPE = GETUIPUSH;
            }
        } catch (Exception e) {
            TYPE = UNINITED;
        }
    }

    public static int getType() {
        return TYPE;
    }

    public static void setPushManager(AbstractPushManager manager) {
        instance = manager;
    }

    /**
     * Returns null until setPushManager has been called; init does not set the instance.
     */
    public static AbstractPushManager getInstance() {
        return instance;
    }

    /**
     * Base defaults: no registration id, and isStop reports true.
     */
    public String getRegistrationID() {
        return null;
    }

    public void setAlias(String sAlias, ITagAliasResultListener listener) {

    }

    public void setTags(Set<String> tags, ITagAliasResultListener listener) {

    }

    public void deleteAlias(String sAlias, ITagAliasResultListener listener) {

    }

    public void deleteTags(Set<String> tags, ITagAliasResultListener listener) {

    }

    public void addTags(Set<String> tags, ITagAliasResultListener listener) {

    }

    public void getAllTags(ITagAliasResultListener listener) {

    }

    public void cleanTags(ITagAliasResultListener listener) {

    }

    public void cleanAlias(ITagAliasResultListener listener) {

    }

    public void setReceivePushCallBack(HLPushReceiveCallBack callBack) {

    }

    public void initPushService(Context applicationContext) {

    }

    public void registerPush(HLPushRegisterCallBack stateCallBack) {

    }

    public void startPushService() {

    }

    public void startPushService(HLPushChannelStatusCallBack callBack) {

    }

    public void stopPushService() {

    }

    public void stopPushService(HLPushChannelStatusCallBack callBack) {

    }

    public void initPushService(Context applicationContext, int launchMode) {

    }

    public void checkPushChannelStatus(HLPushChannelStatusCallBack callBack) {

    }

    public boolean isStop() {
        return true;
    }
}
