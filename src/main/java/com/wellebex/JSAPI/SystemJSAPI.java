/*
 * Exposes native operations to hybrid pages: opening URLs, switching the keyboard resize mode,
 * forwarding scheme links, opening other containers, checking and requesting runtime permissions,
 * opening app settings and toggling screenshot protection. Each public method takes a JSON
 * parameter object and reports its outcome through the IPluginCallback set beforehand with
 * setPluginCallback, as a success payload or a failure code and message. The current activity or
 * page is looked up from HybridCore on each call rather than stored. Optional modules (app
 * preview, the JS-native callback manager) are reached by reflection, so their absence shows up as
 * a caught exception. The permission-request flow shares a Handler and the last PopUtil between
 * its show and dismiss messages.
 */
package com.wellebex.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.wellebex.gmubase.Interface.ISchemeCallBack;
import com.wellebex.gmubase.manager.CachedStartActivityManager;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.MiniAppNavigate;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionToastCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.SchemeUtils;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PopUtil;
import com.wellebex.plugin.HSJSCallbackManager;
import com.wellebex.update.GmuOfflinePackManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemJSAPI {
    /**
     * Channel back to the calling script; every method sends its success or failure through it, so
     * it must be set before the API methods run.
     */
    private IPluginCallback mPluginCallback = null;
    /**
     * 插件回调
     * @param pluginCallback
     */
    public void setPluginCallback(IPluginCallback pluginCallback){
        this.mPluginCallback = pluginCallback;
    }

    /**
     * Validates the url key in order (present, then non-empty) and stops at the first failure with
     * code 10001 or 10002; otherwise opens the URL from the page manager's current activity.
     */
    public void openURL(JSONObject params){
        try {
            if (!params.has("url")) {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
                }
                return;
            }
            String url = params.getString("url");
            if(TextUtils.isEmpty(url)){
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]不能为空");
                }
                return;
            }
            // ACTION_VIEW lets the system choose a handler for the URI scheme; a failure to start,
            // for example when no app handles it, is caught below and reported as 10004 with the
            // exception message.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Activity topActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if(topActivity != null){
                topActivity.startActivity(intent);
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }else {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:当前Activity已销毁");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * Delegates entirely to an optional preview module; the callback is passed along, so the
     * module itself reports success or failure.
     */
    public void appPreview(JSONObject params){
        try {
            Class<?> appPreviewManagerClass= Class.forName("com.wellebex.lightview.apppreview.AppPreviewManager");
            // Looked up as a static method taking (JSONObject, IPluginCallback), which is why
            // invoke receives null as its target.
            Method startAppPreviewMethod=appPreviewManagerClass.getMethod("startAppPreview",JSONObject.class,IPluginCallback.class);
            startAppPreviewMethod.invoke(null,params,mPluginCallback);
        } catch (ClassNotFoundException e) {
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:请加载LightIn组件才能进行appPreview");
            }
            e.printStackTrace();
        } catch (Exception e) {
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Accepts exactly three mode strings and applies the matching window soft-input adjust flag to
     * the current activity; checks run in order: key present, non-empty, activity alive, known
     * value.
     */
    public void setSoftInputMode(JSONObject params){
        try {
            if (!params.has("mode")) {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[mode]");
                }
                return;
            }
            String mode = params.getString("mode");
            if(TextUtils.isEmpty(mode)){
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[mode]不能为空");
                }
                return;
            }
            Activity topActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if(topActivity == null){
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:当前Activity已销毁");
                }
                return;
            }
            // Matching is case-sensitive: "Resize" falls through to the unsupported branch, which
            // echoes the given mode in the message.
            if("resize".equals(mode)){
                topActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            else if ("pan".equals(mode)){
                topActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            else if ("nothing".equals(mode)){
                topActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }else {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[mode]参数解析失败，不支持配置项"+mode);
                }
                return;
            }
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        } catch (Exception e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * Static, so one listener object is shared by every instance and built only on the first call;
     * later calls reuse it.
     */
    private static ISchemeCallBack mSchemeCallBack;

    /**
     * Registers the shared scheme listener with SchemeUtils and acknowledges registration at once;
     * actual scheme results arrive later through onResult.
     */
    public void addSchemeListener(JSONObject jo){
        if (mSchemeCallBack == null) {
            mSchemeCallBack = new ISchemeCallBack() {
                @Override
                public void onResult(String s, JSONObject jo) {
                    JSONObject result = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            result.put("url", s);
                        }
                        if (jo != null) {
                            result.put("extras", jo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The receiver is chosen at delivery time, not registration time: the callback
                    // registered under the current page's id and the key "addSchemeListener" gets
                    // the event.
                    IHybridPage topActivity = (IHybridPage) HybridCore.getInstance().getPageManager().getCurrentPage();
                    // Pages of this class keep their callbacks in a separate manager reached by
                    // reflection; if any reflective step throws, pluginCallback stays null and the
                    // event is dropped without notice.
                    boolean isJSNative = "CommonJsNativeFragment".equals(topActivity.getClass().getSimpleName());
                    IPluginCallback pluginCallback = null;
                    if(isJSNative){
                        try {
                            Class<?> lightJSCallbackManagerClass  = Class.forName("com.wellebex.jsnative.extend.module.LightJSCallbackManager");
                            Method getInstanceMethod = lightJSCallbackManagerClass.getMethod("getInstance");
                            Object lightJSCallbackManagerObject = getInstanceMethod.invoke(null);
                            Method getJsCallBackMethod = lightJSCallbackManagerClass.getMethod("getJSCallback", String.class,String.class);
                            pluginCallback = (IPluginCallback) getJsCallBackMethod.invoke(lightJSCallbackManagerObject,topActivity.getPageId(),"addSchemeListener");
                        } catch (Exception e) {
                        }
                    }else {
                        pluginCallback= HSJSCallbackManager.getInstance().getJSCallback(topActivity.getPageId(), "addSchemeListener");
                    }
                    if(pluginCallback != null){
                        pluginCallback.sendSuccessInfoJavascript(result, true);
                    }
                }
            };
        }
        // Runs on every call, even when the listener already existed.
        SchemeUtils.addCallBack(mSchemeCallBack);
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject)null, true);
        }
    }

    /**
     * Opens another container named by params.container with params.inputParams; the result code
     * of openGmu decides success (0) or the 10004 failure.
     */
    public void push(JSONObject params){
        // Checked before any validation: while the app is in the background, the request and its
        // callback are queued with CachedStartActivityManager and nothing is reported now.
        if(HybridCore.getInstance().isIsAppBackground()){
            CachedStartActivityManager.getInstance().addNavigatePushParams(params, mPluginCallback);
            return;
        }
        if(params == null){
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:入参为空!");
            }
            return;
        }
        if(!params.has("container")){
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[container]");
            }
            return;
        }
        Object containerObject = params.opt("container");
        // Only a string container is accepted; any other JSON type ends in the 10002 format error.
        if(containerObject instanceof  String){
            String container = (String) containerObject;
            JSONObject inputParams = params.optJSONObject("inputParams");
            Bundle options = new Bundle();
            // Stays empty when inputParams is missing or has no startPage, which affects the
            // lightweb matching below.
            String startPage="";
            if(inputParams != null){
                startPage = inputParams.optString("startPage");
            }
            int openResult;
            if("lightweb".equals(container)){
                String pageUrl="";
                if(!TextUtils.isEmpty(startPage)) {
                    int i = startPage.indexOf("#");
                    if(i != -1){
                        pageUrl = startPage.substring(i+1);
                        int j=pageUrl.indexOf("?");
                        if(j != -1){
                            pageUrl = pageUrl.substring(0,j);
                        }
                    }
                }
                //获取navconfig中当前跳转页面的配置
                GmuConfig gmuConfig=GmuManager.getInstance().parseGmuConfig(container, pageUrl, null);

                // Start page from the route's parsed config; left empty when no config is found or
                // it has no startPage.
                String navStartPage="";
                if(gmuConfig != null) {
                    JSONObject configInputParams=gmuConfig.getInputParams();
                    navStartPage = configInputParams != null ? configInputParams.optString("startPage") : "";
                    if(!TextUtils.isEmpty(startPage)) {
                        startPage = startPage.replaceAll("/", "");
                    }
                    if(!TextUtils.isEmpty(navStartPage)) {
                        String shortUrl = "";
                        int k=navStartPage.indexOf(".vhost.light.com");
                        if(k != -1){
                            // 截取到域名后一位
                            shortUrl = navStartPage.substring(0, k+17);
                            // When the result's first element is "useLocal", the second element
                            // replaces the configured start page, so matching is done against the
                            // local address.
                            List<Object> useLocalResult = GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles(shortUrl);
                            if (useLocalResult != null && "useLocal".equalsIgnoreCase((String)useLocalResult.get(0))) {
                                navStartPage = (String)useLocalResult.get(1);
                            }
                        }
                        // Slashes are stripped from both sides before the containment test so the
                        // two addresses compare in the same form.
                        navStartPage = navStartPage.replaceAll("/", "");
                    }
                }
                //如果当前点击的跳转地址和navconfig中的地址匹配
                if(startPage.contains(navStartPage) && !TextUtils.isEmpty(pageUrl)){
                    // Chosen when the slash-free startPage contains the configured one and a route
                    // was found; an empty navStartPage matches any startPage, so a missing config
                    // still takes this branch whenever pageUrl is non-empty.
                    openResult = GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),container,pageUrl,inputParams,options);
                }else {
                    openResult = GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),"gmu://"+container,inputParams,options);
                }
            }else if("miniapp".equals(container)){
                // The original XUI key, rather than the current one, is what the launch-mode
                // lookup below is keyed on.
                String xuiKey = HybridCore.getInstance().getCurretnXUIKey();
                xuiKey = MiniAppNavigate.getInstance().getCurrentOriginalXUIKey(xuiKey);
                // Defaults to true when inputParams or the key is missing, so the refusal below
                // needs an explicit standaloneMode:false.
                boolean standaloneMode = inputParams == null || inputParams.optBoolean("standaloneMode", true);
                // Refused only when all three hold: mini-app mode is on, the original key's launch
                // mode is set, and standaloneMode is false.
                if (HybridCore.getInstance().isMiniAppMode() && MiniAppInfo.getMiniAppLaunchMode(xuiKey) && !standaloneMode) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:跳转失败");
                    }
                    return;
                }
                openResult = GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),"gmu://"+container,inputParams,options);
            }
            else {
                openResult = GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),"gmu://"+container,inputParams,options);
            }
            // openGmu reports 0 for a successful open; any other value becomes the generic 10004
            // jump failure.
            if(openResult == 0){
                if(mPluginCallback != null){
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject)null);
                }
            }else {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:跳转失败");
                }
            }
        }else {
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[container]");
            }
        }
    }

    /**
     * The three per-name statuses reported to the script; the permission results below write the
     * same 1, 0 and -1 as literals.
     */
    private static final int PERMISSION_GRANTED  = 1;
    private static final int PERMISSION_DENIED   = 0;
    private static final int PERMISSION_REJECT_ALWAYS = -1;

    /**
     * 检查权限
     * @param params
     */
    public void checkPermission(JSONObject params) {
        // Reports, without prompting, a status per requested name; the result object is keyed by
        // the names as given.
        try {
            if (checkCommonPermissionParams(params)) {
                JSONArray permissionList = params.optJSONArray("permissionList");
                JSONObject result = new JSONObject();
                for (int i = 0; i < permissionList.length(); i++) {
                    String hPermission = permissionList.optString(i);
                    // An empty or unknown name aborts the whole call with 10002 and discards
                    // results already gathered for earlier names.
                    if(hPermission.isEmpty()) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "["+hPermission+"]不支持的参数");
                        return;
                    }
                    String[] sPermissions = getPermission(hPermission);
                    if (sPermissions == null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "["+hPermission+"]不支持的参数");
                        return;
                    }
                    // A name that maps to no runtime permission (bluetooth) is reported as granted
                    // (1) without any check.
                    if(sPermissions.length == 0) {
                        result.put(hPermission, 1);
                        continue;
                    }
                    // Stores whatever PermissionsHelper returns for the whole group of platform
                    // permissions under the one name.
                    result.put(hPermission, PermissionsHelper.checkPermission(sPermissions));
                }
                mPluginCallback.sendSuccessInfoJavascript(result);
            }
        }
        catch (JSONException e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
        }
    }

    /**
     * Handler message codes for showing and hiding the explanation popup during a permission
     * request.
     */
    public static final int ON_SHOW_MESSAGE   = 10001;
    public static final int ON_DISMISS_MESSAGE = 10002;
    /**
     * Holds only the most recently shown popup; a dismiss message closes that one.
     */
    private PopUtil popUtil;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object; show and dismiss are serialized through it.
     */
    private Handler mShowToastHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ON_SHOW_MESSAGE:
                    String toastTitle = msg.getData().getString("toastTitle");
                    String toastMessage = msg.getData().getString("toastMessage");
                    // Each show builds a new popup on the current activity and anchors it to the
                    // top of its decor view, replacing the reference to any earlier popup.
                    popUtil = new PopUtil(HybridCore.getInstance().getCurrentActivity(), toastTitle, toastMessage);
                    popUtil.showAtLocation(HybridCore.getInstance().getCurrentActivity().getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    break;
                case ON_DISMISS_MESSAGE:
                    // Guards against a dismiss that arrives before any show, such as the one sent
                    // from the error path.
                    if (popUtil != null)
                        popUtil.dismiss();
                    break;
            }
        }
    };


    /**
     * 检查并且申请权限
     * @param params
     */
    public void checkThenRequestPermission(JSONObject params) {
        // Checks the listed permissions and prompts for missing ones, optionally showing a titled
        // explanation per entry; results are reported per name as 1 granted, 0 denied, -1
        // permanently denied.
        try {
            JSONArray titles = params.optJSONArray("toastTitleList");
            JSONArray messages = params.optJSONArray("toastMessageList");
            // The two explanation lists must be both present or both absent; either alone is
            // rejected before the permission list is checked.
            if (titles != null && messages == null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "[toastTitleList与toastMessageList参数需要同时存在]");
                return;
            }
            if (titles == null && messages != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "[toastTitleList与toastMessageList参数需要同时存在]");
                return;
            }
            if (checkCommonPermissionParams(params)) {
                JSONArray permissionList = params.optJSONArray("permissionList");
                // When explanations are given, each list must be exactly as long as
                // permissionList, pairing one title and message with each name.
                if (titles != null && messages != null && (titles.length() != permissionList.length() || messages.length() != permissionList.length())) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "[toastTitleList与toastMessageList参数长度需要与permissionList保持一致]");
                    return;
                }
                JSONObject result = new JSONObject();
                // Flattens every name's platform permissions into one request:
                // ["location","camera"] becomes COARSE_LOCATION, FINE_LOCATION, CAMERA.
                final List<String> cposList = new ArrayList<String>();
                for (int i = 0; i < permissionList.length(); i++) {
                    String hPermission = permissionList.optString(i);
                    if(hPermission.isEmpty()) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "["+hPermission+"]不支持的参数");
                        return;
                    }
                    String[] sPermissions = getPermission(hPermission);
                    if (sPermissions == null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "["+hPermission+"]不支持的参数");
                        return;
                    }
                    if(sPermissions.length == 0) {
                        result.put(hPermission, 1);
                        continue;
                    }
                    // Names with no platform permissions are already resolved as 1 and add nothing
                    // here.
                    cposList.addAll(Arrays.asList(sPermissions));
                }
                // When every name mapped to an empty list there is nothing to request, so the
                // result goes back at once.
                if(cposList.isEmpty()){
                    mPluginCallback.sendSuccessInfoJavascript(result);
                }else {
                    // The two boolean flags and both lists are passed through to
                    // PermissionsHelper, which drives the prompt and calls back into onSucessed or
                    // onFailed.
                    PermissionsHelper.checkPermission(HybridCore.getInstance().getCurrentActivity(), cposList.toArray(new String[]{}), new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle options) {
                            // With no result bundle, every listed name, including those already
                            // set to 1, is reported as PERMISSION_GRANTED.
                            if(options == null){
                                for(int i=0;i < permissionList.length();i++){
                                    String hPermission = permissionList.optString(i);
                                    try {
                                        result.put(hPermission,PERMISSION_GRANTED);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mPluginCallback.sendSuccessInfoJavascript(result);
                            }else {
                                String[] requestPermissions = options.getStringArray("result_permissions");
                                int[] requestResults = options.getIntArray("result_grantresult");
                                // The per-permission results are used only when both arrays exist,
                                // are non-empty and pair up one to one; otherwise the call fails
                                // with 10004.
                                if (requestPermissions != null && requestResults != null && requestResults.length > 0 && requestPermissions.length == requestResults.length) {
                                    for(int i=0;i < permissionList.length();i++){
                                        String hPermission = permissionList.optString(i);
                                        String[] sPermissions = getPermission(hPermission);
                                        try {
                                            if (sPermissions == null) {
                                                mPluginCallback.sendFailInfoJavascript(null, "10002", "["+hPermission+"]不支持的参数");
                                                return;
                                            }
                                            if(sPermissions.length == 0) {
                                                result.put(hPermission, 1);
                                                continue;
                                            }
                                            // 检查每个权限组列表里面每个权限的状态
                                            int status = 0;
                                            // Score per name: a grant adds 0, a denial that still
                                            // allows a rationale subtracts 1, a denial without
                                            // rationale subtracts 1000; a permission absent from
                                            // requestPermissions leaves the score unchanged.
                                            for (int a = 0; a < sPermissions.length; a++) {
                                                String sPermission = sPermissions[a];
                                                for (int b=0; b < requestPermissions.length; b++) {
                                                    if (sPermission.equals(requestPermissions[b])) {
                                                        if (requestResults[b] == PackageManager.PERMISSION_GRANTED) {
                                                            status += 0;
                                                        } else {
                                                            if (ActivityCompat.shouldShowRequestPermissionRationale(HybridCore.getInstance().getCurrentActivity(), sPermission)){
                                                                --status;
                                                            } else {
                                                                status -= 1000; // 权限被永久拒绝
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // Maps the score to a status: location with coarse
                                            // granted and fine denied but explainable scores -1
                                            // and gives 0; any permanent denial reaches -1000 or
                                            // lower and gives -1.
                                            if (status == 0) {
                                                result.put(hPermission, 1);
                                            } else if (status < 0 && status > -1000) {
                                                result.put(hPermission, 0);
                                            } else {
                                                result.put(hPermission, -1);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    mPluginCallback.sendSuccessInfoJavascript(result);
                                } else {
                                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
                                }
                            }
                        }

                        @Override
                        public void onFailed(Bundle options) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
                        }
                    },false,true, titles, messages, new PermissionToastCallBack() {
                        @Override
                        public void onShow(String title,String message) {
                            // Forwards the popup text through the handler; the 100 ms delay means
                            // a dismiss sent right after can arrive first.
                            Message toastMessageNew = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("toastTitle", title);
                            bundle.putString("toastMessage", message);
                            toastMessageNew.setData(bundle);
                            toastMessageNew.what = ON_SHOW_MESSAGE;
                            mShowToastHandler.sendMessageDelayed(toastMessageNew, 100);
                        }

                        @Override
                        public void onDismiss() {
                            // Dismiss is posted without delay, so it runs in order with any
                            // earlier show message already due.
                            Message toastMessageNew = mShowToastHandler.obtainMessage();
                            toastMessageNew.what = ON_DISMISS_MESSAGE;
                            mShowToastHandler.sendMessage(toastMessageNew);
                        }
                    });
                }
            }
        }
        catch (JSONException e) {
            // Hides any popup that may already be up before reporting the JSON failure.
            Message message = mShowToastHandler.obtainMessage();
            message.what = ON_DISMISS_MESSAGE;
            mShowToastHandler.sendMessage(message);
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
        }
    }

    /**
     * Shared validation for both permission methods; on failure it sends the error itself and
     * returns false, so callers only need to stop.
     */
    private boolean checkCommonPermissionParams(JSONObject params) {
        if (!params.has("permissionList")) {
            mPluginCallback.sendFailInfoJavascript(null, "10001", "无[permissionList]参数");
            return false;
        }
        Object permissionListObj = null;
        try {
            permissionListObj = params.get("permissionList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Covers both a failed get and an explicit JSON null value, each reported as a missing
        // parameter (10001).
        if(permissionListObj == null || permissionListObj == JSONObject.NULL){
            mPluginCallback.sendFailInfoJavascript(null, "10001", "无[permissionList]参数");
            return false;
        }
        // A present value of any other type, such as a string, is a format error (10002) rather
        // than a missing one.
        if(!(permissionListObj instanceof  JSONArray)){
            mPluginCallback.sendFailInfoJavascript(null, "10002", "[permissionList]不支持的参数");
            return false;
        }
        JSONArray permissionList = params.optJSONArray("permissionList");
        if (permissionList == null)
        {
            mPluginCallback.sendFailInfoJavascript(null, "10001", "无[permissionList]参数");
            return false;
        }
        // Returns true only for a non-empty JSONArray; an empty array is rejected with 10001.
        if (permissionList.length() == 0) {
            mPluginCallback.sendFailInfoJavascript(null, "10001", "[permissionList]参数为空");
            return false;
        }
        return true;
    }

    /**
     * Maps a script-side name to the platform permissions it covers: null means unsupported, an
     * empty array means no runtime permission is needed.
     */
    private String[] getPermission(String hPermission) {
        switch (hPermission){
            case "location":
                return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            case "camera":
                return new String[] {Manifest.permission.CAMERA};
            case "contact_w":
                return new String[] {Manifest.permission.WRITE_CONTACTS};
            case "contact_r":
                return new String[] {Manifest.permission.READ_CONTACTS};
            case "calendar":
                // The combined calendar name covers both write and read; the _w and _r names cover
                // one each.
                return new String[] {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
            case "calendar_w":
                return new String[] {Manifest.permission.WRITE_CALENDAR};
            case "calendar_r":
                return new String[] {Manifest.permission.READ_CALENDAR};
            case "microphone":
                return new String[] {Manifest.permission.RECORD_AUDIO};
            case "phoneState":
                return new String[] {Manifest.permission.READ_PHONE_STATE};
            case "externalStorage":
                return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case "photoLibrary":
                // Shares the storage permission with externalStorage, so both names always report
                // the same status.
                return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case "bluetooth":
                // Empty, not null: callers report bluetooth as granted (1) without checking or
                // prompting.
                return new String[]{};
            default:
                return null;
        }
    }
    /**
     * Opens this app's details page in system settings; success is sent once startActivity
     * returns, not when the user comes back.
     */
    public void settingPermission(JSONObject params){//NOSONAR
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        Intent localIntent = new Intent();
        // The flag lets the settings screen open as its own task.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(localIntent);
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject)null);
        }
    }
    /**
     * 禁止截屏
     * @param params
     */
    public void openScreenSecure(JSONObject params){//NOSONAR
        // The window flag is changed on the UI thread; success is sent only after it is set, from
        // inside the posted runnable.
        final Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    if (mPluginCallback != null) {
                        JSONObject data=new JSONObject();
                        // Sends an empty object, not null, as the success payload.
                        mPluginCallback.sendSuccessInfoJavascript(data);
                    }
                }
            });
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
        }
    }

    /**
     * 允许截屏
     * @param params
     */
    public void closeScreenSecure(JSONObject params){//NOSONAR
        // Mirror of openScreenSecure: clears FLAG_SECURE on the UI thread and reports success
        // afterwards, or 10004 when no activity is current.
        final Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    if (mPluginCallback != null) {
                        JSONObject data=new JSONObject();
                        mPluginCallback.sendSuccessInfoJavascript(data);
                    }
                }
            });
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
        }
    }
}
