package com.wellebex.gmubase.network;

import org.json.JSONObject;

/**
 * 网关请求的结果回调
 */
public interface LightRequestCallback {
    /**
     * IGMUServiceCallback adds nothing to this method.
     */
    void onResult(JSONObject result);
}
