package com.wellebex.update;

import org.json.JSONObject;

/**
 * 显示升级弹框的结果回调
 */
public interface IShowUpdateDialogCallBack {

    void showSuccess(JSONObject result);

    void showFail(String code, String msg);
}
