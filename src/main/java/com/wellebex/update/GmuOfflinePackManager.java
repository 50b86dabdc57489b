/*
 * Maps virtual-domain and offline-pack URLs to files on disk, in app assets or on a fallback
 * server, and keeps per-pack integrity and encryption data. CurrentOfflineWidgetMap, keyed by
 * "<id>.vhost.light.com" and holding each pack's JSON description, drives URL resolution, while
 * StreamDirectory gives the root of the extracted packs. storePresetStreamHashJSON must run before
 * checkLocalOfflineFileSafe or getEncryptConfigByUrl can find anything, because it stores each
 * pack's encrypted hash manifest and its config manifest in multi-process storage. Decryption
 * reads the algorithm and timestamp from that config, derives an AES key, and keeps recent results
 * in a small LRU cache.
 */
package com.wellebex.update;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.MIMEHelper;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GMU离线包管理类
 * 功能:离线包(资源包)管控
 */
public class GmuOfflinePackManager {

    private static final String tag = "jdoe";

    /**
     * Root directory of extracted packs; a pack file sits at
     * StreamDirectory/<id>/<version>/<relative path>. isOfflinePack, getWidgetId and
     * getMatchedUrlFromLocalFiles all read it, so reSetStreamDirectory changes how every one of
     * them resolves.
     */
    private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";

    /**
     * 虚拟域名后缀
     */
    private final static String PackFlag = ".vhost.light.com";

    /**
     * 当前的离线包Map
     */
    public static ConcurrentHashMap<String, String> CurrentOfflineWidgetMap = new ConcurrentHashMap<>();

    /**
     * Created lazily by getInstance; building it reloads CurrentOfflineWidgetMap from preferences.
     */
    private static GmuOfflinePackManager mInstance;

    /**
     * 最近离线包数据
     */
    private static final String RECENT_LOCAL_WIDGETS_MAP = "light_offlinepack_r_l_map";
    /**
     * 离线包数据(离线包中的)
     */
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    /**
     * 离线包摘要数据
     */
    private static final String OFFLINE_DIGEST_MAP = "offline_digest_map";
    /**
     * 离线包 hash-manifest JSON key
     */
    private static final String OFFLINE_HASH_JSON = "offline_hash_json";
    /**
     * 离线包 gmu-config-manifest JSON key
     */
    private static final String OFFLINE_CONFIG_JSON = "offline_config_json";

    /**
     * 是否禁用差量更新。
     */
    private static boolean disableDiffService = false;

    /**
     * Decrypted file text keyed by local path; sizeOf returns 1, so the limit of 10 counts entries
     * rather than characters.
     */
    private LruCache<String, String> decryptFileCache;

    /**
     * The first call runs the constructor, which replaces the static CurrentOfflineWidgetMap, so a
     * map set with setCurrentOfflineWidgetMap before this call is lost.
     */
    public static GmuOfflinePackManager getInstance() {
        if (mInstance == null) {
            mInstance = new GmuOfflinePackManager();
        }
        return mInstance;
    }

