/*
 * Reads a decrypted license for the app key and base gateway URLs, restores the token, gateway map
 * and H5 whitelist saved in shared preferences, fetches the remote configuration, keeps an access
 * token current and signs request URLs with HMAC-SHA1. The public request, requestGet, upload,
 * download and httpDownload entry points first make sure configuration is loaded and the token is
 * usable. They then build a URL from the gateway bean for a server flag and pass the call to the
 * RPC manager. Almost all state is static, and mLock serializes configuration and token work. The
 * private constructor runs loadLightLicense before initConfig, so values saved from an earlier
 * configuration can overwrite the license URLs.
 */
package com.wellebex.gmubase.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellebex.gmubase.Interface.ILightRequestHelper;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncodingUtil;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.h5update.H5DownLoadBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, created by getInstance. Most fields are public or private statics, written
 * both by instance methods and through the class name, so every instance sees the same gateways
 * and token.
 */
public class LightRequestHelper implements ILightRequestHelper {
    private static final String Tag = "LightRequestHelper";
    private static LightRequestHelper mInstance;
    /**
     * Server flags are the keys of gwBeanMap and the server_flag argument of getFlagServer,
     * getGSVUrl and getSignatureUrl. The crash flag is only read out of the configuration into
     * preferences; no bean is kept for it.
     */
    public static final String SERVER_FLAG_DEPLOY_GW = "deploygw";
    public static final String SERVER_FLAG_LOG_GW = "loggw";
    public static final String SERVER_FLAG_RPC_GW = "mgw";
    public static final String SERVER_FLAG_FLOW_GW = "flowgw";
    public static final String SERVER_FLAG_AUTH_GW = "authgw";
    public static final String SERVER_FLAG_GMUCONF_GW = "gmuconfgw";
    public static final String SERVER_FLAG_MEDIA_GW = "mediagw";
    public static final String SERVER_FLAG_AMP_GW = "ampgw";
    public static final String SERVER_FLAG_CRASH_GW = "crashgw";
    /**
     * Maps a server flag to its gateway bean (server base, gsv segment, appsecret, scheme, host).
     * initGwBeanMap fills it with empty beans, initConfig replaces it from saved JSON, and
     * setConfig rebuilds it from the "asgw" block of a fetched configuration.
     */
    public static Map<String, GwBean> gwBeanMap = new HashMap<String, GwBean>();

    private HSThreadPool mThreadPool;

    /**
     * Base gateway URLs. The license sets them first, initConfig replaces them with non-empty
     * saved values, and a pending lconf switch in getConfig replaces the DNS, config and auth
     * ones.
     */
    public static String SERVER_DNS_GW = "";
    public static String SERVER_AUTH_GW = "";
    public static String SERVER_DEPLOY_GW = "";
    public static String SERVER_GMUCONF_GW = "";

    public static String SERVER_LOG_GW = "";
    public static String SERVER_FLOW_GW = "";
    public static String SERVER_RPC_GW = "";

    public static String SERVER_RPC_APP_SECRET = "";


    public static String SERVER_MEDIA_GW = "";

    public static String SERVER_CONFIG_GW = "";

    /**
     * Null means no whitelist is set, and checkDomainValid then accepts every URL. An empty list
     * rejects every host.
     */
    public static List<String> H5_DOMAIN_WHITE_LIST = null;

    /**
     * Decrypted access token and its absolute expiry in epoch milliseconds. An empty token makes
     * checkTokenValid report GET_NEW_TOKEN whatever the expiry holds.
     */
    public static String LIGHT_TOKEN = "";
    public static long LIGHT_TOKEN_EXPIRE = 0;
    /**
     * Cached by getAppVersionNumber on the first call that finds a non-empty service version.
     */
    private static String APP_VERSION = null;

    /**
     * From the license. setTokenConfig uses it as the 16-character decryption key, and
     * getSignatureUrl uses it as the signing secret for token requests and as the fallback secret
     * for gateways without an appsecret.
     */
    private static String APP_KEY = null;
    private static String mLicenseAppId = null;
    private static String LIGHT_ID = null;

    /**
     * Host suffix for H5 pages. It comes from the license, from preferences in initConfig, or from
     * a pending lconf.
     */
    private static String mH5HostSuffix = null;

    /**
     * Both API paths are appended to the auth and config gateway bases. getSignatureUrl also tests
     * a URL for them as substrings to choose the app_key and the signing secret.
     */
    private static final String API_DEFULT_GET_TOKEN = "/ltapp/config/v1/api/token";
    /**
     * Fallback base used when no token or config URL is known, and returned by getFlagServer when
     * a flag resolves to an empty string.
     */
    private static String DEFULT_SERVER = "https://api.vendor.example";
    private static String DEFULT_FS_API_SERVER = "https://fs-api.vendor.example";
    private static final String API_DEFULT_GET_CONFIG = "/ltapp/config/v1/cfc/get_config";

    /**
     * Full token and config endpoints built by initConfig and getConfig. An empty value makes
     * getToken, syncGetToken and syncGetConfig fall back to DEFULT_SERVER plus the API path.
     */
    public static String TOKEN_SERVERURL = "";
    public static String CONFIG_URL = "";

    private static String mUUID = null;

    //false：如果无配置则主动获取配置，true=不主动获取配置
    private static boolean mConfigUpdated = false;

    //是否需要切换灰度
    private static boolean needChangeLConf = false;

    /**
     * Guards configuration and token state. Java monitors are reentrant, so getConfig can call
     * syncGetConfig, which calls syncGetToken and setConfig, all on one thread under this same
     * lock.
     */
    private static final Object mLock = new Object();

    //是否开启集中化jsapi鉴权配置  0:关闭接口集中鉴权,1:开启接口集中鉴权
    private static int jsapiPerSwitchFlag = 0;

    /**
     * Location handed to EncryptUtils.decryptAES when the license is read.
     */
    private static String licensePath = "LIGHT_LICENSE";

    /**
     * Source of SignatureNonce values, each in the range 0 to 9,999,999.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * 设置license文件路径
     *
     * @param licensePath
     */
    public static void setLicensePath(String licensePath) {
        // The constructor reads this path once through loadLightLicense. A new path must be set
        // before the first getInstance call, or loadLightLicense must be called again afterwards.
        LightRequestHelper.licensePath = licensePath;
    }

    @Override
    public String getLicensePath() {
        return licensePath;
    }

    /**
     * Per-instance flag, so init reads the device id at most once for this object.
     */
    private boolean isInit = false;

    /**
     * License JSON kept by loadLightLicense. It stays null when decryption or parsing failed.
     */
    private JSONObject lightLicenseContent = null;

    /**
     * 初始化SDK
     */
    @Override
    public void init(Activity activity) {
        // Later calls do nothing once the device id has been read.
        if (!isInit) {
            AppConfig.getDeviceID(activity);
            isInit = true;
        }
    }


    @Override
    public void setDeviceUUID(String udid) {
        mUUID = udid;
    }

    @Override
    public String getDeviceUUID() {
        // A UUID set through setDeviceUUID wins. Otherwise null is returned while AppConfig
        // reports the privacy page. A null udid given to JSONObject.put removes that key from the
        // request parameters built later.
        if (!TextUtils.isEmpty(mUUID)) {
            return mUUID;
        }
        return AppConfig.isPrivacyPage() ? null : AppConfig.getDeviceUUID();
    }

    @Override
    public boolean isConfigUpdated() {
        return mConfigUpdated;
    }



    /**
     * Called only by setConfig, and only with true, so once a configuration has been applied
     * syncGetConfig stops fetching for the life of the process.
     */
    private static void setConfigUpdated(boolean configUpdated) {
        mConfigUpdated = configUpdated;
    }

    //需最先调用
    @Override
    public void loadLightLicense(Context context) {
        // Uses the application context so no Activity is held. If the license cannot be read,
        // every license-derived field becomes an empty string rather than null, so later isEmpty
        // checks fall back to defaults and string concatenation does not produce the text "null".
        JSONObject license = getLightLicense(getLicensePath(), context.getApplicationContext());
        lightLicenseContent = license;

        if (license != null) {
            LogUtils.d("HSLight", "lightLicenseContent loaded");
            LogUtils.d("HSLight", "LIGHT_LICENSE文件解密成功");
            mLicenseAppId = license.optString("appId", "");
            APP_KEY = license.optString("appKey", "");
            LIGHT_ID = license.optString("lightId", "");
            SERVER_DNS_GW = license.optString("gwUrl", "");
            SERVER_AUTH_GW = license.optString("authUrl", "");
            mH5HostSuffix = license.optString("h5HostSuffix", "");

            String confUrl = license.optString("confUrl", "");
            // Without confUrl the config gateway reuses the auth gateway. For example, an authUrl
            // of A gives SERVER_CONFIG_GW A, and later CONFIG_URL becomes A plus
            // /ltapp/config/v1/cfc/get_config.
            if (TextUtils.isEmpty(confUrl)) {
                SERVER_CONFIG_GW = SERVER_AUTH_GW;
            } else {
                SERVER_CONFIG_GW = confUrl;
            }
        } else {
            mLicenseAppId = "";
            APP_KEY = "";
            LIGHT_ID = "";
            SERVER_DNS_GW = "";
            SERVER_AUTH_GW = "";
            SERVER_CONFIG_GW = "";
            mH5HostSuffix = "";
        }
    }

