/*
 * Checks a remote deployment gateway for a newer app version and drives the upgrade flow.
 * checkLiveUpdateVersion gathers app, user and device facts into a JSON body and sends a
 * "deploygw" request. The network callback posts the reply to MyHandler, which hands it on that
 * handler's thread to onLiveUpdateVersionResponse. That method either gives the check callback a
 * summary or calls doUpdate, which uses upgradeMode, stored preferences and a local HTML page to
 * pick a web dialog, a native dialog or nothing, and then starts an APK download or opens a link.
 * Callbacks live in fields of one shared instance and are mostly set to null after they report, so
 * they must be set again before each check.
 */
package com.wellebex.servicegmu;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.wellebex.gmubase.Interface.ILiveUpdateManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.download.CustomUpdateDialogActivity;
import com.wellebex.servicegmu.download.DownloadUtils;
import com.wellebex.servicegmu.download.UpdateHelper;
import com.wellebex.servicegmu.download.UpdateUtil;
import com.wellebex.update.ICheckUpdateCallBack;
import com.wellebex.liveupdate.ILiveUpdateCallback;
import com.wellebex.update.IShowUpdateDialogCallBack;
import com.wellebex.update.IUpdateStartCallBack;
import com.wellebex.update.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * LiveUpdateManager.java is used for checking version.
 */
public class LiveUpdateManager implements ILiveUpdateManager {
    private static final String TAG = LiveUpdateManager.class.getSimpleName();
    /**
     * Created with Handler's no-argument constructor, so it binds to the Looper of whichever
     * thread first calls getInstance, and all responses are processed on that thread.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Result codes passed to ILiveUpdateCallback.onLiveUpdateResult.
     */
    public static final int OK = 0;
    public static final int UPDATE_FAILED = 1;
    public static final int DONT_UPDATE = 2;
    /**
     * Receives the result code and can take over the dialog through customLiveUpdateDialog; most
     * paths set it to null once it has been told a result.
     */
    private ILiveUpdateCallback mLiveUpdateCallback;
    /**
     * When set, a successful response is given to it as a summary and doUpdate is not run; it is
     * set to null only after a failure.
     */
    private ICheckUpdateCallBack checkUpdateCallBack;
    /**
     * When set, doUpdate skips the mode-1 once-only rule and the notify-time throttle, and this
     * callback gets showFail when the offered version is not newer.
     */
    private IShowUpdateDialogCallBack showUpdateDialogCallBack;
    /**
     * Passed to every download and told of a permission refusal in openNewDownloadPage.
     */
    private IUpdateStartCallBack updateStartCallBack;

    private static LiveUpdateManager mInstance = null;
    /**
     * Refreshed from LightRequestHelper on every check and sent as bizAppId.
     */
    private String bizAppid = "";
    /**
     * Last non-empty "data" object from a response, reused by showUpgradeDialog when no local HTML
     * dialog exists.
     */
    private JSONObject tempOldCheckUpdate = null;

