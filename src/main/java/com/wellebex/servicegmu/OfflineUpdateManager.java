/*
 * Manages offline web-app packages and configuration packages for virtual hosts. It asks a deploy
 * gateway which package version each host should use, downloads full or diff zips, checks their
 * digests, unpacks them, records versions in local caches and posts results to waiting callbacks
 * on the main thread. Callers waiting on one host URL are registered in processedUpdatePacks,
 * keyed by their hash code, and the list-wide send methods remove and answer that whole list at
 * once. A separate flow fetches aging and non-aging config packs into a cache directory, and
 * checkLocalConfigUpdate later swaps the live config directory with a cached one according to time
 * windows. State lives in one lazily created instance and is shared by AsyncTasks, a lazily built
 * thread pool and plain threads.
 */
package com.wellebex.servicegmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.RSAUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.logcollector.upload.URLWrappers;
import com.wellebex.servicegmu.bean.ConfigPackBean;
import com.wellebex.servicegmu.bean.DownLoadBean;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All update state is held in instance fields, so callers must use getInstance to share the
 * callback registry, the loaded-version map and the config maps.
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {
    private static final String TAG = OfflineUpdateManager.class.getSimpleName();
    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static OfflineUpdateManager mInstance;
    /**
     * Suffix appended to an h5AppId or a config key to rebuild the host-URL key used by
     * processedUpdatePacks and nonCallbackUpdatePacks, so h5AppId "trade" becomes "trade" followed
     * by this suffix.
     */
    private static final String LIGHT_VIRTUAL_DOMAIN = ".vhost.light.com";

    /**
     * Compared against a config pack's confLifeTimeSwitch; any other value, including the -1
     * default for a missing field, is treated as non-aging.
     */
    private static final int IS_AGING_PKG = 1;
    private static final int NON_AGING_PKG = 0;
    /**
     * The two flags are keys in RemoteConfigMap and needUpdateMap, and prefixes of
     * LocalCachedConfigMap keys, which join flag and version, e.g. "nonAging" + "1.2.0" gives
     * "nonAging1.2.0".
     */
    private static final String AGING_PKG_FLAG = "aging";
    private static final String NON_AGING_PKG_FLAG = "nonAging";

    /**
     * Host URL to the callbacks waiting for a sync update of that host, keyed by the caller's hash
     * code. A key being present marks an update as in flight, and registering a second callback
     * under the same hash code replaces the first.
     */
    private ConcurrentHashMap<String, SparseArray<Callback>> processedUpdatePacks = new ConcurrentHashMap<>();
    /**
     * Keys of downloads that run without waiting callbacks; fullPackUpdate skips any pack whose
     * domain is listed here, and applyConfigPack adds type plus version plus suffix.
     */
    private Set<String> nonCallbackUpdatePacks = new HashSet<>();
    /**
     * Config pack types still to be unzipped in the current round; checkAllConfigApplied removes
     * each type as it finishes and reports when none remain.
     */
    private Map<String, ConfigPackBean> needUpdateMap = new HashMap<>();
    /**
     * Host name to the version last handed to a caller, read back by getLoadedOfflineVersion.
     */
    private HashMap<String, String> hasLoadedOfflineVersion = new HashMap<>();

    /**
     * Every callback result and every dialog is posted through this handler, so callers always
     * receive results on the main thread, except the early synchronous failures.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created on first use in executeRunnable.
     */
    private ExecutorService mExecutorService;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    /**
     * The three config maps are taken once from OfflineLocalCacheUtils when the instance is built.
     * LocalCachedConfigMap maps type plus version to a ConfigPackBean JSON; RemoteConfigMap maps
     * the aging and nonAging flags to the latest server descriptors; LocalUsedConfigMap keeps
     * "usedConfig", the descriptor of the config now in the live directory.
     */
    private ConcurrentHashMap<String, String> LocalCachedConfigMap = OfflineLocalCacheUtils.getLocalCachedConfigMap();
    private ConcurrentHashMap<String, String> RemoteConfigMap = OfflineLocalCacheUtils.getRemoteConfigMap();
    private ConcurrentHashMap<String, String> LocalUsedConfigMap = OfflineLocalCacheUtils.getLocalUsedConfigMap();

    private OfflineUpdateManager() {
    }

    /**
     * Builds the instance on the first call; every later call returns that same object.
     */
    public static OfflineUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new OfflineUpdateManager();
        }
        return mInstance;
    }

    /**
     * 请求离线资源更新信息
     *
     * @param activity
     */
    @Override
    public void requestOfflineData(Activity activity, String vHostUrl, Callback callback) {
        // The Activity's hash code identifies the caller, so one Activity holds at most one
        // waiting callback per host.
        requestOfflineData(activity, activity.hashCode(), vHostUrl, callback);
    }

    /**
     * 请求离线资源更新信息
     *
     * @param fragment
     */
    @Override
    public void requestOfflineData(Fragment fragment, String vHostUrl, Callback callback) {
        // The Fragment's own hash code keys the callback, while its host Activity supplies the
        // context for the network request.
        requestOfflineData(fragment.getActivity(), fragment.hashCode(), vHostUrl, callback);
    }

    /**
     * 获取离线包信息
     *
     * @param activity 应用上下文
     * @param hashCode Activity或Fragment的地址值
     * @param vHostUrl VHostUrl
     */
    private void requestOfflineData(Activity activity, int hashCode, String vHostUrl, Callback callback) {
        // Rejects an empty URL or one without the virtual-domain text. The callback is called
        // directly on the calling thread here, not posted to the main thread.
        if (TextUtils.isEmpty(vHostUrl) || !vHostUrl.contains("vhost.light.com")) {
            callback.result(OfflineResultData.generateFailData());
            return;
        }

        //获取本地json缓存
        JSONObject model = OfflineLocalCacheUtils.getOfflineWidgetCache(vHostUrl);
        // The host name is the text before the first dot, so "trade.a.b" gives "trade". The guard
        // above guarantees that a dot is present.
        String vHostName = vHostUrl.substring(0, vHostUrl.indexOf("."));

        if (model != null) {
            // isSync comes from the server's update_strategy "1". Sync packs must be fetched
            // before use, so they always go through the network.
            boolean isSync = model.optBoolean("isSync");
            // 是否是后台同步包，如果是(强制同步)
            if (isSync) {
                // 是否处于更新列表，不在更新列表中才加入更新列表和执行更新
                if (!isProcessedPackUpdate(vHostUrl)) {
                    // The first caller for this host registers itself and starts the targeted
                    // request. Later callers only join the list and are answered together when
                    // that request finishes.
                    addProcessedPackUpdate(vHostUrl, hashCode, callback);
                    // The result of this request reaches the callback through the list-wide send
                    // methods, not through the callback argument.
                    requestSyncOfflineUpdateInfo(activity, vHostUrl, callback);
                }
                // 队列中缺少该回调
                else if (!hasCallback(vHostUrl, hashCode)) {
                    // A caller whose hash code is already in the list adds nothing, so its earlier
                    // callback stays the one that gets the result.
                    addProcessedPackUpdate(vHostUrl, hashCode, callback);
                }
            } else {
                //本地版本
                String version = model.optString("version");
                // This is the unpacked directory for the cached version. An empty version skips it
                // because of the isEmpty check that follows.
                File offlineFile = OfflineFileUtils.getOfflineSourceFile(vHostName, version);
                //有缓存版本
                if (!TextUtils.isEmpty(version) && offlineFile.exists()) {
                    // An integrity check on the folder is needed because a crash during unzip can
                    // leave a directory that exists but is incomplete.
                    if (GmuUtils.checkFolderIntegrity(vHostName, version)) {
                        //文件夹检测完整，直接加载
                        try {
                            // Passes the directory's name in the version slot of the success data.
                            sendSuccessCallback(offlineFile.getCanonicalPath(), offlineFile.getName(), callback);
                            // Recorded on the calling thread right after posting, so
                            // getLoadedOfflineVersion already returns it before the posted
                            // callback runs. The record is skipped if getCanonicalPath throws.
                            hasLoadedOfflineVersion.put(vHostName, version);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //否则删除文件夹，并调用去fail_back
                        OfflineFileUtils.deleteOfflineAllFiles(vHostName, version);
                        // The broken folder is removed, so a later update treats this version as
                        // missing and downloads it again, while this caller opens the fallback URL
                        // now.
                        sendFallbackCallback(model.optString("failbackUrl"), callback);
                    }
                }
                // 无缓存版本，直接加载fallback
                else {
                    // No version is cached, or its folder is gone, so the caller is sent the
                    // fallback URL stored in the model.
                    sendFallbackCallback(model.optString("failbackUrl"), callback);
                }
            }
        } else {
            // Without any cached model, the highest local version is used if one exists, and a
            // failure is reported otherwise. This overload passes an empty host URL, so the result
            // goes only to this callback.
            findLocalMaxVersionFile(vHostName, callback);
        }
    }


    /**
     * 请求强制同步更新接口
     *
     * @param activity
     * @param vHostUrl
     * @param callback
     */
    private void requestSyncOfflineUpdateInfo(final Activity activity,
                                              final String vHostUrl,
                                              final Callback callback) {
        // The host name is derived as in requestOfflineData and becomes both the key of the
        // response's data object and the single entry of h5AppIds.
        final String vHostName = vHostUrl.substring(0, vHostUrl.indexOf("."));
        JSONObject jsonParam = new JSONObject();
        String functionId = LightRequestHelper.getFuctionApppkgList();
        String serviceId = LightRequestHelper.getInstance().getLightId();
        // Without a service id no request can be made, and this callback is answered directly on
        // the calling thread.
        if (TextUtils.isEmpty(serviceId)) {
            callback.result(OfflineResultData.generateFailData());
            return;
        }

        // The body carries the same device and app fields as fullPackUpdate, and h5AppIds limits
        // the server's answer to this one host.
        try {
            jsonParam.put("appId", AppConfig.getAppId());
            jsonParam.put("platform", "android");
            jsonParam.put("bizAppId", serviceId);
            jsonParam.put("appVersion", AppConfig.getServiceAppVersion(activity));
            jsonParam.put("breakout", BaseTool.isDeviceRoot());
            jsonParam.put("network", NetworkManager.getInstance().isWifi(activity) ? "wifi" : "wwan");
            jsonParam.put("model", BaseTool.getDeviceBrand());
            jsonParam.put("sysInfo", AppConfig.getSysVersionInfo());
            jsonParam.put("userId", UserManager.getUid());
            jsonParam.put("userName", UserManager.getNickname());
            jsonParam.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            jsonParam.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            jsonParam.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            // Gray-release tags let the server choose which pack version this device receives.
            jsonParam.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());
            // 开关关闭时不传oldVList参数
            if (!GmuOfflinePackManager.isDisableDiffService()) {
                jsonParam.put("oldVList", getOldVersionArray(vHostName));
            }
            JSONArray h5AppIdsArray = new JSONArray();
            if (!TextUtils.isEmpty(vHostName)) {
                h5AppIdsArray.put(vHostName);
            }
            jsonParam.put("h5AppIds", h5AppIdsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LightRequestHelper.getInstance().request("deploygw", functionId, jsonParam, new IGMUServiceCallback() {
            @Override
            public void onResult(JSONObject response) {
                // The error code is only logged here; a response with a non-zero err_no still goes
                // on to the data check below.
                if (response != null) {
                    if (response.optInt("err_no", -1) != 0) {
                        LogUtils.e("HSLight", "syncPackUpdate:offline,response param=" + response.toString());
                    } else {
                        LogUtils.d("HSLight", "syncPackUpdate:offline,response param=" + response.toString());
                    }
                } else {
                    LogUtils.e("HSLight", "syncPackUpdate:offline,response param= null");
                }
                if (response != null && response.has("data")) {
                    JSONObject jsonObjectData = response.optJSONObject("data");

                    // A missing host name, data object or host entry sends every waiting callback
                    // either the highest local version or a failure, through
                    // findLocalMaxVersionFile.
                    if (TextUtils.isEmpty(vHostName) || jsonObjectData == null || !jsonObjectData.has(vHostName)) {
                        findLocalMaxVersionFile(vHostUrl);
                        return;
                    }

                    JSONObject model = jsonObjectData.optJSONObject(vHostName);
                    if (model != null) {
                        // An empty host object takes the same local-fallback path, in the else
                        // branch below.
                        if (model.length() != 0) {
                            OfflinePackBean offlinePackBean = new OfflinePackBean();

                            offlinePackBean.setVirtualDomain(model.optString("virtualDomain"));
                            // update_strategy "1" marks a sync pack; a missing field defaults to
                            // "0", which makes the pack non-sync.
                            offlinePackBean.setSync("1".equals(model.optString("update_strategy", "0")));
                            offlinePackBean.setType(model.optString("type"));
                            offlinePackBean.setUrl(model.optString("url"));
                            offlinePackBean.setVersion(model.optString("version"));
                            offlinePackBean.setNetwork(model.optString("network"));
                            offlinePackBean.setFailbackUrl(model.optString("failbackUrl"));
                            offlinePackBean.setH5AppId(model.optString("h5AppId"));
                            offlinePackBean.setSource_Url(model.optString("source_url"));
                            offlinePackBean.setDiffUrl(model.optString("diffUrl"));
                            offlinePackBean.setDiffContentCrc32(model.optString("diff_content_crc32"));
                            offlinePackBean.setDiff_digest(model.optString("diff_digest"));
                            offlinePackBean.setSource_digest(model.optString("source_digest"));
                            offlinePackBean.setDownLoadFlag(model.optString("download_flag", ""));
                            // Records whether the server sent a source digest for this h5AppId,
                            // before any download starts.
                            storeGmuOfflineDigest(offlinePackBean);
                            String[] jsApiPermissions;
                            // A missing or non-array jsapi_permission yields an empty array. If
                            // getString fails partway, the remaining slots stay null.
                            if (model.has("jsapi_permission")) {
                                JSONArray jsApiPermissionArray = model.optJSONArray("jsapi_permission");
                                if (jsApiPermissionArray != null) {
                                    jsApiPermissions = new String[jsApiPermissionArray.length()];
                                    try {
                                        for (int i = 0; i < jsApiPermissionArray.length(); i++) {
                                            jsApiPermissions[i] = jsApiPermissionArray.getString(i);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    jsApiPermissions = new String[0];
                                }
                            } else {
                                jsApiPermissions = new String[0];
                            }
                            // 更新json缓存中离线包信息
                            OfflineLocalCacheUtils.updateJsApiPermissionMap(offlinePackBean.getVirtualDomain(),
                                    offlinePackBean.getVersion(), jsApiPermissions);
                            // Only a type "1" pack whose virtual domain equals the requested URL
                            // is acted on.
                            if (vHostUrl.equals(offlinePackBean.getVirtualDomain()) && "1".equals(offlinePackBean.getType())) {
                                LogUtils.d("HSLight", "syncPackUpdate:offline,response version=" + offlinePackBean.getVersion() + ",WidgetID = " + offlinePackBean.getH5AppId());
                                File offlineFile = OfflineFileUtils.getOfflineSourceFile(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                                boolean checkLegal = GmuUtils.checkFolderIntegrity(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                                // The pack is downloaded when its folder is missing or fails the
                                // integrity check. An incomplete folder is deleted first so that
                                // the unzip starts from nothing.
                                if (!offlineFile.exists() || !checkLegal) {
                                    if (offlineFile.exists() && !checkLegal) {
                                        LogUtils.d("HSLight", "syncPackUpdate:version=" + offlinePackBean.getVersion() + ",widgetID =" + offlinePackBean.getH5AppId() + " 文件夹不完整，删除重新下载。");
                                        OfflineFileUtils.deleteOfflineAllFiles(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                                    }
                                    // 非同步包，先回调fallback
                                    if (!offlinePackBean.isSync()) {
                                        // A non-sync pack answers and removes the waiting
                                        // callbacks right away with the fallback URL, and it
                                        // writes the new model to the cache, so the download below
                                        // runs with no one waiting on it.
                                        sendFallbackCallback(vHostUrl, offlinePackBean.getFailbackUrl());
                                        OfflineLocalCacheUtils.updateOfflineWidgetCache(vHostUrl, offlinePackBean.toJSON().toString());
                                    }
                                    // A diff URL selects the patch path. Otherwise both sync and
                                    // non-sync packs use applyStreamPackSync here, which itself
                                    // picks the verified or the plain download.
                                    if (!TextUtils.isEmpty(offlinePackBean.getDiffUrl())) {
                                        diffPackDownload(offlinePackBean);
                                    } else {
                                        applyStreamPackSync(offlinePackBean);
                                    }
                                } else {
                                    // The wanted version is already present and intact, so the
                                    // cache and version records are updated and every waiting
                                    // callback gets success.
                                    OfflineLocalCacheUtils.updateOfflineWidgetCache(vHostUrl, offlinePackBean.toJSON().toString());
                                    OfflineLocalCacheUtils.updateOfflineVersionCache(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                                    try {
                                        sendSuccessCallback(vHostUrl, offlineFile.getCanonicalPath(), offlinePackBean.getVersion());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            findLocalMaxVersionFile(vHostUrl);
                        }
                    }
                } else {
                    // A null response or one without data falls back to the best local version for
                    // all waiting callbacks.
                    findLocalMaxVersionFile(vHostUrl);
                }
            }
        });
    }

    /**
     * 全量更新请求
     */
    private IGMUServiceCallback mRequestCallback = new IGMUServiceCallback() {
        @Override
        public void onResult(JSONObject response) {
            // Handles the response to fullPackUpdate: a data array describing every pack of the
            // app. It caches each pack's descriptor and permissions, aligns the local cache with
            // the server list, and then starts background downloads for the packs that need them.
            try {
                if (response != null) {
                    if (response.optInt("err_no", -1) != 0) {
                        LogUtils.e("HSLight", "fullPackUpdate:offline,response param=" + response.toString());
                    } else {
                        LogUtils.d("HSLight", "fullPackUpdate:offline,response param=" + response.toString());
                    }
                } else {
                    LogUtils.e("HSLight", "fullPackUpdate:offline,response param= null");
                }

                if (response != null && response.has("data")) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    // An empty or missing list clears the whole widget cache and downloads
                    // nothing.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        OfflineLocalCacheUtils.clearOfflineWidgetCache();
                        return;
                    }
                    JSONObject model;
                    String[] jsApiPermissions;
                    List<OfflinePackBean> needDownloadPackList = new ArrayList<>();
                    // Collects every virtual domain in the response, whatever its type, for the
                    // alignment step after the loop.
                    Set<String> packNameSet = new HashSet<>();
                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                        model = jsonArray.getJSONObject(i);
                        String diffContentCrc32 = model.optString("diff_content_crc32");  // 相对于原始zip包，crc32 校验 key
                        String diffUrl = model.optString("diffUrl"); // 差量zip包下载地址
                        String diffDigest = model.optString("diff_digest"); // 差量zip包签名
                        String url = model.optString("url");
                        String version = model.optString("version");
                        String source_url = model.optString("source_url");
                        String source_digest = model.optString("source_digest");
                        String network = model.optString("network");
                        String type = model.optString("type");
                        String virtualDomain = model.optString("virtualDomain");
                        String failbackUrl = model.optString("failbackUrl");
                        String h5AppId = model.optString("h5AppId");
                        String updateStrategy = model.optString("update_strategy", "0");
                        String downLoadFlag = model.optString("download_flag", "");
                        packNameSet.add(virtualDomain);

                        if (model.has("jsapi_permission")) {
                            // 获取离线包jsApi权限数组
                            JSONArray jsApiPermissionArray = model.optJSONArray("jsapi_permission");
                            if (jsApiPermissionArray != null) {
                                jsApiPermissions = new String[jsApiPermissionArray.length()];
                                try {
                                    for (int j = 0; j < jsApiPermissionArray.length(); j++) {
                                        jsApiPermissions[j] = jsApiPermissionArray.getString(j);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                jsApiPermissions = new String[0];
                            }
                        } else {
                            jsApiPermissions = new String[0];
                        }

                        // 更新离线包jsApi权限数组
                        SharedPreferencesManager spManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
                        // The whole permission map is read from shared preferences, extended with
                        // the key domain + "_" + version, and written back on every iteration.
                        // Example: domain "d" at version "2.0" is stored as "d_2.0".
                        JSAPIManager.offlineVersionJsApiMap = spManager.getListMapDataFromSharePreference("light_jsapiPermission_map");
                        JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + version, Arrays.asList(jsApiPermissions));
                        spManager.saveListMapDataToSharePreference("light_jsapiPermission_map",
                                JSAPIManager.offlineVersionJsApiMap);
                        // 将下发数据，包装成json缓存文件
                        OfflinePackBean offlinePackBean = new OfflinePackBean();
                        offlinePackBean.setVirtualDomain(virtualDomain);
                        offlinePackBean.setSync("1".equals(updateStrategy));
                        offlinePackBean.setType(type);
                        offlinePackBean.setUrl(url);
                        offlinePackBean.setVersion(version);
                        offlinePackBean.setNetwork(network);
                        offlinePackBean.setFailbackUrl(failbackUrl);
                        offlinePackBean.setH5AppId(h5AppId);
                        offlinePackBean.setSource_Url(source_url);
                        offlinePackBean.setDiffUrl(diffUrl);
                        offlinePackBean.setDiff_digest(diffDigest);
                        offlinePackBean.setDiffContentCrc32(diffContentCrc32);
                        offlinePackBean.setSource_digest(source_digest);
                        offlinePackBean.setDownLoadFlag(downLoadFlag);
                        storeGmuOfflineDigest(offlinePackBean);
                        // Only type "1" packs are cached and checked for download; other entries
                        // only contribute their permissions and their domain name.
                        if ("1".equals(type)) {
                            // 更新json缓存中离线包信息
                            File offlineFile = null;
                            // recentVer keeps the version previously cached for this domain, or
                            // the new version when nothing is cached. Example: cached 1.0.0 and
                            // server 1.1.0 give recentVer 1.0.0.
                            JSONObject remoteModel = OfflineLocalCacheUtils.getOfflineWidgetCache(offlinePackBean.getVirtualDomain());
                            String formerVersion = remoteModel == null ? offlinePackBean.getVersion() :
                                    remoteModel.optString("version");
                            offlinePackBean.setRecentVer(formerVersion);
                            // The new model is cached before any download, so requestOfflineData
                            // serves the fallback until the new folder exists and passes the
                            // integrity check.
                            OfflineLocalCacheUtils.updateOfflineWidgetCache(offlinePackBean.getVirtualDomain(), offlinePackBean.toJSON().toString());
                            LogUtils.d("HSLight", "fullPackUpdate:offline,response version=" + version + ",widgetID =" + h5AppId);
                            offlineFile = OfflineFileUtils.getOfflineSourceFile(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                            boolean checkLegal = GmuUtils.checkFolderIntegrity(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                            if (!offlineFile.exists() || !checkLegal) {
                                // 文件夹不完整，删除重新下载。
                                if (offlineFile.exists() && !checkLegal) {
                                    LogUtils.d("HSLight", "fullPackUpdate:version=" + version + ",widgetID =" + h5AppId + " 文件夹不完整，删除重新下载。");
                                    OfflineFileUtils.deleteOfflineAllFiles(h5AppId, version);
                                }
                                // A download is queued only for a non-sync pack whose folder is
                                // absent, and only when the network rule allows it: "wifi,wwan"
                                // allows any network, any other value needs Wi-Fi. Sync packs are
                                // left for requestOfflineData to fetch on demand.
                                if (!offlinePackBean.isSync()
                                        && !offlineFile.exists()
                                        && ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext()))) {
                                    // A domain that is already being downloaded without callbacks
                                    // is not queued a second time.
                                    if (!isNonCallbackProcessedPackUpdate(offlinePackBean.getVirtualDomain())) {
                                        needDownloadPackList.add(offlinePackBean);
                                    }
                                }
                            } else {
                                // An intact folder only records its version, so the next oldVList
                                // reports it.
                                OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                            }
                        }
                    }
                    // Runs after the loop so the cache matches the server list before any download
                    // writes to it.
                    OfflineLocalCacheUtils.alignOfflineWidgetOfTheServer(packNameSet);

                    for (int i = 0; i < needDownloadPackList.size(); i++) {
                        OfflinePackBean downloadBean = needDownloadPackList.get(i);
                        // Downloads start only after every entry has been cached, so a failing
                        // download cannot stop the remaining descriptors from being stored.
                        LogUtils.d("HSLight", "离线包:" + downloadBean.getH5AppId() + ",版本:" + downloadBean.getVersion() + "需要下载");
                        // 流式差量下载
                        if (!TextUtils.isEmpty(downloadBean.getDiffUrl())) {
                            // A diff URL selects the patch path, which falls back to a full
                            // download if patching fails.
                            diffPackDownload(downloadBean);
                        } else {
                            packDownload(downloadBean);
                        }
                    }
                }
            } catch (JSONException e) {
                // A checked exception from any call above abandons the remaining entries and all
                // queued downloads.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Requests descriptors for every pack of the app, with no caller waiting; the response is
     * handled by mRequestCallback.
     */
    @Override
    public void fullPackUpdate(Context activity) {
        JSONObject request = new JSONObject();
        String serviceId = LightRequestHelper.getInstance().getLightId();
        // Without a service id the call returns silently.
        if (TextUtils.isEmpty(serviceId)) {
            return;
        }

        try {
            request.put("appId", AppConfig.getAppId());
            request.put("platform", "android");
            request.put("bizAppId", serviceId);
            request.put("appVersion", AppConfig.getServiceAppVersion());
            request.put("breakout", BaseTool.isDeviceRoot());
            request.put("network", NetworkManager.getInstance().isWifi(activity) ? "wifi" : "wwan");
            request.put("model", BaseTool.getDeviceBrand());
            request.put("sysInfo", AppConfig.getSysVersionInfo());
            request.put("userId", UserManager.getUid());
            request.put("userName", UserManager.getNickname());
            request.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            request.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            request.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            request.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());
            // 开关关闭时不传oldVList参数
            if (!GmuOfflinePackManager.isDisableDiffService()) {
                // A null name makes getOldVersionArray report every cached pack version.
                request.put("oldVList", getOldVersionArray(null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtils.d("HSLight", "fullPackUpdate: offline,request param=" + request.toString());

        String functionId = LightRequestHelper.getFuctionApppkg();
        LightRequestHelper.getInstance().request("deploygw", functionId, request, mRequestCallback);
    }

    @Override
    public void checkAndUnzipAllTempFile() {
        // Unzips every stream temp file that OfflineFileUtils finds left over.
        OfflineFileUtils.unzipAllOfflineStreamFile();
    }

    /**
     * Answers from the cached model only: a host with no cached model counts as non-sync.
     */
    @Override
    public boolean isSyncPack(String vHostUrl) {
        JSONObject model = OfflineLocalCacheUtils.getOfflineWidgetCache(vHostUrl);
        if (model != null) {
            return model.optBoolean("isSync");
        }
        return false;
    }

    /**
     * 获取oldV的json array
     * 全量拉取时传所有oldVList
     * 精准拉取时传指定oldVList
     *
     * @param vHostName
     */
    private JSONArray getOldVersionArray(String vHostName) {
        // Builds oldVList entries such as
        // {"businessType":"app_offline","businessIdentity":"trade","oldV":"1.0.0"}. An empty name
        // lists every entry of the version cache; a given name yields one entry, or none when no
        // version is cached. A JSONException is ignored and the entries built so far are returned.
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = null;
            if (TextUtils.isEmpty(vHostName)) {
                for (Map.Entry<String, String> mapData : OfflineLocalCacheUtils.getOfflineVersionCacheMap().entrySet()) {
                    jsonObject = new JSONObject();
                    jsonObject.put("businessType", "app_offline");
                    jsonObject.put("businessIdentity", mapData.getKey());
                    jsonObject.put("oldV", mapData.getValue());
                    jsonArray.put(jsonObject);
                }
            } else {
                String mapData = OfflineLocalCacheUtils.getOfflineVersionCache(vHostName);
                if (!TextUtils.isEmpty(mapData)) {
                    jsonObject = new JSONObject();
                    jsonObject.put("businessType", "app_offline");
                    jsonObject.put("businessIdentity", vHostName);
                    jsonObject.put("oldV", mapData);
                    jsonArray.put(jsonObject);
                }
            }
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * 使用本地最高版本的离线包
     *
     * @param vHostName 不带离线后缀的vHostUrl
     */
    private void findLocalMaxVersionFile(String vHostName, Callback callback) {
        // Passes an empty host URL, so the result goes to the given callback and not to a
        // registered list.
        findLocalMaxVersionFile("", vHostName, callback);
    }

    /**
     * 使用本地最高版本的离线包，结果回调给更新列表中的回调
     *
     * @param vHostUrl 带离线后缀的vHostUrl
     */
    private void findLocalMaxVersionFile(String vHostUrl) {
        // Passes a null callback, so the result goes to every callback registered under this host
        // URL.
        findLocalMaxVersionFile(vHostUrl, vHostUrl.substring(0, vHostUrl.indexOf(".")), null);
    }

    /**
     * 使用本地最高版本的离线包
     *
     * @param vHostName 不带离线后缀的vHostUrl
     */
    private void findLocalMaxVersionFile(final String vHostUrl, final String vHostName, final Callback callback) {
        // 处理离线包目录，对应版本包不存在或缺失的问题
        File offlineFile = OfflineFileUtils.findOfflineMaxVersionFile(vHostName);
        // A missing or non-existent highest-version directory ends in a failure result. Only the
        // single-callback branch records the loaded version here; the list branch records it
        // inside sendSuccessCallback.
        if (offlineFile != null && offlineFile.exists()) {
            try {
                // 暂无缓存本地离线包信息，使用本地最高版本替换
                if (callback != null) {
                    sendSuccessCallback(offlineFile.getCanonicalPath(), offlineFile.getName(), callback);
                    hasLoadedOfflineVersion.put(vHostName, offlineFile.getName());
                } else {
                    sendSuccessCallback(vHostUrl, offlineFile.getCanonicalPath(), offlineFile.getName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // 没有可以使用的离线包，返回下载失败
            if (callback != null) {
                sendFailCallback(callback);
            } else {
                sendFailCallback(vHostUrl);
            }
        }
    }

    /**
     * 差量包下载
     *
     * @param packBean 离线包描述类
     */
    private void diffPackDownload(OfflinePackBean packBean) {
        // Sync packs patch on an AsyncTask and answer the waiting callbacks; non-sync packs patch
        // on the pool and answer no one.
        if (packBean.isSync()) {
            httpDiffZipDownloadSync(packBean);
        } else {
            httpDiffZipDownload(packBean);
        }
    }

    /**
     * 网络请求 下载差量包
     *
     * @param packBean 离线包描述类
     */
    private void httpDiffZipDownloadSync(final OfflinePackBean packBean) {
        // Downloads the diff zip to a temp path, checks it against diff_digest, applies it with
        // DiffManager.diffAction, and on success stores the manifests and cache records and
        // answers the waiting callbacks. A download failure, a digest mismatch or a failed patch
        // falls back to applyStreamPackSync, which answers the callbacks itself.
        DownLoadBean downBean = new DownLoadBean();
        downBean.setRealUrl(packBean.getDiffUrl());
        downBean.setDownLoadFlag(packBean.getDownLoadFlag());
        String temZipPath;
        try {
            temZipPath = OfflineFileUtils.getOfflineDiffZipFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath();
            final String temFinalZipPath = temZipPath;
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", downBean, temZipPath, new JSONObject(),
                    new IGMUServiceCallback() {
                        @Override
                        public void onResult(final JSONObject data) {
                            LogUtils.d("HSLight", "下载同步离线差量zip包:" + packBean.getH5AppId() + "结果:" + String.valueOf(data));
                            if (data != null && data.has("err_no")) {
                                int errNo = data.optInt("err_no", -1);
                                JSONObject info = data.optJSONObject("info");
                                if (info != null && errNo == 0) {
                                    if (checkOfflineZipSafe(packBean.getDiff_digest(), temFinalZipPath)) {
                                        LogUtils.d("HSLight", "同步离线差量zip包:" + packBean.getH5AppId() + "验签成功");
                                        // The CRC sent in the pack descriptor is preferred; the
                                        // one in the download info is used only when the
                                        // descriptor has none.
                                        String contentCRC32 = packBean.getDiffContentCrc32();
                                        if (TextUtils.isEmpty(contentCRC32)) {
                                            contentCRC32 = info.optString("contentCRC32");
                                        }

                                        String fileId = info.optString("fileId");
                                        // Without a fileId, the URL path minus its leading slash
                                        // is used, so "/x/y.zip" becomes "x/y.zip".
                                        if (TextUtils.isEmpty(fileId)) {
                                            String filePath = Uri.parse(packBean.getDiffUrl()).getPath();
                                            fileId = filePath.substring(1);
                                        }
                                        final String finalContentCrc32 = contentCRC32;
                                        final String finalFileId = fileId;
                                        // Patching runs in doInBackground, off the main thread,
                                        // and the cache and callback work runs in onPostExecute on
                                        // the main thread.
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                LogUtils.d("HSLight", "同步离线差量包 " + packBean.getH5AppId() + "下载完成...");
                                                boolean isSuccess = DiffManager.getInstance().diffAction(packBean.getH5AppId(),
                                                        packBean.getVersion(), finalContentCrc32, finalFileId, temFinalZipPath);
                                                // The temp zip and the stream diff temp directory
                                                // are deleted whatever the patch result.
                                                GmuUtils.deleteFile(new File(temFinalZipPath));
                                                GmuUtils.deleteFile(new File(Constant.StreamDiffTempDirectory + "_" + packBean.getH5AppId() + "_" + packBean.getVersion()));
                                                // The check file is created only after a successful
                                                // patch, so checkFolderIntegrity passes for this
                                                // version only when the patch is complete.
                                                if(isSuccess){
                                                    GmuUtils.createFolderCheckFile(packBean.getH5AppId(), packBean.getVersion());
                                                }
                                                return isSuccess;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean isSuccess) {
                                                super.onPostExecute(isSuccess);
                                                if (isSuccess) {
                                                    // 存hashKey，配置表
                                                    storeGmuHashJSON(packBean.getH5AppId(), packBean.getVersion());
                                                    // The hash and config manifests are stored before
                                                    // success is reported, so they are available when
                                                    // the callbacks load the pack.
                                                    storeGmuConfigJSON(packBean.getH5AppId(), packBean.getVersion());
                                                    JSONObject remoteModel = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean.getVirtualDomain());
                                                    // Same recentVer rule as in the full update: the
                                                    // previously cached version, or the new version when
                                                    // nothing is cached.
                                                    String formerVersion = remoteModel == null ? packBean.getVersion() :
                                                            remoteModel.optString("version");
                                                    packBean.setRecentVer(formerVersion);
                                                    OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());
                                                    try {
                                                        // Answers and removes the waiting list. The
                                                        // deleteProcessedPackUpdate call below also clears
                                                        // the no-callback entry for the same key.
                                                        sendSuccessCallback(packBean.getVirtualDomain(),
                                                                OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(),
                                                                        packBean.getVersion()).getCanonicalPath(), packBean.getVersion());
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                                                    deleteProcessedPackUpdate(packBean.getVirtualDomain());
                                                    LogUtils.d("HSLight", "同步离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                                                } else {
                                                    // 解压失败则用全量包覆盖
                                                    applyStreamPackSync(packBean);
                                                }
                                            }
                                        }.execute();

                                    } else {
                                        LogUtils.d("HSLight", "同步离线差量zip包:" + packBean.getH5AppId() + "验签失败");
                                        GmuUtils.deleteFile(new File(temFinalZipPath));
                                        // 验签失败则用全量包覆盖
                                        applyStreamPackSync(packBean);
                                    }
                                } else {
                                    // 下载失败则用全量包覆盖
                                    applyStreamPackSync(packBean);
                                }
                            }
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 网络请求 下载差量包
     *
     * @param packBean 离线包描述类
     */
    private void httpDiffZipDownload(final OfflinePackBean packBean) {
        // Non-sync patch path: an empty diff URL does nothing, and no callback is ever answered.
        // Every failure falls back to packDownload.
        final String realUrl = packBean.getDiffUrl();
        if (TextUtils.isEmpty(realUrl)) {
            return;
        }
        final String version = packBean.getVersion();
        final String h5AppId = packBean.getH5AppId();

        DownLoadBean downBean = new DownLoadBean();
        downBean.setRealUrl(realUrl);
        downBean.setDownLoadFlag(packBean.getDownLoadFlag());
        String temZipPath;
        try {
            temZipPath = OfflineFileUtils.getOfflineDiffZipFile(h5AppId, version).getCanonicalPath();
            final String temFinalZipPath = temZipPath;
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", downBean, temZipPath, new JSONObject(),
                    new IGMUServiceCallback() {
                        @Override
                        public void onResult(final JSONObject data) {
                            LogUtils.d("HSLight", "异步下载差量zip包" + h5AppId + "结果:" + String.valueOf(data));
                            if (data != null && data.has("err_no")) {
                                int errNo = data.optInt("err_no", -1);
                                JSONObject info = data.optJSONObject("info");
                                // Success needs both err_no 0 and an info object; the info object
                                // supplies the CRC and fileId fallbacks.
                                if (info != null && errNo == 0) {
                                    if (checkOfflineZipSafe(packBean.getDiff_digest(), temFinalZipPath)) {
                                        LogUtils.d("HSLight", "异步离线差量zip包:" + h5AppId + "验签成功");
                                        String contentCRC32 = packBean.getDiffContentCrc32();
                                        if (TextUtils.isEmpty(contentCRC32)) {
                                            contentCRC32 = info.optString("contentCRC32");
                                        }

                                        String fileId = info.optString("fileId");
                                        if (TextUtils.isEmpty(fileId)) {
                                            String filePath = Uri.parse(realUrl).getPath();
                                            fileId = filePath.substring(1);
                                        }
                                        final String finalContentCrc32 = contentCRC32;
                                        final String finalFileId = fileId;
                                        // The patch runs on the pool, so the registration removal
                                        // below happens as soon as the task is queued, not when
                                        // the patch ends.
                                        executeRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean isSuccess = DiffManager.getInstance().diffAction(h5AppId, version, finalContentCrc32, finalFileId, temFinalZipPath);
                                                GmuUtils.deleteFile(new File(temFinalZipPath));
                                                GmuUtils.deleteFile(new File(Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + version));
                                                // Manifests and the check file come first and the
                                                // version cache last, so oldVList reports the new
                                                // version only once the folder is complete.
                                                if (isSuccess) {
                                                    storeGmuHashJSON(h5AppId, version);
                                                    storeGmuConfigJSON(h5AppId, version);
                                                    GmuUtils.createFolderCheckFile(h5AppId, version);
                                                    OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                                                } else {
                                                    // 解压失败则用全量包覆盖
                                                    packDownload(packBean);
                                                }

                                            }
                                        });
                                    } else {
                                        LogUtils.d("HSLight", "异步离线差量zip包:" + h5AppId + "验签失败");
                                        GmuUtils.deleteFile(new File(temFinalZipPath));
                                        // 验签失败则用全量包覆盖
                                        packDownload(packBean);
                                    }
                                } else {
                                    // 下载失败则用全量包覆盖
                                    packDownload(packBean);
                                }
                            }
                            // Runs after every branch, including a null response. The key is
                            // rebuilt as h5AppId plus the suffix, so it matches only domains of
                            // that form.
                            deleteProcessedPackUpdate(h5AppId + LIGHT_VIRTUAL_DOMAIN);
                            LogUtils.d("HSLight", "差量包 " + h5AppId + LIGHT_VIRTUAL_DOMAIN + "移出正在更新的列表...");
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 离线全量包下载
     *
     * @param packBean 离线包描述类
     */
    private void packDownload(final OfflinePackBean packBean) {
        // A source URL selects the digest-checked download; otherwise the plain URL is streamed
        // with no digest check.
        if (!TextUtils.isEmpty(packBean.getSource_Url())) {
            httpDownload(packBean);
        } else {
            applyStreamPack(packBean.getUrl(), packBean.getVersion(), packBean.getH5AppId());
        }
    }

    /**
     * 网络请求 下载离线包
     *
     * @param packBean 离线包描述类
     */
    private void httpDownload(final OfflinePackBean packBean) {
        // Downloads the full zip from source_url and checks it against source_digest. On a match
        // it unzips on the pool and then stores the manifests and the version record; on a
        // mismatch it deletes the zip. No callback is answered.
        final String realUrl = packBean.getSource_Url();
        if (TextUtils.isEmpty(realUrl)) {
            return;
        }
        DownLoadBean downBean = new DownLoadBean();
        downBean.setRealUrl(realUrl);
        downBean.setDownLoadFlag(packBean.getDownLoadFlag());

        String temZipPath;
        final String version = packBean.getVersion();
        final String h5AppId = packBean.getH5AppId();
        try {
            temZipPath = OfflineFileUtils.getOfflineZipFile(h5AppId, version).getCanonicalPath();
            final String temFinalZipPath = temZipPath;
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", downBean, temZipPath, new JSONObject(),
                    new IGMUServiceCallback() {
                        @Override
                        public void onResult(JSONObject data) {
                            LogUtils.d("HSLight", "异步下载离线zip包" + h5AppId + "结果:" + data.toString());
                            if (data.has("err_no")) {
                                int errNo = data.optInt("err_no", -1);
                                if (errNo == 0) {
                                    if (checkOfflineZipSafe(packBean.getSource_digest(), temFinalZipPath)) {
                                        LogUtils.d("HSLight", "异步离线zip包:" + h5AppId + "验签成功");
                                        executeRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The version record and manifests are written only
                                                // when unzipStream reports success, so a failed
                                                // unzip leaves the older version reported in
                                                // oldVList.
                                                boolean isSuccess = OfflineFileUtils.unzipStream(temFinalZipPath);
                                                if (isSuccess) {
                                                    storeGmuHashJSON(h5AppId, version);
                                                    storeGmuConfigJSON(h5AppId, version);
                                                    OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                                                }
                                            }
                                        });
                                    } else {
                                        LogUtils.d("HSLight", "异步离线zip包:" + h5AppId + "验签失败");
                                        GmuUtils.deleteFile(new File(temFinalZipPath));
                                    }
                                }
                            }
                            // Runs after every branch, right after the unzip is queued.
                            deleteProcessedPackUpdate(h5AppId + LIGHT_VIRTUAL_DOMAIN);
                            LogUtils.d("HSLight", "离线包 " + h5AppId + LIGHT_VIRTUAL_DOMAIN + "移出正在更新的列表...");
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载并解压离线文件(不检验 按widgetId下载)
     *
     * @param fileUrl  下载地址
     * @param version  离线包版本
     * @param widgetID 离线包id
     */
    public void applyStreamPack(final String fileUrl, final String version, final String widgetID) {
        // Streams fileUrl straight into the zip file for this id and version in 1 KB reads, then
        // unzips it, with no digest check. The finally block closes the streams, records the
        // version and clears the registration for the id plus the suffix.
        if (TextUtils.isEmpty(fileUrl)) return;
        executeRunnable(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream inputStream = null;
                FileOutputStream fOutStream = null;
                InputStream in = null;
                try {
                    URLWrappers urlWrapper = new URLWrappers(fileUrl);
                    in = urlWrapper.openConnection(HybridCore.getInstance().getContext(), null, 5000,
                            null, null, null, true, null, null, null).getInputStream();
                    File zipFile = OfflineFileUtils.getOfflineZipFile(widgetID, version);
                    // Any earlier zip for this id and version is removed before writing.
                    if (zipFile.exists()) {
                        OfflineFileUtils.deleteFile(zipFile);
                    }
                    LogUtils.d("HSLight", "applyStreamPack: 开始下载zip到 " + zipFile.getCanonicalPath());
                    fOutStream = new FileOutputStream(zipFile);
                    inputStream = new BufferedInputStream(in);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fOutStream.write(buffer, 0, len);
                    }
                    // Closed before unzipping so that every byte is on disk. The second close in
                    // finally has no effect on a closed FileOutputStream.
                    fOutStream.close();

                    LogUtils.d("HSLight", "applyStreamPack: zip下载成功! " + zipFile.getCanonicalPath());
                    OfflineFileUtils.unzipStream(zipFile.getCanonicalPath());
                } catch (Exception e) {
                    LogUtils.e("HSLight", "下载zip异常:" + e.toString());
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOutStream != null) {
                            fOutStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    OfflineLocalCacheUtils.updateOfflineVersionCache(widgetID, version);
                    deleteProcessedPackUpdate(widgetID + LIGHT_VIRTUAL_DOMAIN);
                    LogUtils.d("HSLight", "离线包 " + widgetID + LIGHT_VIRTUAL_DOMAIN + "移出正在更新的列表...");
                }
            }
        });
    }

    /**
     * 下载并解压离线文件(强制同步离线更新)
     *
     * @param packBean
     */
    private void applyStreamPackSync(final OfflinePackBean packBean) {
        // Sync full-download path. An empty URL, version or id fails every waiting callback.
        // Otherwise the temp files for the id are cleared, and the pack is fetched either through
        // the verified httpDownloadSync or by streaming the plain URL on an AsyncTask.
        if (packBean == null ||
                TextUtils.isEmpty(packBean.getUrl()) ||
                TextUtils.isEmpty(packBean.getVersion()) ||
                TextUtils.isEmpty(packBean.getH5AppId())) {
            sendFailCallback(packBean.getVirtualDomain());
            return;
        }
        // Temp files left by an earlier attempt for this id are removed first, so the new download
        // does not mix with them.
        OfflineFileUtils.deleteOfflineTempFile(packBean.getH5AppId());
        LogUtils.d("HSLight", "同步离线包 " + packBean.getH5AppId() + " 开始后台下载...");
        if (!TextUtils.isEmpty(packBean.getSource_Url())) {
            httpDownloadSync(packBean);
        } else {
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    // The URL arrives through the execute argument, which is packBean.getUrl.
                    String fileUrl = (String) params[0];
                    File zipFile = OfflineFileUtils.getOfflineZipFile(packBean.getH5AppId(), packBean.getVersion());
                    if (zipFile.exists()) {
                        OfflineFileUtils.deleteFile(zipFile);
                    }
                    BufferedInputStream inputStream = null;
                    FileOutputStream fOutStream = null;
                    InputStream in = null;
                    boolean zipFlag = false;
                    try {
                        URLWrappers urlWrapper = new URLWrappers(fileUrl);
                        in = urlWrapper.openConnection(HybridCore.getInstance().getContext(), null, 5000,
                                null, null, null, true, null, null, null).getInputStream();
                        fOutStream = new FileOutputStream(zipFile);
                        inputStream = new BufferedInputStream(in);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            fOutStream.write(buffer, 0, len);
                        }
                    } catch (Exception e) {
                        LogUtils.e("HSLight", "同步离线包" + packBean.getH5AppId() + "下载异常，exception:" + e.toString());
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fOutStream != null) {
                                fOutStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        LogUtils.d("HSLight", "同步离线包 " + packBean.getH5AppId() + "下载完成...");
                        try {
                            // The unzip runs in finally, so it is tried even after a download
                            // exception; only its result decides between success and failure.
                            zipFlag = OfflineFileUtils.unzipStream(zipFile.getCanonicalPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return zipFlag;
                }

                @Override
                protected void onPostExecute(Boolean zipFlag) {
                    super.onPostExecute(zipFlag);
                    // On success the cache is updated, recentVer is set as elsewhere, and the
                    // waiting callbacks are answered from the main thread.
                    if (zipFlag) {
                        // 更新离线包信息缓存
                        JSONObject remoteModel = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean.getVirtualDomain());
                        String formerVersion = remoteModel == null ? packBean.getVersion() :
                                remoteModel.optString("version");
                        packBean.setRecentVer(formerVersion);
                        OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());
                        OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                        try {
                            File loadFile = OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(), packBean.getVersion());
                            sendSuccessCallback(packBean.getVirtualDomain(), loadFile.getCanonicalPath(), packBean.getVersion());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A failed unzip answers and removes every waiting callback with failure.
                        sendFailCallback(packBean.getVirtualDomain());
                    }
                    LogUtils.d("HSLight", "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");

                }
            }.execute(packBean.getUrl());
        }
    }

    /**
     * 网络请求 下载离线包
     *
     * @param packBean 离线包描述类
     */
    private void httpDownloadSync(final OfflinePackBean packBean) {
        // Sync verified download: fetches the full zip from source_url, checks source_digest,
        // unzips on an AsyncTask, then stores the manifests and cache records and answers the
        // waiting callbacks. A mismatch or a non-zero err_no fails them.
        DownLoadBean downBean = new DownLoadBean();
        downBean.setRealUrl(packBean.getSource_Url());
        downBean.setDownLoadFlag(packBean.getDownLoadFlag());
        String temZipPath;
        try {
            temZipPath = OfflineFileUtils.getOfflineZipFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath();
            final String temZipFile = temZipPath;
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", downBean, temZipPath, new JSONObject(),
                    new IGMUServiceCallback() {
                        @Override
                        public void onResult(JSONObject data) {
                            LogUtils.d("HSLight", "下载同步离线zip包:" + packBean.getH5AppId() + "结果:" + String.valueOf(data));
                            if (data != null && data.has("err_no")) {
                                int errNo = data.optInt("err_no", -1);
                                if (errNo == 0) {
                                    // The digest is compared before any unzip, so a mismatching
                                    // archive is never unpacked.
                                    if (checkOfflineZipSafe(packBean.getSource_digest(), temZipFile)) {
                                        LogUtils.d("HSLight", "同步离线zip包:" + packBean.getH5AppId() + "验签成功");
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                LogUtils.d("HSLight", "同步离线包 " + packBean.getH5AppId() + "下载完成...");
                                                return OfflineFileUtils.unzipStream(temZipFile);
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean zipFlag) {
                                                super.onPostExecute(zipFlag);
                                                if (zipFlag) {
                                                    // 更新离线包信息缓存
                                                    storeGmuHashJSON(packBean.getH5AppId(), packBean.getVersion());
                                                    // Manifests are stored before the cache records and
                                                    // the callbacks, as in the patch path.
                                                    storeGmuConfigJSON(packBean.getH5AppId(), packBean.getVersion());
                                                    JSONObject remoteModel = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean.getVirtualDomain());
                                                    String formerVersion = remoteModel == null ? packBean.getVersion() :
                                                            remoteModel.optString("version");
                                                    packBean.setRecentVer(formerVersion);
                                                    OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());
                                                    OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                                                    try {
                                                        File loadFile = OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(), packBean.getVersion());
                                                        sendSuccessCallback(packBean.getVirtualDomain(), loadFile.getCanonicalPath(), packBean.getVersion());
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    sendFailCallback(packBean.getVirtualDomain());
                                                }
                                                LogUtils.d("HSLight", "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                                            }
                                        }.execute();
                                    } else {
                                        LogUtils.d("HSLight", "同步离线zip包:" + packBean.getH5AppId() + "验签失败");
                                        // The rejected zip is deleted, so a later attempt
                                        // downloads it again.
                                        GmuUtils.deleteFile(new File(temZipFile));
                                        sendFailCallback(packBean.getVirtualDomain());
                                        LogUtils.d("HSLight", "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                                    }
                                } else {
                                    sendFailCallback(packBean.getVirtualDomain());
                                    LogUtils.d("HSLight", "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                                }
                            }

                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 使用指定的url下载离线包，如果包已存在直接回调。
     *
     * @param fileUrl       下载链接
     * @param vHostName     vhost_name
     * @param version       版本号
     */
    @Override
    public void downloadPackWithSpecifiedUrl(final String fileUrl, final String vHostName, final String version, final Callback callback) {
        // An empty URL returns without calling back. An existing source directory is reported at
        // once, synchronously on the calling thread; otherwise the zip is downloaded on an
        // AsyncTask, unzipped on the pool, and success is posted to the callback.
        if (TextUtils.isEmpty(fileUrl)) return;
        final File file = OfflineFileUtils.getOfflineSourceFile(vHostName, version);
        if (file.exists()) {
            try {
                callback.result(OfflineResultData.generateSuccessData(file.getCanonicalPath(), version));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                final File zipFile = OfflineFileUtils.getOfflineZipFile(vHostName, version);
                if (zipFile.exists()) {
                    GmuUtils.deleteFile(zipFile);
                }
                final String fileUrl = (String) params[0];
                JSONObject result = new JSONObject();

                BufferedInputStream inputStream = null;
                FileOutputStream fOutStream = null;
                InputStream in = null;
                try {
                    String fileSavePath = zipFile.getCanonicalPath();
                    // The parent directory is the canonical path cut at its last '/', so
                    // ".../x/y.zip" gives ".../x"; it is created when missing.
                    fileSavePath = fileSavePath.substring(0, fileSavePath.lastIndexOf('/'));

                    File file2 = new File(fileSavePath);
                    if (!file2.exists()) {
                        file2.mkdirs();
                    }
                    URLWrappers urlWrapper = new URLWrappers(fileUrl);
                    in = urlWrapper.openConnection(HybridCore.getInstance().getContext(), null, 5000,
                            null, null, null, true, null, null, null).getInputStream();
                    LogUtils.d(TAG, "applyStreamPack: 开始zip下载到 " + zipFile.getCanonicalPath());
                    fOutStream = new FileOutputStream(zipFile);
                    inputStream = new BufferedInputStream(in);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fOutStream.write(buffer, 0, len);
                    }

                    LogUtils.d(TAG, "applyStreamPack: zip下载成功! " + zipFile.getCanonicalPath());

                    // Unzipping and the success report run on the pool, after the download
                    // finishes writing in doInBackground.
                    executeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                OfflineFileUtils.unzipStream(zipFile.getCanonicalPath());
                                sendSuccessCallback(file.getCanonicalPath(), version, callback);
                                hasLoadedOfflineVersion.put(vHostName, version);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any exception while downloading posts a failure to the callback.
                    sendFailCallback(callback);
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOutStream != null) {
                            fOutStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // The result is always an empty JSON object; it only carries the task through to
                // onPostExecute.
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                // Clears the registration on the main thread once the download ends, while the
                // unzip may still be running on the pool.
                deleteProcessedPackUpdate(vHostName + LIGHT_VIRTUAL_DOMAIN);
                LogUtils.d(TAG, "离线包 " + vHostName + LIGHT_VIRTUAL_DOMAIN + "移出正在更新的列表...");

            }
        }.execute(fileUrl);

    }


    /**
     * Answers one callback; the registry is not touched.
     */
    private void sendSuccessCallback(final String filePath, final String version, final Callback callback) {
        //更新，调用下载完成。
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(OfflineResultData.generateSuccessData(filePath, version));
            }
        });
    }

    /**
     * ConcurrentHashMap.remove hands the whole list to exactly one caller, so each waiting
     * callback is answered once. Without a list nothing is posted and no version is recorded. The
     * loaded version is recorded on the main thread after the callbacks run.
     */
    private void sendSuccessCallback(final String vHostUrl, final String filePath, final String version) {
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(vHostUrl);
        //更新，调用下载完成。
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        callbackArray.valueAt(i).result(OfflineResultData.generateSuccessData(filePath, version));
                    }
                    hasLoadedOfflineVersion.put(getVhostNameFromVhostUrl(vHostUrl), version);
                }
            });
        }
    }

    /**
     * Posts a failure to one callback, outside the registry.
     */
    private void sendFailCallback(final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(OfflineResultData.generateFailData());
            }
        });
    }

    /**
     * Removes the host's list and posts a failure to each callback in it.
     */
    private void sendFailCallback(final String vHostUrl) {
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(vHostUrl);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        callbackArray.valueAt(i).result(OfflineResultData.generateFailData());
                    }
                }
            });
        }
    }

    /**
     * Posts the fallback URL to one callback, outside the registry.
     */
    private void sendFallbackCallback(final String fallbackUrl, final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(OfflineResultData.generateFallbackData(fallbackUrl));
            }
        });
    }

    /**
     * Removes the host's list, so later success or failure sends for this host find nothing to
     * answer.
     */
    private void sendFallbackCallback(final String vHostUrl, final String fallbackUrl) {
        // 回调更新列表中等待该离线包的所有回调
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(vHostUrl);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        callbackArray.valueAt(i).result(OfflineResultData.generateFallbackData(fallbackUrl));
                    }
                }
            });
        }
    }


    /**
     * Returns the input unchanged when it is empty or lacks the suffix; otherwise returns the text
     * before the first dot, so "trade" followed by the suffix gives "trade".
     */
    private String getVhostNameFromVhostUrl(String vHostUrl) {
        if (TextUtils.isEmpty(vHostUrl) || !vHostUrl.contains(LIGHT_VIRTUAL_DOMAIN)) {
            return vHostUrl;
        } else {
            return vHostUrl.substring(0, vHostUrl.indexOf("."));
        }
    }

    /**
     * Returns "" when no version has been handed out for this host.
     */
    @NonNull
    public String getLoadedOfflineVersion(String vHostName) {
        String version = hasLoadedOfflineVersion.get(vHostName);
        return version == null ? "" : version;
    }



    /**
     * Marks a download with no waiting callbacks; fullPackUpdate consults this set to avoid
     * queuing the same pack again.
     */
    private void addNonCallbackProcessedPackUpdate(String vHostUrl){
        nonCallbackUpdatePacks.add(vHostUrl);
    }

    private boolean isNonCallbackProcessedPackUpdate(String vHostUrl){
        return nonCallbackUpdatePacks.contains(vHostUrl);
    }

    /**
     * True only when a list exists for the host and holds an entry under this hash code.
     */
    private boolean hasCallback(String vHostUrl, int hashCode) {
        if (processedUpdatePacks.containsKey(vHostUrl)) {
            SparseArray<Callback> array = processedUpdatePacks.get(vHostUrl);
            if (array == null) {
                return false;
            } else {
                return array.get(hashCode) != null;
            }
        } else {
            return false;
        }
    }

    /**
     * A present key means a sync update for this host has been started and not yet answered.
     */
    private boolean isProcessedPackUpdate(String vHostUrl) {
        return processedUpdatePacks.containsKey(vHostUrl);
    }

    /**
     * Adds to the existing list or creates a new one; an entry under the same hash code is
     * replaced.
     */
    private void addProcessedPackUpdate(String vHostUrl, int hashCode, Callback callback) {
        SparseArray<Callback> array = processedUpdatePacks.get(vHostUrl);
        if (array != null) {
            array.put(hashCode, callback);
        } else {
            SparseArray<Callback> newArray = new SparseArray<>();
            newArray.put(hashCode, callback);
            processedUpdatePacks.put(vHostUrl, newArray);
        }
    }

    /**
     * Clears both registries for the key, so either kind of download can be started again.
     */
    private void deleteProcessedPackUpdate(String vHostUrl) {
        processedUpdatePacks.remove(vHostUrl);
        nonCallbackUpdatePacks.remove(vHostUrl);
    }



    /**
     * GMU离线配置包更新请求
     *
     * @param activity
     */
    @Override
    public void configPackUpdate(final Activity activity) {
        // Requests config pack descriptors from the config gateway with device and app fields,
        // without gray-release tags or an oldVList. The response is handled by
        // mConfigPkgInfoRequestCallback.
        JSONObject request = new JSONObject();
        String serviceId = LightRequestHelper.getInstance().getLightId();
        if (TextUtils.isEmpty(serviceId)) {
            return;
        }

        try {
            request.put("appId", AppConfig.getAppId());
            request.put("platform", "android");
            request.put("bizAppId", serviceId);
            request.put("appVersion", AppConfig.getServiceAppVersion(activity));
            request.put("breakout", BaseTool.isDeviceRoot());
            request.put("network", NetworkManager.getInstance().isWifi(activity) ? "wifi" : "wwan");
            request.put("model", BaseTool.getDeviceBrand());
            request.put("sysInfo", AppConfig.getSysVersionInfo());
            request.put("userId", UserManager.getUid());
            request.put("userName", UserManager.getNickname());
            request.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            request.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            request.put("fwVersion", GmuManager.getInstance().getGMUVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtils.d(TAG, "configPackUpdate: offline,request param=" + request.toString());

        String functionId = LightRequestHelper.getFuctionAppconfig();
        LightRequestHelper.getInstance().request("gmuconfgw", functionId, request, mConfigPkgInfoRequestCallback);
    }

    /**
     * Accepts only err_no 0 with a data array. Entries without url or version are skipped, and
     * each remaining entry is stored under its type flag, a later entry overwriting an earlier one
     * of the same type. Packs whose version differs from the used config, whose cache directory is
     * absent and whose network rule allows it are queued; then the remote map is replaced and both
     * types are downloaded under one combined strategy.
     */
    private IGMUServiceCallback mConfigPkgInfoRequestCallback = new IGMUServiceCallback() {
        @Override
        public void onResult(JSONObject response) {
            try {

                if (response != null && response.has("err_no") && response.optInt("err_no", -1) == 0
                        && response.has("data")) {

                    LogUtils.d("cfgdebug", "offline,response param=" + response.toString());
                    JSONArray jsonArray = response.optJSONArray("data");
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return;
                    }
                    Map<String, ConfigPackBean> requestConfigMap = new HashMap<>();
                    ConcurrentHashMap<String, String> localCachedConfigMap = new ConcurrentHashMap<>();

                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                        JSONObject model = jsonArray.getJSONObject(i);
                        String url = model.optString("url");
                        if (TextUtils.isEmpty(url)) {
                            continue;
                        }
                        String gmuConfVersion = model.optString("gmuConfVersion");
                        if (TextUtils.isEmpty(gmuConfVersion)) {
                            continue;
                        }
                        String network = model.optString("network");
                        int updateStrategy = model.optInt("updateStrategy", -1);
                        int confLifeTimeSwitch = model.optInt("confLifeTimeSwitch", -1);
                        String startTime = model.optString("startTime");
                        String endTime = model.optString("endTime");
                        String configKey;
                        ConfigPackBean configPackBean = new ConfigPackBean();
                        configPackBean.setUrl(url);
                        configPackBean.setGmuConfVersion(gmuConfVersion);
                        configPackBean.setNetwork(network);
                        configPackBean.setUpdateStrategy(updateStrategy);
                        configPackBean.setConfLifeTimeSwitch(confLifeTimeSwitch);
                        configPackBean.setStartTime(startTime);
                        configPackBean.setEndTime(endTime);
                        //判断是否上线包
                        if (confLifeTimeSwitch == IS_AGING_PKG) {
                            // confLifeTimeSwitch 1 gives the aging key; any other value, including
                            // the -1 default, gives the non-aging key.
                            configKey = AGING_PKG_FLAG;
                        } else {
                            configKey = NON_AGING_PKG_FLAG;
                        }
                        localCachedConfigMap.put(configKey, configPackBean.toJSON().toString());

                        // The cache directory for this type and version; its presence means the
                        // pack was already downloaded and unzipped.
                        File file = OfflineFileUtils.getGmuCacheFile(configKey, gmuConfVersion);
                        LogUtils.d("cfgdebug", "offline,response version=" + gmuConfVersion);

                        // Same network rule as the offline packs: "wifi,wwan" allows any network,
                        // any other value needs Wi-Fi.
                        if (needUpdate(gmuConfVersion) && !file.exists()
                                && ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext()))) {
                            if (confLifeTimeSwitch == IS_AGING_PKG) {
                                requestConfigMap.put(AGING_PKG_FLAG, configPackBean);
                            } else {
                                requestConfigMap.put(NON_AGING_PKG_FLAG, configPackBean);
                            }
                        }
                    }
                    // 更新远程配置缓存
                    OfflineLocalCacheUtils.updateRemoteConfigMap(localCachedConfigMap);
                    // 新旧包同时下载
                    ConfigPackBean agingPkg = requestConfigMap.get(AGING_PKG_FLAG);
                    // Each type holds at most one candidate, the last queued entry of that type.
                    ConfigPackBean nonAgingPkg = requestConfigMap.get(NON_AGING_PKG_FLAG);
                    // needUpdateMap is replaced by this round's candidates, so
                    // checkAllConfigApplied counts down only the packs started here.
                    needUpdateMap = requestConfigMap;
                    // 检查更新策略
                    changeUpdateStrategy(agingPkg, nonAgingPkg);
                    // changeUpdateStrategy runs first because it can lower a pack's strategy to 1,
                    // which changes the combined value computed here. Example: aging in its window
                    // with non-aging at 3 lowers non-aging to 1, so the combined value follows the
                    // aging pack.
                    int strategy = ensuredStrategy(agingPkg, nonAgingPkg);
                    applyConfigPack(agingPkg, AGING_PKG_FLAG, strategy);
                    applyConfigPack(nonAgingPkg, NON_AGING_PKG_FLAG, strategy);
                } else if (response != null) {
                    int errNo = response.optInt("err_no");
                    String errInfo = response.optString("err_info");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * 检查是否需要更新
     */
    private boolean needUpdate(String gmuConfVersion) {
        // A missing or unparsable used config counts as needing an update. Any different version,
        // higher or lower, also does, because only string equality is tested.
        JSONObject currentConfig = null;
        try {
            currentConfig = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        String version = currentConfig.optString("gmuConfVersion");
        return !gmuConfVersion.equals(version);
    }

    /**
     * 确保更新策略
     * 两个包都存在时，策略3优先于2，2优先于1。
     * @param agingPkg
     * @param nonAgingPkg
     */
    private int ensuredStrategy(ConfigPackBean agingPkg, ConfigPackBean nonAgingPkg) {
        // With both packs the higher of 3, 2 or 1 wins, so aging 2 with non-aging 1 gives 2; with
        // one pack its own strategy is returned unchanged; with none, -1.
        if (agingPkg == null && nonAgingPkg == null) {//异常情况
            return -1;
        } else if (agingPkg != null && nonAgingPkg != null) {
            int agingStrategy = agingPkg.getUpdateStrategy();
            int nonAgingStrategy = nonAgingPkg.getUpdateStrategy();
            if (agingStrategy == 3 || nonAgingStrategy == 3) {
                return 3;
            } else if (agingStrategy == 2 || nonAgingStrategy == 2) {
                return 2;
            } else {
                return 1;
            }
        } else if (agingPkg != null) {
            return agingPkg.getUpdateStrategy();
        } else {
            return nonAgingPkg.getUpdateStrategy();
        }
    }

    /**
     * Registers the key type plus version plus suffix in the no-callback set, downloads the zip on
     * an AsyncTask and unzips on a new thread. The combined strategy is applied only after the
     * last outstanding type unzips.
     */
    private void applyConfigPack(final ConfigPackBean bean, final String pkgType, final int strategy) {
        if (bean == null) {
            return;
        }
        final int updateStrategy = bean.getUpdateStrategy();
        final String url = bean.getUrl();
        final String gmuConfVersion = bean.getGmuConfVersion();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        addNonCallbackProcessedPackUpdate(pkgType + gmuConfVersion + LIGHT_VIRTUAL_DOMAIN);
        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                // Strategy 3 shows a progress dialog that cannot be cancelled, and it stays until
                // cancelProgressDialog runs.
                if (updateStrategy == 3) {
                    showProgressDialog("配置文件下载中");
                }
                // An earlier zip for this type and version is deleted before writing.
                File file = OfflineFileUtils.getGmuZipFile(pkgType, gmuConfVersion);
                if (file.exists()) {
                    GmuUtils.deleteFile(file);
                }
                final String fileUrl = (String) params[0];
                JSONObject result = new JSONObject();

                BufferedInputStream inputStream = null;
                FileOutputStream fOutStream = null;
                InputStream in = null;
                try {
                    String fileSavePath = file.getCanonicalPath();
                    // Parent directory cut at the last '/', created when missing, as in
                    // downloadPackWithSpecifiedUrl.
                    fileSavePath = fileSavePath.substring(0, fileSavePath.lastIndexOf('/'));

                    File file2 = new File(fileSavePath);
                    if (!file2.exists()) {
                        file2.mkdirs();
                    }
                    URLWrappers urlWrapper = new URLWrappers(fileUrl);
                    in = urlWrapper.openConnection(HybridCore.getInstance().getContext(), null, 5000,
                            null, null, null, true, null, null, null).getInputStream();
                    LogUtils.d(TAG, "applyConfigPack: 开始zip下载到 " + file.getCanonicalPath());
                    fOutStream = new FileOutputStream(file);
                    inputStream = new BufferedInputStream(in);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fOutStream.write(buffer, 0, len);
                    }

                    LogUtils.d(TAG, "applyConfigPack: zip下载成功! " + file.getCanonicalPath());

                    final String filePath = file.getCanonicalPath();
                    // The unzip runs on its own thread, so doInBackground returns and
                    // onPostExecute clears the registration while the unzip goes on.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the type that empties needUpdateMap closes the dialog and
                            // applies the strategy; a failed unzip closes the dialog and applies
                            // nothing.
                            if (unzipConfig(filePath, bean)) {
                                if (checkAllConfigApplied(pkgType)) {
                                    cancelProgressDialog();
                                    applyUpdateStrategy(strategy);
                                }
                            } else {
                                cancelProgressDialog();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Any download exception closes the dialog; the finally block still closes the
                    // streams.
                    cancelProgressDialog();
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOutStream != null) {
                            fOutStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                // Runs on the main thread after the download, not after the unzip.
                deleteProcessedPackUpdate(pkgType + gmuConfVersion + LIGHT_VIRTUAL_DOMAIN);
                LogUtils.d(TAG, "配置包 " + pkgType + gmuConfVersion + LIGHT_VIRTUAL_DOMAIN + "移出正在更新的列表...");

            }
        }.execute(url);
    }

    /**
     * Unzips into a temp directory, then moves the result into the cache directory for the type
     * and version. On success it trims older cached versions and records the new one; on failure
     * it clears the target directory and the zip. Returns false when the zip is missing or any
     * step throws.
     */
    private boolean unzipConfig(String filePath, ConfigPackBean configPackBean) {
        boolean success = false;
        try {
            File zipFile = new File(filePath);
            final String zipLocalPath = filePath;
            if (!zipFile.exists()) {
                return success;
            }
            LogUtils.d(TAG, "unzipConfig: 开始解压缩 " + zipLocalPath);

            // Type and version are read from the file name, so "aging-1.2.0.zip" gives "aging" and
            // "1.2.0". A version that itself contains '-' keeps only the part before it.
            String zipName = zipFile.getName().substring(0, zipFile.getName().lastIndexOf("."));
            String pkgType = zipName.split("-")[0];
            String gmuConfVersion = zipName.split("-")[1];
            // 正式目录与缓存目录
            String unzipTargetFilePath = OfflineFileUtils.getGmuCacheFile(pkgType, gmuConfVersion).getCanonicalPath();
            File unzipTempPathFile = OfflineFileUtils.getGmuTempFile(pkgType, gmuConfVersion);
            String unzipTempPath = unzipTempPathFile.getCanonicalPath();
            // 清空缓存文件夹
            LogUtils.d(TAG, "配置包 unzipConfig: 清空缓存文件夹 " + unzipTempPath);
            // The temp directory is emptied and recreated so leftovers from an earlier attempt
            // cannot be moved along with the new files.
            GmuUtils.deleteFile(unzipTempPathFile);
            if (!unzipTempPathFile.exists()) {
                unzipTempPathFile.mkdirs();
            }
            try {
                LogUtils.d(TAG, "配置包 " + zipFile.getCanonicalPath() + "开始解压缩到缓存目录 " + unzipTempPath);
                FileTool.unzipFiles(zipFile, unzipTempPath);
                LogUtils.d(TAG, "配置包 " + zipFile.getCanonicalPath() + "解压缩到缓存目录 " + unzipTempPath + " 成功");
            } catch (IOException e) {
                LogUtils.e(TAG, "解压缩zip文件：" + unzipTempPath + "失败！" + " err:" + e.getMessage());
                // 清空正式目录
                LogUtils.d(TAG, "配置包 " + "清空正式目录 " + unzipTargetFilePath);
                // A failed unzip clears the target directory and deletes the zip, so the next
                // round downloads the pack again.
                GmuUtils.deleteFile(new File(unzipTargetFilePath));
                zipFile.delete();
                return success;
            }

            LogUtils.d(TAG, "配置包 " + "从缓存目录 " + unzipTempPath + "移动到正式目录 " + unzipTargetFilePath);
            // An archive with a top-level "gmu" folder has that folder's contents moved; otherwise
            // the whole temp directory is moved.
            String moveSourcePath = new File(unzipTempPath + "/gmu").exists() ? unzipTempPath + "/gmu" : unzipTempPath;
            success = FileTool.moveDirectory(moveSourcePath, unzipTargetFilePath);
            LogUtils.d(TAG, "配置包 " + "从缓存目录 " + moveSourcePath + "移动到正式目录 " + unzipTargetFilePath + (success ? " 成功" : " 失败"));

            // 准备删除解压缩过程文件和下载的离线包
            if (unzipTempPathFile.exists()) {
                // The temp directory is removed whatever the move result.
                GmuUtils.deleteFile(unzipTempPathFile);
            }
            if (!success) {
                LogUtils.d(TAG, "配置包 " + "清空正式目录 " + unzipTargetFilePath);
                GmuUtils.deleteFile(new File(unzipTargetFilePath));
                zipFile.delete();
            }

            if (success) {
                LogUtils.d(TAG, "配置包 " + pkgType + gmuConfVersion + "更新完成...");
                // 清理同类型缓存中的最低版本
                resizeLocalCachedMap(pkgType, null);
                // Trimming runs before the new key is added, so the new version cannot be picked
                // as the oldest and deleted. The key joins type and version, e.g. "aging1.2.0".
                LocalCachedConfigMap.put(pkgType + gmuConfVersion, configPackBean.toJSON().toString());
                OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
                // 删除本地缓存包
                zipFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return success;
    }

    /**
     * Example: with both types queued, the first finished type returns false and the second
     * returns true. A null map returns false.
     */
    private boolean checkAllConfigApplied(String pkgType) {
        if (needUpdateMap == null) {
            return false;
        }
        // 删除刚解压完的配置包类型
        needUpdateMap.remove(pkgType);
        return needUpdateMap.isEmpty();
    }

    /**
     * An aging pack inside its window lowers the non-aging pack to strategy 1, so the aging pack
     * decides the prompt; an aging pack outside its window is lowered to 1 itself. With no aging
     * pack, the non-aging pack is lowered to 1 while the used config is an aging pack still inside
     * its window.
     */
    private void changeUpdateStrategy(ConfigPackBean agingBean, ConfigPackBean nonAgingBean) {
        if (agingBean != null) {
            boolean isInValid = inValidPeriod(agingBean.getStartTime(), agingBean.getEndTime());
            if (isInValid) {
                if (nonAgingBean != null) {
                    nonAgingBean.setUpdateStrategy(1);
                }
            } else {
                agingBean.setUpdateStrategy(1);
            }
        } else {
            JSONObject usedConfig = null;
            try {
                usedConfig = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (nonAgingBean != null && usedConfig != null
                    && IS_AGING_PKG == usedConfig.optInt("confLifeTimeSwitch")
                    && inValidPeriod(usedConfig.optString("startTime"), usedConfig.optString("endTime"))) {
                nonAgingBean.setUpdateStrategy(1);
            }
        }
    }

    /**
     * 检查当前时间是否在有效点范围内
     *
     * @param startTime 开始时间点
     * @param endTime   结束时间点
     * @return true，在有效时间范围内；false，不在有效时间范围内。
     */
    private boolean inValidPeriod(String startTime, String endTime) {
        // Times are epoch milliseconds in text. An empty start gives false; an empty end means
        // open-ended, so only the start matters. Both bounds are strict: a moment equal to either
        // one is outside. Unparsable text gives false.
        if (TextUtils.isEmpty(startTime)) {
            return false;
        }
        try {
            Calendar now = Calendar.getInstance();
            Date startDate = new Date(Long.parseLong(startTime));
            Calendar cStart = Calendar.getInstance();
            cStart.setTime(startDate);
            if (TextUtils.isEmpty(endTime)) {
                return now.after(cStart);
            } else {
                Date endDate = new Date(Long.parseLong(endTime));
                Calendar cEnd = Calendar.getInstance();
                cEnd.setTime(endDate);
                return now.after(cStart) && now.before(cEnd);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 对本地缓存离线配置包做管理，同类型缓存至少两个时删除最低版本。
     *
     * @param variablePrefix 配置包类型前缀
     * @param forceResize    与前缀相同时不做清理
     */
    private void resizeLocalCachedMap(String variablePrefix, String forceResize) {
        // Counts cached keys with the prefix and finds the lowest version using compareVersion.
        // Only when at least two share the prefix is that version's directory deleted, and its map
        // entry is removed only once the directory is gone. Example: "aging1.0.0" and "aging1.1.0"
        // lose 1.0.0. An equal forceResize, or fewer than two map entries overall, skips all of
        // this.
        if (LocalCachedConfigMap == null || LocalCachedConfigMap.size() < 2 || variablePrefix.equals(forceResize)) {
            return;
        }
        String minVariable = null;
        int counter = 0;
        for (String key : LocalCachedConfigMap.keySet()) {
            if (key.startsWith(variablePrefix)) {
                counter++;
                String variable = key.substring(key.indexOf(variablePrefix) + variablePrefix.length());
                if (TextUtils.isEmpty(minVariable) || BaseTool.compareVersion(variable, minVariable) == -1) {
                    minVariable = variable;
                }
            }
        }
        if (TextUtils.isEmpty(minVariable) || counter < 2) {
            return;
        }
        File file = OfflineFileUtils.getGmuCacheFile(variablePrefix, minVariable);
        if (file.exists()) {
            GmuUtils.deleteFile(file);
            if (!file.exists()) {
                LocalCachedConfigMap.remove(variablePrefix + minVariable);
                OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
            }
        }

    }

    /**
     * Decides which config should be live and returns true only when a switch moved a new
     * directory in. The aging priority switches when nothing is in use or the used version differs
     * from the remote aging version. The non-aging priority does the same unless the used config
     * is an aging pack still in its window. In every case an expired aging pack in use is replaced
     * by the highest cached non-aging pack.
     */
    @Override
    public boolean checkLocalConfigUpdate() {
        String pkgPriority = getPkgPriority();
        // 对应的是 上线包，内测包
        JSONObject onlinePackA = null;
        JSONObject testPkgB = null;
        if (RemoteConfigMap != null) {
            if (RemoteConfigMap.get(AGING_PKG_FLAG) != null) {
                try {
                    onlinePackA = new JSONObject(RemoteConfigMap.get(AGING_PKG_FLAG));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (RemoteConfigMap.get(NON_AGING_PKG_FLAG) != null) {
                try {
                    testPkgB = new JSONObject(RemoteConfigMap.get(NON_AGING_PKG_FLAG));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 当前使用的包
        JSONObject usedConfig = null;
        if (LocalUsedConfigMap != null && LocalUsedConfigMap.get("usedConfig") != null) {
            try {
                usedConfig = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 上线包生效
        if (AGING_PKG_FLAG.equals(pkgPriority)) {
            // Example: used "1.0.0" against remote aging "1.1.0" switches; a used config with an
            // empty version does not.
            if (usedConfig == null || (usedConfig != null
                    && !TextUtils.isEmpty(usedConfig.optString("gmuConfVersion"))
                    && !usedConfig.optString("gmuConfVersion").equals(onlinePackA.optString("gmuConfVersion")))) {
                return updateLocalConfig(usedConfig, onlinePackA);
            }
        } else if (NON_AGING_PKG_FLAG.equals(pkgPriority)) {
            // 当前使用的上线包仍在有效期内，无需切换
            if (usedConfig != null
                    && IS_AGING_PKG == usedConfig.optInt("confLifeTimeSwitch")
                    && inValidPeriod(usedConfig.optString("startTime"), usedConfig.optString("endTime"))) {
                // A live aging pack inside its window keeps precedence over a newer non-aging
                // pack.
                return false;
            }
            if (usedConfig == null ||
                    (usedConfig != null
                            && !TextUtils.isEmpty(usedConfig.optString("gmuConfVersion"))
                            && !usedConfig.optString("gmuConfVersion").equals(testPkgB.optString("gmuConfVersion")))) {
                return updateLocalConfig(usedConfig, testPkgB);
            }
        }
        // 如果上线包不在有效期内，切换为本地缓存的最新老化包
        if (usedConfig != null
                && IS_AGING_PKG == usedConfig.optInt("confLifeTimeSwitch")
                && !inValidPeriod(usedConfig.optString("startTime"), usedConfig.optString("endTime"))) {
            // An aging pack in use whose window has ended is replaced by the newest cached
            // non-aging config.
            return backToLocalNonAgingConfig();
        }
        // 无需切换
        return false;
    }

    /**
     * The aging descriptor wins only while inside its window; otherwise a non-aging descriptor
     * that parses wins; with neither, or an empty remote map, null is returned and no priority
     * branch runs.
     */
    private String getPkgPriority() {
        if (RemoteConfigMap == null || RemoteConfigMap.isEmpty()) {
            return null;
        }
        // 上线包、更新包
        String agingJson = RemoteConfigMap.get(AGING_PKG_FLAG);
        String nonAgingJson = RemoteConfigMap.get(NON_AGING_PKG_FLAG);
        if (!TextUtils.isEmpty(agingJson)) {
            try {
                JSONObject model = new JSONObject(agingJson);
                boolean inValidTime = inValidPeriod(model.optString("startTime"), model.optString("endTime"));
                if (inValidTime) {
                    return AGING_PKG_FLAG;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(nonAgingJson)) {
            try {
                JSONObject model = new JSONObject(nonAgingJson);
                return NON_AGING_PKG_FLAG;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The version is read from the key after the prefix, e.g. "nonAging1.0.0" gives "1.0.0", and
     * the highest is kept. Its cache directory is moved into the live path, and that cached
     * descriptor becomes "usedConfig".
     */
    private boolean backToLocalNonAgingConfig() {
        String usedVersion = null;
        // 通过缓存中键值对的命名规则，无需解析就可以取得版本号
        // 取缓存中最高版本的老化包
        for (String key : LocalCachedConfigMap.keySet()) {
            if (key.startsWith(NON_AGING_PKG_FLAG)) {
                String tempVersion = key.substring(key.indexOf(NON_AGING_PKG_FLAG) + NON_AGING_PKG_FLAG.length());
                if (BaseTool.compareVersion(tempVersion, usedVersion) == 1) {
                    usedVersion = tempVersion;
                }
            }
        }
        if (TextUtils.isEmpty(usedVersion)) {
            return false;
        }
        File newGmuPath = OfflineFileUtils.getGmuCacheFile(NON_AGING_PKG_FLAG, usedVersion);
        String path = null;
        try {
            path = newGmuPath.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!newGmuPath.exists()) {
            return false;
        }
        // 将缓存的配置包移动到正式目录
        boolean flag = FileTool.moveDirectory(path, AppConfig.QII_LOCAL_GMU_PATH);
        // The cache entry is removed in finally, even when its descriptor cannot be parsed.
        if (flag) {
            try {
                JSONObject cachedConfig = new JSONObject(LocalCachedConfigMap.get(NON_AGING_PKG_FLAG + usedVersion));
                LocalUsedConfigMap.put("usedConfig", cachedConfig.toString());
            } catch (Exception e) {
                // 缓存的配置信息无法解析时忽略
            } finally {
                LocalCachedConfigMap.remove(NON_AGING_PKG_FLAG + usedVersion);
                // "0.0.0" is the placeholder version updateLocalConfig gives a live config that
                // had no record, so restoring it leaves no used config recorded.
                if ("0.0.0".equals(usedVersion)) {
                    LocalUsedConfigMap.remove("usedConfig");
                }
            }
        }
        // Both maps are persisted whatever the move result.
        OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
        OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
        return flag;
    }

    /**
     * 切换当前使用的配置包
     *
     * @param usedConfigMap 当前使用的配置包
     * @param pkgBean       拉取的远程/缓存的本地配置包
     * @return 是否切换成功
     */
    private boolean updateLocalConfig(JSONObject usedConfigMap, JSONObject pkgBean) {
        // Swaps configs in two moves: the live directory goes into the cache under the used type
        // and version, then the target cache directory goes into the live path. A missing used
        // config is saved as non-aging "0.0.0". Example: used non-aging 1.0.0 and target aging
        // 2.0.0 cache "nonAging1.0.0", make aging 2.0.0 live, remove "aging2.0.0" and set
        // usedConfig to the target.
        if (usedConfigMap == null) {
            usedConfigMap = new JSONObject();
            try {
                usedConfigMap.put("gmuConfVersion", "0.0.0");
                usedConfigMap.put("confLifeTimeSwitch", NON_AGING_PKG);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 当前配置信息
        String usedVersion = usedConfigMap.optString("gmuConfVersion");
        String usedVersionType = usedConfigMap.optInt("confLifeTimeSwitch") == IS_AGING_PKG ?
                AGING_PKG_FLAG : NON_AGING_PKG_FLAG;
        // 用于交换的配置信息
        String remoteVersion = pkgBean.optString("gmuConfVersion");
        String remoteVersionType = pkgBean.optInt("confLifeTimeSwitch") == IS_AGING_PKG ?
                AGING_PKG_FLAG : NON_AGING_PKG_FLAG;
        boolean flag = false;
        File oldGmuPath = OfflineFileUtils.getGmuCacheFile(remoteVersionType, remoteVersion);
        String oldPath = null;
        try {
            oldPath = oldGmuPath.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 缓存中没有要切换的配置包
        if (!oldGmuPath.exists()) {
            return false;
        }
        // 保存当前使用的配置包
        String usedPath = null;
        try {
            usedPath = OfflineFileUtils.getGmuCacheFile(usedVersionType, usedVersion).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stashing the live directory first lets a later switch or backToLocalNonAgingConfig
        // restore it.
        flag = FileTool.moveDirectory(AppConfig.QII_LOCAL_GMU_PATH, usedPath);
        if (flag) {
            // Trimming is skipped when both configs share a type, so the version about to go live
            // cannot be picked as the oldest and deleted.
            resizeLocalCachedMap(usedVersionType, remoteVersionType);
            LocalCachedConfigMap.put(usedVersionType + usedVersion, usedConfigMap.toString());
        }
        // 启用新的配置包
        flag = FileTool.moveDirectory(oldPath, AppConfig.QII_LOCAL_GMU_PATH);
        // The return value reflects only this second move; the stash step can succeed or fail on
        // its own.
        if (flag) {
            LocalCachedConfigMap.remove(remoteVersionType + remoteVersion);
            LocalUsedConfigMap.put("usedConfig", pkgBean.toString());
        }
        OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
        OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
        return flag;
    }

    /**
     * Strategy 3 shows a completion dialog that cannot be dismissed without installing; 2 adds a
     * cancel button; any other value shows nothing.
     */
    private void applyUpdateStrategy(int strategy) {
        if (strategy == 3) {
            showAlertDialog("配置文件下载完成", false);
        } else if (strategy == 2) {
            showAlertDialog("配置文件下载完成", true);
        }
    }

    /**
     * The dialog is built once, against the Activity current at that moment, and reused with a new
     * message; exceptions while showing it are swallowed.
     */
    private void showProgressDialog(final String msg) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = HybridCore.getInstance().getCurrentActivity();
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }
                    progressDialog.setMessage(msg);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the main thread, so it always runs after any earlier posted show.
     */
    private void cancelProgressDialog() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The alert is built only once, so later calls reuse the first message, cancellable setting
     * and Activity. Its install button asks GmuManager to restart the offline GMU.
     */
    private void showAlertDialog(final String msg, final boolean cancellable) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = HybridCore.getInstance().getCurrentActivity();
                    if (alertDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setMessage(msg)
                                .setCancelable(cancellable)
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GmuManager.getInstance() != null) {
                                            GmuManager.getInstance().restartOfflineGMU();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        if (cancellable) {
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        alertDialog = builder.create();
                    }
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pool of 5 core and 10 max threads, 60 s keep-alive and a queue of 20. Under
     * ThreadPoolExecutor's default policy, a task arriving while 10 threads run and 20 tasks wait
     * throws RejectedExecutionException to the caller.
     */
    private void executeRunnable(Runnable action) {
        if (mExecutorService == null) {
            mExecutorService = new ThreadPoolExecutor(5, 10, 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(20));
        }
        if (action != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated()) {
            mExecutorService.execute(action);
        }
    }

    /**
     * Stores the hash manifest in encrypted form.
     */
    private void storeGmuHashJSON(String h5AppId, String version) {
        storeGmuManifestJSON(h5AppId, version, "gmu-hash-manifest.json");
    }

    /**
     * Stores the config manifest as plain JSON.
     */
    private void storeGmuConfigJSON(String h5AppId, String version) {
        storeGmuManifestJSON(h5AppId, version, "gmu-config-manifest.json");
    }

    /**
     * Reads the named manifest from the unpacked pack directory and stores it under h5AppId + "_"
     * + version. Any exception, such as a missing manifest, leaves nothing stored.
     */
    private void storeGmuManifestJSON(String h5AppId, String version, String fileName) {
        try {
            String offlineSourceCanonicalPath = OfflineFileUtils.getOfflineSourceFile(h5AppId, version).getCanonicalPath();
            String offlineGmuHashFile = offlineSourceCanonicalPath + File.separator + fileName;
            Context context = HybridCore.getInstance().getContext();
            String content = GmuUtils.readFileFromStorage(context, offlineGmuHashFile);
            if ("gmu-hash-manifest.json".equals(fileName)) {
                String data = "";
                // The AES key is the MD5 of the upper-cased id joined with a fixed string.
                String h5AppIdMd5 = MD5Utils.getInstance().getStringMD5((h5AppId.toUpperCase()) + "VENDORSALT");
                String aesIv = AppConfig.getAppId();
                if (!TextUtils.isEmpty(AppConfig.sha(aesIv))) {
                    // The IV is the first 16 characters of sha(appId). When that hash or the JSON
                    // check fails, an empty string is still stored for the key.
                    aesIv = AppConfig.sha(aesIv).substring(0, 16); // 取前16位
                    Object json = new JSONTokener(content).nextValue();
                    if (!TextUtils.isEmpty(content) && json instanceof JSONObject) {
                        data = EncryptUtils.encryptAES(content, h5AppIdMd5, aesIv);
                    }
                }
                GmuOfflinePackManager.getInstance().updateOfflineGmuHashJSON(h5AppId + "_" + version, data);
            } else if ("gmu-config-manifest.json".equals(fileName)) {
                // The config manifest is stored only when its content is a JSON object.
                Object json = new JSONTokener(content).nextValue();
                if (!TextUtils.isEmpty(content) && json instanceof JSONObject) {
                    GmuOfflinePackManager.getInstance().updateOfflineGmuConfigJSON(h5AppId + "_" + version, content);
                }
            }
        } catch (Exception e) {
            // 保存清单文件出现异常时忽略
        }
    }

    /**
     * An empty digest returns true, so packs sent without a digest are accepted. Otherwise the
     * Base64 digest is decrypted with the public key read from assets "public.pem" to get an
     * expected MD5, which is compared case-insensitively with the zip's MD5. A missing key, a
     * mismatch or any exception returns false.
     */
    private boolean checkOfflineZipSafe(String digest, String zipPath) {

        if (TextUtils.isEmpty(digest)) {
            return true;
        }
        try {
            Context context = HybridCore.getInstance().getContext();
            String key = GmuUtils.readFileFromAssets(context, "public.pem");
            if (TextUtils.isEmpty(key)) {
                return false;
            }
            byte[] decryptedData = Base64Utils.decode(digest);
            String verifyMd5 = RSAUtils.decryptByPublicKey(decryptedData, key);
            String fileMD5 = MD5Utils.getInstance().getProtectFileMD5String(new File(zipPath));
            if (fileMD5.equalsIgnoreCase(verifyMd5)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records per h5AppId whether the server sent a source digest, as the text "true" or "false".
     */
    private void storeGmuOfflineDigest(OfflinePackBean packBean) {
        if (!TextUtils.isEmpty(packBean.getSource_digest())) {
            GmuOfflinePackManager.getInstance().updateOfflineGmuDigest(packBean.getH5AppId(), "true");
        } else {
            GmuOfflinePackManager.getInstance().updateOfflineGmuDigest(packBean.getH5AppId(), "false");
        }
    }
}
