package com.wellebex.gmubase.network;

/**
 * 一个网关的地址和签名密钥(配置中asgw下的一项)，以Gson保存在"light_gwserver_map"中
 */
public class GwBean {
    /**
     * The field names are the Gson keys in "light_gwserver_map". Renaming a field stops saved
     * values from being read.
     */
    private String server;
    private String gsv;
    private String appsecret;
    private String scheme;
    private String host;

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

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
