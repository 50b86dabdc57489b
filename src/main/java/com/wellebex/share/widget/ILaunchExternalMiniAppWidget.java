/*
 * Contract for widgets that open a third-party mini program. Callers register a callback, then
 * call launchMiniProgram with an app id, a path, a type and optional pass-through data; it returns
 * a boolean result.
 */
package com.wellebex.share.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public interface ILaunchExternalMiniAppWidget {

    /**
     * 设置调用三方小程序的回调
     */
    void setLaunchCallback(ILaunchCallback callback);

    /**
     * 打开三方小程序入口
     * @param extData  透传参数
     */
    boolean launchMiniProgram(@NonNull String appId, String path, String miniprogramType, @Nullable JSONObject extData);
}
