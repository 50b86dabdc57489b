package com.wellebex.servicegmu.rpc.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST表单(application/x-www-form-urlencoded)，表单项为params
 */
public class PostFormRequest extends OkHttpRequest {

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
    }

    @Override
    protected RequestBody buildRequestBody() {
        FormBody.Builder form = new FormBody.Builder();
        // A null params map sends an empty form rather than failing.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // FormBody.Builder percent-encodes keys and values. A null key or value throws
                // NullPointerException.
                form.add(param.getKey(), param.getValue());
            }
        }
        return form.build();
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}
