package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellebex.gmubase.Interface.ILiveUpdateManager;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.LiveUpdateManager;
import com.wellebex.servicegmu.OfflineUpdateManager;
import com.wellebex.servicegmu.RpcManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * GMU模块管理：每个gmu是assets/gmu/&lt;name&gt;.gmu的一个JSON文件，首次启动时拷贝到沙盒
 */
public class GmuManager {

    private static final String TAG = "GmuManager";
    private static final String GMU_DIR = "gmu";

    private static GmuManager sInstance;
    private Context mContext;

    public static synchronized GmuManager getInstance() {
        if (sInstance == null) {
            sInstance = new GmuManager();
        }
        return sInstance;
    }

    /**
     * 保存应用Context，并把assets下的gmu文件拷贝到沙盒（沙盒中已有的不覆盖）
     */
    public void init(Context context) {
        // Only the application context is kept, so this singleton never holds an Activity.
        mContext = context.getApplicationContext();
        // Sets the sandbox paths before any gmu file is copied.
        AppConfig.init(mContext);
        try {
            String[] names = mContext.getAssets().list(GMU_DIR);
            if (names != null) {
                for (String name : names) {
                    File target = GmuUtils.getSandBoxFile(GMU_DIR + "/" + name);
                    // Files already in the sandbox are never overwritten. Configs replaced later
                    // (e.g. by reloadGMU) survive restarts, and a newer asset copy does not
                    // replace them.
                    if (name.endsWith(".gmu") && !target.exists()) {
                        InputStream in = mContext.getAssets().open(GMU_DIR + "/" + name);
                        GmuUtils.writeStreamToFile(in, target);
                    }
                }
            }
        } catch (Exception e) {
            // One failure stops copying the remaining files, but init still goes on to initClient.
            LogUtils.e(TAG, "copy gmu files failed: " + e);
        }
        RpcManager.initClient(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @param gmuName gmu名称
     * @return gmu文件的内容，没有该gmu或格式错误时为null
     */
    public JSONObject loadGmuConfig(String gmuName) {
        // The sandbox file is "<gmu dir>/<gmuName>.gmu".
        File file = GmuUtils.getSandBoxFile(GMU_DIR + "/" + gmuName + ".gmu");
        if (!file.exists()) {
            return null;
        }
        try {
            // Both a read failure and malformed JSON return null.
            return new JSONObject(GmuUtils.readFileFromStorage(mContext, file.getAbsolutePath()));
        } catch (Exception e) {
            LogUtils.e(TAG, "bad gmu file " + file + ": " + e);
            return null;
        }
    }

    /**
     * @param gmuUrl "gmu://name?k=v"，查询参数并入inputParams
     * @return gmu配置，没有该gmu时为null
     */
    public GmuConfig parseGmuConfig(String gmuUrl) {
        return parseGmuUrl(gmuUrl, null);
    }

    /**
     * @param params 在查询参数之后并入inputParams，可为null
     */
    private GmuConfig parseGmuUrl(String gmuUrl, JSONObject params) {
        if (gmuUrl == null || !gmuUrl.startsWith("gmu://")) {
            return null;
        }
        Uri uri = Uri.parse(gmuUrl);
        JSONObject merged = new JSONObject();
        try {
            // Values are decoded strings; for a repeated key only the first value is kept.
            for (String key : uri.getQueryParameterNames()) {
                merged.put(key, uri.getQueryParameter(key));
            }
            // startPage是不编码地拼在最后、自带查询或片段(?或#，可含&)的URL时：取"startPage="之后的全部
            int startPage = gmuUrl.indexOf("startPage=");
            String rest = startPage > 0 ? gmuUrl.substring(startPage + "startPage=".length()) : "";
            // Without '?' or '#' the decoded query value is kept.
            if (rest.indexOf('?') >= 0 || rest.indexOf('#') >= 0) {
                merged.put("startPage", rest);
            }
            // params are merged last, so they override query values, startPage included.
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        // The host is the gmu name. pageUrl is null because startPage is already in merged.
        return parseGmuConfig(uri.getHost(), null, merged);
    }

    /**
     * @param gmuName gmu名称
     * @param pageUrl 要打开的页面，非空时作为inputParams的startPage
     * @param params  并入inputParams的参数，可为null
     * @return gmu配置，没有该gmu时为null
     */
    public GmuConfig parseGmuConfig(String gmuName, String pageUrl, JSONObject params) {
        JSONObject gmu = loadGmuConfig(gmuName);
        if (gmu == null) {
            return null;
        }
        try {
            // The name always comes from the argument and overrides any "name" in the file.
            gmu.put("name", gmuName);
            // inputParams is created when missing, so configs built here always have it; startGmu
            // depends on that.
            JSONObject inputParams = gmu.optJSONObject("inputParams");
            if (inputParams == null) {
                inputParams = new JSONObject();
                gmu.put("inputParams", inputParams);
            }
            if (pageUrl != null && pageUrl.length() > 0) {
                // Set before params are merged, so a startPage in params wins over pageUrl.
                inputParams.put("startPage", pageUrl);
            }
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    inputParams.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return new GmuConfig(gmu);
    }

    public GmuConfig getMainGmuConfig() {
        return parseGmuConfig("gmu://main");
    }

    public int openGmu(Context context, String gmuUrl) {
        return openGmu(context, gmuUrl, null, null);
    }

    /**
     * @return 0打开成功，-2无法打开（没有该gmu或其页面）
     */
    public int openGmu(Context context, String gmuUrl, JSONObject params, Bundle options) {
        return startGmu(context, parseGmuUrl(gmuUrl, params), options);
    }

    public int openGmu(Context context, String gmuName, String pageUrl, JSONObject params, Bundle options) {
        return startGmu(context, parseGmuConfig(gmuName, pageUrl, params), options);
    }

    /**
     * 启动gmu的页面：Activity直接启动；Fragment放进template.xml的fragment_wrapper中。
     * options并入Intent的extras，其中bundle_key_request_result_code为请求码时以startActivityForResult启动
     */
    private int startGmu(Context context, GmuConfig config, Bundle options) {
        // -2 covers a null context as well as a gmu that could not be loaded or parsed.
        if (context == null || config == null) {
            return -2;
        }
        TemplateParser templates = HybridCore.getInstance().getTemplateParser();
        TemplateItem template = templates.getTemplate(config.getPage());
        // A template name maps to its class; otherwise page is taken as a class name directly.
        String className = template != null ? template.getClassname() : config.getPage();
        Intent intent = new Intent();
        try {
            Class<?> clazz = Class.forName(className);
            // A Fragment cannot be started by itself. The "fragment_wrapper" template's activity
            // hosts it and gets the class name from the extra. A missing wrapper template ends in
            // the catch with -2.
            if (Fragment.class.isAssignableFrom(clazz)) {
                intent.setClassName(context, templates.getTemplate("fragment_wrapper").getClassname());
                intent.putExtra("bundle_key_fragment_class", className);
            } else {
                intent.setClass(context, clazz);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "can't open gmu " + config.getName() + ": " + e);
            return -2;
        }
        if (template != null) {
            // Extras are layered: template bundle, then config and arguments, then options. A
            // later layer overrides the same key.
            intent.putExtras(template.getBundle());
        }
        intent.putExtra("bundle_key_gmu_config", config);
        intent.putExtra("hl_key_argument", config.getInputParams().toString());
        if (options != null) {
            intent.putExtras(options);
        }
        // A request code is used only with an Activity context; otherwise the page starts without
        // a result.
        if (context instanceof Activity && options != null && options.containsKey("bundle_key_request_result_code")) {
            ((Activity) context).startActivityForResult(intent, options.getInt("bundle_key_request_result_code"));
        } else {
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return 0;
    }

    /**
     * @return 网关请求的传输层，由init创建
     */
    public IRpcMananger getRpcManager() {
        return RpcManager.getInstance();
    }

    /**
     * @return 离线包和GMU配置包的更新
     */
    public IOfflineUpdateManager getOfflineUpdateManager() {
        return OfflineUpdateManager.getInstance();
    }

    /**
     * 启用已下载的GMU配置包：切换配置后关闭所有页面，重新打开main
     */
    public void restartOfflineGMU() {
        // The new configuration is switched in before pages are cleared, so the reopened main
        // reads it.
        getOfflineUpdateManager().checkLocalConfigUpdate();
        HybridCore.getInstance().getPageManager().clearAllPages();
        // mContext is the application context, so startGmu adds FLAG_ACTIVITY_NEW_TASK.
        openGmu(mContext, "gmu://main");
    }

    /**
     * @return 框架版本
     */
    public String getGMUVersion() {
        return ModuleVersion.version;
    }

    /**
     * @return 应用正在预览(由预览模块设置，本构建没有该模块)
     */
    public boolean getPreviewStatus() {
        return mPreviewStatus;
    }

    private boolean mPreviewStatus;

    /**
     * @return 应用升级(APK)管理
     */
    public ILiveUpdateManager getLiveUpdateManager() {
        return LiveUpdateManager.getInstance();
    }

    /**
     * @return 沙盒中gmu文件所在的目录，以"/"结尾
     */
    public String getGmuFilePath() {
        return GmuUtils.getSandBoxFile(GMU_DIR).getAbsolutePath() + "/";
    }

    /** 宿主按gmu名称登记的回调 */
    private final HashMap<String, Object> mGmuCallbacks = new HashMap<>();

    /**
     * @return 该gmu登记的回调，没有时为null
     */
    public Object getGMUCallback(String gmuName) {
        return mGmuCallbacks.get(gmuName);
    }

    /**
     * 切换语言：用assets下gmuDir目录（gmu为默认语言，gmu-en等为其他语言）中的gmu文件替换沙盒中的gmu文件
     *
     * @return 替换成功为true，该目录没有gmu文件时为false
     */
    public boolean reloadGMU(String gmuDir) {
        boolean reloaded = false;
        try {
            // Unlike init, this overwrites files already in the sandbox.
            String[] names = mContext.getAssets().list(gmuDir);
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].endsWith(".gmu")) {
                    InputStream in = mContext.getAssets().open(gmuDir + "/" + names[i]);
                    GmuUtils.writeStreamToFile(in, GmuUtils.getSandBoxFile(GMU_DIR + "/" + names[i]));
                    reloaded = true;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "reload gmu files from " + gmuDir + " failed: " + e);
            // A failure partway returns false even though earlier files may already be replaced.
            return false;
        }
        // False when the directory holds no ".gmu" file.
        return reloaded;
    }
}
