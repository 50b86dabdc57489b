/*
 * Checks a remote version record for this app and, depending on how the installed version compares
 * with it, either prompts for an update or reports back to a registered callback.
 * checkApplicationVersion builds the query URL and fetches JSON on a new thread. mHandler then
 * receives the JSON and passes its "data" object to onApplicationVersionResponse. That method
 * shows a forced or an optional update dialog and records the choice under "updateType" in shared
 * preferences. Results reach IOnlineUpdateCallback as 0 or -13, so setOnlineUpdateCallback must be
 * called before a check is started.
 */
package com.wellebex.servicegmu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wellebex.gmubase.Interface.IOnlineUpdateManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.ServiceManager;
import com.wellebex.gmubase.network.HttpManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.UpdateUtil;
import com.wellebex.onlineupdate.CustomLoadDialog;
import com.wellebex.onlineupdate.IOnlineUpdateCallback;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类描述：升级管理类
 */
public class OnlineUpdateManager implements IOnlineUpdateManager{
    /**
     * Created lazily by getInstance, so mHandler is built on whichever thread makes that first
     * call.
     */
    private static OnlineUpdateManager mInstance;
    private static final String TAG = OnlineUpdateManager.class.getSimpleName();
    /**
     * Held weakly so this long-lived singleton does not keep the Activity from being garbage
     * collected; every dialog, toast and download below reads it through get().
     */
    private WeakReference<Activity> mActivityRef;
    private IOnlineUpdateCallback mOnlineUpdateCallback;

    /**
     * Synchronized so that concurrent first calls still produce a single instance.
     */
    public static synchronized OnlineUpdateManager getInstance() {
        if(mInstance == null) {
            mInstance = new OnlineUpdateManager();
        }

        return mInstance;
    }

