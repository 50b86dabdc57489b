package com.wellebex.gmubase.Interface;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.wellebex.gmubase.bean.OfflineResultData;

/**
 * 离线包(H5资源包)和GMU配置包的更新(由OfflineUpdateManager实现)，通过GmuManager.getOfflineUpdateManager()使用
 */
public interface IOfflineUpdateManager {

    /**
     * 离线包请求的结果：成功(本地路径和版本)、落地页(fallback地址)或失败
     */
    interface Callback {
        void result(OfflineResultData data);
    }

    /**
     * @param vHostUrl 离线包的虚拟域名，如"abc.vhost.light.com"
     */
    void requestOfflineData(Activity activity, String vHostUrl, Callback callback);

    void requestOfflineData(Fragment fragment, String vHostUrl, Callback callback);

    void fullPackUpdate(Context context);

    void checkAndUnzipAllTempFile();

    boolean isSyncPack(String vHostUrl);

    void downloadPackWithSpecifiedUrl(String fileUrl, String vHostName, String version, Callback callback);

    void configPackUpdate(Activity activity);

    /**
     * @return 切换了正在使用的GMU配置包
     */
    boolean checkLocalConfigUpdate();

    /**
     * 下载并解压离线包(不校验)
     */
    void applyStreamPack(String fileUrl, String version, String widgetID);
}
