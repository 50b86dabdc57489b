package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.update.GmuOfflinePackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线包和GMU配置包的本地缓存(存于SharedPreferences)：
 * 离线包信息(按虚拟域名，即GmuOfflinePackManager.CurrentOfflineWidgetMap)、已安装的离线包版本、离线包的JSAPI权限、
 * 配置包的远程/本地缓存/正在使用的信息
 */
public class OfflineLocalCacheUtils {

    private static final String TAG = "OfflineLocalCacheUtils";
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    private static final String OFFLINE_VERSION_MAP = "offline_version_map";
    private static final String JSAPI_PERMISSION_MAP = "light_jsapiPermission_map";
    private static final String LOCAL_CACHED_CONFIG_MAP = "offline_local_cached_config_map";
    private static final String REMOTE_CONFIG_MAP = "offline_remote_config_map";
    private static final String LOCAL_USED_CONFIG_MAP = "offline_local_used_config_map";

    /**
     * 各map在进程中只有一个实例，更新时替换其内容，所以持有它的对象总能读到最新内容
     */
    private static ConcurrentHashMap<String, String> sLocalCachedConfigMap;
    private static ConcurrentHashMap<String, String> sRemoteConfigMap;
    private static ConcurrentHashMap<String, String> sLocalUsedConfigMap;
    private static ConcurrentHashMap<String, String> sOfflineVersionMap;

    /**
     * The map is loaded once and then reused. The lock keeps two threads from loading separate
     * instances, which would make one thread's writes invisible to holders of the other.
     */
    public static synchronized ConcurrentHashMap<String, String> getLocalCachedConfigMap() {
        if (sLocalCachedConfigMap == null) {
            sLocalCachedConfigMap = load(LOCAL_CACHED_CONFIG_MAP);
        }
        return sLocalCachedConfigMap;
    }

    public static synchronized ConcurrentHashMap<String, String> getRemoteConfigMap() {
        if (sRemoteConfigMap == null) {
            sRemoteConfigMap = load(REMOTE_CONFIG_MAP);
        }
        return sRemoteConfigMap;
    }

    public static synchronized ConcurrentHashMap<String, String> getLocalUsedConfigMap() {
        if (sLocalUsedConfigMap == null) {
            sLocalUsedConfigMap = load(LOCAL_USED_CONFIG_MAP);
        }
        return sLocalUsedConfigMap;
    }

    public static void updateLocalCachedConfigMap(ConcurrentHashMap<String, String> map) {
        // The new map is copied into the existing instance instead of swapping the reference, so
        // maps already handed out stay current.
        replace(getLocalCachedConfigMap(), map, LOCAL_CACHED_CONFIG_MAP);
    }

    public static void updateRemoteConfigMap(ConcurrentHashMap<String, String> map) {
        replace(getRemoteConfigMap(), map, REMOTE_CONFIG_MAP);
    }

    public static void updateLocalUsedMap(ConcurrentHashMap<String, String> map) {
        replace(getLocalUsedConfigMap(), map, LOCAL_USED_CONFIG_MAP);
    }

    /**
     * @param vHostUrl 虚拟域名，如"abc.vhost.light.com"
     * @return 缓存的离线包信息(OfflinePackBean.toJSON)，没有时为null
     */
    public static JSONObject getOfflineWidgetCache(String vHostUrl) {
        // The map belongs to GmuOfflinePackManager, and this class only persists it. vHostUrl must
        // not be null, because ConcurrentHashMap rejects null keys.
        String json = widgets().get(vHostUrl);
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void updateOfflineWidgetCache(String vHostUrl, String json) {
        // json must not be null, because ConcurrentHashMap rejects null values.
        widgets().put(vHostUrl, json);
        saveWidgets();
    }

    public static void clearOfflineWidgetCache() {
        widgets().clear();
        saveWidgets();
    }

    /**
     * 只保留服务端仍下发的离线包信息
     */
    public static void alignOfflineWidgetOfTheServer(Set<String> virtualDomains) {
        // retainAll on keySet removes the entries from the live map itself. An empty set clears
        // every entry.
        widgets().keySet().retainAll(virtualDomains);
        saveWidgets();
    }

    /**
     * 记录已安装的离线包版本(全量更新请求中作为oldVList发出)
     */
    public static void updateOfflineVersionCache(String h5AppId, String version) {
        getOfflineVersionCacheMap().put(h5AppId, version);
        // The whole map is rewritten on each update.
        save(OFFLINE_VERSION_MAP, getOfflineVersionCacheMap());
    }

    public static synchronized Map<String, String> getOfflineVersionCacheMap() {
        if (sOfflineVersionMap == null) {
            sOfflineVersionMap = load(OFFLINE_VERSION_MAP);
        }
        return sOfflineVersionMap;
    }

    /**
     * @return 已安装的版本，没有时为null
     */
    public static String getOfflineVersionCache(String h5AppId) {
        return getOfflineVersionCacheMap().get(h5AppId);
    }

    /**
     * 记录离线包该版本(virtualDomain_version)允许的JSAPI
     */
    public static void updateJsApiPermissionMap(String virtualDomain, String version, String[] jsApiPermissions) {
        try {
            SharedPreferencesManager spManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
            // The stored permissions are reloaded first, so the static map on JSAPIManager is
            // replaced by the stored content plus this entry, for example under the key
            // "abc.vhost.light.com_1.0.2".
            JSAPIManager.offlineVersionJsApiMap = spManager.getListMapDataFromSharePreference(JSAPI_PERMISSION_MAP);
            JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + version, Arrays.asList(jsApiPermissions));
            spManager.saveListMapDataToSharePreference(JSAPI_PERMISSION_MAP, JSAPIManager.offlineVersionJsApiMap);
        } catch (Exception e) {
            LogUtils.e(TAG, "can't save the jsapi permissions of " + virtualDomain + ": " + e);
        }
    }

    private static ConcurrentHashMap<String, String> widgets() {
        return GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap();
    }

    private static void saveWidgets() {
        SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, GmuOfflinePackManager.transMapToString(widgets()));
    }

    private static void replace(ConcurrentHashMap<String, String> target, ConcurrentHashMap<String, String> map, String key) {
        // Callers may pass the live map they got from a getter. Clearing it first would then erase
        // the data, so in that case it is only saved.
        if (map != target) {
            target.clear();
            target.putAll(map);
        }
        save(key, target);
    }

    private static ConcurrentHashMap<String, String> load(String key) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        String saved = SharedPreferencesManager.getStringPreferenceSaveValue(key);
        try {
            // An empty saved value reads as {}. On a JSON error the error is logged, and the keys
            // read before it are kept.
            JSONObject json = new JSONObject(TextUtils.isEmpty(saved) ? "{}" : saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "bad saved " + key + ": " + e);
        }
        return map;
    }

    private static void save(String key, Map<String, String> map) {
        SharedPreferencesManager.setPreferenceValue(key, new JSONObject(map).toString());
    }
}
