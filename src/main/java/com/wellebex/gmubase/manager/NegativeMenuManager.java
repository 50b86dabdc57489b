package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负一屏：从左侧滑入的网页，即negativeMenu gmu的页面（页面id为negativeMenu.page）
 */
public class NegativeMenuManager {

    private static final String GMU_NAME = "negativeMenu";

    /**
     * @param params url（http地址，或gmu://web、gmu://jsnative带startPage），其余项(title、navBarType等)作为页面的输入参数
     */
    public static void open(Activity activity, JSONObject params) {
        try {
            // Works on a copy, so removing url and adding query parameters leave the caller's
            // params unchanged.
            JSONObject inputParams = new JSONObject(params.toString());
            // params must hold url as a string. If it is missing, the startsWith call below
            // throws. If it is not a string, the cast throws.
            String url = (String) inputParams.remove("url");
            String startPage = url;
            if (url.startsWith("gmu://")) {
                Uri uri = Uri.parse(url);
                for (String key : uri.getQueryParameterNames()) {
                    // Query parameters overwrite entries in params that have the same name.
                    inputParams.put(key, uri.getQueryParameter(key));
                }
                startPage = uri.getQueryParameter("startPage");
            }
            if (GmuManager.getInstance().openGmu(activity, GMU_NAME, startPage, inputParams, null) == 0) {
                // The slide-in animation is applied only when openGmu returns 0.
                activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        HybridCore.getInstance().getPageManager().back(GMU_NAME + ".page");
    }
}
