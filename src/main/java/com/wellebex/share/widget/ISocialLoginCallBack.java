package com.wellebex.share.widget;

import org.json.JSONObject;

/**
 * 第三方登录结果回调
 */
public interface ISocialLoginCallBack {

    void loginResult(JSONObject result);
}
