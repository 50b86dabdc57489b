package com.wellebex.servicegmu.rpc.request;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

/**
 * HEAD、PUT、DELETE、PATCH请求；必须带请求体的方法发送空请求体
 */
public class OtherRequest extends OkHttpRequest {

    private final String method;

    public OtherRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, String method, int id) {
        super(url, tag, params, headers, id);
        this.method = method;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // Methods such as PUT and PATCH get a zero-length body because OkHttp refuses them without
        // one. DELETE and HEAD get none.
        return HttpMethod.requiresRequestBody(method) ? RequestBody.create(null, new byte[0]) : null;
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.method(method, requestBody).build();
    }
}
