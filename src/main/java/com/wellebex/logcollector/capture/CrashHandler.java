/*
 * Installs itself as the process-wide default uncaught-exception handler, and on a crash builds a
 * JSON record of app, device and user details. It stores that record and the stack trace text
 * through LogFileStorage, then hands the crash to whichever handler was installed before. Values
 * that stay fixed for the process are read once in the constructor, while the per-crash values are
 * refreshed each time. Entries in LogCollector.getMap() override the device-derived UDID, firmware
 * version and user fields. getInstance must run before init, and the public fomatCrashInfo(type,
 * crashTime) builds the same record for other event types from the cached values.
 */
package com.wellebex.logcollector.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.logcollector.LogCollector;
import com.wellebex.logcollector.utils.Encrypt3Des;
import com.wellebex.logcollector.utils.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings(value = {"unchecked"})
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getName();
    private static final String CHARSET = "UTF-8";
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;
    // Created lazily by getInstance and shared afterwards.
    private static CrashHandler sInstance;
    private JSONObject jsonObject;
    private String UserName;
    private String UserID;
    private String AppName;
    private String Platform;
    private String BuildNo;
    private String startTime;
    private String Model;
    private String Brand;
    private String SysInfo;
    private String AppVersion;
    private String AppID;
    private String FWVersion;
    private JSONArray Components;
    private String UDID;
    private String CPU;
    private String IMEI;
    // Set on each crash and used as the name under which both saved files are stored.
    private String CrashTime;
    private String Channel;

    // User name and id come from decrypted config and may be empty here; they are re-read at
    // formatting time when still empty.
    private CrashHandler(Context context) {
        mContext = context.getApplicationContext();
        UserName = getStringConfig("user.nickname");
        UserID = getStringConfig("user.uid");
        Platform = "android";
        BuildNo = Utility.getVersionCode(mContext);
        // Defaults to an empty string when the "gmu" preferences have no start time.
        startTime = mContext.getSharedPreferences("gmu", Context.MODE_PRIVATE).getString("startTime", "");
        Model = Utility.getSystemModel();
        Brand = Utility.getBrand();
        SysInfo = Utility.getSystemVersion();
        AppVersion = Utility.getVersionName(mContext);
        AppID = mContext.getPackageName();
        CPU = Utility.getCpuName();
        Channel = Utility.getMetaDataByKey(mContext, "MARKET_ID");
    }

    // Returns null for a null context; once created, the first instance is returned whatever
    // context is passed later.
    public static CrashHandler getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new CrashHandler(context);
        }
        return sInstance;
    }

    // The previous default handler is kept so crashes can be forwarded to it. Nothing is installed
    // unless Utility.hasPermission returns true.
    public void init() {
        if (mContext != null) {
            boolean permission = Utility.hasPermission(mContext);
            if (permission) {
                //设置该CrashHandler为程序的默认处理器
                mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while collecting is caught here, so forwarding to the previous handler still
        // runs.
        try {
            ex.printStackTrace();
            //收集设备参数信息
            handleException(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no previous handler, the crash ends after local logging.
        if (mDefaultCrashHandler != null && ex != null)
            mDefaultCrashHandler.uncaughtException(thread, ex);
    }

    /**
     * 自定义错误处理,收集错误信息
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        // A null throwable saves nothing and reports false.
        if (ex == null) {
            return false;
        }
        // This call sets CrashTime, so it must come before the two saves that use it as the file
        // name.
        JSONObject jo = fomatCrashInfo(ex);
        LogFileStorage instance = LogFileStorage.getInstance(mContext);
        // The JSON record goes through saveLogFile2Internal, and the plain stack trace goes
        // through saveLogFile, both under the same CrashTime.
        instance.saveLogFile2Internal(CrashTime, jo);

        // The stack trace is rendered into a string via a StringWriter-backed PrintWriter.
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        String strCrashLog = info.toString();
        printWriter.close();
        LogFileStorage.getInstance(mContext).saveLogFile(CrashTime, strCrashLog);
        return true;
    }


    @SuppressLint(value = {"MissingPermission"})
    private JSONObject fomatCrashInfo(Throwable ex) {
        jsonObject = new JSONObject();
        // Milliseconds are stored as a decimal string and parsed back to a long for "crashTime"
        // below.
        CrashTime = System.currentTimeMillis() + "";
        AppName = Utility.getAppName(mContext);
        Components = Utility.getComponents(mContext);
        UDID = Utility.getUDID(mContext);
        FWVersion = Utility.getFWVersion();
        IMEI = Utility.getIMEI(mContext);
        // Map values override what Utility returned and are cast to String, so the map must hold
        // strings for these keys.
        if (LogCollector.getMap().containsKey("UDID")) {
            UDID = (String) LogCollector.getMap().get("UDID");
        }
        if (LogCollector.getMap().containsKey("FWVersion")) {
            FWVersion = (String) LogCollector.getMap().get("FWVersion");
        }
        if (LogCollector.getMap().containsKey("UserName")) {
            UserName = (String) LogCollector.getMap().get("UserName");
        }
        if (LogCollector.getMap().containsKey("UserID")) {
            UserID = (String) LogCollector.getMap().get("UserID");
        }
        // Keys are added in order, and the first exception stops the rest. For example, an empty
        // startTime makes Long.parseLong throw, so "startTime" and every key after it are missing
        // from the returned object.
        try {
            // A version code of "12" is stored as the number 12. A non-numeric value throws, and
            // the object is returned empty.
            jsonObject.put("buildNo", Integer.parseInt(BuildNo));
            jsonObject.put("appName", AppName);
            jsonObject.put("model", Model);
            jsonObject.put("brand", Brand);
            jsonObject.put("sysInfo", SysInfo);
            jsonObject.put("startTime", Long.parseLong(startTime));
            jsonObject.put("crashTime", Long.parseLong(CrashTime));
            jsonObject.put("appVersion", AppVersion);
            jsonObject.put("appId", AppID);
            jsonObject.put("fwVersion", FWVersion);
            jsonObject.put("components", Components);
            jsonObject.put("udid", UDID);
            jsonObject.put("cpu", CPU);
            jsonObject.put("imei", IMEI);
            jsonObject.put("channel", Channel);
            jsonObject.put("platform", Platform);
            // Retries the encrypted config when neither the constructor nor the map supplied a
            // name.
            if (TextUtils.isEmpty(UserName)) {
                UserName = getStringConfig("user.nickname");
            }
            jsonObject.put("userName", UserName);
            if (TextUtils.isEmpty(UserID)) {
                UserID = getStringConfig("user.uid");
            }
            jsonObject.put("userId", UserID);
            // Always written as an empty string in this record.
            jsonObject.put("crashFile", "");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * 方法：生成崩溃\卡顿数据
     *
     * @return crashinfo
     */
    @SuppressLint(value = {"MissingPermission"})
    public JSONObject fomatCrashInfo(String type, String crashTime) {
        // Reuses values cached by an earlier crash or call, and only queries Utility when the
        // cached value is empty or null.
        AppName = TextUtils.isEmpty(AppName) ? Utility.getAppName(mContext) : AppName;
        Components = Components == null ? Utility.getComponents(mContext) : Components;
        UDID = TextUtils.isEmpty(UDID) ? Utility.getUDID(mContext) : UDID;
        FWVersion = TextUtils.isEmpty(FWVersion) ? Utility.getFWVersion() : FWVersion;
        IMEI = TextUtils.isEmpty(IMEI) ? Utility.getIMEI(mContext) : IMEI;
        // A fresh local object, so the jsonObject field from crash handling is left unchanged.
        JSONObject jo = new JSONObject();
        if (LogCollector.getMap().containsKey("UDID")) {
            UDID = (String) LogCollector.getMap().get("UDID");
        }
        if (LogCollector.getMap().containsKey("FWVersion")) {
            FWVersion = (String) LogCollector.getMap().get("FWVersion");
        }
        if (LogCollector.getMap().containsKey("UserName")) {
            UserName = (String) LogCollector.getMap().get("UserName");
        }
        if (LogCollector.getMap().containsKey("UserID")) {
            UserID = (String) LogCollector.getMap().get("UserID");
        }
        try {
            // Put first, so the type is present even if a later parse fails.
            jo.put("crashType", type);
            jo.put("buildNo", Integer.parseInt(BuildNo));
            jo.put("appName", AppName);
            jo.put("model", Model);
            jo.put("brand", Brand);
            jo.put("sysInfo", SysInfo);
            jo.put("startTime", Long.parseLong(startTime));
            // The caller's crashTime must be a decimal millisecond string. Otherwise this key and
            // all later ones are omitted.
            jo.put("crashTime", Long.parseLong(crashTime));
            jo.put("appVersion", AppVersion);
            jo.put("appId", AppID);
            jo.put("fwVersion", FWVersion);
            jo.put("components", Components);
            jo.put("udid", UDID);
            jo.put("cpu", CPU);
            jo.put("imei", IMEI);
            jo.put("channel", Channel);
            jo.put("platform", Platform);
            if (TextUtils.isEmpty(UserName)) {
                UserName = getStringConfig("user.nickname");
            }
            jo.put("userName", UserName);
            if (TextUtils.isEmpty(UserID)) {
                UserID = getStringConfig("user.uid");
            }
            jo.put("userId", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    // Returns "" for an empty key, for any exception while reading or decrypting, or when
    // decryption yields nothing.
    public String getStringConfig(String key) {
        String str = "";

        if (TextUtils.isEmpty(key)) {
            return str;
        } else {
            try {
                //读取配置文件，获取用户信息
                String keyString = "YOUR_3DES_KEY";
                // The stored value is encrypted and defaults to "" when the key is absent from
                // "hybrid-config".
                str = mContext.getSharedPreferences("hybrid-config", Context.MODE_PRIVATE).getString(key, "");
                str = Encrypt3Des.decrypt(str, keyString);

                // TextUtils.isEmpty is also true for null, so a null result from decrypt becomes
                // "".
                if (TextUtils.isEmpty(str)) {
                    str = "";
                }
                return str;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
