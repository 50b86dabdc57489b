package com.wellebex.gmubase.network;

/**
 * 配置中的lconf：授权、配置、网关服务地址和H5域名后缀，以Gson保存在"light_newlconf"中
 */
public class LConfigInfo {
    /**
     * The field names are the Gson keys in "light_newlconf". Renaming a field stops saved values
     * from being read.
     */
    private String authUrl;
    private String confUrl;
    private String gwUrl;
    private String h5HostSuffix;

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getConfUrl() {
        return confUrl;
    }

    public void setConfUrl(String confUrl) {
        this.confUrl = confUrl;
    }

    public String getGwUrl() {
        return gwUrl;
    }

    public void setGwUrl(String gwUrl) {
        this.gwUrl = gwUrl;
    }

    public String getH5HostSuffix() {
        return h5HostSuffix;
    }

    public void setH5HostSuffix(String h5HostSuffix) {
        this.h5HostSuffix = h5HostSuffix;
    }
}
