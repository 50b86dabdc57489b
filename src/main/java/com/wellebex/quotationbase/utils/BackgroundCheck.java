/*
 * Detects the app coming back from the background and reacts when an activity resumes. The
 * constructor stores a shared static context and registers a HomeWatcher receiver, and a Home key
 * press writes the app-data flag qii_going_background as true. onResume reads that flag: if the
 * calendar date differs from the stored startup date, all pages are cleared; otherwise a version
 * check is posted asynchronously with function id 10001. The reply arrives in sHandler, which
 * passes data.userVersion to onApplicationVersionResponse to show a forced or optional update
 * dialog. onCreate and onResume share weakActivity so that the first resume of a newly created
 * activity skips the check.
 */
package com.wellebex.quotationbase.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.HttpManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.quotationbase.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundCheck {

    static final String TAG = "BackgroundCheck";

    /**
     * Set by onCreate and cleared by every onResume, so it is non-null only between an activity's
     * creation and its first resume.
     */
    static WeakReference<Activity> weakActivity;
    static HomeWatcher sHomeWatcher;
    /**
     * Static and overwritten by each construction; getVersionName and HomeWatcher read it.
     */
    private static Context mContext;

    public BackgroundCheck(Context context) {
        mContext = context;
        // HomeWatcher takes its context from the mContext assigned above.
        sHomeWatcher = new HomeWatcher();// 监听home键
        sHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Activity act = HybridCore.getInstance().getPageManager().getCurrentActivity();
                // Only the Home key sets this flag, and every onResume resets it to false.
                HybridCore.getInstance().writeAppDataForKey("qii_going_background", "true");
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        sHomeWatcher.startWatch();
    }

    /**
     * Does nothing if no BackgroundCheck was ever constructed, and stopWatch tolerates a receiver
     * that is not registered.
     */
    public static void unregisterReceiver() {
        if (sHomeWatcher != null) {
            sHomeWatcher.stopWatch();
        }
    }

    /**
     * Marks that the next onResume follows creation rather than a return from the background.
     */
    public static void onCreate(Activity activity) {
        weakActivity = new WeakReference<>(activity);
    }

    public static void onResume(Activity activity) {
        Object back = HybridCore.getInstance().readAppDataForKey("qii_going_background");
        // Both conditions are required: a newly created activity, which has weakActivity set, or a
        // resume with no Home press before it skips the check. Example: Home is pressed and the
        // same activity resumes, so weakActivity is null and back is "true", and the date check
        // runs.
        if (weakActivity == null && "true".equals(back)) {
            String date = BaseTool.getDateByCalendar(Calendar.getInstance());
            String startupDate = (String) HybridCore.getInstance().readAppDataForKey("qii_startup_date");
            // Any mismatch, including a missing startup date, clears every page instead of
            // checking the version.
            if (!date.equals(startupDate)) {
                LogUtils.d(TAG, "date is changed! startupdate is :" + startupDate + " , currDate is : " + date);
                HybridCore.getInstance().getPageManager().clearAllPages();
            } else {
                checkApplicationVersion(activity);
            }
        }
        // The flag is reset on every resume, so the check only runs again after another Home
        // press.
        HybridCore.getInstance().writeAppDataForKey("qii_going_background", "false");
        weakActivity = null;
    }

    /**
     * Returns an empty string when no context is stored or the package lookup throws.
     */
    private static String getVersionName() {
        String versionName = "";
        if (mContext == null) {
            return versionName;
        }
        try {
            // ---get the package info---
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A logged-in user, meaning a non-empty hsid, adds phone and reqImg "1" to the request;
     * otherwise hsid and phone are sent blank. The other fields come from AppConfig and Build.
     */
    private static void checkApplicationVersion(Activity activity) {
        String uuid = AppConfig.getDeviceUUID();
        String sysv = AppConfig.getSysVersionInfo();
        String appv = AppConfig.getAppVersionNumber(activity);
        String src = AppConfig.getAppId();

        JSONObject reqParamObj = new JSONObject();
        try {
            String model = Build.MODEL + " | " + Build.BRAND;
            String hsid = AppConfig.getHsid();
            if (!TextUtils.isEmpty(hsid)) {
                reqParamObj.put("hsid", hsid);
                reqParamObj.put("phone", AppConfig.getPhoneNo());
                reqParamObj.put("reqImg", "1");
            } else {
                reqParamObj.put("hsid", "");
                reqParamObj.put("phone", "");
            }
            reqParamObj.put("sys", "android");
            reqParamObj.put("src", src);
            reqParamObj.put("uuid", uuid);
            reqParamObj.put("sysv", sysv);
            reqParamObj.put("appv", appv);
            reqParamObj.put("model", model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted asynchronously; the response is handled later in sHandler under function id
        // 10001, not here.
        HttpManager.asyncPost(activity, "check_app_version_10001", "10001", reqParamObj, sHandler, null);

    }

    /**
     * Starts the given activity class from act; a null activity does nothing.
     */
    private static void openSplashdPage(Activity act, Class mclass) {
        if (act != null) {
            Intent it = new Intent();
            it.setClass(act, mclass);
            act.startActivity(it);
            return;
        }
    }

    /**
     * Opens the URL from the hlqb_qii_apk_download_url string resource with ACTION_VIEW, leaving
     * the choice of handling app to the system.
     */
    private static void openDownloadPage(Activity act) {
        if (act != null) {
            String url = act.getResources().getString(R.string.hlqb_qii_apk_download_url);
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            act.startActivity(it);
        }
    }

    /**
     * Dialogs attach to whichever activity is current when the reply arrives, not the one that
     * sent the request. The lowest check wins: lowest < 0 shows a one-button alert whatever latest
     * is; lowest >= 0 with latest < 0 shows a confirm whose decline does nothing; both >= 0 shows
     * nothing. Keys are read exactly as spelled, "lastest" and "lowest", and a missing key throws
     * a JSONException that is printed, so no dialog is shown.
     */
    private static void onApplicationVersionResponse(JSONObject result) {
        String versionName = getVersionName();
        final Activity act = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if (result != null) {
            try {
                long latest = BaseTool.compareVersion(versionName, result.getString("lastest"));
                long lowest = BaseTool.compareVersion(versionName, result.getString("lowest"));
                if (0 > lowest) {// current version lower than lowest version
                    QIINotificationHelper.alert(act, "请下载安装更新以后再继续使用。", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDownloadPage(act);
                        }
                    }, "当前版本过低", "立即更新");
                } else {
                    if (0 > latest) {// current version lower than lastest version
                        QIINotificationHelper.confirm(act, "有新版本", "是否去下载最新版本？", "立即更新", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openDownloadPage(act);
                            }
                        }, "暂不更新", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Wraps a receiver for ACTION_CLOSE_SYSTEM_DIALOGS and turns its reason extra into listener
     * calls. setOnHomePressedListener must run before startWatch, because it creates the receiver
     * that startWatch registers.
     */
    public static class HomeWatcher {
        final static String TAG = "HomeWatcher";
        private Context mContext;
        private IntentFilter mFilter;
        private OnHomePressedListener mListener;
        private InnerRecevier mRecevier;

        // 构造函数
        public HomeWatcher() {
            mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Uses the application context of BackgroundCheck.mContext, so registration holds no
            // activity; a null context turns start and stop into no-ops.
            mContext = BackgroundCheck.mContext != null ? BackgroundCheck.mContext.getApplicationContext() : null;
        }

        // 设置监听
        public void setOnHomePressedListener(OnHomePressedListener listener) {
            mListener = listener;
            mRecevier = new InnerRecevier();
        }

        // 开始监听，注册广播
        public void startWatch() {
            if (mRecevier != null && mContext != null) {
                mContext.registerReceiver(mRecevier, mFilter);
            }
        }

        // 停止监听，注销广播
        public void stopWatch() {
            if (mRecevier != null && mContext != null) {
                try {
                    // Unregistering a receiver that was never registered throws
                    // IllegalArgumentException, which is swallowed here.
                    mContext.unregisterReceiver(mRecevier);
                } catch (IllegalArgumentException e) {
                    // not registered
                }
            }
        }

        // 回调接口
        public interface OnHomePressedListener {
            public void onHomePressed();

            public void onHomeLongPressed();
        }

        // 广播接收者
        class InnerRecevier extends BroadcastReceiver {
            final String SYSTEM_DIALOG_REASON_KEY = "reason";
            /**
             * Declared but never matched, so global-actions broadcasts are ignored.
             */
            final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
            final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
            final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    // A broadcast without a reason, or one arriving with no listener set, is
                    // ignored; reasons other than homekey and recentapps fall through with no
                    // call.
                    if (reason != null && mListener != null) {
                        LogUtils.d(TAG, "action:" + action + ",reason:" + reason);
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            // 短按Home键
                            mListener.onHomePressed();
                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            // 长按Home键 或者 activity切换键
                            mListener.onHomeLongPressed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives HttpManager replies; returning true consumes the message, while false lets Handler
     * fall back to its own handleMessage.
     */
    private static Handler sHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }
            if (msg.obj instanceof HttpManager.MessageObj) {
                String funcId = null;
                HttpManager.MessageObj messageObj = (HttpManager.MessageObj) msg.obj;
                JSONObject obj = new JSONObject();
                // A null result means there is no usable data, and the message is consumed without
                // dispatch.
                JSONObject obj1 = messageObj.getMessageData(obj);
                if (obj1 == null) {
                    return true;
                } else {
                    funcId = messageObj.getmFuncID();
                    if (funcId.equals("10001")) {
                        try {
                            // Only replies without error_no are processed; a missing data or
                            // userVersion object throws a JSONException, which is printed.
                            if (!obj1.has("error_no")) {
                                onApplicationVersionResponse(obj1.getJSONObject("data").getJSONObject("userVersion"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            }
            return false;
        }
    });
}