    @Override
    public JSONObject getLightLicenseContent(Context context) {
        // When nothing was cached, the license is decrypted again with the given context but not
        // stored, so each such call repeats the decryption.
        if (lightLicenseContent == null) {
            return getLightLicense(getLicensePath(), context);
        }
        return lightLicenseContent;
    }

    @Override
    public String getH5HostSuffix() {
        return mH5HostSuffix;
    }

    /**
     * The first call builds the instance, and building it loads the license, restores saved
     * configuration and creates the thread pool before anything is returned.
     */
    public static LightRequestHelper getInstance() {
        if (null == mInstance)
            mInstance = new LightRequestHelper();
        return mInstance;
    }

    @Override
    public String getFlagServer(String server_flag) {
        // Resolves a server flag to a base URL. For example, a log bean with server S and gsv /v1
        // gives S/v1. The auth flag returns SERVER_AUTH_GW, the media flag returns only its server
        // or the file-service default, and an unknown flag or an empty result gives DEFULT_SERVER.
        String gwserver = "";
        if (TextUtils.isEmpty(server_flag)) {
            return gwserver;
        }

        switch (server_flag) {
            case SERVER_FLAG_AUTH_GW:
                gwserver = SERVER_AUTH_GW;
                break;
            case SERVER_FLAG_LOG_GW:
                // Each gateway case reads the bean twice and joins server and gsv. The flag needs
                // a bean, which initGwBeanMap and setConfig both put for every flag this switch
                // uses.
                gwserver = gwBeanMap.get(SERVER_FLAG_LOG_GW).getServer() + gwBeanMap.get(SERVER_FLAG_LOG_GW).getGsv();
                break;
            case SERVER_FLAG_DEPLOY_GW:
                gwserver = gwBeanMap.get(SERVER_FLAG_DEPLOY_GW).getServer() + gwBeanMap.get(SERVER_FLAG_DEPLOY_GW).getGsv();
                break;
            case SERVER_FLAG_RPC_GW:
                gwserver = gwBeanMap.get(SERVER_FLAG_RPC_GW).getServer() + gwBeanMap.get(SERVER_FLAG_RPC_GW).getGsv();
                break;
            case SERVER_FLAG_FLOW_GW:
                gwserver = gwBeanMap.get(SERVER_FLAG_FLOW_GW).getServer() + gwBeanMap.get(SERVER_FLAG_FLOW_GW).getGsv();
                break;
            case SERVER_FLAG_GMUCONF_GW:
                gwserver = gwBeanMap.get(SERVER_FLAG_GMUCONF_GW).getServer() + gwBeanMap.get(SERVER_FLAG_GMUCONF_GW).getGsv();
                break;
            case SERVER_FLAG_AMP_GW:
                gwserver = gwBeanMap.get(SERVER_FLAG_AMP_GW).getServer() + gwBeanMap.get(SERVER_FLAG_AMP_GW).getGsv();
                break;
            case SERVER_FLAG_MEDIA_GW:
                if (!TextUtils.isEmpty(gwBeanMap.get(SERVER_FLAG_MEDIA_GW).getServer())) {
                    gwserver = gwBeanMap.get(SERVER_FLAG_MEDIA_GW).getServer();
                } else {
                    gwserver = DEFULT_FS_API_SERVER;
                }
                break;
            default:
                break;
        }
        return !TextUtils.isEmpty(gwserver) ? gwserver : DEFULT_SERVER;
    }

