package com.wellebex.gmubase.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.HSJSCallback;
import com.wellebex.plugin.HSJSCallbackManager;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面的JS桥(注册为hsbridge)：exec(service, action, callbackId, actionArgs)按assets/jsapi.json把service对应到JSAPI类，
 * 每次调用在主线程新建实例，设置回调后调用public void action(JSONObject)
 */
public class JSAPIManager {

    private static final String TAG = "JSAPIManager";
    private static final String JSAPI_FILE = "jsapi.json";

    /**
     * 离线包各版本(virtualDomain_version)允许的JSAPI
     */
    public static Map<String, List<String>> offlineVersionJsApiMap = new HashMap<String, List<String>>();

    private static JSONObject sServices;

    private final WebView mWebView;
    private final IHybridPage mPage;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public JSAPIManager(WebView webView, IHybridPage page) {
        mWebView = webView;
        mPage = page;
    }

    /**
     * @return service对应的JSAPI类名，没有时为null
     */
    static synchronized String getJSAPIClassName(Context context, String service) {
        // Loaded once and cached. If reading or parsing fails, an empty object is cached, so every
        // service resolves to null for the rest of the process.
        if (sServices == null) {
            try {
                sServices = new JSONObject(GmuUtils.getString(context.getAssets().open(GmuUtils.constructAssetName(JSAPI_FILE))));
            } catch (Exception e) {
                LogUtils.e(TAG, "read " + JSAPI_FILE + " failed: " + e);
                sServices = new JSONObject();
            }
        }
        // A service missing from jsapi.json gives null.
        return service == null ? null : sServices.optString(service, null);
    }

    @JavascriptInterface
    public String exec(final String service, final String action, final String callbackId, final String actionArgs) {
        // JavascriptInterface methods run on a WebView background thread, so the work is posted to
        // the main thread. JS gets null at once, and the result only comes back through the
        // callback.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(service, action, callbackId, actionArgs, new HSJSCallback(mWebView, callbackId, mWebView.getUrl()));
            }
        });
        return null;
    }

    private void dispatch(String service, String action, String callbackId, String actionArgs, IPluginCallback callback) {
        String className = getJSAPIClassName(mWebView.getContext(), service);
        Class<?> clazz = className == null ? null : ClassManager.getClass(className);
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // JSONObject.
            if (clazz != null && action != null) {
                method = clazz.getMethod(action, JSONObject.class);
            }
        } catch (NoSuchMethodException e) {
            // 没有该方法
        }
        if (method == null) {
            // 10003 covers an unknown service, a class ClassManager cannot give, a null action,
            // and a missing public action(JSONObject) method.
            callback.sendFailInfoJavascript(null, "10003", "API不存在:" + service + "." + action);
            return;
        }
        JSONObject args;
        try {
            // A null or "" argument string becomes {}. Text that is not a JSON object gives 10002.
            args = TextUtils.isEmpty(actionArgs) ? new JSONObject() : new JSONObject(actionArgs);
        } catch (Exception e) {
            callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + actionArgs);
            return;
        }
        if (mPage != null) {
            // Stored under the page id before the API runs. With no page, nothing is stored.
            HSJSCallbackManager.getInstance().storeJSCallback(mPage.getPageId(), action, callbackId, callback);
        }
        try {
            // A new instance for every call. The class needs a public no-arg constructor and a
            // public setPluginCallback(IPluginCallback). Without either, the call ends in 10004.
            Object jsapi = clazz.getConstructor().newInstance();
            clazz.getMethod("setPluginCallback", IPluginCallback.class).invoke(jsapi, callback);
            method.invoke(jsapi, args);
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, service + "." + action + " failed", e.getCause());
            callback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getCause());
        } catch (Exception e) {
            LogUtils.e(TAG, service + "." + action + " failed", e);
            callback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e);
        }
    }
}
