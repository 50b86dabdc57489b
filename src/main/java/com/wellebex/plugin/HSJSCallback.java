package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次hsbridge.exec调用的回调：以callbackId把结果或错误交给页面的LightJSBridge._callback(id, error, result, keep)。
 * keep为true时页面保留该回调，之后还可以再回结果
 */
public class HSJSCallback implements IPluginCallback {

    private final WebView mWebView;
    private final String mCallbackId;
    private final String mBundleUrl;

    public HSJSCallback(WebView webView, String callbackId, String bundleUrl) {
        mWebView = webView;
        mCallbackId = callbackId;
        mBundleUrl = bundleUrl;
    }

    @Override
    public String getBundleUrl() {
        return mBundleUrl;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject result) {
        // keep is false, so the page drops the callback after this result.
        sendSuccessInfoJavascript(result, false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray result) {
        send(null, result, false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject result, boolean keepCallback) {
        // A null result is sent as {} so the page sees a success rather than null.
        send(null, result == null ? new JSONObject() : result, keepCallback);
    }

    @Override
    public void sendFailInfoJavascript(String errorNo, String errorInfo) {
        sendFailInfoJavascript(null, errorNo, errorInfo);
    }

    /**
     * @param errorInfo 错误信息，如"参数格式不正确:[key]不能为空"；冒号前为该错误码的说明
     */
    @Override
    public void sendFailInfoJavascript(JSONObject data, String errorNo, String errorInfo) {
        String info = errorInfo == null ? "" : errorInfo;
        // The text before the first colon becomes error_info and the whole text becomes
        // error_extinfo. E.g. "参数格式不正确:[key]不能为空" gives "参数格式不正确". Null is sent as "".
        int colon = info.indexOf(':');
        sendFailInfoJavascript(data, errorNo, colon < 0 ? info : info.substring(0, colon), info);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject data, String errorNo, String errorInfo, String extInfo) {
        try {
            // data is copied through its JSON text, so adding the error fields leaves the caller's
            // object unchanged.
            JSONObject error = data == null ? new JSONObject() : new JSONObject(data.toString());
            // The same code goes under both error_code and error_no.
            error.put("error_code", errorNo);
            error.put("error_no", errorNo);
            error.put("error_info", errorInfo);
            error.put("error_extinfo", extInfo);
            // A failure never keeps the callback.
            send(error, null, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send(Object error, Object result, boolean keep) {
        // The id is quoted as a JS string literal, while error and result are inserted as JSON
        // text, with null becoming null. Nothing runs when the page has no LightJSBridge.
        final String script = "window.LightJSBridge&&LightJSBridge._callback(" + JSONObject.quote(mCallbackId) + ","
                + error + "," + result + "," + keep + ")";
        // WebView calls belong on the main thread, so the script is always posted there, even when
        // already on it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }
}
