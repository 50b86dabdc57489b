package com.wellebex.JSAPI;

import android.app.Activity;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.NegativeMenuManager;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.widget.NavBarLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负一屏能力封装
 */
public class NegativeMenuJSAPI {
    /**
     * Receives failure reports; it stays null until setPluginCallback runs, and callbackError then
     * does nothing.
     */
    private IPluginCallback mPluginCallback = null;

    public NegativeMenuJSAPI() {

    }

    public void setPluginCallback(IPluginCallback callback){
        mPluginCallback = callback;
    }

    public void open(JSONObject params) {
        // A missing key and an explicit JSON null both give 10001; a present but non-string value,
        // such as a number, gives 10002 below.
        if (!(params.has("url") && !JSONObject.NULL.equals(params.opt("url")))) {
            callbackError("10001", "缺少必要的参数:[url]");
            return;
        }
        Object json = params.opt("url");
        if (!(json instanceof String)) {
            callbackError("10002", "参数格式不正确:[url]");
            return;
        }
        String url = (String) json;
        //检查url
        if (!TextUtils.isEmpty(url.trim())) {
            // A blank URL or one with another prefix ends the call without any callback.
            // startsWith("http") also admits "https".
            if (!(url.startsWith("http") || url.startsWith("vhost") || url.startsWith("gmu"))) {
                return;
            }
        } else {
            return;
        }
        //检查当前是否打开负一屏
        int index = HybridCore.getInstance().getPageManager().getPageIndex("negativeMenu.page");
        // A non-negative index means the menu page is already open, so a second open is rejected.
        if (index >= 0) {
            callbackError("10004", "API内部错误:" + "无法重复开启负一屏");
            return;
        }
        //转换url
        String urlPase = params.optString("url");
        boolean disableHTMLTitle = false;
        String title = "";
        String navBarStyle = "";
        int navBarType = 1;
        String statusBarStyle = "";
        if (urlPase.startsWith("vhost://")) {
            urlPase = urlPase.substring(8);
            int index1 = urlPase.indexOf("/");
            if (index1 < 0) {
                index1 = urlPase.length();
            }
            String str1 = urlPase.substring(0, index1);
            String str2 = urlPase.substring(index1);
            String destUrl = str1 + ".vhost.light.com" + str2;
            if (destUrl.contains("index.html")) {
                destUrl = "gmu://web?startPage=" + destUrl;
            } else if (destUrl.contains("app.native.js")) {
                destUrl = "gmu://jsnative?startPage=" + destUrl;
            }
            urlPase = destUrl;

        } else if (urlPase.startsWith("http")) {
            //兼容在线离线化h5页面
            if (urlPase.contains("index.html")) {
                urlPase = "gmu://web?startPage=" + urlPase;
            } else if (urlPase.contains("app.native.js")) {
                urlPase = "gmu://jsnative?startPage=" + urlPase;
            }
        }
        if(params.optJSONObject("options") != null) {
            JSONObject optionParams = params.optJSONObject("options");
            //标题
             title = optionParams.optString("title", "");
             navBarStyle = JSONUtil.optString(optionParams, "navBarStyle", "");
             navBarType = JSONUtil.optInteger(optionParams, "navBarType", 1);
            // Only navBarType values 0 to 2 are kept; anything else falls back to 1.
            if (navBarType < 0 || navBarType > 2) {
               navBarType = 1;
            }
            //状态栏字体黑白
             statusBarStyle = JSONUtil.optString(optionParams, "statusBarStyle", "");
            // Only "white" or "black" (in any case) is kept; anything else is cleared, so the key
            // is left out of the output.
            if(!"white".equalsIgnoreCase(statusBarStyle) && !"black".equalsIgnoreCase(statusBarStyle)){
                statusBarStyle = "";
            }
             disableHTMLTitle = JSONUtil.optBoolean(optionParams, "disableHTMLTitle", false);
        }
        JSONObject paramsNegativeMenu = new JSONObject();
        // The same current activity supplies the header title below and is the host passed to
        // NegativeMenuManager.open.
        Activity tempactivity = HybridCore.getInstance().getCurrentActivity();
       try {
            paramsNegativeMenu.put("url", urlPase);
            if(!TextUtils.isEmpty(title)){
                paramsNegativeMenu.put("title", title);
            }
           if(!TextUtils.isEmpty(navBarStyle)){
               paramsNegativeMenu.put("navBarStyle", navBarStyle);
           }
           paramsNegativeMenu.put("navBarType", navBarType);
           if(!TextUtils.isEmpty(statusBarStyle)){
               paramsNegativeMenu.put("statusBarStyle", statusBarStyle);
           }
            paramsNegativeMenu.put("disableHTMLTitle", disableHTMLTitle);
           // bottomTitle is added only when the current activity is a PageBaseActivity whose
           // header is visible.
           if(tempactivity instanceof PageBaseActivity){
               PageBaseActivity pageBaseActivity = (PageBaseActivity) tempactivity;
               NavBarLayout navBarLayout = pageBaseActivity.getHeader();
               if(navBarLayout.isShown()){
                   String bottomTitle = navBarLayout.getTitle();
                   paramsNegativeMenu.put("bottomTitle", bottomTitle);
               }
           }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NegativeMenuManager.open(tempactivity, paramsNegativeMenu);
    }

    /**
     * 关闭负一屏
     */
    public void close(JSONObject params) {
        // params is ignored; close acts on whatever the manager has open.
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NegativeMenuManager.close();
            }
        });
    }

    private void callbackError(String errorCode,String errorMsg){
        if(mPluginCallback!=null){
            mPluginCallback.sendFailInfoJavascript(null,errorCode,errorMsg);
        }
    }
}
