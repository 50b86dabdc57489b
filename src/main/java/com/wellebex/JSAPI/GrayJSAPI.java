/*
 * Switches the current activity's window to grayscale and back for H5 callers. open and close post
 * their work to the UI thread, apply ScreenUtils to the window's decor view and store the state as
 * the "isScreenGray" config string through MultiProcessConfigHelper. Only then do they reply
 * success, so the reply confirms the change was applied. Without a current activity nothing
 * changes and a failure is sent.
 */
package com.wellebex.JSAPI;

import android.app.Activity;
import android.view.View;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.MultiProcessConfigHelper;
import com.wellebex.gmubase.utils.ScreenUtils;

import org.json.JSONObject;

/**
 * Client:Android
 * Comment: 灰度屏
 */
public class GrayJSAPI {
    private IPluginCallback mPluginCallback = null;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        this.mPluginCallback = pluginCallback;
    }

    public void open(JSONObject param) {
        // Declared final so the Runnable can use it on the UI thread.
        final Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if(currentActivity != null){
            // View changes must run on the UI thread; runOnUiThread runs the block at once if
            // already there and posts it otherwise.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View rootView= currentActivity.getWindow().getDecorView();
                    ScreenUtils.openGray(rootView);
                    // Stored as the string "true" rather than a boolean; close writes "false"
                    // under the same key.
                    MultiProcessConfigHelper.setConfig(HybridCore.getInstance().getContext(), "isScreenGray", "true");
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                    }
                }
            });
        }else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
        }

    }

    public void close(JSONObject param) {
        final Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        // Mirrors open: same thread handling and failure path, but it restores colour and writes
        // "false".
        if(currentActivity != null){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View rootView= currentActivity.getWindow().getDecorView();
                    ScreenUtils.closeGray(rootView);
                    MultiProcessConfigHelper.setConfig(HybridCore.getInstance().getContext(), "isScreenGray", "false");
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                    }
                }
            });
        }else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
        }
    }
}
