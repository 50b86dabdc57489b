/*
 * Shows a transparent WebView as a window-manager overlay on top of a page, filled from either an
 * HTML string or a URL, and reports a result back through IPluginCallback. show checks its
 * parameters into the fields mData, mDataType, mCallbackDataType and mPageId. It then finds the
 * page's activity on the main looper, removes any earlier overlay and calls initWebView. Page
 * script reaches native code through an OverlayViewJSBridge named "gmuOverlay", built around this
 * object, and through this object itself under the name "hsbridge". sendResult wraps a result for
 * the callback and then dismisses the overlay, and load failures seen by the WebView clients
 * report 10004 and dismiss as well. Only one overlay is held at a time, in mWebView.
 */
package com.wellebex.JSAPI;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UAManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayJSAPI {

    /**
     * Either HTML markup or a URL or path, depending on mDataType.
     */
    private String mData;
    private String mDataType;
    /**
     * The target page's id; it is also set as the WebView's tag, and the error handlers compare
     * the two.
     */
    private String mPageId;
    /**
     * Either "text" or "json"; it decides how sendResult wraps the result.
     */
    private String mCallbackDataType;
    /**
     * The overlay currently shown, or null when there is none; initWebView sets it and
     * removeOverlayView clears it.
     */
    private WebView mWebView = null;
    private IPluginCallback mPluginCallback = null;
    /**
     * sendResult ignores a result equal to this literal and leaves the overlay open.
     */
    private static final String JS_CALL_ERROR="undefined";

    public void setPluginCallback(IPluginCallback callback){
        mPluginCallback = callback;
    }

    public OverlayJSAPI() {
    }

    public void show(JSONObject paramsObj) {
        // A null or empty parameter object is rejected with 10002 before any field is touched.
        if (paramsObj == null || TextUtils.isEmpty(paramsObj.toString())) {
            if(mPluginCallback!=null){
                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:Params are empty!");
            }
            return;
        }
        if (!(paramsObj.has("data") && !paramsObj.isNull("data"))) {
            if(mPluginCallback!=null){
                mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[data]");
            }
            return;
        }
        Object data = paramsObj.opt("data");
        // A non-string data value gives 10002. dataType defaults to "strh5" and callbackDataType
        // defaults to "text".
        if (data instanceof String) {
            mData = String.valueOf(data);
            mDataType = paramsObj.optString("dataType","strh5");
            mCallbackDataType = paramsObj.optString("callbackDataType","text");
        } else {
            if(mPluginCallback!=null){
                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[data]");
            }
            return;
        }
        if (TextUtils.isEmpty(mData.trim())) {
            if(mPluginCallback!=null){
                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[data]");
            }
            return;
        }
        //参数dataType字段对应的值只能是url或strh5,默认是strh5
        if(TextUtils.isEmpty(mDataType) || !("strh5".equals(mDataType) || "url".equals(mDataType))){
            mDataType = "strh5";
        }
        //参数callbackDataType字段对应的值只能是json或者text
        if(TextUtils.isEmpty(mCallbackDataType) || !("text".equals(mCallbackDataType) || "json".equals(mCallbackDataType))){
            mCallbackDataType = "text";
        }
        // Without a pageid the current activity's page is used, and that activity must be a
        // PageBaseActivity.
        mPageId = paramsObj.optString("pageid");
        if(TextUtils.isEmpty(mPageId)){
            Object currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if(!(currentActivity instanceof PageBaseActivity)){
                if(mPluginCallback!=null){
                    mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:需要继承于Light基类");
                }
                return;
            }
            mPageId = ((PageBaseActivity) currentActivity).getPageId();
        }
        // The page lookup and all view work are posted to the main looper, because a WebView and
        // the WindowManager must be used on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = null;
                // The page can be an activity or a fragment; for a fragment its host activity is
                // used, and a detached fragment (null activity) gives 10004.
                Object object = HybridCore.getInstance().getPageManager().getPage(mPageId);
                if(object != null){
                    if(object instanceof PageBaseActivity){
                        activity = (PageBaseActivity) object;
                    }else if(object instanceof PageBaseFragment){
                        activity = ((PageBaseFragment)object).getActivity();
                    }
                }
                if(activity != null){
                    // Any previous overlay is replaced. removeOverlayView is called directly
                    // because this code already runs on the main thread.
                    if (mWebView != null) {
                        removeOverlayView();
                    }
                    initWebView(activity,mData,mDataType);
                }else{
                    if(mPluginCallback!=null){
                        mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:需要继承于Light基类");
                    }
                }
            }
        });
    }

    /**
     * Builds, attaches and loads the overlay WebView. Any exception reports 10004 with its message
     * and dismisses whatever was created.
     */
    private void initWebView(final Activity activity, final String data, final String type) {
        try {
            mWebView = new WebView(activity);
            WebSettings settings = mWebView.getSettings();
            //设置android的是否开启javascript，如果js等执行代码，alert()或百度地图等无效
            settings.setJavaScriptEnabled(true);
            //设置WebView布局的算法
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            //设置是否允许javascript自动打开新的WebView，默认为false，true允许js等自动打开新的WebView。
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            //设置是否开启JS  DOM  LocalStorage特性
            settings.setDomStorageEnabled(true);
            //设置是否缩小内容以适应屏幕宽度
            settings.setLoadWithOverviewMode(true);
            //根据自己屏幕的比例，设置wap网页加载的参数大小属性
            settings.setUseWideViewPort(true);
            // A fixed text zoom of 100 stops the system font-size setting from rescaling the page.
            settings.setTextZoom(100);
            //设置是否支持缩放。默认是false不支持，在有需要的情况下设置为true
            settings.setSupportZoom(true);
            //设置是否使用内置缩放控件
            settings.setBuiltInZoomControls(true);
            //设置是否显示缩放按钮
            settings.setDisplayZoomControls(false);
            settings.setSavePassword(false);
            //设置是否允许webview使用File协议，默认为true
            settings.setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
            }

            settings.setAllowContentAccess(true);

            //设置是否允许webview使用Web SQL数据库，默认为false
            settings.setDatabaseEnabled(true);
            //设置数据库路径
            String dbPath = GmuUtils.getSandBoxPathNoSlash() + "/webcache";
            // The same sandbox "/webcache" folder serves as both the database path and the app
            // cache path.
            settings.setDatabasePath(dbPath);
            //设置APP的缓存文件路径，只支持一个参数。默认情况下应用程序缓存不启用，因此这个方法必须被调用而开启一个工作的应用程序缓存
            settings.setAppCachePath(dbPath);
            //设置是否启用应用程序缓存API，默认为false在有需要的情况下设为true
            settings.setAppCacheEnabled(true);
            //设置编码格式
            settings.setDefaultTextEncodingName("UTF-8");
            //添加UA
            String ua = settings.getUserAgentString();
            ua = UAManager.getLightUA(ua, "");
            settings.setUserAgentString(ua);
            //设置是否允许运用H5的地理位置，默认为false，在需要的情况下，尽量设置为true。
            String cacheDirPath = activity.getDir("database", 0).getPath();
            settings.setGeolocationDatabasePath(cacheDirPath);
            settings.setGeolocationEnabled(true);
            //移除低于17版本中的"searchBoxJavaBridge_"、"accessibility"、"accessibilityTraversal"中隐藏的接口
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                mWebView.removeJavascriptInterface("accessibilityTraversal");
                mWebView.removeJavascriptInterface("accessibility");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // always allow mix contents include HTTP and HTTPS
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                //Enabling Third-Party Cookies
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,true);
            }
            // The transparent background lets the page underneath show through wherever the HTML
            // paints nothing.
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (mWebView.getBackground() != null) {
                mWebView.getBackground().setAlpha(0);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(layoutParams);
            // The error handlers send a callback only when this tag equals the current mPageId,
            // but they dismiss the current overlay either way.
            mWebView.setTag(mPageId);//加入TAG，防止多个页面多WebView影响问题
            mWebView.setWebViewClient(new WebViewClient(){

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only failures of the main document count; failed images or scripts inside
                    // the page are ignored.
                    if(request.isForMainFrame()){//判断是否是主页面失败
                        String viewPageId = (String) view.getTag();
                        if(mPageId.equals(viewPageId)){
                            if(mPluginCallback!=null){
                                mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:[load html failed]");;
                            }
                        }
                        dismiss();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    LogUtils.d("dfy", "onReceivedError failingUrl= " + failingUrl);
                    // On API 23 and later the request-based overload above reports errors, and its
                    // super call can land here too, so this overload acts only on older devices to
                    // avoid a second report.
                    if (android.os.Build.VERSION.SDK_INT < 23) {
                        String viewPageId = (String) view.getTag();
                        if(mPageId.equals(viewPageId)){
                            if(mPluginCallback!=null){
                                mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:[load html failed]");;
                            }
                        }
                        dismiss();
                    }
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if(request.isForMainFrame()){
                        String viewPageId = (String) view.getTag();
                        if(mPageId.equals(viewPageId)){
                            if(mPluginCallback!=null){
                                mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:[load html failed]");;
                            }
                        }
                        dismiss();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    //页面开始加载
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    //页面加载完毕
                    if (TextUtils.isEmpty(url) || "about:blank".equals(url)) {
                        dismiss();//清除覆盖页面
                        if(mPluginCallback!=null){
                            mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:[load html failed]");
                        }
                    }

                    //添加JS代码
                    String jsCodePart = "(function(){if(window.LightJSBridge){return;}window.LightJSBridge={};window.LightJSBridge.call=function(){};window.hsbridge=function(){};window.hsbridge.exec=function(){};function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                    // evaluateJavascript exists from KitKat onward; older devices run the script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript(jsCodePart, null);
                    } else {
                        mWebView.loadUrl("javascript:" + jsCodePart);
                    }
                }


            });
            mWebView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Before API 23, HTTP status errors do not arrive in onReceivedHttpError, so a
                    // title containing 404, 500 or Error is taken as a failure.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) &&
                            (title.contains("404") || title.contains("500") || title.contains("Error"))) {
                        // Loading about:blank first replaces the WebView's built-in error page
                        // before the overlay is removed.
                        view.loadUrl("about:blank"); // 避免出现默认的错误界面
                        dismiss();//清除覆盖页面
                        String viewPageId = (String) view.getTag();
                        if(mPageId.equals(viewPageId)){
                            if(mPluginCallback!=null){
                                mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:[load html failed]");
                            }
                        }
                    }
                }
            });
            //加入对象，提供H5调用native功能
            OverlayViewJSBridge overlayViewJSBridge = new OverlayViewJSBridge(this);
            // "gmuOverlay" exposes the bridge object, which holds this instance. "hsbridge"
            // exposes this object, of which only the @JavascriptInterface method exec is reachable
            // from API 17 onward.
            mWebView.addJavascriptInterface(overlayViewJSBridge, "gmuOverlay");
            mWebView.addJavascriptInterface(this, "hsbridge");
            WindowManager wm = activity.getWindowManager();
            // The overlay is an application-type window with a transparent pixel format, added
            // through the activity's own WindowManager; removeOverlayView removes it through that
            // same activity.
            WindowManager.LayoutParams wmLayoutParams =
                    new WindowManager.LayoutParams(1000, 256, WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSPARENT);
            // On API 28 and later the overlay may extend into a display cutout on the short edges.
            if (Build.VERSION.SDK_INT >= 28) {//刘海屏设备
                wmLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            wm.addView(mWebView, wmLayoutParams);
            //灰度处理
            ScreenUtils.isOpenGray(mWebView);
            //加载url
            if (type != null && "url".equals(type)) {
                String url = getUrl(mData);
                mWebView.loadUrl(url);
            } else {
                mWebView.loadData(data, "text/html; charset=UTF-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(mPluginCallback!=null){
                mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:"+e.getMessage());
            }
            dismiss();//清除覆盖页面
        }
    }

    /**
     * Turns a possibly relative path into a loadable URL, trying these steps in order: empty gives
     * "", an absolute scheme (checked case-insensitively) or an existing file path is returned as
     * is, then the path is resolved against the callback's bundle URL, and finally against the GMU
     * directory or the packaged assets.
     */
    private String getUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("file://") || url.toLowerCase().startsWith("local:") || url.toLowerCase().startsWith("javascript:")) {
            return url;
        }
        File file1 = new File(url);
        if (file1.exists()) {
            return url;
        }
        String bundleUrl = "";
        if(mPluginCallback!=null){
            bundleUrl = mPluginCallback.getBundleUrl();
        }
        if (bundleUrl != null && bundleUrl.length() > 0) {
            // A stream bundle is detected when the bundle URL contains QII_LOCAL_STREAM_PATH
            // without its first character.
            boolean isJSStream = bundleUrl.contains(AppConfig.QII_LOCAL_STREAM_PATH.substring(1));
            boolean isNet = (bundleUrl.startsWith("http") || bundleUrl.startsWith("https")) ? true : false;
            if (isJSStream) {
                Uri uri = Uri.parse(bundleUrl);
                String path = uri.getPath();
                if (path != null && path.length() > 0) {
                    String fileRelPath = uri.getPath().substring(0, uri.getPath().lastIndexOf("/"));
                    //if停在bundle根目录 直接调用getPath返回值没有"/" 这里补充下
                    if (fileRelPath.startsWith("/")) {
                        fileRelPath = fileRelPath.substring(1);
                    }//if 对最后一级目录做处理 例如 "qii-bundle://bundleid /bundle-path/#xx/app.native.js"
                    if(fileRelPath.contains("#")){
                        fileRelPath = fileRelPath.substring(0,fileRelPath.lastIndexOf("#"));
                    }

                    if (url.startsWith("/")) {
                        url = "file:///" + fileRelPath + url;
                    } else {
                        url = "file:///" + fileRelPath + File.separator + url;
                    }
                    return url;
                }

            } else if (isNet) {
                Uri uri = Uri.parse(bundleUrl);
                String host = uri.getAuthority();
                String path = uri.getPath();
                if (path != null && path.length() > 0) {
                    String p1 = "";
                    // Example: a bundle with path "/app/main.js" gives p1 "/app", so "page.html"
                    // becomes "<scheme>://<authority>/app/page.html". p1 stays empty when the only
                    // slash is at index 0, as in "/main.js".
                    if (path.lastIndexOf("/") > 0) {
                        p1 = path.substring(0, path.lastIndexOf("/"));
                    }
                    if (url.startsWith("/")) {
                        url = uri.getScheme() + "://" + host + p1 + url;
                    } else {
                        url = uri.getScheme() + "://" + host + p1 + "/" + url;
                    }
                    return url;
                }
            }
        }
        String gmuDemoPath = GmuManager.getInstance().getGmuFilePath();
        // With no GMU file path, the url is resolved under the sandbox "/data/" folder.
        if (url.startsWith("file://") || TextUtils.isEmpty(gmuDemoPath)) {
            url = "file://" + GmuUtils.getSandBoxPathNoSlash() + "/data/" + url;
        } else {
            String urlDirPath = "data/";
            // In preview mode the GMU "www/" folder is used instead of "data/".
            if (GmuManager.getInstance().getPreviewStatus()) {
                urlDirPath = "www/";
            }
            // If the chosen GMU folder does not exist, the url is resolved inside the packaged
            // assets folder from constructAssetName("www").
            if (!GmuUtils.fileIsExists((gmuDemoPath + urlDirPath))) {
                url = "file:///android_asset/" + GmuUtils.constructAssetName("www") + "/" + url;
            } else {
                url = "file://" + gmuDemoPath + urlDirPath + url;
            }
        }
        return url;
    }

    @JavascriptInterface
    public String exec(final String service, final String action, final String callbackId, final String actionArgs){

        return null;
    }

    /**
     * With no callback, or with the "undefined" literal, the method returns without dismissing, so
     * the overlay stays on screen.
     */
    public void sendResult(String result) {
        if(mPluginCallback==null){
            return;
        }
        if(JS_CALL_ERROR.equals(result)){
            return;
        }
        try {
            final JSONObject successResult = new JSONObject();
            // In json mode the result is parsed as a JSONObject, and null becomes {}. In text mode
            // the string is passed as it is, and null becomes "".
            if(!TextUtils.isEmpty(mCallbackDataType) && "json".equals(mCallbackDataType)){
                if(result !=null){
                    successResult.put("data",new JSONObject(result));
                }else{
                    successResult.put("data",new JSONObject());
                }
            }else{
                if(result !=null){
                    successResult.put("data",result);
                }else {
                    successResult.put("data","");
                }

            }
            mPluginCallback.sendSuccessInfoJavascript(successResult);
        } catch (Exception e) {
            // If the result cannot be wrapped, for example when json mode gets text that is not an
            // object, a success is still sent with empty data of the matching type, and the error
            // is logged.
            final JSONObject errorResult = new JSONObject();
            try {
                if(!TextUtils.isEmpty(mCallbackDataType) && "json".equals(mCallbackDataType)){
                    errorResult.put("data",new JSONObject());
                }else{
                    errorResult.put("data","");
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            mPluginCallback.sendSuccessInfoJavascript(errorResult);
            if(e.getMessage()!=null){
                LogUtils.e(getClass().getSimpleName(), e.getMessage());
            }
        }
        // The overlay is removed after every result that reaches the callback.
        dismiss();//清除覆盖页面
    }

    /**
     * Removal is posted to the main looper, so dismiss can be called from the bridge and from
     * WebView callbacks. mWebView is checked here and again when the posted task runs.
     */
    public void dismiss() {
        if (mWebView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeOverlayView();
                }
            });
        }
    }

    /**
     * The view is detached synchronously from the window manager of the activity it was built
     * with, before destroy. Setting the field to null makes later calls do nothing.
     */
    private void removeOverlayView() {
        if (mWebView != null) {
            if (mWebView.getContext() != null && mWebView.getContext() instanceof Activity) {
                Activity wmActivity = (Activity) mWebView.getContext();
                wmActivity.getWindowManager().removeViewImmediate(mWebView);
            }
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
    }

}
