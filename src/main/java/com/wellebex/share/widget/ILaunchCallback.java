package com.wellebex.share.widget;

import org.json.JSONObject;

/**
 * 唤起三方小程序的结果回调
 */
public interface ILaunchCallback {

    void launchSuccess(JSONObject result);

    /**
     * Called by LaunchExternalMiniAppManager for every unsupported or failed launch.
     */
    void launchFailed();
}
