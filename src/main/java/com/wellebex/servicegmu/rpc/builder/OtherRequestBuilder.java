package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.OtherRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

/**
 * PUT、DELETE、PATCH请求的构建器
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {

    private final String method;

    /**
     * method becomes the HTTP verb, e.g. "PUT", and decides whether OtherRequest sends an empty
     * body.
     */
    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    @Override
    public RequestCall build() {
        // Tag and params are always null, so only url and headers reach the request.
        return new OtherRequest(url, null, null, headers, method, 0).build();
    }
}