    private GmuOfflinePackManager() {
        // The preference holds the map in the "key'value^key'value" form that transStringToMap
        // parses.
        CurrentOfflineWidgetMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP));
        if (CurrentOfflineWidgetMap == null) {
            CurrentOfflineWidgetMap = new ConcurrentHashMap<>();
        }

        // Only getDecryptContentByData reads and fills this cache.
        decryptFileCache = new LruCache<String, String>(10) {
            @Override
            protected int sizeOf(String key, String value) {
                return 1;
            }
        };
    }

    /**
     * An empty or null path restores the default root under AppConfig's transfer directory.
     */
    public void reSetStreamDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            StreamDirectory = path;
        } else {
            StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
        }
    }

    /**
     * 获取当前离线包信息
     */
    public ConcurrentHashMap<String, String> getCurrentOfflineWidgetMap() {
        // Returns the live shared map itself, so changes by a caller are seen by every other
        // method here.
        return CurrentOfflineWidgetMap;
    }

    /**
     * 设置当前离线包信息
     */
    public static void setCurrentOfflineWidgetMap(ConcurrentHashMap<String, String> map) {
        // Replaces the shared map for all callers; a null map makes lookups here report that no
        // pack is visible.
        CurrentOfflineWidgetMap = map;
    }

    /**
     * 判断离线包是否可见
     */
    public static boolean checkVisualDomain(String virDomain) {
        //判断是否可见
        if (!TextUtils.isEmpty(virDomain)) {
            // The key must be the full virtual domain, for example "sey.vhost.light.com", not the
            // bare widget id.
            if (CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(virDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the bare id and appends the virtual-host suffix itself; returns null when the pack is
     * unknown or its stored value is not valid JSON.
     */
    public JSONObject getOfflineWidgetInfo(String h5appId) {
        JSONObject object = null;
        if (checkVisualDomain(h5appId + PackFlag)) {

            try {
                object = new JSONObject(CurrentOfflineWidgetMap.get(h5appId + PackFlag));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * 通过isSync判断离线包是否同步
     */
    public static boolean isSync(String widgetId) {
        // Unlike getOfflineWidgetInfo, widgetId here is the full map key, so the caller must
        // already include the virtual-host suffix; a missing or non-boolean "isSync" gives false.
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                if (CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(widgetId)) {
                    String widgetInfo = CurrentOfflineWidgetMap.get(widgetId);
                    if (widgetInfo != null) {
                        JSONObject widgetJsonInfo = new JSONObject(widgetInfo);
                        return widgetJsonInfo.optBoolean("isSync");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * A plain substring test: true when the URL contains the virtual-host suffix or the current
     * StreamDirectory path anywhere in it.
     */
    public boolean isOfflinePack(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains(PackFlag) || url.contains(StreamDirectory)) {
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * 从本地查找是否存在匹配的url，存在返回本地文件url，不存在代表需要下载，返回下载url，若是不需要下载且不存在本地的路径则返回null
     *
     * @param urlStr url例如"sey.vhost.light.com/index.html"
     * @return 返回List;第一个标记（种类），第二个放数据(本地文件路径或者需要下载的URL
     * 标记"download"，第二个放下载的URL地址
     * 标记"useLocal"，第二个放文件路径
     */
    public List<Object> getMatchedUrlFromLocalFiles(String urlStr) {
        // Returns a two-element list, ["useLocal", path] or ["download", remote URL], or null when
        // nothing matches or any step throws. The chosen path depends on whether the domain is a
        // known pack, whether its file is already on disk, the isSync flag, and network state.
        String realURL = "";
        String h5AppId = "";
        String Version = "";
        String failbackURL = "";
        String network = "";
        String recentVer = "";
        String detectedURL;
        String queryParam = "";
        boolean isSync;
        ArrayList<Object> resultData = null;
        try {
            // For "sey.vhost.light.com/js/a.js?x=1" the domain is "sey.vhost.light.com" and
            // detectedURL is "/js/a.js"; the remainder "?x=1" is stored in queryParam and appended
            // to every result.
            String domainStr = getDomain(urlStr);
            detectedURL = detectWebResourceURL(urlStr, domainStr);
            // 取出资源后的所有参数，例如 ？qhVer=0.0.0,再或者#123
            queryParam = urlStr.substring(urlStr.lastIndexOf(detectedURL) + detectedURL.length());

            // Known packs are resolved from their stored description; preview mode skips this
            // branch and takes the directory-scan branch below.
            if (CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(domainStr) && !GmuManager.getInstance().getPreviewStatus()) {
                JSONObject widgetInfo = new JSONObject(CurrentOfflineWidgetMap.get(domainStr));
                h5AppId = widgetInfo.optString("h5AppId", "");
                Version = widgetInfo.optString("version", "");
                failbackURL = widgetInfo.optString("failbackUrl", "");
                realURL = widgetInfo.optString("url", "");
                network = widgetInfo.optString("network", "");
                recentVer = widgetInfo.optString("recentVer", "");
                isSync = widgetInfo.optBoolean("isSync");
                // Without both an id and a version no path can be built, and resultData stays
                // null.
                if (!TextUtils.isEmpty(h5AppId) && !TextUtils.isEmpty(Version)) {
                    if (!TextUtils.isEmpty(detectedURL)) {
                        // The exact recorded version is checked first; the later branches fall
                        // back to the highest version directory found.
                        String localDirectory = StreamDirectory + File.separator + h5AppId + File.separator + Version + File.separator + detectedURL;
                        File file = new File(localDirectory);
                        //本地文件存储是否已经存在
                        if (!file.exists()) {
                            // 若本地没有缓存，要判断是否同步了
                            if (isSync) {
                                // 去资源包中找资源文件
                                File framework = new File(StreamDirectory + "/" + h5AppId);
                                // 先找到最新的版本号
                                if (framework.exists() && framework.isDirectory() && framework.listFiles() != null && framework.listFiles().length > 0) {
                                    // Only subdirectories count as versions. The highest is found
                                    // by pairwise BaseTool.compareVersion, starting from the first
                                    // entry, so directory order does not matter.
                                    File[] frameworkFiles = framework.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File pathname) {
                                            return pathname.isDirectory();
                                        }
                                    });
                                    // If the pack folder holds only files, frameworkFiles is
                                    // empty, this index throws, and the outer catch returns null.
                                    Version = frameworkFiles[0].getName();
                                    for (File frameworkFile : frameworkFiles) {
                                        // 开始比较两个版本的大小
                                        if (BaseTool.compareVersion(frameworkFile.getName(), Version) == 1) {
                                            Version = frameworkFile.getName();
                                        }
                                    }
                                    File detectedFile = new File(StreamDirectory + File.separator + h5AppId + File.separator + Version + File.separator + detectedURL);
                                    if (detectedFile.exists()) {
                                        String mimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                                        resultData = new ArrayList<Object>(2);
                                        resultData.add("useLocal");
                                        resultData.add("file://" + StreamDirectory + File.separator + h5AppId + File.separator + Version + detectedURL + queryParam);
                                        LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + " 对应的缓存文件存在，直接使用缓存文件\n  标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + mimeType);
                                    }

                                }
                            } else {
                                //后台下载
                                if (NetworkManager.getInstance().isNetworkConnected()) {
                                    resultData = new ArrayList<Object>(3);
                                    resultData.add("download");
                                    resultData.add(failbackURL.substring(0, failbackURL.lastIndexOf("/index.html")) + detectedURL + queryParam);
                                    LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + "detectedURL=" + detectedURL + "对应缓存文件不存在, 返回failbackUrl=" + failbackURL);
                                } else {
                                    //无网络由离线包兜底
                                    File framework = new File(StreamDirectory + "/" + h5AppId);
                                    // 先找到最新的版本号
                                    if (framework.exists() && framework.isDirectory() && framework.listFiles() != null && framework.listFiles().length > 0) {
                                        // Offline: the newest locally extracted version serves the
                                        // request when it holds the file.
                                        File[] frameworkFiles = framework.listFiles(new FileFilter() {
                                            @Override
                                            public boolean accept(File pathname) {
                                                return pathname.isDirectory();
                                            }
                                        });
                                        Version = frameworkFiles[0].getName();
                                        for (File frameworkFile : frameworkFiles) {
                                            // 开始比较两个版本的大小
                                            if (BaseTool.compareVersion(frameworkFile.getName(), Version) == 1) {
                                                Version = frameworkFile.getName();
                                            }
                                        }
                                        File detectedFile = new File(StreamDirectory + File.separator + h5AppId + File.separator + Version + File.separator + detectedURL);
                                        if (detectedFile.exists()) {
                                            String mimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                                            resultData = new ArrayList<Object>(2);
                                            resultData.add("useLocal");
                                            resultData.add("file://" + StreamDirectory + File.separator + h5AppId + File.separator + Version + detectedURL + queryParam);
                                            LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + " 对应的缓存文件存在，直接使用缓存文件\n  标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + mimeType);
                                        }
                                    } else {
                                        // With no extracted folder, the pack bundled in assets is
                                        // used. The highest listed asset version is picked, and
                                        // the asset path is returned without checking that the
                                        // file exists.
                                        String[] assets = HybridCore.getInstance().getContext().getAssets().list(GmuUtils.constructAssetName("stream/" + h5AppId));
                                        if (assets != null && assets.length > 0) {
                                            Version = assets[0];
                                            for (int i = 0; i < assets.length; i++) {
                                                String frameworkFile = assets[i];
                                                //开始比较大小
                                                if (BaseTool.compareVersion(frameworkFile, Version) == 1) {
                                                    Version = frameworkFile;
                                                }
                                            }
                                            String mimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                                            resultData = new ArrayList<Object>(2);
                                            resultData.add("useLocal");
                                            resultData.add(GmuUtils.constructAssetName("stream/" + h5AppId) + File.separator + Version + detectedURL + queryParam);
                                            LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + " 对应的缓存文件存在，直接使用缓存文件\n  标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + mimeType);
                                        }
                                    }
                                }
                            }
                        } else {
                            // 本地缓存文件存在，直接使用
                            String mimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                            // The cached file matched the recorded version exactly, so no version
                            // scan is needed.
                            resultData = new ArrayList<Object>(2);
                            resultData.add("useLocal");
                            resultData.add("file://" + StreamDirectory + File.separator + h5AppId + File.separator + Version + detectedURL + queryParam);
                            LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + " 对应的缓存文件存在，直接使用缓存文件\n  标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + mimeType);
                        }
                    }
                }
            } else {
                // Unknown domain or preview mode: the id is the text before the first dot, for
                // example "sey" from "sey.vhost.light.com". A domain without a dot throws, and the
                // method returns null.
                h5AppId = domainStr.substring(0, domainStr.indexOf("."));
                File framework = new File(StreamDirectory + "/" + h5AppId);
                // 先找到最新的版本号
                if (framework.exists() && framework.isDirectory() && framework.listFiles() != null && framework.listFiles().length > 0) {
                    File[] frameworkFiles = framework.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                    // Same newest-version selection as above, here applied to a pack that has no
                    // entry in the map.
                    Version = frameworkFiles[0].getName();
                    for (File frameworkFile : frameworkFiles) {
                        // 开始比较两个版本的大小
                        if (BaseTool.compareVersion(frameworkFile.getName(), Version) == 1) {
                            Version = frameworkFile.getName();
                        }
                    }
                    File detectedFile = new File(StreamDirectory + File.separator + h5AppId + File.separator + Version + File.separator + detectedURL);
                    if (detectedFile.exists()) {
                        String mimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                        resultData = new ArrayList<Object>(2);
                        resultData.add("useLocal");
                        resultData.add("file://" + StreamDirectory + File.separator + h5AppId + File.separator + Version + detectedURL + queryParam);
                        LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + " 对应的缓存文件存在，直接使用缓存文件\n  标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + mimeType);
                    }

                } else {
                    // Falls back to the assets bundled with the app when nothing is extracted on
                    // disk.
                    String[] assets = HybridCore.getInstance().getContext().getAssets().list(GmuUtils.constructAssetName("stream/" + h5AppId));
                    if (assets != null && assets.length > 0) {
                        Version = assets[0];
                        for (int i = 0; i < assets.length; i++) {
                            String frameworkFile = assets[i];
                            //开始比较大小
                            if (BaseTool.compareVersion(frameworkFile, Version) == 1) {
                                Version = frameworkFile;
                            }
                        }
                        String mimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                        resultData = new ArrayList<Object>(2);
                        resultData.add("useLocal");
                        resultData.add(GmuUtils.constructAssetName("stream/" + h5AppId) + File.separator + Version + detectedURL + queryParam);
                        LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + Version + " 对应的缓存文件存在，直接使用缓存文件\n  标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + mimeType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as malformed JSON, a missing slash or an empty directory listing,
            // is reported to the caller as "no match".
            resultData = null;
        }

        return resultData;
    }

    /**
     * 获取url的domain值
     *
     * @param urlStr
     * @return
     */
    public String getDomain(String urlStr) {
        // The URL must contain a slash: "sey.vhost.light.com/index.html" gives
        // "sey.vhost.light.com", but a URL without one makes substring throw
        // StringIndexOutOfBoundsException.
        if (TextUtils.isEmpty(urlStr)) {
            return "";
        }
        return urlStr.substring(0, urlStr.indexOf("/"));
    }

    /**
     * 获取虚拟域名
     *
     * @param urlStr
     * @return
     */
    public String getVirtualDomain(String urlStr) {
        // For "sey.vhost.light.com/index.html" this gives "sey.vhost.light.com"; a URL that is not
        // an offline pack gives "".
        String widgetId = getWidgetId(urlStr);
        if (!TextUtils.isEmpty(widgetId)) {
            return widgetId + PackFlag;
        }
        return "";
    }

    /**
     * Returns "" for URLs that are not packs and for malformed ones; index errors are caught here
     * rather than passed to the caller.
     */
    public String getWidgetId(String url) {
        String widgetId = "";
        try {
            if (isOfflinePack(url)) {
                // Virtual-host form: the id is the text before the first dot, "sey" in
                // "sey.vhost.light.com/index.html".
                if (url.contains(PackFlag)) {
                    widgetId = url.substring(0, url.indexOf("."));
                } else {
                    // Local-path form: for ".../stream/sey/1.0.0/index.html" the text after
                    // "stream/" is "sey/1.0.0/index.html", and the segment before its next slash,
                    // "sey", is the id.
                    String tempStr = url.substring(url.indexOf(StreamDirectory + "/") + (StreamDirectory + "/").length());
                    widgetId = tempStr.substring(0, tempStr.indexOf("/"));
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return widgetId;
    }

    /**
     * 将初始url做解析提取成真实的详细资源地址url
     *
     * @param srcURL : 原始地址
     * @param domain : 原始地址的域名
     * @return
     */
    public String detectWebResourceURL(String srcURL, String domain) {
        // Returns null for empty input; getMatchedUrlFromLocalFiles then fails on it and returns
        // null.
        if (TextUtils.isEmpty(srcURL)) {
            return null;
        }
        LogUtils.d(tag, "对原始url=" + srcURL + "进行探测");
        //去掉参数和锚点
        if (srcURL.contains("?") || srcURL.contains("#")) {
            // Cuts at whichever of '?' or '#' comes first. In "d/a.js#x?y" the anchor is at index
            // 6 and the query at 8, so the URL is cut at 6.
            int param = srcURL.indexOf("?");
            int anchor = srcURL.indexOf("#");
            if (param != -1 && anchor != -1) {
                param = Math.min(param, anchor);
            } else param = param == -1 ? (anchor != -1 ? anchor : 0) : param;

            srcURL = srcURL.substring(0, param);
        }
        // String.split takes a regular expression, so the dots in the domain match any character.
        // Index 1 is the text after the domain, "/a.js" for "d/a.js", and a URL that does not
        // contain the domain throws here.
        String detectedURL = srcURL.split(domain)[1];
        LogUtils.d(tag, "对原始url探测后得到的探测url=" + detectedURL);
        return detectedURL;
    }

    public static String transMapToString(Map map) {
        java.util.Map.Entry entry;
        StringBuffer sb = new StringBuffer();
        // Produces "k'v" pairs joined by "^", with no trailing separator: {a=1, b=2} becomes
        // "a'1^b'2". A null value is written as an empty string.
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); sb.append(iterator.hasNext() ? "^" : "")) {
            entry = (java.util.Map.Entry) (iterator.next());
            sb.append(entry.getKey().toString()).append("'").append(
                    null == entry.getValue() ? "" :
                            entry.getValue().toString());
        }

        return sb.toString();
    }

    public static ConcurrentHashMap transStringToMap(String mapString) {
        ConcurrentHashMap map = new ConcurrentHashMap();
        StringTokenizer items;
        // Reverses transMapToString: "a'1^b'2" gives {a=1, b=2}, and an empty string gives an
        // empty map. A pair with no quote would put a null value, which ConcurrentHashMap rejects
        // with NullPointerException.
        for (StringTokenizer entrys = new StringTokenizer(mapString, "^"); entrys.hasMoreTokens(); map.put(items.nextToken(), items.hasMoreTokens() ? ((items.nextToken())) : null))
            items = new StringTokenizer(entrys.nextToken(), "'");

        return map;
    }

    /**
     * @param version1 第一个版本号，如2.3.5
     * @param version2
     * @return 第一个大于第二个，返回1，相等返回0，小于返回-1
     */
    public static int compareVersion(String version1, String version2) {
        // Identical strings are equal without parsing, so non-numeric but identical versions still
        // return 0.
        if (version1.equals(version2)) {
            return 0;
        }
        String[] versionArray1 = version1.split("\\.");//注意此处为正则匹配，不能用".";
        String[] versionArray2 = version2.split("\\.");
        int idx = 0;
        int minLength = Math.min(versionArray1.length, versionArray2.length);
        int diff = 0;
        // Compares numbers, not text, part by part: "2.10" against "2.9" stops at index 1 with
        // diff 1 and returns 1. Any non-numeric part throws NumberFormatException.
        while (idx < minLength
                && (diff = Integer.parseInt(versionArray1[idx]) - Integer.parseInt(versionArray2[idx])) == 0) {
            ++idx;
        }
        //如果已经分出大小，则直接返回，如果未分出大小，则看剩余的子版本号是否大于0
        if (diff == 0) {
            // Equal common prefix: any non-zero extra part decides. "2.3.5" against "2.3" returns
            // 1, while "2.3.0" against "2.3" returns 0.
            for (int i = idx; i < versionArray1.length; i++) {
                if (Integer.parseInt(versionArray1[i]) > 0) {
                    return 1;
                }
            }
            for (int i = idx; i < versionArray2.length; i++) {
                if (Integer.parseInt(versionArray2[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            // Only the sign of the first differing part matters, so "3.0" against "2.99" returns
            // 1.
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * ["a", "b"] gives "a,b"; an empty list gives "" and a null list gives null.
     */
    public static String listToString(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        //第一个前面不拼接","
        for (String string : list) {
            if (first) {
                first = false;
            } else {
                result.append(",");
            }
            result.append(string);
        }
        return result.toString();
    }

    /**
     * 是否禁用差量更新。
     */
    public static void disableDiffService(boolean disable) {
        // The flag lives only in memory, but the marker below is persisted, so after any call
        // isDisableDiffService returns this field instead of reading the service config.
        disableDiffService = disable;
        // The stored "true" marker tells isDisableDiffService that the value was set explicitly.
        SharedPreferencesManager.setPreferenceValue("disableDiffServiceCalled", "true");
    }

    /**
     * Lazily cached "config" object of the service gmu-config; an empty object means it was loaded
     * and had no config.
     */
    private static JSONObject serviceGmuConfig = null;

    /**
     * 是否禁用差量更新,未主动设置时从 service 的 gmu-config 中取出。
     */
    public static boolean isDisableDiffService() {
        // Three cases: explicitly set, returns the in-memory flag; config not yet loaded, loads
        // and caches it; config cached, reads it. Only a real JSON boolean counts, so a string
        // "true" yields false.
        String className = SharedPreferencesManager.getStringPreferenceSaveValue("disableDiffServiceCalled");
        if ("true".equals(className)) {
            // 如果程序主动调用了就使用调用的方法
            return disableDiffService;
        } else if (serviceGmuConfig == null) {
            // 如果没有主动调用就读取 service 的 gmu-config
            try {
                // Loaded at most once per process, unless the load throws, in which case
                // serviceGmuConfig stays null and the next call retries.
                JSONObject jsonObject = GmuManager.getInstance().loadGmuConfig("service");
                if (jsonObject == null || !jsonObject.has("config")) {
                    // 防止重复加载 gmu-config
                    serviceGmuConfig = new JSONObject();
                    return false;
                }
                // 缓存gmu-config
                serviceGmuConfig = jsonObject.getJSONObject("config");
                // opt returns the raw value, so the instanceof test filters out strings and
                // numbers before optBoolean reads it.
                if (serviceGmuConfig.opt("disableDiffService") instanceof Boolean) {
                    return serviceGmuConfig.optBoolean("disableDiffService", false);
                }
            } catch (JSONException e) {
                LogUtils.e("exception", e.getMessage());
            }
            return false;
        } else {
            // Same boolean-only rule as the first load, applied to the cached config.
            if (serviceGmuConfig.opt("disableDiffService") instanceof Boolean) {
                return serviceGmuConfig.optBoolean("disableDiffService", false);
            }
            return false;
        }
    }

    /**
     * Read-modify-write of a serialized map shared across processes; keys are bare stream ids, and
     * "true" marks a pack whose files must be verified.
     */
    public void updateOfflineGmuDigest(String key, String digest) {
        String tempDigest = MultiProcessDataHelper.getInstance().get(OFFLINE_DIGEST_MAP);
        Map<String, String> digestMap;
        if (!TextUtils.isEmpty(tempDigest)) {
            digestMap = GmuUtils.transStringToMap(tempDigest);
        } else {
            digestMap = new HashMap<>(1);
        }
        digestMap.put(key, digest);
        MultiProcessDataHelper.getInstance().set(OFFLINE_DIGEST_MAP, GmuUtils.transMapToString(digestMap));
    }

    /**
     * Returns true only when the stored value for this stream id parses as the boolean true; a
     * missing key or empty store gives false.
     */
    public boolean getOfflineGmuDigest(String key) {
        String tempDigest = MultiProcessDataHelper.getInstance().get(OFFLINE_DIGEST_MAP);
        if (!TextUtils.isEmpty(tempDigest)) {
            Map<String, String> digestMap = GmuUtils.transStringToMap(tempDigest);
            Object value = digestMap.get(key);
            if (value != null) {
                return Boolean.parseBoolean(value.toString());
            }
        }
        return false;
    }

    /**
     * Stores the encrypted hash manifest under "<streamId>_<version>", so each version of a pack
     * keeps its own entry.
     */
    public void updateOfflineGmuHashJSON(String key, String digest) {
        String tempDigest = MultiProcessDataHelper.getInstance().get(OFFLINE_HASH_JSON);
        Map<String, String> digestMap;
        if (!TextUtils.isEmpty(tempDigest)) {
            digestMap = GmuUtils.transStringToMap(tempDigest);
        } else {
            digestMap = new HashMap<>(1);
        }
        digestMap.put(key, digest);
        MultiProcessDataHelper.getInstance().set(OFFLINE_HASH_JSON, GmuUtils.transMapToString(digestMap));
    }

    /**
     * Returns "" when no hash manifest was stored for this stream and version.
     */
    public String getOfflineGmuHashJSON(String key) {
        String tempDigest = MultiProcessDataHelper.getInstance().get(OFFLINE_HASH_JSON);
        if (!TextUtils.isEmpty(tempDigest)) {
            Map<String, String> digestMap = GmuUtils.transStringToMap(tempDigest);
            Object value = digestMap.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    /**
     * Stores plain config-manifest JSON under "<streamId>_<version>"; getEncryptConfigByUrl reads
     * it back as its cache.
     */
    public void updateOfflineGmuConfigJSON(String key, String digest) {
        String tempDigest = MultiProcessDataHelper.getInstance().get(OFFLINE_CONFIG_JSON);
        Map<String, String> digestMap;
        if (!TextUtils.isEmpty(tempDigest)) {
            digestMap = GmuUtils.transStringToMap(tempDigest);
        } else {
            digestMap = new HashMap<>(1);
        }
        digestMap.put(key, digest);
        MultiProcessDataHelper.getInstance().set(OFFLINE_CONFIG_JSON, GmuUtils.transMapToString(digestMap));
    }

    /**
     * Returns "" when nothing is stored, and getEncryptConfigByUrl treats that as a cache miss.
     */
    public String getOfflineGmuConfigJSON(String key) {
        String tempDigest = MultiProcessDataHelper.getInstance().get(OFFLINE_CONFIG_JSON);
        if (!TextUtils.isEmpty(tempDigest)) {
            Map<String, String> digestMap = GmuUtils.transStringToMap(tempDigest);
            Object value = digestMap.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    /**
     * Walks the path segments through nested JSON objects. For "/js/a.js" with
     * {"js":{"a.js":"abc1234"}} it descends into "js" and then returns "abc1234". A segment not
     * found at the current level is skipped, and the last string hit wins.
     */
    public String getOfflineFileHash(String filePath,String hashJson) throws JSONException {
        if (TextUtils.isEmpty(hashJson)) {
            return "";
        }
        JSONObject hashObj = new JSONObject(hashJson);
        String offlineFileHash = "";
        // A leading slash is dropped so the first split segment is a real name and not "".
        String relativePath = filePath.startsWith("/") ? filePath.substring(1) : filePath;
        String[] files = relativePath.split("/");
        Object childObj;
        for (int i = 0, length = files.length; i < length; ++i) {
            if (hashObj.has(files[i])) {
                childObj = hashObj.get(files[i]);
                if (childObj instanceof String) {
                    offlineFileHash = hashObj.getString(files[i]);
                } else if (childObj instanceof JSONObject) {
                    hashObj = hashObj.optJSONObject(files[i]);
                }
            }
        }
        return offlineFileHash;
    }

    /**
     * 读取记录的离线包hash，与本地文件的hash进行比较
     *
     * @param url 要检验的gmu文件url
     * @return true:文件hash与记录一致，或无法进行校验
     */
    public boolean checkLocalOfflineFileSafe(String url) {
        // Returns true only when the recorded 7-character hash equals the start of the file's MD5,
        // or when no app hash is available and so no check can run. A missing file, missing record
        // or any exception gives false.
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(path);
            String digestKey = pathData.getStreamId() + "_" + pathData.getStreamVersion();
            String hashJson = getInstance().getOfflineGmuHashJSON(digestKey);
            // The key and the 16-character second argument must match those used by
            // storeFileManifestJSON, or decryption fails and the check returns false.
            String key = MD5Utils.getInstance().getStringMD5(pathData.getStreamId().toUpperCase() + "VENDORSALT");
            String appId = AppConfig.getAppId();
            // Without an app hash the stored manifest could not have been encrypted either
            // (storeFileManifestJSON stores "" then), so the file is accepted.
            if (TextUtils.isEmpty(AppConfig.sha(appId))) {
                return true;
            }
            String decryptHashJson = EncryptUtils.decryptAES(hashJson, key, AppConfig.sha(appId).substring(0, 16));
            String hash = getInstance().getOfflineFileHash(pathData.getStreamRelativeFilePath(),decryptHashJson);
            String fileHash = "";
            if (new File(path).exists()) {
                // Only the first 7 characters of the file hash are compared, matching the hash
                // length recorded in the manifest.
                fileHash = MD5Utils.getInstance().getProtectFileMD5String(new File(path)).substring(0, 7);
            }
            // An empty recorded hash always fails, so files that are missing from the manifest are
            // rejected.
            return !TextUtils.isEmpty(hash) && hash.equals(fileHash);
        } catch (Exception e) {
            e.printStackTrace();
            // 捕获异常，校验不通过
            return false;
        }
    }

    /**
     * 是否需要对离线包文件做安全校验
     */
    public boolean needOfflineCheckSafe(String url) {
        // Checks are needed only for offline-pack URLs whose stream is flagged "true" in the
        // digest map and whose version has a stored hash manifest.
        boolean needOfflineCheck = false;
        if (!isOfflinePack(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(path);
        String digestKey = pathData.getStreamId() + "_" + pathData.getStreamVersion();
        // The flag is keyed by stream id alone, but the manifest lookup below uses
        // "<id>_<version>", so both must have been stored.
        if (getOfflineGmuDigest(pathData.getStreamId())) {
            if (!TextUtils.isEmpty(getOfflineGmuHashJSON(digestKey))) {
                needOfflineCheck = true;
            }
        }
        return needOfflineCheck;
    }

    /**
     * 获取加密配置文件
     * 逻辑：
     * 1. 只处理离线包或兜底地址下的html/js/json/css/txt文件
     * 2. 优先读取缓存，兜底地址则从服务器获取gmu-config-manifest.json并缓存
     *
     * @param url
     * @return
     */
    public String getEncryptConfigByUrl(String url) {
        // Returns the config-manifest JSON for the pack the URL belongs to, or "" when the
        // extension is not handled, nothing is cached and no fallback fetch applies, or an
        // exception occurs.
        String configContent = "";
        try {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // "html" and "js" match in any case, but "json", "css" and "txt" match only in
            // lowercase.
            if ("html".equalsIgnoreCase(extension) || "js".equalsIgnoreCase(extension)
                    || "json".equals(extension) || "css".equals(extension) || "txt".equals(extension)) {
                //判断是否是离线包或兜底地址
                if (isOfflinePack(url) || checkVhostFallbackUrl(url)) {
                    //获取当前url路径对应的配置内容缓存
                    GmuStreamPathData streamPathData = getStreamPathData(url);
                    // Fallback URLs go through the fallback path parser (see getStreamPathData),
                    // so id and version come from the fallback layout.
                    String streamId = streamPathData.getStreamId();
                    String version = streamPathData.getStreamVersion();
                    String digestKey = streamId + "_" + version;
                    // A non-empty cached value wins and no network request is made.
                    configContent = getEncryptConfigCache(digestKey);
                    if (!(TextUtils.isEmpty(configContent))) {
                        return configContent;
                    }else {
                        // Only fallback URLs are fetched remotely; a local pack with no cached
                        // config returns "".
                        if (checkVhostFallbackUrl(url)) {
                            JSONObject widgetJsonInfo = getOfflineWidgetInfo(streamId);
                            String failbackUrl = widgetJsonInfo.optString("failbackUrl");
                            String gmuConfigUrl = failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1) + "gmu-config-manifest.json";
                            configContent = GmuUtils.getString(ResourceReCoverUtil.getRemoteUrlResource(gmuConfigUrl));
                            Object jsonObject = new JSONTokener(configContent).nextValue();
                            // A response that is not a JSON object is stored as "", which counts
                            // as a miss, so the next call fetches again.
                            if(!(jsonObject instanceof JSONObject)){
                                configContent = "";
                            }
                            updateEncryptConfigCache(digestKey, configContent);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configContent;
    }

    /**
     * 更新缓存
     *
     * @param key
     * @param content
     */
    private void updateEncryptConfigCache(String key, String content) {
        getInstance().updateOfflineGmuConfigJSON(key, content);
    }

    /**
     * 获取缓存
     *
     * @param digestKey
     */
    private String getEncryptConfigCache(String digestKey) {
        return getInstance().getOfflineGmuConfigJSON(digestKey);
    }

    /**
     * Fetches the pack config, reads the file bytes either from the fallback server or from the
     * local path, Base64-encodes them, and hands them to getDecryptContentByData. Any failure,
     * including an empty config, gives "".
     */
    public String getDecryptContentByUrl(String url) {
        String decryptContent = "";
        try {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            GmuStreamPathData streamPathData = getStreamPathData(url);
            String streamRelativeFilePath = streamPathData.getStreamRelativeFilePath();
            String configContent = getEncryptConfigByUrl(url);

            // An empty config string is not valid JSON and throws here, so URLs with no config are
            // never decrypted.
            JSONObject jsonObject = new JSONObject(configContent);
            String encryptionAlgorithm = jsonObject.optString("encryptionAlgorithm");
            String timestamp = jsonObject.optString("timestamp");
            String fileContentBase64 ;
            // Fallback URLs are downloaded from the failbackUrl directory plus the stream-relative
            // path; other URLs are read from the local file at the URI path.
            if(checkVhostFallbackUrl(url)){
                JSONObject widgetJsonInfo = getOfflineWidgetInfo(streamPathData.getStreamId());
                String failbackUrl = widgetJsonInfo.optString("failbackUrl");
                String fallbackFileUrl = failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1) + streamRelativeFilePath;
                byte[] contentByte = GmuUtils.readStreamByte(ResourceReCoverUtil.getRemoteUrlResource(fallbackFileUrl));
                fileContentBase64 = Base64Utils.encode(contentByte);
            }else {
                fileContentBase64 = Base64Utils.encodeFile(path);
            }
            // Empty content skips decryption, and the method returns "".
            if (!TextUtils.isEmpty(fileContentBase64)) {
                decryptContent = getDecryptContentByData(encryptionAlgorithm, timestamp, fileContentBase64, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptContent;
    }

    /**
     * Only "gmu1.0" is handled; any other algorithm name returns "". Results are cached by path,
     * so a second request for the same file skips decryption.
     */
    public String getDecryptContentByData(String encryptionAlgorithm, String timestamp, String fileContentBase64, String path) {
        String decryptContent = "";
        try {
            if ("gmu1.0".equals(encryptionAlgorithm)) {

                // An empty cached string counts as a miss, so that file is decrypted again.
                if (!TextUtils.isEmpty(decryptFileCache.get(path))) {
                    // 取出缓存值
                    decryptContent = decryptFileCache.get(path);
                } else {
                    // Calendar.getInstance uses the device's default time zone, so the date and
                    // time fields below, and therefore the key, depend on that zone.
                    Calendar cc = Calendar.getInstance();
                    cc.setTimeInMillis(Long.parseLong(timestamp));
                    // Date part in yyyyMMdd form, month shifted from zero-based with two-digit
                    // zero padding.
                    String newStr = String.valueOf(cc.get(Calendar.YEAR)) + "" + String.format("%02d", cc.get(Calendar.MONTH) + 1) + "" + String.format("%02d", cc.get(Calendar.DATE));
                    // 根据时间戳组成key
                    String gmuinfo = timestamp + "/" + newStr + "+" + String.format("%02d", cc.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cc.get(Calendar.MINUTE))
                            + String.format("%02d", cc.get(Calendar.SECOND));
                    // The key seed is "<timestamp>/<yyyyMMdd>+<HHmmss>"; its MD5 is the AES key
                    // and the first 16 characters of its sha are the second argument.
                    String key = MD5Utils.getInstance().getStringMD5(gmuinfo);
                    // 解密
                    if (!TextUtils.isEmpty(AppConfig.sha(gmuinfo))) {
                        // With no sha for the seed, nothing is decrypted or cached and "" is
                        // returned.
                        decryptContent = EncryptUtils.decryptAES(fileContentBase64, key, AppConfig.sha(gmuinfo).substring(0, 16));
                        decryptFileCache.put(path, decryptContent);
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptContent;
    }


    /**
     * An empty URL gives an empty GmuStreamPathData; otherwise the URI path is parsed by the
     * fallback or the normal layout, as checkVhostFallbackUrl decides.
     */
    public GmuStreamPathData getStreamPathData(String url) {
        GmuStreamPathData pathData;
        if (TextUtils.isEmpty(url)) {
            pathData = new GmuStreamPathData();
        } else {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (checkVhostFallbackUrl(url)) {
                pathData = GmuStreamPathData.generateStreamFallbackPathData(path);
            } else {
                pathData = GmuStreamPathData.generateStreamPathData(path);
            }
        }
        return pathData;
    }


    /**
     * Synchronous recovery; ResourceReCoverUtil downloads remoteUrl to localFilePath and its
     * result is passed back unchanged.
     */
    private String getFallbackFileSync(String remoteUrl, String localFilePath) {
        return ResourceReCoverUtil.reCoverFileSync(remoteUrl, localFilePath);
    }

    /**
     * Asynchronous variant; the outcome reaches the caller through the listener.
     */
    private void getFallbackFileAsync(String remoteUrl, String localFilePath, IInterceptListener listener) {
        ResourceReCoverUtil.reCoverFileAsync(remoteUrl, localFilePath, listener);
    }

    /**
     * The local target is the URI path, and the source is built from the pack's failbackUrl by
     * getFallbackDownloadUrl.
     */
    public String reCoverOfflineSync(String url) {
        String localFilePath = getLocalFilePath(url);
        String remoteUrl = getFallbackDownloadUrl(url);
        return getFallbackFileSync(remoteUrl, localFilePath);
    }

    /**
     * Same path pair as reCoverOfflineSync, resolved before the asynchronous download starts.
     */
    public void reCoverOfflineAsync(String url, IInterceptListener listener) {
        String localFilePath = getLocalFilePath(url);
        String remoteUrl = getFallbackDownloadUrl(url);
        getFallbackFileAsync(remoteUrl, localFilePath, listener);
    }

    /**
     * The file URL's path doubles as the local file location where the recovered copy is written.
     */
    private String getLocalFilePath(String url) {
        Uri uri = Uri.parse(url);
        return uri.getPath();
    }

    /**
     * Returns "" when the pack is unknown or has no failbackUrl.
     */
    private String getFallbackDownloadUrl(String url) {
        //根据配置信息生成兜底文件下载地址
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Parsed with the normal stream layout, so the URL must be a local pack path, not a
        // fallback URL.
        GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(path);
        JSONObject widgetJsonInfo = GmuOfflinePackManager.getInstance().getOfflineWidgetInfo(pathData.getStreamId());
        if (widgetJsonInfo == null) {
            return "";
        }

        String failbackUrl = widgetJsonInfo.optString("failbackUrl");
        if (TextUtils.isEmpty(failbackUrl)) {
            return "";
        }

        String filePath = pathData.getStreamRelativeFilePath();
        return failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1) + filePath;
    }

    /**
     * 校验虚拟域名组成的兜底地址
     * 校验规则:
     * 1. scheme 为空或者是http、https
     * 2. host 是兜底域名，或者 path 中以 fallback 开头的部分至少有5段
     *
     * @param url
     * @return
     */
    public boolean checkVhostFallbackUrl(String url) {

        // Empty input is never a fallback URL.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);

        // A missing scheme is allowed, so a bare path can still qualify through the path rule
        // below.
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();


        //scheme不为空且不是http/https时不是兜底地址
        boolean isNotHttpScheme = (!TextUtils.isEmpty(scheme) && !"http".equals(scheme) && !"https".equals(scheme));
        if (isNotHttpScheme) {
            return false;
        }
        // host
        boolean isFallbackHost = ((!TextUtils.isEmpty(host) && ("fallback.cdn-one.example".equals(host)
                || "fallback.cdn-two.example".equals(host))));
        // Either of the two fixed fallback hosts qualifies at once, whatever the path.
        if (isFallbackHost) {
            return true;
        }
        // path
        int index = path.indexOf("fallback");
        // The path rule counts segments from the first "fallback" onward:
        // "/x/fallback/app/1.0.0/js/a.js" gives "fallback/app/1.0.0/js/a.js", which splits into 5
        // parts and qualifies.
        if (index != -1) {
            String fallbackPath = path.substring(index);
            String[] fallbackPathArr = fallbackPath.split("/");
            // Four or fewer parts, for example "fallback/app/1.0.0/a.js", do not qualify.
            if ("fallback".equals(fallbackPathArr[0]) && fallbackPathArr.length >= 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the preset stream root for each pack's newest version and stores its manifests, so it
     * must run before hash checks or config lookups can find them.
     */
    public void storePresetStreamHashJSON(Context context) {
        String rootPath = AppConfig.QII_LOCAL_STREAM_PATH;
        File file = new File(rootPath);
        // An absent, non-directory or empty root means there is nothing to register.
        if (!file.exists() || !file.isDirectory() || file.listFiles() == null || file.listFiles().length <= 0) {
            return;
        }
        // Only directories are stream ids; loose files in the root are ignored.
        File[] streams = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        for (File f : streams) {
            String streamId = f.getName();
            // rootPath is joined to streamId with no separator, so AppConfig.QII_LOCAL_STREAM_PATH
            // must end with one.
            String versionName = getStreamVersionById(rootPath, streamId);
            // With no version directory versionName is null, this directory does not exist,
            // listFiles returns null, and the stream is skipped.
            File versionDir = new File(rootPath + streamId + "/" + versionName);
            File[] files = versionDir.listFiles();
            if (files != null && files.length > 0) {
                for (File vf : files) {
                    // A hash manifest both stores the encrypted hashes and flags the stream for
                    // checking, which needOfflineCheckSafe relies on.
                    if (vf.isFile() && vf.getName().equals("gmu-hash-manifest.json")) {
                        // 存储hash文件并标记该离线包需要校验
                        storeFileManifestJSON(context, vf, streamId, versionName);
                        // The flag is keyed by stream id alone, so it stays set for later versions
                        // of the same pack.
                        updateOfflineGmuDigest(streamId, "true");
                    } else if (vf.isFile() && "gmu-config-manifest.json".equals(vf.getName())) {
                        storeFileManifestJSON(context, vf, streamId, versionName);
                    }
                }

            }
        }
    }

    /**
     * Returns the highest version directory name under rootPath+streamId according to
     * BaseTool.compareVersion, or null when there is none.
     */
    private String getStreamVersionById(String rootPath, String streamId) {
        File streamDir = new File(rootPath + streamId);
        String versionName = null;
        File[] versions = streamDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (versions != null && versions.length > 0) {
            versionName = versions[0].getName();
            for (File versionFile : versions) {
                // Starts from the first entry and keeps the larger one, so directory listing order
                // does not matter.
                if (BaseTool.compareVersion(versionFile.getName(), versionName) == 1) {
                    versionName = versionFile.getName();
                }
            }
        }
        return versionName;
    }

    /**
     * Hash manifests are AES-encrypted before storage, and config manifests are stored as plain
     * JSON only when they parse to an object; failures are caught and nothing is stored.
     */
    private void storeFileManifestJSON(Context context, File file, String id, String version) {
        try {
            String contentJson = GmuUtils.readFileFromStorage(context, file.getCanonicalPath());
            if ("gmu-hash-manifest.json".equals(file.getName())) {
                // Same key derivation as checkLocalOfflineFileSafe, which is what lets that method
                // decrypt what is stored here.
                String key = MD5Utils.getInstance().getStringMD5(id.toUpperCase() + "VENDORSALT");
                String appId = AppConfig.getAppId();
                String filterJson = "";
                // Without an app hash, "" is stored, and needOfflineCheckSafe then reports that no
                // check is needed for this version.
                if (!TextUtils.isEmpty(AppConfig.sha(appId))) {
                    filterJson = EncryptUtils.encryptAES(contentJson, key, AppConfig.sha(appId).substring(0, 16));
                }
                // Keyed "<id>_<version>", the same form checkLocalOfflineFileSafe builds from the
                // URL path.
                updateOfflineGmuHashJSON(id + "_" + version, filterJson);
            } else if ("gmu-config-manifest.json".equals(file.getName())) {
                // Arrays and plain values are not stored, so getEncryptConfigByUrl finds nothing
                // for such a pack.
                Object jsonObject = new JSONTokener(contentJson).nextValue();
                if (!TextUtils.isEmpty(contentJson) && jsonObject instanceof JSONObject) {
                    updateOfflineGmuConfigJSON(id + "_" + version, contentJson);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every stream and every version directory under the preset root and creates the
     * integrity check file wherever GmuUtils reports the folder incomplete.
     */
    public void fillFolderIntegrity() {
        String rootPath = AppConfig.QII_LOCAL_STREAM_PATH;
        File file = new File(rootPath);
        if (!file.exists() || !file.isDirectory() || file.listFiles() == null || file.listFiles().length <= 0) {
            return;
        }
        // An empty name lists the root itself; a stream name lists its version directories.
        File[] streams = getStreamFileList(rootPath, "");
        for (File fStream : streams) {
            String streamId = fStream.getName();
            File[] strVersions = getStreamFileList(rootPath, streamId);
            for (File strVer : strVersions) {
                String versionName = strVer.getName();
                // Only folders that fail the check get a new check file; folders that pass are
                // left as they are.
                if (!GmuUtils.checkFolderIntegrity(streamId, versionName)) {
                    GmuUtils.createFolderCheckFile(streamId, versionName);
                }
            }
        }
    }

    /**
     * Lists only the subdirectories of rootPath+name; like the other scans it relies on rootPath
     * ending with a separator.
     */
    private File[] getStreamFileList(String rootPath, String name) {
        return new File(rootPath + name).listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                }
        );
    }

}
