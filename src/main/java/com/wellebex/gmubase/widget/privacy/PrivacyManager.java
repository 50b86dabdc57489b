/*
 * Decides whether the privacy-policy page and the permission guidance panel need to be shown, and
 * opens them. Its state lives in shared preferences: a flag for the permission tip, a flag
 * recording that the privacy page was handled, and the privacy config version last seen.
 * checkPrivacyShow reads the privacy section of the gmu config and resets the privacy flag when
 * the version changes. It then returns true only while that flag is unset and a non-blank
 * privacyUrl exists. showPrivacy opens the privacy page through GmuManager.
 */
package com.wellebex.gmubase.widget.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责把控隐私页面的唤起
 */
public class PrivacyManager {

    /**
     * Holds the privacyUrl taken from the config by the latest checkPrivacyShow that reached it.
     */
    private String mData;
    public static final int PRIVACY_RESULT_EXITAPP = 99;  //隐私条例的结果
    /**
     * Request result code that showPrivacy puts into the options bundle for the opened page.
     */
    public static final int PRIVACY_RESULT = 110;  //隐私条例的结果
    private static PrivacyManager privacyManager;

    public static final String PERMISSIONTIPFLAG = "permissionTipFlag";
    public static final String PRIVACYFLAG = "privacyFlag";
    public static final String PRIVACYVERSIONFLAG = "privacyVersion";

    /**
     * Creates the shared instance on the first call and returns that instance afterwards.
     */
    public static PrivacyManager getInstance() {
        if (privacyManager == null) {
            privacyManager = new PrivacyManager();
        }
        return privacyManager;
    }

    private PermissionTipView tipView = null;

    /**
     * Returns the negation of the stored permissionTipFlag, so the tip counts as due until true is
     * stored under that key.
     */
    public boolean checkPermissionTipShow() {
        boolean result = SharedPreferencesManager.getBooleanPreferenceSaveValue(PERMISSIONTIPFLAG);
        //权限引导页面显示一次
        result = !result;
        return result;
    }

    public void showPermissionTipShow(final Context context, int layoutId, final IOverlayPermissionCallBack callBack){
        // Each call creates a new PermissionTipView and keeps only the latest one, which is the
        // one dismissPermissionTip removes.
        tipView = new PermissionTipView(context);
        tipView.show(layoutId, callBack);
    }

    public void dismissPermissionTip() {
        if (tipView != null) {
            tipView.dismiss();
            // The reference is dropped at once, while the view itself is removed later on the main
            // thread.
            tipView = null;
        }
    }

    /**
     * Compares the config's version with the stored one and, on any difference, clears privacyFlag
     * so the page is due again and stores the new version. A missing, non-string or blank version
     * counts as the string undefined. Example: stored 1.0 and remote 1.1 give privacyFlag false
     * and stored 1.1. An empty stored value never matches, so the first call always resets.
     */
    public void updatePrivacyFlag(JSONObject configObj) {
        if (configObj == null) {
            return;
        }

        try {
            String local = SharedPreferencesManager.getStringPreferenceSaveValue(PRIVACYVERSIONFLAG);
            Object versionObj = configObj.opt("version");
            String remoteFlag = "undefined";
            if (versionObj != null && versionObj instanceof String && !TextUtils.isEmpty(((String) versionObj).trim())) {
                remoteFlag = (String) versionObj;
            }

            if (!TextUtils.isEmpty(local) && remoteFlag.equals(local)) {
                //if flag == local, return
                return;
            } else {
                // if flag != local
                // 1 update Privacy flag
                // 2 update PrivacyVersion flag to local
                SharedPreferencesManager.setPreferenceValue(PRIVACYFLAG, false);
                SharedPreferencesManager.setPreferenceValue(PRIVACYVERSIONFLAG, remoteFlag);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * 1 读取gmu_config.json 配置文件的privacy节点信息
     * 2 检查本地存储的privacyFlag
     * 3 如果用户未查看过隐私页面且配置了privacyUrl，则需要显示
     */
    @SuppressWarnings("all")
    public boolean checkPrivacyShow() {
        JSONObject object = GmuManager.getInstance().loadGmuConfig("privacy");

        if (object != null && object.has("config")) {
            JSONObject privacyObj = object.optJSONObject("config");
            updatePrivacyFlag(privacyObj);
            boolean privacyFlag = SharedPreferencesManager.getBooleanPreferenceSaveValue(PRIVACYFLAG);

            // 从未显示过 弹出 || 版本更新
            if (!privacyFlag && privacyObj != null && !TextUtils.isEmpty(privacyObj.toString()) && privacyObj.has("privacyUrl")) {
                // Reached only when privacyFlag is unset and the config has a privacyUrl key.
                mData = privacyObj.optString("privacyUrl");
                // The isNull check rejects a JSON null, which optString turns into the text null
                // and which would otherwise pass the blank check.
                if (!TextUtils.isEmpty(mData.trim()) && !privacyObj.isNull("privacyUrl")) return true;
            }
        }
        //显示过了，则不需要在显示了
        return false;
    }

    //启动隐私页面
    public boolean showPrivacy(final Context context) {
        Bundle options = new Bundle();
        options.putInt("bundle_key_request_result_code", PRIVACY_RESULT);
        options.putString("anim_in", "null");
        options.putBoolean("injectHybridJs", false);

        // The same animation and script-injection settings are sent both in the bundle and in the
        // JSON extra info.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("anim_in", "null");
            extraInfo.put("injectHybridJs", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int result = GmuManager.getInstance().openGmu(context, "privacy", null, extraInfo, options);
        // openGmu returns 0 on success. For -2 the error is logged and privacyFlag is set to true,
        // so checkPrivacyShow returns false until the config version changes. Any other code just
        // returns false.
        if (result == 0) {
            //打开成功
            return true;
        } else if (result == -2) {
            Log.e("PrivacyManager", "隐私条例页面打开失败，请检查工程配置");
            SharedPreferencesManager.setPreferenceValue(PRIVACYFLAG, true);
        }

        return false;
    }

    @JavascriptInterface
    public String exec(String localName, String methodName, String arg, String callback_gctx) {
        return null;
    }
}
