package com.wellebex.servicegmu.rpc.dns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 域名到IP的缓存(RpcManager.presetIPs预置)，HttpDns先查这里。
 * 没有已知的HTTP-DNS服务，所以不预解析：未预置的域名由系统解析。
 */
public class DnsManager {

    private static final DnsManager sInstance = new DnsManager();
    /**
     * Concurrent map, because presets may be written while OkHttp threads read it in
     * HttpDns.lookup.
     */
    private static final Map<String, List<IpModel>> sHostMap = new ConcurrentHashMap<String, List<IpModel>>();

    public static DnsManager getInstance() {
        return sInstance;
    }

    public static Map<String, List<IpModel>> getHostMap() {
        return sHostMap;
    }

    public void preLoadDomains(String host) {
    }
}
