package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.PostFormRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

import java.util.Map;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    private Map<String, String> params;

    public PostFormBuilder params(Map<String, String> params) {
        // Entries become form fields in map iteration order. A null map sends an empty form.
        this.params = params;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostFormRequest(url, null, params, headers, 0).build();
    }
}
