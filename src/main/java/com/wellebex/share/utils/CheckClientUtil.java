package com.wellebex.share.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 检查第三方客户端是否安装
 */
public class CheckClientUtil {

    public static boolean isQQInstall() {
        return isInstalled(null, "com.tencent.mobileqq");
    }

    public static boolean isWeiboInstall() {
        return isInstalled(null, "com.sina.weibo");
    }

    public static boolean isWxInstall() {
        return isInstalled(null, "com.tencent.mm");
    }

    public static boolean isWecomInstall() {
        return isInstalled(null, "com.tencent.wework");
    }

    /**
     * @param context 可为null，此时用应用的Context
     */
    public static boolean isDingdingInstall(Context context) {
        return isInstalled(context, "com.alibaba.android.rimet");
    }

    private static boolean isInstalled(Context context, String packageName) {
        if (context == null) {
            // A null context falls back to the application context held by HybridCore.
            context = HybridCore.getInstance().getContext();
        }
        try {
            // From API 30, packages not declared in the manifest's queries are invisible, so this
            // returns false even when they are installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