    /**
     * Lazily creates the single instance; synchronized so that racing first calls still create
     * only one.
     */
    public static synchronized LiveUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new LiveUpdateManager();
        }

        return mInstance;
    }

    /**
     * Does not handle the reply directly but posts it to mHandler, so parsing and dialogs run on
     * the handler's thread; msg.obj is whatever the request layer supplied, possibly null.
     */
    private IGMUServiceCallback mRequstCallback = new IGMUServiceCallback() {

        @Override
        public void onResult(JSONObject resp) {
            Message msg = mHandler.obtainMessage();
            msg.obj = resp;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Needs at least one of the result or check callbacks set, otherwise it only logs; the reply
     * arrives asynchronously through mRequstCallback.
     */
    public void checkLiveUpdateVersion(Activity activity) {
        if (mLiveUpdateCallback == null && checkUpdateCallBack == null) {
            LogUtils.e(TAG, "Please set the callback.");
            return;
        }

        String appId = AppConfig.getAppId();
        bizAppid = LightRequestHelper.getInstance().getLightId();
        String appVersion = AppConfig.getServiceAppVersion();
        // Root status of the device, sent as "breakout".
        boolean breakout = BaseTool.isDeviceRoot();
        // Only two network values are sent: "wifi" when connected to Wi-Fi, "wwan" for anything
        // else.
        String network = NetworkManager.getInstance()
                .isWifi(HybridCore.getInstance().getContext()) ? "wifi" : "wwan";
        String userId = UserManager.getUid();
        String userName = UserManager.getNickname();
        String model = BaseTool.getDeviceBrand();
        String sysInfo = AppConfig.getSysVersionInfo();
        String deviceUUID = LightRequestHelper.getInstance().getDeviceUUID();
        try {
            JSONObject body = new JSONObject();
            body.put("appId", appId);
            body.put("platform", "android");
            body.put("bizAppId", bizAppid);
            body.put("appVersion", appVersion);
            body.put("breakout", breakout);
            body.put("network", network);
            body.put("userId", userId);
            body.put("userName", userName);
            body.put("model", model);
            body.put("sysInfo", sysInfo);
            body.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            body.put("deviceId", deviceUUID);
            // The same device UUID is sent under both deviceId and udid.
            body.put("udid", deviceUUID);
            body.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());
            LightRequestHelper.getInstance().request("deploygw",
                    LightRequestHelper.getFuctionVersion(), body, mRequstCallback);
        } catch (Exception e) {
            // A failure while building or sending the request is reported at once: code 10004 to
            // the check callback and UPDATE_FAILED to the result callback, each cleared
            // afterwards.
            Log.e(TAG, e.getMessage(), e.getCause());
            if (checkUpdateCallBack != null) {
                checkUpdateCallBack.checkFail("10004", "API内部错误:" + e.getMessage());
                checkUpdateCallBack = null;
            }
            if (mLiveUpdateCallback != null) {
                mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                mLiveUpdateCallback = null;
            }
        }
    }

    @Override
    public void setLiveUpdateCallback(ILiveUpdateCallback liveUpdateCallback) {
        this.mLiveUpdateCallback = liveUpdateCallback;
    }

    public void setCheckUpdateCallBack(ICheckUpdateCallBack checkUpdateCallBack) {
        this.checkUpdateCallBack = checkUpdateCallBack;
    }

    public void setShowUpdateDialogCallBack(IShowUpdateDialogCallBack showUpdateDialogCallBack) {
        this.showUpdateDialogCallBack = showUpdateDialogCallBack;
    }

    public void setStartUpdateCallBack(IUpdateStartCallBack updateStartCallBack) {
        this.updateStartCallBack = updateStartCallBack;
    }

    /**
     * A null result or empty "data" reports 10003, a missing "data" key reports 10004, and a
     * non-empty object is stored and either summarised or passed to doUpdate.
     */
    private void onLiveUpdateVersionResponse(JSONObject result) {
        if (result != null) {
            try {
                if (result.has("data")) {
                    JSONObject data = result.optJSONObject("data");
                    // optJSONObject gives null when "data" is JSON null or not an object, and
                    // length 0 catches an empty object, so all three count as no new version.
                    if (data == null || data == JSONObject.NULL || data.length() == 0) {
                        LogUtils.i(TAG, "onLiveUpdateVersionResponse result:" + result.toString());
                        if (checkUpdateCallBack != null) {
                            checkUpdateCallBack.checkFail("10003", "没有找到符合条件的数据:未请求到新的版本信息");
                            checkUpdateCallBack = null;
                        }
                        if (mLiveUpdateCallback != null) {
                            mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                            mLiveUpdateCallback = null;
                        }
                    } else {
                        // Stored before branching so a later showUpgradeDialog can rebuild the
                        // dialog from the same data.
                        tempOldCheckUpdate = data;
                        if (checkUpdateCallBack != null) {
                            JSONObject updateInfo = new JSONObject();
                            updateInfo.put("version", data.optString("curVersion"));
                            updateInfo.put("desc", data.optString("versionDesc"));
                            // isFocus is true only when upgradeMode is present and equals 3; for
                            // example, upgradeMode 2 gives false.
                            updateInfo.put("isFocus", data.has("upgradeMode") && data.optInt("upgradeMode") == 3);
                            updateInfo.put("notifyDay", data.optString("notifyDay"));
                            // sourceUrl wins over url; optString returns "" for a missing key. For
                            // example, an empty sourceUrl and a non-empty url put url into the
                            // summary, and both empty give "".
                            String tempUrl = data.optString("url");
                            String downloadUrl = data.optString("sourceUrl");
                            if (TextUtils.isEmpty(downloadUrl)) {
                                if (!TextUtils.isEmpty(tempUrl)) {
                                    downloadUrl = tempUrl;
                                } else {
                                    downloadUrl = "";
                                }
                            }
                            updateInfo.put("url", downloadUrl);
                            checkUpdateCallBack.checkSuccess(updateInfo);
                        } else {
                            doUpdate(data);
                        }
                    }
                } else {
                    if (checkUpdateCallBack != null) {
                        checkUpdateCallBack.checkFail("10004", "API内部错误:未请求到新的版本信息");
                        checkUpdateCallBack = null;
                    }
                    if (mLiveUpdateCallback != null) {
                        mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                        mLiveUpdateCallback = null;
                    }
                }
                // Logs the full response whichever branch ran.
                LogUtils.e(TAG, result.toString());
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e.getCause());
                if (checkUpdateCallBack != null) {
                    checkUpdateCallBack.checkFail("10004", "API内部错误:" + e.getMessage());
                    checkUpdateCallBack = null;
                }
                if (mLiveUpdateCallback != null) {
                    mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                    mLiveUpdateCallback = null;
                }
            }
        } else {
            if (checkUpdateCallBack != null) {
                checkUpdateCallBack.checkFail("10003", "没有找到符合条件的数据:未请求到新的版本信息");
                checkUpdateCallBack = null;
            }
            if (mLiveUpdateCallback != null) {
                mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
            }
        }
    }

    /**
     * Writes curVersion to the "curversion" preference before any check, so oldversion holds the
     * version offered by the previous call; the once-only rule and the throttle compare against
     * it.
     */
    private void doUpdate(JSONObject data) {
        if (data != null) {
            String url = data.optString("url");
            final String downloadUrl = data.optString("sourceUrl");
            final String curversion = data.optString("curVersion");
            final String oldversion = SharedPreferencesManager.getStringPreferenceSaveValue("curversion");
            SharedPreferencesManager.setPreferenceValue("curversion", curversion);
            final String desc = data.optString("versionDesc");
            // optInt gives 0 when notifyDay is missing; the value goes into UpdateInfo and the
            // confirm dialog.
            int ignoreday = data.optInt("notifyDay");

            int upgradeMode;
            // Without upgradeMode, the stored updateType is cleared and the method returns without
            // telling any callback.
            if (data.has("upgradeMode")) {
                upgradeMode = data.optInt("upgradeMode");
            } else {
                SharedPreferencesManager.setPreferenceValue("updateType", "");
                return;
            }

            //当前版本是否满足升级
            long canUpdate = BaseTool.compareVersion(curversion, AppConfig.getServiceAppVersion());
            // Only a compareVersion result of exactly 1 goes on; every other result reports 10003
            // to the show-dialog callback and UPDATE_FAILED to the result callback.
            if (canUpdate != 1) {
                if (showUpdateDialogCallBack != null) {
                    showUpdateDialogCallBack.showFail("10003", "没有找到符合条件的数据:已是最新版本");
                    showUpdateDialogCallBack = null;
                }
                if (mLiveUpdateCallback != null) {
                    mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                    mLiveUpdateCallback = null;
                }
                return;
            }

            // Both URLs are kept here so a custom dialog from customLiveUpdateDialog can choose
            // between them.
            final UpdateInfo updateInfo = new UpdateInfo();
            updateInfo.setUpdateType(upgradeMode);
            updateInfo.setDownloadUrl(url);
            updateInfo.setDownloadNewUrl(downloadUrl);
            updateInfo.setNewVersion(curversion);
            updateInfo.setDesInfo(desc);
            updateInfo.setIgnoreNotify(ignoreday);
            // Modes 1 and 2 leave the switch and share the dialog code below, mode 3 is handled
            // entirely inside and returns, and any other mode returns silently.
            switch (upgradeMode) {
                case 1:  //用户选择忽略时，只弹框一次，直到版本更新再次弹框
                    // Example: the first check offering 2.1.0 after 2.0.0 shows the dialog and
                    // stores "once"; a later check offering 2.1.0 again sees "once" with an
                    // unchanged version and reports OK without a dialog.
                    final String updateType = SharedPreferencesManager.getStringPreferenceSaveValue("updateType");
                    if (showUpdateDialogCallBack == null) {
                        if ("once".equals(updateType) && curversion.equals(oldversion)) {
                            if (mLiveUpdateCallback != null) {
                                mLiveUpdateCallback.onLiveUpdateResult(OK);
                                mLiveUpdateCallback = null;
                            }
                            return;
                        }
                        SharedPreferencesManager.setPreferenceValue("updateType", "once");
                    }
                    break;
                case 2://用户选择忽略时，一直弹框，直到用户点击升级按钮
                    break;
                case 3://用户不能忽略
                    // Forced mode records "force" and offers only an update button, with no way to
                    // dismiss.
                    SharedPreferencesManager.setPreferenceValue("updateType", "force");
                    boolean customDialog3 = false;
                    if (mLiveUpdateCallback != null) {
                        // A true return means the caller showed its own dialog, so nothing more
                        // happens here.
                        customDialog3 = mLiveUpdateCallback.customLiveUpdateDialog(updateInfo);
                    }
                    if (!customDialog3) {
                        // The presence of this local HTML page decides between the web dialog
                        // activity and the native dialog; the same check appears below and in
                        // showUpgradeDialog.
                        File customHtml3 = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html");
                        boolean useCustomDialog3 = customHtml3.exists();
                        if (useCustomDialog3) {
                            // Always true here, since only mode 3 reaches this branch.
                            final boolean isFocus = upgradeMode == 3;
                            String url2 = "";
                            if (!TextUtils.isEmpty(downloadUrl)) {
                                url2 = downloadUrl;
                            } else if (!TextUtils.isEmpty(url)) {
                                url2 = url;
                            }
                            CustomUpdateDialogActivity.openDialogPage(HybridCore.getInstance().getContext(), curversion,
                                    desc, url2, isFocus);
                            return;
                        } else {
                            // The single button routes a sourceUrl through openNewDownloadPage
                            // (MD5 file name) and a plain url through openDownloadPage (file name
                            // from the path); links not ending in .apk are opened externally.
                            OnlineUpdateNotificationHelper.alertDialog(HybridCore.getInstance().getCurrentActivity(), "更新介绍：\n" + desc, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //跳转到新页面下载安装包
                                            if (!TextUtils.isEmpty(downloadUrl)) {
                                                if (isExternalLinks(downloadUrl)) {
                                                    openExternalLinks(downloadUrl);
                                                } else {
                                                    openNewDownloadPage(downloadUrl);
                                                }
                                            } else if (!TextUtils.isEmpty(url)) {
                                                if (isExternalLinks(url)) {
                                                    openExternalLinks(url);
                                                } else {
                                                    openDownloadPage(url);
                                                }
                                            }
                                        }
                                    },
                                    "当前版本过低", "立即更新");
                        }
                    }
                    // Mode 3 returns without a result; the result callback hears only later from a
                    // download helper, and openExternalLinks ends the process.
                    return;
                default:
                    return;
            }

            if (upgradeMode == 2) {
                SharedPreferencesManager.setPreferenceValue("updateType", "no-force");
            }
            boolean customDialog = false;
            if (mLiveUpdateCallback != null) {
                customDialog = mLiveUpdateCallback.customLiveUpdateDialog(updateInfo);
            }
            if (!customDialog) {
                // The throttle below applies only when no show-dialog callback is set.
                if (showUpdateDialogCallBack == null) {
                    //判断是否到达通知day
                    //节流控制：如果用户选择忽略该版本且没有达到顺势日，那么将不会再弹升级弹窗

                    long fleetTime = (long) SharedPreferencesManager
                            .getLongPreferenceSaveValue("live_notify_time");
                    int canNotifyUpdate = 0;
                    // A changed version always shows and resets the timer; for example, a stored
                    // time of tomorrow is ignored once curVersion differs from oldversion.
                    if (!curversion.equals(oldversion)) {
                        canNotifyUpdate = 1;
                        SharedPreferencesManager.setPreferenceValue("live_notify_time", 0L);
                    } else {
                        if (fleetTime > System.currentTimeMillis()) {
                            canNotifyUpdate = 0;
                        } else {
                            canNotifyUpdate = 1;
                            SharedPreferencesManager.setPreferenceValue("live_notify_time", 0L);
                        }
                    }

                    // A suppressed dialog still counts as success, so the caller gets OK.
                    if (canNotifyUpdate == 0) {
                        if (mLiveUpdateCallback != null) {
                            mLiveUpdateCallback.onLiveUpdateResult(OK);
                            mLiveUpdateCallback = null;
                        }
                        return;
                    }
                }
                File customHtml = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html");
                boolean useCustomDialog = customHtml.exists();
                if (useCustomDialog) {
                    // Always false here, because only modes 1 and 2 reach this point.
                    final boolean isFocus = upgradeMode == 3;
                    String url2 = "";
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        url2 = downloadUrl;
                    } else if (!TextUtils.isEmpty(url)) {
                        url2 = url;
                    }
                    CustomUpdateDialogActivity.openDialogPage(HybridCore.getInstance().getContext(), curversion,
                            desc, url2, isFocus);
                    return;
                } else {
                    // Unlike the forced alert, this dialog gets ignoreday and a second "later"
                    // button.
                    OnlineUpdateNotificationHelper.confirmDialog(HybridCore.getInstance().getCurrentActivity(), ignoreday, "发现新版本", "更新介绍：\n" + desc,
                            "立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exceptions from starting the download or the external
                                    // activity are reported as UPDATE_FAILED.
                                    try {
                                        //跳转到新页面下载安装包
                                        if (!TextUtils.isEmpty(downloadUrl)) {
                                            if (isExternalLinks(downloadUrl)) {
                                                openExternalLinks(downloadUrl);
                                            } else {
                                                openNewDownloadPage(downloadUrl);
                                            }
                                        } else if (!TextUtils.isEmpty(url)) {
                                            if (isExternalLinks(url)) {
                                                openExternalLinks(url);
                                            } else {
                                                openDownloadPage(url);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (mLiveUpdateCallback != null) {
                                            mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                                            mLiveUpdateCallback = null;
                                        }
                                    }
                                }
                            },
                            "暂不更新", new DialogInterface.OnClickListener() {
                                // Declining is treated as a normal outcome and reports OK.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mLiveUpdateCallback != null) {
                                        mLiveUpdateCallback.onLiveUpdateResult(OK);
                                        mLiveUpdateCallback = null;
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Decides only by the URI path, so a query string does not matter: a path ending in "/app.apk"
     * gives false (download), and a path ending in "/download" gives true (open externally).
     */
    private Boolean isExternalLinks(String url) {
        String path = Uri.parse(url).getPath();
        return !path.endsWith(".apk");
    }

    /**
     * System.exit(0) runs right after startActivity, so the whole process ends once the viewer has
     * been asked to open the link.
     */
    private void openExternalLinks(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
        System.exit(0);
    }

    /**
     * Needs write access to external storage before downloading; the file is named by the MD5 of
     * the URL plus ".apk", so the same URL always maps to the same file name.
     */
    private void openNewDownloadPage(final String downLoadUrl) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionsHelper.checkPermission(HybridCore.getInstance().getCurrentActivity(), permissions, new PermissionCallBack() {
            @Override
            public void onSucessed(Bundle bundle) {
                try {
                    String apkName = MD5Utils.getInstance().getStringMD5(downLoadUrl) + ".apk";
                    LogUtils.e("HSL", "新的下载apkName = " + apkName);
                    UpdateUtil.getInstance().download(HybridCore.getInstance().getCurrentActivity(),
                            downLoadUrl, apkName, updateStartCallBack);
                    if (mLiveUpdateCallback != null) {
                        mLiveUpdateCallback.onLiveUpdateResult(OK);
                        mLiveUpdateCallback = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Bundle bundle) {
                if (updateStartCallBack != null) {
                    updateStartCallBack.updateFail("10004", "API内部错误:获取必要权限失败");
                } else {
                    Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "获取必要权限失败,退出应用!", Toast.LENGTH_LONG).show();
                    HybridCore.getInstance().getCurrentActivity().finish();
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Unlike openNewDownloadPage, the file name is the last path segment, for example
     * "/files/app-1.2.apk" gives "app-1.2.apk", and a refusal always exits the app.
     */
    private void openDownloadPage(final String downLoadUrl) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionsHelper.checkPermission(HybridCore.getInstance().getCurrentActivity(), permissions, new PermissionCallBack() {
            @Override
            public void onSucessed(Bundle bundle) {
                //文件类型
                String path = Uri.parse(downLoadUrl).getPath();
                int endIndex = path.lastIndexOf("/");
                String apkName = path.substring(endIndex + 1);
                UpdateUtil.getInstance().download(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                        downLoadUrl, apkName, updateStartCallBack);
                if (mLiveUpdateCallback != null) {
                    mLiveUpdateCallback.onLiveUpdateResult(OK);
                    mLiveUpdateCallback = null;
                }
            }

            @Override
            public void onFailed(Bundle bundle) {
                Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "获取必要权限失败,退出应用!", Toast.LENGTH_LONG).show();
                HybridCore.getInstance().getCurrentActivity().finish();
                System.exit(0);
            }
        });
    }

    /**
     * Splits on dots and, for a four-part name, drops the last part and uses the first three; each
     * part is multiplied by ten as many times as lenlast allows, and lenlast shrinks by each
     * part's length; empty parts count as 0, and a parse error is logged and returns the total
     * built so far.
     */
    private int versionnameToInt(String versionname) {

        int ver = 0;
        try {
            String[] split = versionname.split("\\.");
            if (split != null) {
                int len = split.length;
                if (len == 4) {
                    // 3.5.3.10 四位 只涉及第四位
                    int lastindex = versionname.lastIndexOf(".");
                    versionname = versionname.substring(0, lastindex);
                    len = 3;
                }
                int lenlast = versionname.length() - len - 1;
                for (int i = 0; i < len; i++) {
                    String string = split[i];
                    int tmpver;
                    if (!TextUtils.isEmpty(string)) {
                        tmpver = Integer.valueOf(string);
                    } else {
                        tmpver = 0;
                    }

                    lenlast = lenlast - (string.length());
                    for (int j = 0; j < lenlast; j++) {
                        tmpver = tmpver * 10;
                    }
                    ver = ver + tmpver;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ver;
    }

    @Override
    public void showUpgradeDialog(JSONObject data) {
        File customHtml = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html");
        boolean useCustomDialog = customHtml.exists();
        if (useCustomDialog) {
            String version = "";
            String desc = "";
            String url = "";
            boolean isFocus = false;
            if (data != null) {
                version = data.optString("version");
                desc = data.optString("desc");
                url = data.optString("url");
                isFocus = data.optBoolean("isFocus");
            }
            CustomUpdateDialogActivity.openDialogPage(HybridCore.getInstance().getContext(), version, desc, url, isFocus);
        } else {
            JSONObject oldCheckUpdateJsonObj = null;
            if (tempOldCheckUpdate != null) {
                // Removes notifyDay from the stored object itself, so this and every later
                // doUpdate on it reads 0 for ignoreday.
                if (tempOldCheckUpdate.has("notifyDay")) {
                    tempOldCheckUpdate.remove("notifyDay");
                }
                oldCheckUpdateJsonObj = tempOldCheckUpdate;
            } else {
                oldCheckUpdateJsonObj = new JSONObject();
                if (data != null) {
                    try {
                        oldCheckUpdateJsonObj.put("curVersion", data.optString("version"));
                        oldCheckUpdateJsonObj.put("versionDesc", data.optString("desc"));
                        oldCheckUpdateJsonObj.put("sourceUrl", data.optString("url"));
                        // isFocus maps back to mode 3 (forced) and anything else to mode 2
                        // (repeated prompt).
                        oldCheckUpdateJsonObj.put("upgradeMode", data.optBoolean("isFocus") ? 3 : 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            doUpdate(oldCheckUpdateJsonObj);
        }
    }

    @Override
    public void upgradeStart(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (isExternalLinks(url)) {
                openExternalLinks(url);
            } else {
                openNewDownloadPage(url);
            }
        }
    }

    @Override
    public void upgradeCancel() {
        CustomActivityManager.getInstance().removeActivity();
    }

    @Override
    public void upgradeAbort() {
        Context context = HybridCore.getInstance().getContext();
        long downloadid = UpdateHelper.getLocalDownloadId(context);
        DownloadManager downloadManager = DownloadUtils.getInstance().getDownloadManager(context);
        downloadManager.remove(downloadid);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the manager
     * reachable; messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<LiveUpdateManager> mWeakReference;

        private MyHandler(LiveUpdateManager updateManager) {
            mWeakReference = new WeakReference<LiveUpdateManager>(updateManager);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveUpdateManager updateManager = mWeakReference.get();
            if (updateManager != null) {
                LogUtils.d(TAG, "checkLiveUpdate handleMessage resp");
                JSONObject resp;
                // A missing or non-JSON reply fails both callbacks with 10003 and UPDATE_FAILED,
                // then clears them.
                if (msg.obj != null && msg.obj instanceof JSONObject) {
                    resp = (JSONObject) msg.obj;
                } else {
                    LogUtils.e(TAG, "checkOfflinePackVersion handleMessage error");
                    if (updateManager.mLiveUpdateCallback != null) {
                        updateManager.mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                        updateManager.mLiveUpdateCallback = null;
                    }

                    if (updateManager.checkUpdateCallBack != null) {
                        updateManager.checkUpdateCallBack.checkFail("10003", "没有找到符合条件的数据:未请求到新的版本信息");
                        updateManager.checkUpdateCallBack = null;
                    }
                    return;
                }

                if (resp == null) {
                    if (updateManager.mLiveUpdateCallback != null) {
                        updateManager.mLiveUpdateCallback.onLiveUpdateResult(UPDATE_FAILED);
                        updateManager.mLiveUpdateCallback = null;
                    }
                    if (updateManager.checkUpdateCallBack != null) {
                        updateManager.checkUpdateCallBack.checkFail("10003", "没有找到符合条件的数据:未请求到新的版本信息");
                        updateManager.checkUpdateCallBack = null;
                    }
                } else {
                    // Only a real JSONObject gets here, and all further handling runs on this
                    // handler's thread.
                    updateManager.onLiveUpdateVersionResponse(resp);
                }
            }
        }
    }
}
