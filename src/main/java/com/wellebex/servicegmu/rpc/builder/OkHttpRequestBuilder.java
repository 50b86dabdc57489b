package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.RequestCall;

import java.util.Map;

/**
 * 请求构建器的共同部分：地址和请求头
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {

    protected String url;
    protected Map<String, String> headers;

    public T url(String url) {
        this.url = url;
        // Unchecked cast. It holds while each subclass passes itself, or a superclass, as T, so
        // chained calls keep the subclass type.
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        // The map is stored by reference, so changes made to it before build() are still sent.
        this.headers = headers;
        return (T) this;
    }

    public abstract RequestCall build();
}
