package com.wellebex.gmubase.manager;

import android.content.Context;
import android.os.Build;

import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.widget.privacy.PrivacyManager;
import com.wellebex.logcollector.utils.CollectorParams;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用级配置：沙盒路径、版本、设备标识和运行时配置
 */
public class AppConfig {

    /** 沙盒目录，以"/"结尾 */
    public static String QII_LOCAL_PATH;
    /** 沙盒目录，以"/"结尾 */
    public static String QII__LOCAL_FILEPATH_TRANSFER;
    /** 沙盒中的gmu目录 */
    public static String QII_LOCAL_GMU_PATH;
    /** 沙盒中的离线包(stream)目录，以"/"结尾；也是离线包页面URL的路径前缀 */
    public static String QII_LOCAL_STREAM_PATH;

    private static final Map<String, String> sRuntimeConfig = new HashMap<String, String>();

    /**
     * 由GmuManager.init设置沙盒路径
     */
    static void init(Context context) {
        // getFilesDir() gives no trailing "/", so one is added and every derived path can simply
        // be appended.
        QII_LOCAL_PATH = context.getFilesDir().getAbsolutePath() + "/";
        // The transfer path is the same directory as the local path.
        QII__LOCAL_FILEPATH_TRANSFER = QII_LOCAL_PATH;
        // Unlike the other paths, this one has no trailing "/", so callers must add one before a
        // file name.
        QII_LOCAL_GMU_PATH = QII_LOCAL_PATH + "gmu";
        // Derived from the transfer path, e.g. "<files>/" gives "<files>/stream/"; changing the
        // transfer path moves the offline packages.
        QII_LOCAL_STREAM_PATH = QII__LOCAL_FILEPATH_TRANSFER + "stream/";
    }

    public static void setConfig(String key, String value) {
        // A plain HashMap guarded by its own lock; reads and writes must both synchronize on it.
        synchronized (sRuntimeConfig) {
            sRuntimeConfig.put(key, value);
        }
    }

    public static String getRuntimeConfig(String key) {
        synchronized (sRuntimeConfig) {
            // Returns null both for a missing key and for a key set to null.
            return sRuntimeConfig.get(key);
        }
    }

    /**
     * @return 应用的版本名(versionName)
     */
    public static String getServiceAppVersion() {
        // Before GmuManager.init the context is null; the resulting exception is caught below and
        // "" is returned.
        return getServiceAppVersion(GmuManager.getInstance().getContext());
    }

    public static String getServiceAppVersion(Context context) {
        try {
            // versionName may be null. Callers get "" for that and for any lookup failure.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSysVersionInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceID() {
        // Needs GmuManager.init to have run first, so the context is not null.
        return getDeviceID(GmuManager.getInstance().getContext());
    }

    public static String getDeviceID(Context context) {
        return CollectorParams.getDeviceID(context);
    }

    public static String getDeviceUUID() {
        // The UUID is the same value as the device ID.
        return getDeviceID();
    }

    /**
     * @return sha-256的十六进制串，空串时为""
     */
    public static String sha(String string) {
        return CollectorParams.sha(string);
    }

    /**
     * @return 授权文件(LIGHT_LICENSE)中的appId，没有授权时为""
     */
    public static String getAppId() {
        return LightRequestHelper.getInstance().getLicenseAppId();
    }

    /**
     * @return 隐私页面待显示(用户尚未同意隐私条例)时为true，此时不读取设备标识
     */
    public static boolean isPrivacyPage() {
        return PrivacyManager.getInstance().checkPrivacyShow();
    }
}
