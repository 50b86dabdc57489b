package com.wellebex.gmubase.Interface;

import android.app.Activity;

import com.wellebex.liveupdate.ILiveUpdateCallback;
import com.wellebex.update.ICheckUpdateCallBack;
import com.wellebex.update.IShowUpdateDialogCallBack;
import com.wellebex.update.IUpdateStartCallBack;

import org.json.JSONObject;

/**
 * 应用升级(APK)：检查新版本、升级弹框、下载安装包；由GmuManager.getLiveUpdateManager()提供
 */
public interface ILiveUpdateManager {

    void setLiveUpdateCallback(ILiveUpdateCallback liveUpdateCallback);

    void setCheckUpdateCallBack(ICheckUpdateCallBack checkUpdateCallBack);

    void setShowUpdateDialogCallBack(IShowUpdateDialogCallBack showUpdateDialogCallBack);

    void setStartUpdateCallBack(IUpdateStartCallBack updateStartCallBack);

    void checkLiveUpdateVersion(Activity activity);

    /**
     * @param data {version, desc, url, isFocus}
     */
    void showUpgradeDialog(JSONObject data);

    void upgradeStart(String url);

    void upgradeCancel();

    void upgradeAbort();
}
