package com.wellebex.JSAPI;

import android.webkit.JavascriptInterface;

/**
 * 浮层页面的JS对象gmuOverlay：把结果交回打开浮层的页面，或直接关闭浮层
 */
public class OverlayViewJSBridge {

    private final OverlayJSAPI mOverlay;

    public OverlayViewJSBridge(OverlayJSAPI overlay) {
        mOverlay = overlay;
    }

    /**
     * 回传结果(文本或JSON串)并关闭浮层
     */
    @JavascriptInterface
    public void sendResult(String result) {
        // Runs on the WebView's JavaScript thread, not the main thread.
        mOverlay.sendResult(result);
    }

    @JavascriptInterface
    public void close() {
        mOverlay.dismiss();
    }
}
