package com.wellebex.servicegmu.rpc.intercepter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 换IP重试的拦截器。没有HTTP-DNS服务时域名由系统解析，OkHttp已依次尝试解析出的每个地址，
 * 超时重试由RpcManager完成，所以这里直接发出请求。
 */
public class RetryAndChangeIpIntercepter implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Passes the request through unchanged, and IOExceptions reach the caller.
        return chain.proceed(chain.request());
    }
}
