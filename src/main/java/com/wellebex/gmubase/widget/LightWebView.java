package com.wellebex.gmubase.widget;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.UAManager;
import com.wellebex.gmubase.utils.GmuUtils;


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
        addJavascriptInterface(new JSAPIManager(this, page), "hsbridge");
        setWebViewClient(new BridgeClient());
    }

    /**
     * @param inject 页面加载完成后是否注入桥脚本
     */
    public void setInjectHybridJs(boolean inject) {
        mInjectHybridJs = inject;
    }

    /**
     * 页面加载完成后注入桥脚本
     */
    public class BridgeClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mInjectHybridJs) {
                view.evaluateJavascript(readBridgeScript(view.getContext()), null);
            }
        }
    }

    private static String sBridgeScript;

    private static synchronized String readBridgeScript(Context context) {
        if (sBridgeScript == null) {
            try {
                sBridgeScript = GmuUtils.getString(context.getAssets().open(GmuUtils.constructAssetName(BRIDGE_SCRIPT)));
            } catch (Exception e) {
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
