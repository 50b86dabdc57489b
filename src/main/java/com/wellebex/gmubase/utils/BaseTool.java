package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具：系统栏尺寸、设备安全检测
 */
public class BaseTool {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};
    private static final String[] HOOK_PACKAGES = {"de.robv.android.xposed.installer", "com.saurik.substrate"};

    private static boolean sHasNavigationBar;

    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    /**
     * @return 导航栏高度，设备没有导航栏时为0
     */
    public static int getNavigationBarHeight() {
        // Returns 0 unless setHasNavigationBar(true) has been called.
        return sHasNavigationBar ? systemDimension("navigation_bar_height") : 0;
    }

    public static void setHasNavigationBar(boolean hasNavigationBar) {
        sHasNavigationBar = hasNavigationBar;
    }

    private static int systemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        // A resource id of 0 means this system has no such dimen, so 0 is returned.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * @return 系统为测试签名，或有su程序
     */
    public static boolean isDeviceRoot() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 装有Xposed或Substrate等hook框架
     */
    public static boolean isHook(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String hookPackage : HOOK_PACKAGES) {
            try {
                // Throws NameNotFoundException when the package is absent, so reaching the next
                // line means it is installed.
                packageManager.getPackageInfo(hookPackage, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装
            }
        }
        return false;
    }

    public static boolean isRunInEmulator(Context context) {
        // Matches build values of the standard emulator images (goldfish, ranchu, generic
        // fingerprints).
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    /**
     * @return 当前时间，如"2024-01-31 08:05:09"
     */
    public static String getCurrentTime() {
        // A new formatter on every call, because SimpleDateFormat cannot be shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * @return 当前时间的毫秒数，用作请求签名的TimeStamp
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * @return version1大于version2为1，相等为0，小于为-1：按"."分段比较数值，null或""最小
     */
    public static int compareVersion(String version1, String version2) {
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            // Both empty gives 0. Only version1 empty gives -1. Only version2 empty gives 1.
            return TextUtils.isEmpty(version1) ? (TextUtils.isEmpty(version2) ? 0 : -1) : 1;
        }
        return GmuOfflinePackManager.compareVersion(version1, version2);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
