package com.wellebex.update;

import org.json.JSONObject;

/**
 * 检查应用新版本的结果回调
 */
public interface ICheckUpdateCallBack {

    /**
     * @param updateInfo 新版本信息{version, desc, url, isFocus, notifyDay}
     */
    void checkSuccess(JSONObject updateInfo);

    void checkFail(String code, String msg);
}
