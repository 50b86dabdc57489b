package com.wellebex.share.manager;

import com.wellebex.plugin.ClassManager;
import com.wellebex.share.widget.ILaunchCallback;
import com.wellebex.share.widget.ILaunchExternalMiniAppWidget;

/**
 * 唤起三方小程序：按平台加载对应的控件（如微信），平台不支持或控件不存在时回调launchFailed
 */
public class LaunchExternalMiniAppManager {

    private static final String PLATFORM_WECHAT = "wechat";
    private static final String WECHAT_WIDGET = "com.wellebex.sharegmu.widget.WeiXinLaunchMiniAppWidget";

    private final String mAppId;
    private final String mPath;
    private final String mType;
    private final String mPlatform;

    private LaunchExternalMiniAppManager(Builder builder) {
        mAppId = builder.appId;
        mPath = builder.path;
        mType = builder.type;
        mPlatform = builder.platform;
    }

    /**
     * @return 是否已发起唤起
     */
    public boolean launchMiniProgram(ILaunchCallback callback) {
        // Only PLATFORM_WECHAT is supported. Any other platform, or null, goes straight to
        // launchFailed.
        Class clazz = PLATFORM_WECHAT.equals(mPlatform) ? ClassManager.getClass(WECHAT_WIDGET) : null;
        try {
            if (clazz != null) {
                // Loaded by name. newInstance needs a public no-arg constructor, and a failed cast
                // lands in the catch below.
                ILaunchExternalMiniAppWidget widget = (ILaunchExternalMiniAppWidget) clazz.newInstance();
                widget.setLaunchCallback(callback);
                if (widget.launchMiniProgram(mAppId, mPath, mType, null)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a missing class, a reflection failure or a false return, so each failure
        // calls launchFailed exactly once.
        callback.launchFailed();
        return false;
    }

    public static class Builder {
        private final String appId;
        private String path;
        private String type;
        private String platform;

        public Builder(String appId) {
            // Only appId is set at construction. Path, type and platform stay null unless their
            // setters are called.
            this.appId = appId;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public LaunchExternalMiniAppManager build() {
            return new LaunchExternalMiniAppManager(this);
        }
    }
}