    /**
     * Returns at once after logging an error if no callback is registered. Otherwise it stores the
     * activity, builds the version URL and starts one background thread per call to fetch it.
     */
    @Override
    public void checkApplicationVersion(Activity activity) {
        if(mOnlineUpdateCallback == null){
            LogUtils.e(TAG,"Please set the callback.");
        }else{
            mActivityRef = new WeakReference<Activity>(activity);
            String app_id = AppConfig.getAppId();
            // The default endpoint is this resource host followed by the fixed version.json path.
            String sAppVertionUrl = mActivityRef.get().getResources().getString(R.string.hscloudServerHost);
            String sLightAppidPramsString = sAppVertionUrl + "/data/flatservice/nativeapp/version.json";
            String lightAppid = mActivityRef.get().getResources().getString(R.string.lightAppid);
            // A non-empty "updateUrl" from ServiceManager replaces the host and path entirely, and
            // the same query string is appended to either base.
            String temPeek = ServiceManager.getInstance().getUrl("updateUrl",activity.getBaseContext());
            if(!TextUtils.isEmpty(temPeek)){
                sLightAppidPramsString = temPeek;
                // The result looks like "<base>?app_id=<AppConfig
                // id>&platform=android&light_appid=<lightAppid resource>".
                sLightAppidPramsString = sLightAppidPramsString + "?app_id=" + app_id + "&platform=android&light_appid="+lightAppid;
            }else{
                sLightAppidPramsString = sLightAppidPramsString +"?app_id="+app_id+"&platform=android&light_appid="+lightAppid;
            }
            final String finalUrl = sLightAppidPramsString;
            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    try {
                        // The network call blocks, so it runs off the calling thread, and the
                        // parsed JSON is handed over as the message object.
                        JSONObject result = (JSONObject)HttpManager.syncGet(finalUrl);
                        Message msg = mHandler.obtainMessage();
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On this failure path the callback receives -13 directly on the worker
                        // thread, not through mHandler.
                        if(null != mOnlineUpdateCallback)
                            mOnlineUpdateCallback.onOnlineUpdateResult(-13);
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Built with no explicit Looper, so it delivers messages on the looper of the thread that
     * constructed the singleton.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            LogUtils.d(TAG,"checkApplicationVersion resp");
            // A null result from syncGet fails this instanceof test and is reported as -13 by the
            // else branch.
            if(msg.obj instanceof JSONObject) {
                JSONObject retObj = (JSONObject) msg.obj;
                if (retObj == null){
                    if(mOnlineUpdateCallback != null) {
                        mOnlineUpdateCallback.onOnlineUpdateResult(-13);
                    }
                }
                else {
                    try {
                        // An "err_no" of -1 ends the check with result 0 and shows no dialog.
                        if (retObj.has("err_no") && retObj.getInt("err_no") == -1) {
                            if(mOnlineUpdateCallback != null) {
                                mOnlineUpdateCallback.onOnlineUpdateResult(0);
                            }
                        } else {
                            // Any other response must carry a "data" object. If it is missing,
                            // getJSONObject throws, and the catch below reports -13.
                            onApplicationVersionResponse(retObj.getJSONObject("data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(mOnlineUpdateCallback != null) {
                            mOnlineUpdateCallback.onOnlineUpdateResult(-13);
                        }
                    }
                }
            }else{
                LogUtils.e(TAG,"checkApplicationVersion error");
                mOnlineUpdateCallback.onOnlineUpdateResult(-13);
            }
        }
    };
    /**
     * Does nothing for an empty URL. A link whose path ends in ".apk" is downloaded through
     * UpdateUtil, and any other link is opened with ACTION_VIEW.
     */
    private void openDownloadPage(String downLoadUrl) {
        if (!TextUtils.isEmpty(downLoadUrl)) {
            Uri uri = Uri.parse(downLoadUrl);
            String urlPath = uri.getPath();
            if(urlPath.endsWith(".apk")){
                // The file name is the last path segment. For a path "/dl/app-2.apk",
                // lastIndexOf("/") is 3, so the name is "app-2.apk". Any query string is already
                // excluded by getPath.
                String apkName = urlPath.substring(urlPath.lastIndexOf("/") + 1);
                UpdateUtil.getInstance().download(mActivityRef.get(),downLoadUrl,apkName);
            }else {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(downLoadUrl));
                mActivityRef.get().startActivity(it);
            }
        }
    }

    /**
     * A null data object reports 0. All four of last_version, min_version, url and version_desc
     * are read with getString, so a missing key throws JSONException and reports -13 before any
     * dialog appears.
     */
    private void onApplicationVersionResponse(JSONObject result) {
        if ( result != null) {
            try {
                String versionName = BaseTool.getAppVersionNumber(mActivityRef.get());
                long latest = BaseTool.compareVersion(versionName, result.getString("last_version"));
                long lowest = BaseTool.compareVersion(versionName, result.getString("min_version"));
                final String downloadUrl = result.getString("url");
                String versionDesc = result.getString("version_desc");
                // An empty description is replaced by a fixed placeholder text so the dialog body
                // is never blank.
                if(TextUtils.isEmpty(versionDesc)){
                    versionDesc = "暂无";
                }
                // The min_version comparison is tested first, so a negative result here takes the
                // forced path even when last_version is also newer.
                if (lowest < 0) {
                    SharedPreferencesManager.setPreferenceValue("updateType", "force");
                    OnlineUpdateNotificationHelper.alert(mActivityRef.get(), "更新介绍：\n"+versionDesc, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                    // Updating requires the permission check to pass.
                                                    // The forced path never calls the callback, and it
                                                    // leaves a loading dialog on screen once the
                                                    // download starts.
                                                    GmuManager.getInstance().checkPermissions(mActivityRef.get(), new GmuManager.PermissionCheckCallback() {
                                                        @Override
                                                        public void receivePermissionCheckResult(boolean b) {
                                                            if (b) {
                                                                openDownloadPage(downloadUrl);
                                                                CustomLoadDialog.show(mActivityRef.get(), "下载中...", false, null, R.layout.hlsc_logindialog);

                                                            } else {
                                                                // When permissions are refused, the activity is
                                                                // finished and the whole process is ended with
                                                                // System.exit(0).
                                                                Toast.makeText(mActivityRef.get(), "获取必要权限失败,退出应用!", Toast.LENGTH_LONG).show();
                                                                mActivityRef.get().finish();
                                                                System.exit(0);
                                                            }
                                                        }
                                                    });
                                                }catch (Exception e){
                                                        e.printStackTrace();
                                                }
                                                }
                                            }, "当前版本过低",
                            "立即更新");
                } else if (latest < 0) {
                    // 有新版本
                    SharedPreferencesManager.setPreferenceValue("updateType","no-force");
                    // The optional path shows a dialog with an update button and a decline button.
                    // Both buttons report 0, and the update button reports only after permissions
                    // are granted and the download is started.
                    OnlineUpdateNotificationHelper.confirm(mActivityRef.get(), "发现新版本", "更新介绍：\n"+versionDesc, "立即更新",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        GmuManager.getInstance().checkPermissions(mActivityRef.get(), new GmuManager.PermissionCheckCallback() {
                                        @Override
                                        public void receivePermissionCheckResult(boolean b) {
                                            if (b) {
                                                openDownloadPage(downloadUrl);
                                                if(mOnlineUpdateCallback != null) {
                                                    mOnlineUpdateCallback.onOnlineUpdateResult(0);
                                                }

                                            } else {
                                                Toast.makeText(mActivityRef.get(), "获取必要权限失败,退出应用!", Toast.LENGTH_LONG).show();
                                                mActivityRef.get().finish();
                                                System.exit(0);
                                            }
                                        }
                                        });
                             }catch (Exception e){
                                  e.printStackTrace();
                             }
                         }
                     }, "暂不更新",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if(mOnlineUpdateCallback != null) {
                                        mOnlineUpdateCallback.onOnlineUpdateResult(0);
                                    }
                                }
                            });
                }else{
                    // When neither comparison is negative, the stored update type is cleared and
                    // the check ends with 0.
                    SharedPreferencesManager.setPreferenceValue("updateType","");
                    if(mOnlineUpdateCallback != null) {
                        mOnlineUpdateCallback.onOnlineUpdateResult(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(mOnlineUpdateCallback != null) {
                    mOnlineUpdateCallback.onOnlineUpdateResult(-13);
                }
            }
        } else {
            if(mOnlineUpdateCallback != null) {
                mOnlineUpdateCallback.onOnlineUpdateResult(0);
            }
        }
    }

    /**
     * Replaces any earlier callback, and the new one is used by checks already in flight, because
     * every call site reads the field when it fires.
     */
    @Override
    public void setOnlineUpdateCallback(IOnlineUpdateCallback onlineUpdateCallback) {
        mOnlineUpdateCallback = onlineUpdateCallback;
    }
}
