package com.wellebex.h5update;

/**
 * 一个下载任务：realUrl不为空时直接使用，否则地址为server + gsv + path；appSecret为签名密钥
 */
public class H5DownLoadBean {
    /**
     * When set, this is used as is, and server, gsv and path are not combined.
     */
    private String realUrl;
    private String server;
    /**
     * gsv is the middle part of the combined address, between server and path.
     */
    private String gsv;
    private String path;
    private String appSecret;

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getGsv() {
        return gsv;
    }

    public void setGsv(String gsv) {
        this.gsv = gsv;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
