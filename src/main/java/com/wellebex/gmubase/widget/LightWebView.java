package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.UAManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MIMEHelper;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;

import org.json.JSONObject;

import java.io.FileInputStream;


/**
 * 框架的WebView：开启JS，带框架UA，注册hsbridge(JSAPIManager)，页面加载完成后注入页面端的桥脚本
 */
public class LightWebView extends WebView {

    private static final String BRIDGE_SCRIPT = "www/js/lightjsbridge.js";

    private boolean mInjectHybridJs = true;

    public LightWebView(Context context, IHybridPage page) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUserAgentString(UAManager.getLightUA(settings.getUserAgentString(), ""));
        // page is null for views outside a framework page.
        addJavascriptInterface(new JSAPIManager(this, page), "hsbridge");
        // Replacing this client would stop the script injection, the timing and the local resource
        // answers.
        setWebViewClient(new BridgeClient());
    }

    /**
     * @param inject 页面加载完成后是否注入桥脚本
     */
    public void setInjectHybridJs(boolean inject) {
        mInjectHybridJs = inject;
    }

    /**
     * 页面加载完成后注入桥脚本，并把本次加载的耗时记为web_perfor；组件域名(widgetID.urlMatchedHostString)的请求启动其h5资源更新，有本地资源时用本地资源应答
     */
    public class BridgeClient extends WebViewClient {
        private long mStartTime;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // e.g. start 1000 and finish 1850 give loadTime 850 ms.
            mStartTime = System.currentTimeMillis();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            long finishTime = System.currentTimeMillis();
            try {
                // Overwritten on each load, so only the latest page's timing is kept.
                AppConfig.setConfig("web_perfor", new JSONObject().put("url", url).put("startTime", mStartTime)
                        .put("finishTime", finishTime).put("loadTime", finishTime - mStartTime).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mInjectHybridJs) {
                // The script is read once per process; "" if the asset could not be read.
                view.evaluateJavascript(readBridgeScript(view.getContext()), null);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            H5ResourceUpdateSessionManager manager = H5ResourceUpdateSessionManager.getInstance();
            String widgetID = manager.getWidgetIDFromMatchedURI(url);
            if (!TextUtils.isEmpty(widgetID)) {
                // Started on every matched request, including ones with no local file.
                manager.startH5ResourceUpdateTask(widgetID);
                String path = manager.verifyURLMatch(widgetID, url);
                if (!TextUtils.isEmpty(path)) {
                    try {
                        // Query and fragment are cut before opening, e.g. "/x/a.js?v=2" opens
                        // "/x/a.js"; if opening fails the request goes to the network.
                        return new WebResourceResponse(MIMEHelper.getInstance().getMimeType(url), "UTF-8", new FileInputStream(path.split("[?#]")[0]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // null from super lets WebView load the URL itself.
            return super.shouldInterceptRequest(view, url);
        }
    }

    private static String sBridgeScript;

    private static synchronized String readBridgeScript(Context context) {
        // synchronized because several views can finish loading at once.
        if (sBridgeScript == null) {
            try {
                sBridgeScript = GmuUtils.getString(context.getAssets().open(GmuUtils.constructAssetName(BRIDGE_SCRIPT)));
            } catch (Exception e) {
                // Failure is kept as "", so the asset is not read again.
                sBridgeScript = "";
            }
        }
        return sBridgeScript;
    }

    /**
     * 不属于框架页面的WebView(如自定义升级弹框)
     */
    public LightWebView(Context context) {
        this(context, null);
    }
}