    /**
     * Asynchronous token request. It runs under mLock, sends only platform and grantType, and
     * passes the raw response to the callback. Unlike syncGetToken, it does not store the response
     * as LIGHT_TOKEN.
     */
    @Override
    public void getToken(final String grantType, final LightRequestCallback callback) {
        synchronized (mLock) {
            URL serverurl = null;
            // A valid token needs no request: the callback gets null.
            if (checkTokenValid() == 0) {
                callback.onResult(null);
                return;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("platform", "android");
                params.put("grantType", grantType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(TOKEN_SERVERURL)) {
                    serverurl = new URL(TOKEN_SERVERURL);
                } else {
                    serverurl = new URL(DEFULT_SERVER + API_DEFULT_GET_TOKEN);
                }

                // Sent through requestUnCheck with an empty server flag. A reply whose err_info
                // says the token expired therefore triggers one syncGetToken and one repost.
                LightRequestHelper.getInstance().requestUnCheck(serverurl, "", params, callback);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed token URL is reported to the callback as err_no -1 with the
                // exception message, in place of a server reply.
                JSONObject result = new JSONObject();
                try {
                    result.put("err_no", "-1");
                    result.put("err_info", e.getMessage());

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null);
                }
                callback.onResult(result);
            }
        }
    }

    /**
     * Synchronous configuration load under mLock. When initConfig found a pending gateway switch
     * (needChangeLConf), the saved lconf is applied first. If that lconf lacks the auth, conf or
     * gw URL, the method simply fetches configuration if none has been applied yet.
     */
    @Override
    public void getConfig() {
        synchronized (mLock) {
            if (needChangeLConf) {
                String lconfStr = SharedPreferencesManager.getStringPreferenceSaveValue("light_newlconf");
                LConfigInfo lConfigInfo = new Gson().fromJson(lconfStr, LConfigInfo.class);
                if (lConfigInfo == null || TextUtils.isEmpty(lConfigInfo.getAuthUrl()) || TextUtils.isEmpty(lConfigInfo.getConfUrl()) || TextUtils.isEmpty(lConfigInfo.getGwUrl())) {
                    if (!isConfigUpdated()) {
                        syncGetConfig();
                    }
                } else {
                    // Switching gateways: the new auth, config and DNS bases become current, and
                    // their hosts are pre-resolved through the RPC manager. The config host is
                    // resolved separately only when it differs from the auth host.
                    LightRequestHelper.SERVER_DNS_GW = lConfigInfo.getGwUrl();
                    LightRequestHelper.SERVER_CONFIG_GW = lConfigInfo.getConfUrl();
                    LightRequestHelper.SERVER_AUTH_GW = lConfigInfo.getAuthUrl();

                    if (GmuManager.getInstance().getRpcManager() != null) {
                        Uri uriParse = Uri.parse(LightRequestHelper.SERVER_AUTH_GW);
                        if (uriParse != null) {
                            GmuManager.getInstance().getRpcManager().preLoadDns(uriParse.getHost());
                            if (!LightRequestHelper.SERVER_AUTH_GW.equals(LightRequestHelper.SERVER_CONFIG_GW)) {
                                Uri uriParse1 = Uri.parse(LightRequestHelper.SERVER_CONFIG_GW);
                                if (uriParse1 != null) {
                                    GmuManager.getInstance().getRpcManager().preLoadDns(uriParse1.getHost());
                                }
                            }
                        }
                    }

                    SERVER_DNS_GW = lConfigInfo.getGwUrl();
                    // Example: a confUrl of C gives CONFIG_URL C/ltapp/config/v1/cfc/get_config,
                    // and an authUrl of A gives TOKEN_SERVERURL A/ltapp/config/v1/api/token.
                    CONFIG_URL = lConfigInfo.getConfUrl() + API_DEFULT_GET_CONFIG;
                    TOKEN_SERVERURL = lConfigInfo.getAuthUrl() + API_DEFULT_GET_TOKEN;
                    mH5HostSuffix = lConfigInfo.getH5HostSuffix();
                    // Dropping the token makes checkTokenValid return GET_NEW_TOKEN, so the
                    // syncGetConfig below first asks the new auth gateway for a token and then
                    // requests the configuration.
                    LIGHT_TOKEN = null;
                    LIGHT_TOKEN_EXPIRE = 0L;
                    JSONObject syncGetConfig = syncGetConfig();
                    // On success the pending switch is cleared. On failure initConfig reloads the
                    // gateways and token last saved by setConfig, which still hold the previous
                    // values, and the fetch is tried once more.
                    if (syncGetConfig != null && syncGetConfig.has("data")) {
                        SharedPreferencesManager.setPreferenceValue("light_newlconf", "");
                    } else {
                        initConfig(HybridCore.getInstance().getContext());
                        syncGetConfig();
                    }
                }
            }
            // Runs after the switch attempt too, so a process without applied configuration tries
            // one more fetch before returning.
            if (!isConfigUpdated()) {
                syncGetConfig();
            }
        }
    }

    /**
     * Asynchronous form of getConfig run as a thread-pool task. The callback is invoked on that
     * pool thread while mLock is held. It receives the fetched configuration, the retry result
     * after a failed switch, or null when configuration was already applied.
     */
    @Override
    public void getConfig(final LightRequestCallback callback) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (needChangeLConf) {
                        String lconfStr = SharedPreferencesManager.getStringPreferenceSaveValue("light_newlconf");
                        LConfigInfo lConfigInfo = new Gson().fromJson(lconfStr, LConfigInfo.class);
                        if (lConfigInfo == null || TextUtils.isEmpty(lConfigInfo.getAuthUrl()) || TextUtils.isEmpty(lConfigInfo.getConfUrl()) || TextUtils.isEmpty(lConfigInfo.getGwUrl())) {
                            if (!isConfigUpdated()) {
                                JSONObject syncGetConfig = syncGetConfig();
                                callback.onResult(syncGetConfig);
                            } else {
                                callback.onResult(null);
                            }
                        } else {
                            LightRequestHelper.SERVER_DNS_GW = lConfigInfo.getGwUrl();
                            LightRequestHelper.SERVER_CONFIG_GW = lConfigInfo.getConfUrl();
                            LightRequestHelper.SERVER_AUTH_GW = lConfigInfo.getAuthUrl();

                            if (GmuManager.getInstance().getRpcManager() != null) {
                                Uri uriParse = Uri.parse(LightRequestHelper.SERVER_AUTH_GW);
                                if (uriParse != null) {
                                    GmuManager.getInstance().getRpcManager().preLoadDns(uriParse.getHost());
                                    if (!LightRequestHelper.SERVER_AUTH_GW.equals(LightRequestHelper.SERVER_CONFIG_GW)) {
                                        Uri uriParse1 = Uri.parse(LightRequestHelper.SERVER_CONFIG_GW);
                                        if (uriParse1 != null) {
                                            GmuManager.getInstance().getRpcManager().preLoadDns(uriParse1.getHost());
                                        }
                                    }
                                }
                            }

                            LightRequestHelper.CONFIG_URL = LightRequestHelper.SERVER_CONFIG_GW + LightRequestHelper.API_DEFULT_GET_CONFIG;
                            LightRequestHelper.TOKEN_SERVERURL = LightRequestHelper.SERVER_AUTH_GW + LightRequestHelper.API_DEFULT_GET_TOKEN;
                            mH5HostSuffix = lConfigInfo.getH5HostSuffix();
                            LIGHT_TOKEN = null;
                            LIGHT_TOKEN_EXPIRE = 0L;
                            JSONObject object = syncGetConfig();
                            // Here success means the response has a "data" object. Otherwise saved
                            // gateways are restored through initConfig, and the second fetch
                            // result goes to the callback whatever it holds.
                            if (object == null || object.optJSONObject("data") == null) {
                                initConfig(HybridCore.getInstance().getContext());
                                JSONObject object2 = syncGetConfig();
                                callback.onResult(object2);
                                return;
                            }
                            callback.onResult(object);
                        }
                    } else {
                        if (!isConfigUpdated()) {
                            JSONObject syncGetConfig = syncGetConfig();
                            callback.onResult(syncGetConfig);
                        } else {
                            callback.onResult(null);
                        }
                    }
                }
            }
        });
    }


    /**
     * Return values of checkTokenValid: token usable, token expiring within an hour, and no token.
     */
    private static final int UNCHECK_TOKEN = 0;
    private static final int REFRESH_TOKEN = 1;
    private static final int GET_NEW_TOKEN = 2;

    /**
     * Fetches the configuration once per process. It returns null at once after setConfig has run.
     * Otherwise it makes sure a token exists, posts appId, platform, app version and udid to
     * CONFIG_URL, and applies the "data" object. A -3 error inside a 401 reply triggers one token
     * refresh and one retry.
     */
    @Override
    public JSONObject syncGetConfig() {
        synchronized (mLock) {
            URL serverurl = null;
            JSONObject result = null;

            if (isConfigUpdated())
                return null;

            JSONObject params = new JSONObject();
            try {
                params.put("appId", AppConfig.getAppId());
                params.put("platform", "android");
                params.put("appVersion", AppConfig.getServiceAppVersion());
                params.put("udid", getDeviceUUID());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (!TextUtils.isEmpty(CONFIG_URL)) {
                    serverurl = new URL(CONFIG_URL);
                } else {
                    serverurl = new URL(DEFULT_SERVER + API_DEFULT_GET_CONFIG);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // The token is settled before the config call. If the token response has no "data"
            // object, null is returned and no config request is made.
            if (checkTokenValid() == GET_NEW_TOKEN) {
                JSONObject returnJsonObject = getInstance().syncGetToken("");
                if (returnJsonObject != null && returnJsonObject.optJSONObject("data") != null) {

                } else {
                    result = null;
                    return result;
                }

            } else if (checkTokenValid() == REFRESH_TOKEN) {
                JSONObject returnJsonObject = getInstance().syncGetToken("refresh_token");
                if (returnJsonObject != null && returnJsonObject.optJSONObject("data") != null) {
                } else {
                    result = null;
                    return result;
                }
            }

            // Without an RPC manager the result stays null and the method returns null.
            if (GmuManager.getInstance().getRpcManager() != null)
                result = GmuManager.getInstance().getRpcManager().syncRequest4TokenAndConfig(serverurl, null, params);
            if (result != null && result.has("data")) {
                setConfig(result.optJSONObject("data"));

            } else {
                // Error replies carry error_no. parseErrorInfo returns null for anything other
                // than 401, which ends the method with null. A 401 whose inner error number is not
                // -3 is returned to the caller as the raw error JSON.
                if (result != null && result.has("error_no")) {
                    ErrorInfo errorInfo = parseErrorInfo(result);//其中error_info中是{},[]修改成json并正常解析
                    if (errorInfo != null) {
                        int errorType = errorInfo.no;
                        // An inner error number of -3 makes the method drop the cached token,
                        // request one with grant type refresh_token, and repeat the config request
                        // once. If the refresh gives no "data", the method returns null.
                        if (errorType == -3) {
                            LIGHT_TOKEN = "";
                            LIGHT_TOKEN_EXPIRE = 0;
                            JSONObject returnJsonObject = getInstance().syncGetToken("refresh_token");
                            if (returnJsonObject != null && returnJsonObject.optJSONObject("data") != null) {
                                if (GmuManager.getInstance().getRpcManager() != null)
                                    result = GmuManager.getInstance().getRpcManager().syncRequest4TokenAndConfig(serverurl, null, params);
                                if (result != null && result.has("data")) {
                                    setConfig(result.optJSONObject("data"));
                                }
                            } else {
                                result = null;
                            }
                        }
                    } else {
                        result = null;
                        return result;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Signed POST to a gateway path. params is deep-copied through its JSON text, so later changes
     * by the caller do not reach the queued request. Without applied configuration the send waits
     * for getConfig. A missing or expiring token is settled on the pool first. Otherwise the
     * request goes out on the caller's thread.
     */
    @Override
    public void request(final String server_flag, final String gsv_url, JSONObject params, final LightRequestCallback callback) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            if (!isConfigUpdated()) {
                // No separate token check is needed on this path, because syncGetConfig obtains a
                // token before fetching the configuration. If the fetch failed, getGSVUrl builds
                // the URL from whatever beans are present, and an empty server gives a null
                // callback.
                LightRequestHelper.this.getConfig(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject config) {
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            requestUnCheck(serverurl, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else if (checkTokenValid() == GET_NEW_TOKEN) {
                // The token call blocks, so it and the follow-up request run on the pool. The
                // token result is not checked, and the request is sent even if the refresh failed.
                mThreadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("");
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            LightRequestHelper.this.requestUnCheck(serverurl, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else if (checkTokenValid() == REFRESH_TOKEN) {
                mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("refresh_token");
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            LightRequestHelper.this.requestUnCheck(serverurl, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else {
                try {
                    URL serverurl = getGSVUrl(server_flag, gsv_url);
                    requestUnCheck(serverurl, server_flag, reqparams, callback);
                } catch (MalformedURLException e) {
                    callback.onResult(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    //0: token有效, 1: token一小时内过期需刷新, 2: 无token需重新获取
    @Override
    public int checkTokenValid() {
        // The threshold is one hour ahead of now. A token that expires 30 minutes from now gives
        // now + 1,800,000 ≤ now + 3,600,000, so the result is REFRESH_TOKEN. A token that expires
        // 2 hours from now gives UNCHECK_TOKEN. A non-empty token with expiry 0 gives
        // REFRESH_TOKEN.
        if (TextUtils.isEmpty(LIGHT_TOKEN)) {
            LogUtils.i(Tag, "checkTokenValid:" + GET_NEW_TOKEN);
            return GET_NEW_TOKEN;
        }
        if (LIGHT_TOKEN_EXPIRE <= System.currentTimeMillis() + 60 * 60 * 1000) {
            LogUtils.i(Tag, "checkTokenValid:" + REFRESH_TOKEN);
            return REFRESH_TOKEN;
        }
        LogUtils.i(Tag, "checkTokenValid:" + UNCHECK_TOKEN);
        return UNCHECK_TOKEN;
    }

    //解析AS下发的配置内容并保存
    @Override
    public void setConfig(JSONObject config) {
        // Applies a configuration "data" object under mLock; a null object changes nothing. The
        // current gateways are saved first so that initConfig can restore them later. The object
        // is then marked as applied, which stops further fetches. A differing lconf is only stored
        // as pending in preferences and takes effect after the next initConfig reads it.
        synchronized (mLock) {
            if (config != null) {

                //清除老的轻应用授权配置
                SharedPreferencesManager.setPreferenceValue("light_newlconf", "");

                SharedPreferencesManager.setPreferenceValue("light_dnsgw_server", SERVER_DNS_GW);
                SharedPreferencesManager.setPreferenceValue("light_authgw_server", SERVER_AUTH_GW);
                SharedPreferencesManager.setPreferenceValue("light_configgw_server", SERVER_CONFIG_GW);
                SharedPreferencesManager.setPreferenceValue("light_h5_host_suffix", mH5HostSuffix);
                setConfigUpdated(true);
                needChangeLConf = false;
                JSONObject lconf = config.optJSONObject("lconf");
                if (lconf != null) {
                    LConfigInfo lConfigInfo = new LConfigInfo();
                    lConfigInfo.setGwUrl(lconf.optString("gwUrl"));
                    // The DNS gateway takes the lconf gwUrl only when none is known yet, and that
                    // value is saved at once.
                    if (TextUtils.isEmpty(SERVER_DNS_GW) && !TextUtils.isEmpty(lConfigInfo.getGwUrl())) {
                        SERVER_DNS_GW = lConfigInfo.getGwUrl();
                        SharedPreferencesManager.setPreferenceValue("light_dnsgw_server", SERVER_DNS_GW);
                    }
                    lConfigInfo.setAuthUrl(lconf.optString("authUrl"));
                    lConfigInfo.setConfUrl(lconf.optString("confUrl"));
                    lConfigInfo.setH5HostSuffix(lconf.optString("h5HostSuffix"));

                    // The lconf is stored as pending only when all four fields are non-empty and
                    // at least one of them differs from the current value. A matching or partial
                    // lconf leaves nothing pending, because the key was cleared above.
                    if (!TextUtils.isEmpty(lConfigInfo.getAuthUrl())
                            && !TextUtils.isEmpty(lConfigInfo.getConfUrl())
                            && !TextUtils.isEmpty(lConfigInfo.getGwUrl())
                            && !TextUtils.isEmpty(lConfigInfo.getH5HostSuffix())
                            && (!lConfigInfo.getAuthUrl().equals(SERVER_AUTH_GW)
                            || !lConfigInfo.getConfUrl().equals(SERVER_CONFIG_GW)
                            || !lConfigInfo.getGwUrl().equals(SERVER_DNS_GW)
                            || !lConfigInfo.getH5HostSuffix().equals(mH5HostSuffix))) {
                        SharedPreferencesManager.setPreferenceValue("light_newlconf", new Gson().toJson(lConfigInfo));
                    }

                }
                JSONObject asgw = config.optJSONObject("asgw");
                if (asgw != null) {
                    //清除记录
                    gwBeanMap.clear();
                    JSONObject crashgw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_CRASH_GW);
                    if (crashgw != null) {
                        String ubasKey = crashgw.optString("androidkey");
                        String ubasServer = crashgw.optString("server");
                        //设置ubas相关信息
                        SharedPreferencesManager.setPreferenceValue("light_ubasKey", ubasKey);
                        // The crash gateway is not kept in gwBeanMap. Its key and server, with a
                        // fixed log-storage path appended, go to preferences only.
                        SharedPreferencesManager.setPreferenceValue("ubasserver", ubasServer + "/logstorage/request/handleWithValid.hsn");
                    }

                    JSONObject gmuconfgw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_GMUCONF_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_GMUCONF_GW, parseGwBeanFromJsonObject(gmuconfgw));

                    JSONObject deploygw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_DEPLOY_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_DEPLOY_GW, parseGwBeanFromJsonObject(deploygw));

                    JSONObject loggw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_LOG_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_LOG_GW, parseGwBeanFromJsonObject(loggw));

                    JSONObject mgw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_RPC_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_RPC_GW, parseGwBeanFromJsonObject(mgw));

                    JSONObject flowgw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_FLOW_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_FLOW_GW, parseGwBeanFromJsonObject(flowgw));

                    JSONObject ampgw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_AMP_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_AMP_GW, parseGwBeanFromJsonObject(ampgw));

                    JSONObject mediagw = asgw.optJSONObject(LightRequestHelper.SERVER_FLAG_MEDIA_GW);
                    gwBeanMap.put(LightRequestHelper.SERVER_FLAG_MEDIA_GW, parseGwBeanFromJsonObject(mediagw));

                    // Called after all beans are replaced and before the map is saved.
                    if (GmuManager.getInstance().getRpcManager() != null) {
                        GmuManager.getInstance().getRpcManager().resetConfig();
                    }

                    // Saved as JSON so that initConfig can rebuild the same map on the next start.
                    SharedPreferencesManager.setPreferenceValue("light_gwserver_map", new Gson().toJson(gwBeanMap));

                }
                String[] dimains = null;
                // Whitelist rules: without an h5list key the whitelist becomes null and every
                // domain passes. A value that is not an array gives an empty list, which blocks
                // every host. A JSONException partway through leaves the remaining slots null.
                if (config.has("h5list")) {
                    JSONArray array = config.optJSONArray("h5list");
                    if (array != null) {
                        dimains = new String[array.length()];
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                dimains[i] = array.getString(i);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dimains = new String[0];
                    }
                }

                if (dimains != null) {
                    LightRequestHelper.H5_DOMAIN_WHITE_LIST = Arrays.asList(dimains);
                } else {
                    LightRequestHelper.H5_DOMAIN_WHITE_LIST = null;
                }
                // The array, or null, is also saved so that initConfig can restore the whitelist.
                new SharedPreferencesManager(HybridCore.getInstance().getContext()).saveSharePreferStringArray("light_h5_domain_whitelist", dimains);

                JSONObject runconf = config.optJSONObject("runconf");
                if (runconf != null) {
                    // A missing jsapiPerSwitch means 0, so central JS API checks are off. Without
                    // a runconf block the previous flag and saved value stay as they were.
                    jsapiPerSwitchFlag = runconf.optInt("jsapiPerSwitch", 0);
                    SharedPreferencesManager.setPreferenceValue("jsapiPerSwitch", Integer.valueOf(jsapiPerSwitchFlag));
                }
            }
        }
    }

    //获取网关服务相关数据
    private static GwBean parseGwBeanFromJsonObject(JSONObject jsonObject) {
        // A null block gives a bean with no fields set. Otherwise optString turns missing keys
        // into empty strings. The server URL is split into scheme and host, and the host is
        // pre-resolved. Any parse or resolve exception is only printed, and the bean keeps what
        // was already set.
        GwBean gwBean = new GwBean();
        if (jsonObject != null) {
            String server = jsonObject.optString("server");
            String appsecret = jsonObject.optString("appsecret");
            String gsv = jsonObject.optString("gsv");

            gwBean.setServer(server);
            gwBean.setAppsecret(appsecret);
            gwBean.setGsv(gsv);

            try {
                Uri uri = Uri.parse(server);
                String schme = uri.getScheme();
                String url = uri.getHost();
                gwBean.setScheme(schme);
                gwBean.setHost(url);
                //进行预解析
                if(GmuManager.getInstance().getRpcManager()!=null){
                    GmuManager.getInstance().getRpcManager().preLoadDns(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gwBean;
    }

    /**
     * The encrypted token is decrypted with APP_KEY fitted to 16 characters: "abc" becomes "abc"
     * followed by thirteen 0 characters, and a 20-character key keeps its first 16. expireIn is in
     * seconds, so 7200 gives an expiry of now + 7,200,000 ms, which checkTokenValid treats as
     * valid for the first hour only. A missing expireIn means 0, so the next check asks for a
     * refresh.
     */
    @Override
    public void setTokenConfig(JSONObject jo) {
        JSONObject data = jo;
        if (data != null && data.has("token")) {
            String encodeToken = data.optString("token");

            String key = APP_KEY.length() >= 16 ? APP_KEY.substring(0, 16) : APP_KEY + "0000000000000000".substring(APP_KEY.length());
            LIGHT_TOKEN = EncryptUtils.decrypt(encodeToken, key);
            LogUtils.i(Tag, "setConfig: LIGHT_TOKEN updated");

            int expireIn = data.optInt("expireIn", 0);
            LIGHT_TOKEN_EXPIRE = System.currentTimeMillis() + expireIn * 1000;//换算成毫秒保存
            SharedPreferencesManager.setPreferenceValue("light_token", LIGHT_TOKEN);
            SharedPreferencesManager.setPreferenceValue("light_token_expire", Long.valueOf(LIGHT_TOKEN_EXPIRE));
            // The app version and device UUID are saved with the token, so that initConfig can
            // discard it when either of them changes.
            SharedPreferencesManager.setPreferenceValue("light_token_appversion", AppConfig.getServiceAppVersion());
            SharedPreferencesManager.setPreferenceValue("light_token_uuid", getDeviceUUID());
        }

    }

    /**
     * Gives every gateway flag used by getFlagServer a bean before any configuration exists. An
     * empty server in such a bean makes getGSVUrl throw and getFlagServer fall back to a default.
     */
    private static void initGwBeanMap() {
        gwBeanMap.clear();
        gwBeanMap.put(SERVER_FLAG_LOG_GW, new GwBean());
        gwBeanMap.put(SERVER_FLAG_DEPLOY_GW, new GwBean());
        gwBeanMap.put(SERVER_FLAG_GMUCONF_GW, new GwBean());
        gwBeanMap.put(SERVER_FLAG_FLOW_GW, new GwBean());
        gwBeanMap.put(SERVER_FLAG_MEDIA_GW, new GwBean());
        gwBeanMap.put(SERVER_FLAG_RPC_GW, new GwBean());
        gwBeanMap.put(SERVER_FLAG_AMP_GW, new GwBean());
    }

    /**
     * Restores state saved by setTokenConfig and setConfig. It runs from the constructor and again
     * in getConfig after a failed gateway switch. A saved token is dropped when the app version or
     * UUID it was saved with differs from the current one.
     */
    private void initConfig(Context context) {
        //从SharePreferences获取appVersion和uuid对应的token信息
        LIGHT_TOKEN = SharedPreferencesManager.getStringPreferenceSaveValue("light_token");
        LIGHT_TOKEN_EXPIRE = SharedPreferencesManager.getLongPreferenceSaveValue("light_token_expire");
        String appVersion = AppConfig.getServiceAppVersion();
        String appVersionSave = SharedPreferencesManager.getStringPreferenceSaveValue("light_token_appversion");
        String uuidSave = SharedPreferencesManager.getStringPreferenceSaveValue("light_token_uuid");
        if (!TextUtils.isEmpty(LIGHT_TOKEN) && (!appVersionSave.equals(appVersion)
                || !uuidSave.equals(getDeviceUUID()))) {
            LIGHT_TOKEN = "";
            SharedPreferencesManager.setPreferenceValue("light_token", "");
        }

        String dnsGwServer = SharedPreferencesManager.getStringPreferenceSaveValue("light_dnsgw_server");
        String authGwServer = SharedPreferencesManager.getStringPreferenceSaveValue("light_authgw_server");
        String configGwServer = SharedPreferencesManager.getStringPreferenceSaveValue("light_configgw_server");
        String h5HostSuffix = SharedPreferencesManager.getStringPreferenceSaveValue("light_h5_host_suffix");

        // Saved gateways override the license values only when they are non-empty, so a fresh
        // install keeps the license URLs.
        if (!TextUtils.isEmpty(dnsGwServer)) {
            SERVER_DNS_GW = dnsGwServer;
        }
        if (!TextUtils.isEmpty(authGwServer)) {
            SERVER_AUTH_GW = authGwServer;
        }
        if (!TextUtils.isEmpty(configGwServer)) {
            SERVER_CONFIG_GW = configGwServer;
        }
        if (!TextUtils.isEmpty(h5HostSuffix)) {
            mH5HostSuffix = h5HostSuffix;
        }

        // The auth and config gateways decide the full token and config endpoints, with
        // DEFULT_SERVER used when a gateway is empty.
        if (!TextUtils.isEmpty(SERVER_AUTH_GW)) {
            TOKEN_SERVERURL = SERVER_AUTH_GW + API_DEFULT_GET_TOKEN;
        } else {
            TOKEN_SERVERURL = DEFULT_SERVER + API_DEFULT_GET_TOKEN;
        }
        if (!TextUtils.isEmpty(SERVER_CONFIG_GW)) {
            CONFIG_URL = SERVER_CONFIG_GW + API_DEFULT_GET_CONFIG;
        } else {
            CONFIG_URL = DEFULT_SERVER + API_DEFULT_GET_CONFIG;
        }

        //先初始化默认的网关信息，再用本地保存的网关配置覆盖
        initGwBeanMap();

        // A saved map that parses replaces the defaults completely, so its keys decide which flags
        // resolve. A missing or unparsable string leaves the empty defaults in place.
        String gwBeanMapStr = SharedPreferencesManager.getStringPreferenceSaveValue("light_gwserver_map");

        if (!TextUtils.isEmpty(gwBeanMapStr)) {
            Map<String, GwBean> gwBeanMapTemp = new Gson().fromJson(gwBeanMapStr, new TypeToken<Map<String, GwBean>>() {
            }.getType());
            if (gwBeanMapTemp != null) {
                gwBeanMap.clear();
                gwBeanMap.putAll(gwBeanMapTemp);
            }
        }

        String[] strings = new SharedPreferencesManager(context).getSharedPreferStringArray("light_h5_domain_whitelist");
        if (strings != null) {
            LightRequestHelper.H5_DOMAIN_WHITE_LIST = Arrays.asList(strings);
        } else {
            LightRequestHelper.H5_DOMAIN_WHITE_LIST = null;
        }

        String lconfStr = SharedPreferencesManager.getStringPreferenceSaveValue("light_newlconf");
        // Any saved pending lconf makes getConfig try the gateway switch. Its host suffix is
        // adopted at once when auth and conf URLs are present; unlike getConfig, gwUrl is not
        // checked here.
        if (!TextUtils.isEmpty(lconfStr)) {
            needChangeLConf = true;
            LConfigInfo lConfigInfo = new Gson().fromJson(lconfStr, LConfigInfo.class);
            if (lConfigInfo == null || TextUtils.isEmpty(lConfigInfo.getAuthUrl()) || TextUtils.isEmpty(lConfigInfo.getConfUrl())) {

            } else {
                mH5HostSuffix = lConfigInfo.getH5HostSuffix();
            }
        }

        // Pre-resolves the auth host, and the config host when it differs, but only when both the
        // DNS and auth gateways are known and an RPC manager exists.
        if (!TextUtils.isEmpty(SERVER_DNS_GW) && !TextUtils.isEmpty(SERVER_AUTH_GW)  && GmuManager.getInstance().getRpcManager() != null) {
            Uri uriParse = Uri.parse(SERVER_AUTH_GW);
            if (uriParse != null) {
                GmuManager.getInstance().getRpcManager().preLoadDns(uriParse.getHost());
                if (!TextUtils.isEmpty(SERVER_CONFIG_GW) && !SERVER_CONFIG_GW.equals(SERVER_AUTH_GW)) {
                    Uri uriParseTemp = Uri.parse(SERVER_CONFIG_GW);
                    if (uriParseTemp != null) {
                        GmuManager.getInstance().getRpcManager().preLoadDns(uriParseTemp.getHost());
                    }
                }
            }
        }
    }

    /**
     * Decrypts the license at the given path and parses it as JSON. Any exception from either step
     * is logged and gives null.
     */
    @Override
    public JSONObject getLightLicense(String licensePath, Context context) {
        JSONObject joLicense = null;
        try {
            LogUtils.d("HSLight", "读取的LIGHT_LICENSE路径:" + licensePath);
            String decodeStr = EncryptUtils.decryptAES(licensePath, context);
            joLicense = new JSONObject(decodeStr);
        } catch (Exception e) {
            LogUtils.e("HSLight", e.getMessage());
        }
        if (joLicense == null) {
            LogUtils.e("HSLight", "LIGHT_LICENSE文件解析失败!");
        }
        return joLicense;
    }


    //不检测token有效性 请求网关接口
    private void requestUnCheck(final URL url, final String flag, final JSONObject params, final LightRequestCallback callback) {

        // Posts without checking the token first. When the reply's err_info contains the
        // token-expired marker, a new thread fetches a token and posts once more, handing the
        // original callback straight to post, so a second expiry is not retried. Other replies,
        // including null, go to the callback unchanged.
        post(url, flag, params, new LightRequestCallback() {
            @Override
            public void onResult(final JSONObject result) {
                if (result != null && result.has("err_info")) {
                    String error_info = result.optString("err_info");
                    if (!TextUtils.isEmpty(error_info) && error_info.contains("token过期")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LightRequestHelper.getInstance().syncGetToken("");
                                post(url, flag, params, callback);
                            }
                        }).start();
                        return;
                    }
                }
                callback.onResult(result);
            }
        });
    }

    //GET请求，token过期时重新获取token后重试
    private void getWithCheck(final URL url, final String flag, final JSONObject params, final LightRequestCallback callback) {
        get(url, flag, params, new LightRequestCallback() {
            @Override
            public void onResult(final JSONObject result) {
                // GET counterpart of requestUnCheck: a token-expired reply triggers one token
                // fetch on a new thread and one repeated GET with the original callback.
                if (result != null && result.has("err_info")) {
                    String error_info = result.optString("err_info");
                    if (!TextUtils.isEmpty(error_info) && error_info.contains("token过期")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LightRequestHelper.getInstance().syncGetToken("");
                                get(url, flag, params, callback);
                            }
                        }).start();
                        return;
                    }
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * Without an RPC manager nothing is sent and the callback is not invoked.
     */
    private void post(URL url, String server_flag, JSONObject params, LightRequestCallback callback) {
        if (GmuManager.getInstance().getRpcManager() != null)
            GmuManager.getInstance().getRpcManager().rpcPost(url, server_flag, params, callback);
    }


    /**
     * Blocking POST under mLock, sent with HttpURLConnection to the signed URL with 3-second
     * connect and read timeouts. A null URL gives err_no -1. A non-200 status gives error_no and
     * error_info from the status line. Any exception gives error_no -1 with its message.
     */
    private JSONObject syncRequest(URL serverurl, Map<String, String> headers, JSONObject params) {
        synchronized (mLock) {
            JSONObject result = null;
            if (serverurl == null) {
                result = new JSONObject();
                try {
                    result.put("err_no", "-1");
                    result.put("err_info", "url is null!");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }
            if (TextUtils.isEmpty(serverurl.toString())) {
                return null;
            }

            HttpURLConnection connection = null;
            try {

                String urlString;
                urlString = getSignatureUrl("POST", serverurl.toString(), "", params);

                // While the token is still valid, a token request is not sent and null is
                // returned.
                if (checkTokenValid() == UNCHECK_TOKEN && serverurl.toString().contains(API_DEFULT_GET_TOKEN)) {
                    return null;
                }

                URL url = new URL(urlString);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);

                connection.setReadTimeout(3000);
                connection.setConnectTimeout(3000);

                // 设置通用的请求属性
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("accept", "application/json");
                connection.setRequestProperty("charset", "UTF-8");
                if (headers != null && headers.size() > 0) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.connect();

                if (params != null) {
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    String param = new String(params.toString().getBytes(), "UTF-8");
                    out.write(param);

                    out.flush();
                    out.close();
                }
                // Only a 200 body is read. Its lines are joined without separators and parsed as
                // one JSON object.
                if (connection.getResponseCode() == 200) {
                    InputStream is = connection.getInputStream();

                    BufferedReader buffer = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuffer bs = new StringBuffer();
                    String l = null;
                    while ((l = buffer.readLine()) != null) {
                        bs.append(l);
                    }
                    String response = bs.toString();
                    result = new JSONObject(response);
                } else {
                    result = new JSONObject();
                    result.put("error_no", connection.getResponseCode());
                    result.put("error_info", connection.getResponseMessage());
                }
            } catch (Exception e) {
                result = new JSONObject();
                try {
                    result.put("error_no", -1);
                    result.put("error_info", e.getMessage());
                } catch (Exception e1) {
                    e.printStackTrace();

                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }

            }
            return result;
        }
    }

    /**
     * Blocking token fetch under mLock. It returns null without a request while the token is still
     * valid. Otherwise it posts appId, app version, udid, platform and grantType to
     * TOKEN_SERVERURL, stores a "data" object through setTokenConfig, and returns the raw
     * response.
     */
    @Override
    public JSONObject syncGetToken(final String grantType) {
        synchronized (mLock) {
            URL serverurl = null;
            JSONObject result = null;
            if (checkTokenValid() == UNCHECK_TOKEN) {
                return null;
            }


            JSONObject params = new JSONObject();
            try {
                params.put("appId", AppConfig.getAppId());
                // Unlike syncGetConfig, this uses the cached app version from getAppVersionNumber.
                params.put("appVersion", getAppVersionNumber());
                params.put("udid", getDeviceUUID());
                params.put("platform", "android");
                params.put("grantType", grantType);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(TOKEN_SERVERURL)) {
                    serverurl = new URL(TOKEN_SERVERURL);
                } else {
                    serverurl = new URL(DEFULT_SERVER + API_DEFULT_GET_TOKEN);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (GmuManager.getInstance().getRpcManager() != null)
                result = GmuManager.getInstance().getRpcManager().syncRequest4TokenAndConfig(serverurl, null, params);
            if (result != null && result.has("data")) {
                setTokenConfig(result.optJSONObject("data"));
            }
            return result;
        }
    }

    //使用默认签名密钥
    @Override
    public String getSignatureUrl(String urlMethod, String urlString, String server_flag, JSONObject body) {
        // Without an explicit secret, the secret is chosen from the URL and server flag.
        return getSignatureUrl(urlMethod, urlString, server_flag, body, null);
    }

    /**
     * Builds a signed URL. Existing query parameters are merged with a nonce, version 1.1, a
     * timestamp and app_key, their keys are sorted, and each pair is percent-encoded. The method
     * signs METHOD, path, body and parameters with HMAC-SHA1, then returns the base URL with the
     * parameters and Signature appended. Any exception, including a server flag with no bean on
     * the gateway path, makes it return null.
     */
    @Override
    public String getSignatureUrl(String urlMethod, String urlString, String server_flag, JSONObject body, String signAppSecret) {
        String signatureUrl = urlString;

        try {
            if (TextUtils.isEmpty(urlString)) {
                return null;
            }
            String signatureNonce = "" + NONCE_RANDOM.nextInt(10000000);
            String timeStamp = BaseTool.getTimeStamp();

            // For the config endpoint, app_key is the MD5 of appId, service version and device
            // UUID joined by hyphens. For every other URL it is the plain appId.
            String app_key = (urlString != null && urlString.contains(API_DEFULT_GET_CONFIG)) ? EncodingUtil.md5(AppConfig.getAppId() + "-" + AppConfig.getServiceAppVersion() + "-" + getDeviceUUID()) : AppConfig.getAppId();

            Map<String, String> params = getQueryMap(urlString);
            params.put("SignatureNonce", signatureNonce);
            params.put("SignatureVersion", "1.1");
            params.put("TimeStamp", timeStamp);
            params.put("app_key", app_key);

            Map<String, String> untreatedStringParam;
            untreatedStringParam = params;
            String[] keyArray = (String[]) untreatedStringParam.keySet().toArray(
                    new String[untreatedStringParam.keySet().size()]);

            // Sorting uses String order, which is case-sensitive, so upper-case letters come
            // first. Original keys b and a give SignatureNonce, SignatureVersion, TimeStamp, a,
            // app_key, b.
            keyArray = CollectionsSort(keyArray);
            String queryParameters = "";
            if (keyArray != null) {
                for (int i = 0; i < keyArray.length; i++) {
                    String key = keyArray[i];
                    if (queryParameters.equals("")) {
                        queryParameters = EncodingUtil.percentEncode(key) + "="
                                + EncodingUtil.percentEncode(params.get(key));
                    } else {
                        queryParameters = queryParameters + "&"
                                + EncodingUtil.percentEncode(key) + "="
                                + EncodingUtil.percentEncode(params.get(key));
                    }
                }
            }

            // Only the & and = separators are escaped for the string to sign. The returned URL
            // uses the unescaped queryParameters.
            String urlEncodeQueryParameters = queryParameters.replaceAll("&", "%26").replaceAll("=", "%3D");

            // The original query is dropped from the base because its parameters are already in
            // the sorted, signed set.
            String baseurl = urlString;
            if (urlString.contains("?")) {
                baseurl = urlString.substring(0, urlString.indexOf("?"));
            }
            URL serverurl = new URL(urlString);


            // Secret order: an explicit signAppSecret first, then APP_KEY for token URLs, then
            // LIGHT_TOKEN for config URLs. Any other URL uses the appsecret of the flag's bean, or
            // APP_KEY when that appsecret is empty.
            String randSalt = "";
            if (!TextUtils.isEmpty(signAppSecret)) {
                randSalt = signAppSecret;
            } else if (urlString != null && urlString.contains(API_DEFULT_GET_TOKEN)) {
                randSalt = APP_KEY;
            } else {//取本地token 或重新获取时返回的token
                if (urlString != null && urlString.contains(API_DEFULT_GET_CONFIG)) {
                    randSalt = LIGHT_TOKEN;
                } else {
                    if (TextUtils.isEmpty(gwBeanMap.get(server_flag).getAppsecret())) {
                        randSalt = APP_KEY;
                    } else {
                        randSalt = gwBeanMap.get(server_flag).getAppsecret();
                    }
                }
            }
            String signatureJson;

            if (body == null) {
                signatureJson = queryParameters + "&" + "Signature" + "="
                        + getSignatureJson(urlMethod, serverurl.getPath(), null, urlEncodeQueryParameters, randSalt);
            } else {
                signatureJson = queryParameters + "&" + "Signature" + "="
                        + getSignatureJson(urlMethod, serverurl.getPath(), body.toString(), urlEncodeQueryParameters, randSalt);
            }

            if (!TextUtils.isEmpty(signatureJson)) {
                signatureUrl = baseurl + "?" + signatureJson;
            }

        } catch (Exception e) {
            LogUtils.e(Tag, e.getMessage());
            return null;
        }
        return signatureUrl;
    }

    /**
     * Splits the part after the first "?" on & and =. Values are not URL-decoded, and a repeated
     * key keeps its last value. Examples: a=1 gives a to 1, flag gives flag to an empty value, and
     * u=x=y gives u to x=y.
     */
    private static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(query)) {
            int indexFirstOf = query.indexOf("?");
            if (indexFirstOf >= 0) {
                String[] params = query.substring(indexFirstOf + 1).split("&");
                for (String param : params) {
                    String[] p = param.split("=");
                    if (p.length == 2) {
                        map.put(p[0], p[1]);
                    } else if (p.length == 1) {
                        map.put(p[0], "");
                    } else if (p.length > 2) {
                        String temp = param.substring(param.indexOf("=") + 1, param.length());
                        map.put(p[0], temp);
                    }
                }
            }
        }
        return map;
    }

    //升序排列
    @Override
    public String[] CollectionsSort(String[] keyArray) {
        // Sorts into the given array itself and returns that same array, so the caller's array is
        // reordered too.
        List<String> list = new ArrayList<String>(keyArray.length);
        for (int i = 0; i < keyArray.length; i++) {
            list.add(keyArray[i]);
        }
        Collections.sort(list);
        list.toArray(keyArray);

        return keyArray;
    }

    /**
     * Copies params and adds appId, app version and udid, replacing caller values under the same
     * keys. A JSON failure, or a missing RPC manager, ends without invoking the callback.
     */
    @Override
    public void upload(final URL serverurl, final String filepath, String server_flag, JSONObject params, LightRequestCallback callback) {
        if (params == null) {
            params = new JSONObject();
        }
        JSONObject data = null;
        try {
            data = new JSONObject(params.toString());
            data.put("appId", AppConfig.getAppId());
            data.put("appVersion", LightRequestHelper.getAppVersionNumber());
            data.put("udid", getDeviceUUID());

            if (GmuManager.getInstance().getRpcManager() != null)
                GmuManager.getInstance().getRpcManager().rpcUpload(serverurl, filepath, server_flag, data, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Upload to a gateway path. It uses the same config-then-token order as request and resolves
     * the URL with getGSVUrl. A bean with an empty server gives a null callback.
     */
    public void upload(final String server_flag, final String gsv_url, final String filepath, JSONObject params, final LightRequestCallback callback) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            if (!isConfigUpdated()) {
                LightRequestHelper.this.getConfig(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject config) {
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            upload(serverurl, filepath, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else if (checkTokenValid() == GET_NEW_TOKEN) {
                mThreadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("");
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            upload(serverurl, filepath, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else if (checkTokenValid() == REFRESH_TOKEN) {
                mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("refresh_token");
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            upload(serverurl, filepath, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else {
                try {
                    URL serverurl = getGSVUrl(server_flag, gsv_url);
                    upload(serverurl, filepath, server_flag, reqparams, callback);
                } catch (MalformedURLException e) {
                    callback.onResult(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    /**
     * The URL is the bean's realUrl when set, otherwise server + gsv + path. A null bean returns
     * without a callback, a bad URL gives a null callback, and the bean's appsecret is passed for
     * the RPC download.
     */
    @Override
    public void download(final H5DownLoadBean h5DownLoadBean, String server_flag, JSONObject params, String filepath, LightRequestCallback callback) {
        if (h5DownLoadBean == null)
            return;
        URL serverurl = null;
        try {
            String url = (!TextUtils.isEmpty(h5DownLoadBean.getRealUrl())) ? h5DownLoadBean.getRealUrl() : h5DownLoadBean.getServer() + h5DownLoadBean.getGsv() + h5DownLoadBean.getPath();
            serverurl = new URL(url);
        } catch (Exception e) {
            callback.onResult(null);
            return;
        }

        String secret = h5DownLoadBean.getAppSecret();
        if (GmuManager.getInstance().getRpcManager() != null)
            GmuManager.getInstance().getRpcManager().rpcDownload(serverurl, secret, server_flag, params, filepath, callback);
    }

    /**
     * 过滤H5域名
     *
     * @param url
     * @return true 合法(白名单或者未设置白名单， false  不合法  阻止加载
     */
    public static boolean checkDomainValid(String url) {
        // The whitelist holds domains, so the host of the URL is looked up in it.
        // No whitelist allows everything, and an empty URL is always rejected.
        if (!TextUtils.isEmpty(url)) {
            if (H5_DOMAIN_WHITE_LIST != null) {
                // The host must match a list entry exactly and with the same case. There is no
                // suffix matching, so each sub-domain needs its own entry.
                boolean b = H5_DOMAIN_WHITE_LIST.contains(Uri.parse(url).getHost());
                return b;
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

    /**
     * Download wrapper with the same checks as request. After a config load, the download runs as
     * its own pool task rather than inside the config callback.
     */
    public void download(final String server_flag, final H5DownLoadBean h5DownLoadBean, final String filepath, JSONObject params, final LightRequestCallback callback) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            if (!isConfigUpdated()) {
                LightRequestHelper.this.getConfig(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject config) {
                        LightRequestHelper.this.mThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                download(h5DownLoadBean, server_flag, reqparams, filepath, callback);
                            }
                        });

                    }
                });
            } else if (checkTokenValid() == GET_NEW_TOKEN) {
                mThreadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("");
                        download(h5DownLoadBean, server_flag, reqparams, filepath, callback);

                    }
                });
            } else if (checkTokenValid() == REFRESH_TOKEN) {
                mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("refresh_token");
                        download(h5DownLoadBean, server_flag, reqparams, filepath, callback);
                    }
                });
            } else {
                download(h5DownLoadBean, server_flag, reqparams, filepath, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }


    /**
     * GET to a gateway path with the same config and token steps as request. A failure to copy
     * params does not call the callback.
     */
    public void requestGet(final String server_flag, final String gsv_url, JSONObject params, final LightRequestCallback callback) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            if (!isConfigUpdated()) {
                LightRequestHelper.this.getConfig(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject config) {
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            getWithCheck(serverurl, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            callback.onResult(null);
                        }
                    }
                });
            } else if (checkTokenValid() == GET_NEW_TOKEN) {
                mThreadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("");
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            getWithCheck(serverurl, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            callback.onResult(null);
                        }
                    }
                });
            } else if (checkTokenValid() == REFRESH_TOKEN) {
                mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh and valid-token branches call plain get, so a token-expired
                        // reply reaches the callback without a retry. The other two branches go
                        // through getWithCheck.
                        LightRequestHelper.this.getInstance().syncGetToken("refresh_token");
                        try {
                            URL serverurl = getGSVUrl(server_flag, gsv_url);
                            get(serverurl, server_flag, reqparams, callback);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            callback.onResult(null);
                        }
                    }
                });
            } else {
                try {
                    URL serverurl = getGSVUrl(server_flag, gsv_url);
                    get(serverurl, server_flag, reqparams, callback);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onResult(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an RPC manager nothing is sent and the callback is not invoked.
     */
    private void get(URL url, String server_flag, JSONObject params, LightRequestCallback callback) {
        if (GmuManager.getInstance().getRpcManager() != null)
            GmuManager.getInstance().getRpcManager().rpcGet(url, server_flag, params, callback);
    }

    /**
     * An empty service version is not cached, so it is asked for again on the next call.
     */
    private static String getAppVersionNumber() {
        if (TextUtils.isEmpty(APP_VERSION)) {
            APP_VERSION = AppConfig.getServiceAppVersion();
        }
        return APP_VERSION;
    }

    /**
     * Builds the string to sign: the method in upper case, the percent-encoded path, the body and
     * then the escaped query, joined by &. The method in the string is upper-cased, but the body
     * is added only when urlMethod equals "POST" exactly. The secret gets "&" appended before
     * HMAC-SHA1.
     */
    @Override
    public String getSignatureJson(String urlMethod, String methodPath, String bodyString, String sourceQueryParameters, String signatureSecret) {
        if (urlMethod == null) {
            urlMethod = "POST";
        }
        String signature = "";
        StringBuffer bodystringBuffer = new StringBuffer();
        bodystringBuffer.append(urlMethod.toUpperCase());
        bodystringBuffer.append("&");
        bodystringBuffer.append(EncodingUtil.percentEncode(methodPath));
        // Example: POST with body B on path P gives "POST&" + enc(P) + "&B&" + query. A GET, or a
        // POST with a null body, gives "GET&" + enc(P) + "&" + query.
        if (urlMethod.equals("POST") && bodyString != null) {
            bodystringBuffer.append("&");
            bodystringBuffer.append(bodyString);
            bodystringBuffer.append("&");
        } else {
            bodystringBuffer.append("&");
        }
        bodystringBuffer.append(sourceQueryParameters);
        LogUtils.d(Tag, "sign content: " + bodystringBuffer.toString());
        String secret = signatureSecret + "&";
        signature = EncryptUtils.hmacSHA1(bodystringBuffer.toString(), secret);

        LogUtils.d(Tag, "sign: " + signature);

        return signature;
    }


    public String getAppKey() {
        return APP_KEY;
    }

    public String getLightId() {
        return LIGHT_ID;
    }

    public String getLicenseAppId() {
        return mLicenseAppId;
    }

    /**
     * Returns the same static lock that guards configuration and token work here.
     */
    @Override
    public Object getmLock() {
        return mLock;
    }

    /**
     * Joins the flag's server, gsv and the relative path. For example, server S, gsv /g and path
     * /build/version give S/g/build/version. A missing bean or an empty server throws
     * MalformedURLException, which the callers turn into a null callback.
     */
    private URL getGSVUrl(String server_flag, String gsv_url) throws MalformedURLException {
        GwBean gwBean = gwBeanMap.get(server_flag);
        URL serverurl = null;
        if (gwBean != null) {
            String basurl = gwBean.getServer();
            String gsv = gwBean.getGsv();
            if (!TextUtils.isEmpty(basurl)) {
                serverurl = new URL(basurl + gsv + gsv_url);
            } else {
                throw new MalformedURLException();
            }
        } else {
            throw new MalformedURLException();
        }
        return serverurl;
    }

    /**
     * Same control flow as download(String, ...), but the transfer goes through rpcHttpDownload.
     */
    public void httpDownload(final String server_flag, final H5DownLoadBean h5DownLoadBean, final String filepath, JSONObject params, final LightRequestCallback callback) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            if (!isConfigUpdated()) {
                LightRequestHelper.this.getConfig(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject config) {
                        LightRequestHelper.this.mThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                httpDownload(h5DownLoadBean, server_flag, reqparams, filepath, callback);
                            }
                        });

                    }
                });
            } else if (checkTokenValid() == GET_NEW_TOKEN) {
                mThreadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("");
                        httpDownload(h5DownLoadBean, server_flag, reqparams, filepath, callback);

                    }
                });
            } else if (checkTokenValid() == REFRESH_TOKEN) {
                mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        LightRequestHelper.this.getInstance().syncGetToken("refresh_token");
                        httpDownload(h5DownLoadBean, server_flag, reqparams, filepath, callback);
                    }
                });
            } else {
                httpDownload(h5DownLoadBean, server_flag, reqparams, filepath, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    /**
     * URL and secret come from the bean as in download. A null bean returns without a callback, a
     * bad URL gives a null callback, and nothing is sent without an RPC manager.
     */
    private void httpDownload(H5DownLoadBean h5DownLoadBean, String server_flag, JSONObject params, String filepath, LightRequestCallback callback) {
        if (h5DownLoadBean == null)
            return;
        URL serverurl = null;
        try {
            String url = (!TextUtils.isEmpty(h5DownLoadBean.getRealUrl())) ? h5DownLoadBean.getRealUrl() : h5DownLoadBean.getServer() + h5DownLoadBean.getGsv() + h5DownLoadBean.getPath();
            serverurl = new URL(url);
        } catch (Exception e) {
            callback.onResult(null);
            return;
        }

        String secret = h5DownLoadBean.getAppSecret();
        if (GmuManager.getInstance().getRpcManager() != null) {
            GmuManager.getInstance().getRpcManager().rpcHttpDownload(serverurl, secret, server_flag, params, filepath, callback);
        }

    }

    /**
     * Only error_no 401 is parsed; every other reply gives null. The last character of error_info
     * is dropped before JSON parsing. In the "data" array later entries overwrite earlier ones, so
     * the last entry with error_no decides, and -3 there triggers the token retry in
     * syncGetConfig. Unparsable info leaves all fields at 0 or null.
     */
    private ErrorInfo parseErrorInfo(JSONObject jsonObject) {
        if (jsonObject.optInt("error_no") == 401) {
            ErrorInfo errorInfo = new ErrorInfo();
            JSONObject object = null;
            String error_info = jsonObject.optString("error_info");//其中error_info中是{},[]修改成json并正常解析
            if (!TextUtils.isEmpty(error_info)) {
                String errinfo = error_info.substring(0, error_info.length() - 1);
                try {
                    object = new JSONObject(errinfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (object != null) {
                JSONArray jsonArray = object.optJSONArray("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                        if (jsonObject1 != null && jsonObject1.has("error_no"))
                            errorInfo.no = jsonObject1.optInt("error_no");
                        if (jsonObject1 != null && jsonObject1.has("error_code"))
                            errorInfo.code = jsonObject1.optInt("error_code");
                        if (jsonObject1 != null && jsonObject1.has("error_info"))
                            errorInfo.info = jsonObject1.optString("error_info");
                    }
                }
            }
            return errorInfo;
        } else {
            return null;
        }
    }

    /**
     * Order matters: the license sets base gateways and APP_KEY before initConfig overlays saved
     * values and restores the token, and the pool exists before any asynchronous entry point
     * submits work.
     */
    private LightRequestHelper() {
        loadLightLicense(GmuManager.getInstance().getContext());
        initConfig(GmuManager.getInstance().getContext());
        mThreadPool = new HSThreadPool();
    }

    /**
     * Error details from a 401 reply. Fields left unset stay 0 or null.
     */
    private class ErrorInfo {
        public int no;
        public int code;
        public String info;

    }

    /**
     * Holds a response object together with a callback.
     */
    private class TaskResult {
        public JSONObject result;
        public LightRequestCallback callback;

    }

    /**
     * The getters below return relative API paths, in the form getGSVUrl takes as gsv_url.
     */
    public static String getAPI_NOTICE_JSON() {
        return API_NOTICE_JSON;
    }
    public static String getApiDefultGetToken() {
        return API_DEFULT_GET_TOKEN;
    }

    public static String getApiFlowManifest() {
        return API_FLOW_MANIFEST;
    }

    public static String getFuctionApppkgList() {
        return FUCTION_APPPKG_LIST;
    }

    public static String getFuctionAppconfig() {
        return FUCTION_APPCONFIG;
    }

    public static String getFuctionApppkg() {
        return FUCTION_APPPKG;
    }

    public static String getFuctionVersion() {
        return FUCTION_VERSION;
    }

    public static String getFunctionGetLogTask() {
        return FUNCTION_GET_LOG_TASK;
    }

    public static String getFunctionSaveLogList() {
        return FUNCTION_SAVE_LOG_LIST;
    }

    public static String getFunctionUploadLog() {
        return FUNCTION_UPLOAD_LOG;
    }

    /**
     * 上传图片接口地址
     *
     * @return
     */
    public static String getUploadImageUrl() {
        return UPLOAD_IMAGE_URL;
    }


    public static final String UPLOAD_IMAGE_URL = "/file/light/image";


    public static String getUploadFeedbackUrl() {
        return UPLOAD_FEEDBACK_URL;
    }

    public static final String UPLOAD_FEEDBACK_URL = "/suggestion/create_suggestion.json";


    private static final String API_NOTICE_JSON = "/notice/notice.json";
    private static final String API_FLOW_MANIFEST = "/flow/manifest";//  分流

    private static final String FUCTION_APPPKG_LIST = "/build/apppkg/list";
    private static final String FUCTION_APPCONFIG = "/fetch/appconf";
    private static final String FUCTION_APPPKG = "/build/apppkg";
    private static final String FUCTION_VERSION = "/build/version";

    private static final String FUNCTION_GET_LOG_TASK = "/logpull/get_log_task";
    private static final String FUNCTION_SAVE_LOG_LIST = "/logpull/save_log_list";
    private static final String FUNCTION_UPLOAD_LOG = "/logpull/upload_log";
}
