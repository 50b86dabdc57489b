package com.wellebex.gmubase.Interface;

import android.app.Activity;
import android.content.Context;

import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.h5update.H5DownLoadBean;

import org.json.JSONObject;

import java.net.URL;

/**
 * 网关服务：授权文件、token、配置、签名和网关请求(由LightRequestHelper实现)
 */
public interface ILightRequestHelper {

    String getLicensePath();

    void init(Activity activity);

    void setDeviceUUID(String udid);

    String getDeviceUUID();

    boolean isConfigUpdated();

    void loadLightLicense(Context context);

    JSONObject getLightLicenseContent(Context context);

    String getH5HostSuffix();

    String getFlagServer(String server_flag);

    void getToken(String grantType, LightRequestCallback callback);

    void getConfig();

    void getConfig(LightRequestCallback callback);

    JSONObject syncGetConfig();

    void request(String server_flag, String gsv_url, JSONObject params, LightRequestCallback callback);

    /**
     * @return 0: token有效, 1: token一小时内过期需刷新, 2: 无token需重新获取
     */
    int checkTokenValid();

    void setConfig(JSONObject config);

    void setTokenConfig(JSONObject jo);

    JSONObject getLightLicense(String licensePath, Context context);

    JSONObject syncGetToken(String grantType);

    String getSignatureUrl(String urlMethod, String urlString, String server_flag, JSONObject body);

    String getSignatureUrl(String urlMethod, String urlString, String server_flag, JSONObject body, String signAppSecret);

    String[] CollectionsSort(String[] keyArray);

    void upload(URL serverurl, String filepath, String server_flag, JSONObject params, LightRequestCallback callback);

    void download(H5DownLoadBean h5DownLoadBean, String server_flag, JSONObject params, String filepath, LightRequestCallback callback);

    String getSignatureJson(String urlMethod, String methodPath, String bodyString, String sourceQueryParameters, String signatureSecret);

    Object getmLock();
}
