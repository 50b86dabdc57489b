package com.wellebex.gmubase.Interface;

import com.wellebex.gmubase.network.LightRequestCallback;

import org.json.JSONObject;

import java.net.URL;
import java.util.Map;

/**
 * 网关请求的传输层(由RpcManager实现)，LightRequestHelper通过GmuManager.getRpcManager()使用
 */
public interface IRpcMananger {

    /**
     * 网关配置变化后重新读取appsecret和server
     */
    void resetConfig();

    /**
     * Takes a host name only; no result is returned.
     */
    void preLoadDns(String host);

    /**
     * 同步POST(JSON)，用于获取token和配置
     */
    JSONObject syncRequest4TokenAndConfig(URL url, Map<String, String> headers, JSONObject parameters);

    /**
     * Returns nothing; the outcome of the POST reaches the caller only through callback.
     */
    void rpcPost(URL url, String service, JSONObject parameters, LightRequestCallback callback);

    /**
     * Same contract as rpcPost: nothing is returned, and the outcome arrives through callback.
     */
    void rpcGet(URL url, String service, JSONObject parameters, LightRequestCallback callback);

    /**
     * GET下载到filename，已有部分文件时断点续传
     */
    void rpcHttpDownload(URL url, String service, String contentType, JSONObject parameters, String filename, LightRequestCallback callback);

    /**
     * POST下载到filename
     */
    void rpcDownload(URL url, String service, String contentType, JSONObject parameters, String filename, LightRequestCallback callback);

    /**
     * 以multipart/form-data上传filePath
     */
    void rpcUpload(URL url, String filePath, String contentType, JSONObject parameters, LightRequestCallback callback);
}
