package com.wellebex.servicegmu.rpc.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * OkHttp的域名解析：先用DnsManager中预置的IP，否则由系统解析
 */
public class HttpDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<IpModel> ipModels = DnsManager.getHostMap().get(hostname);
        // A null or empty preset list falls back to system DNS. Returning an empty list instead
        // would fail the connection.
        if (ipModels == null || ipModels.isEmpty()) {
            return Dns.SYSTEM.lookup(hostname);
        }
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (IpModel ipModel : ipModels) {
            // getByName does no lookup for a literal IP. A hostname stored here would be resolved
            // by the system, or throw UnknownHostException.
            addresses.add(InetAddress.getByName(ipModel.getIp()));
        }
        return addresses;
    }
}
