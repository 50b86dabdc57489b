package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.GetRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        // GET sends no params here, so any query string must already be in url.
        return new GetRequest(url, null, null, headers, 0).build();
    }
}
