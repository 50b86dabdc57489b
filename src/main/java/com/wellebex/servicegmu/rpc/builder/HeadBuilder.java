package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.request.OtherRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

public class HeadBuilder extends OkHttpRequestBuilder<HeadBuilder> {

    @Override
    public RequestCall build() {
        // HEAD sends no body, because OtherRequest adds an empty body only for methods that
        // require one.
        return new OtherRequest(url, null, null, headers, RpcManager.METHOD.HEAD, 0).build();
    }
}
