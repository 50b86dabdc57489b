package com.wellebex.servicegmu.rpc.dns;

/**
 * 域名对应的一个IP地址
 */
public class IpModel {
    private final String ip;

    public IpModel(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
