package com.wellebex.servicegmu.rpc.utils;

import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.EncodingUtil;

import java.net.URL;

/**
 * 请求签名工具；签名与LightRequestHelper的相同
 */
public class Tools {

    /**
     * @return url的host[:port]，url无法解析时为null
     */
    public static String getHostName(String url) {
        try {
            return new URL(url).getAuthority();
        } catch (Exception e) {
            // Any parse failure, a null url included, gives null.
            return null;
        }
    }

    public static String percentEncode(String value) {
        return EncodingUtil.percentEncode(value);
    }

    public static String getSignatureJson(String method, String path, String body, String query, String secret) {
        return LightRequestHelper.getInstance().getSignatureJson(method, path, body, query, secret);
    }

    /**
     * 表单请求的签名：formParams("k=v&k2=v2")处于JSON请求中body的位置
     */
    public static String getSignatureForm(String method, String path, String formParams, String query, String secret) {
        // Same algorithm as JSON signing. The form string simply takes the body argument's place.
        return LightRequestHelper.getInstance().getSignatureJson(method, path, formParams, query, secret);
    }
}
