/*
 * Runs the app's security checks from the config that GmuManager parses, and reacts when one of
 * them fails. checkAppsecurity tests in a fixed order for a rooted device, hooking, a Wi-Fi proxy
 * and an emulator, and then may switch on anti-hijack detection. Each failed check shows a toast.
 * When exitWhenUnsafe is set, the app also closes three seconds later and the remaining checks are
 * skipped. If proxy checking is on, a state callback repeats the proxy test on each activation,
 * using the same exitWhenUnsafe flag.
 */
package com.wellebex.gmubase.widget.appsecurity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.AntiHijackingUtil;
import com.wellebex.gmubase.utils.BaseTool;

import org.json.JSONObject;

public class AppsecurityManager {
    private static AppsecurityManager appsecurityManager;
    /**
     * Only changed when the config holds a JSON boolean under exitWhenUnsafe; any other value or a
     * missing key leaves the previous value in place.
     */
    private boolean exitWhenUnsafe = false; // 是否安全监测不通过时退出应用
    /**
     * Creates the single instance on the first call and returns it afterwards, so exitWhenUnsafe
     * keeps its value across calls.
     */
    public static AppsecurityManager getInstance() {
        if (appsecurityManager == null) {
            appsecurityManager = new AppsecurityManager();
        }
        return appsecurityManager;
    }

    /**
     * Does nothing if the config or its JSON body is null. A check runs only when its key is
     * present and true, except simulatorEnable, whose check runs when it is false.
     */
    public void checkAppsecurity() {
        GmuConfig gmuConfig = GmuManager.getInstance().parseGmuConfig("gmu://appsecurity");
        final Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if (gmuConfig != null) {
            JSONObject configMap = gmuConfig.getConfig();
            if (configMap != null) {
                try {
                    if (configMap.has("exitWhenUnsafe")){
                        Object object = configMap.opt("exitWhenUnsafe");
                        // opt returns the raw value, so a string such as "true" is ignored here
                        // instead of being coerced the way optBoolean would coerce it.
                        if (object instanceof  Boolean){
                            exitWhenUnsafe = configMap.optBoolean("exitWhenUnsafe");
                        }
                    }
                    // Root设备提醒
                    if (configMap.has("rootAlert")) {
                        // getBoolean throws JSONException for a value that is neither a boolean
                        // nor a "true"/"false" string; the catch below then ends the method, so
                        // every later check is skipped.
                        if (configMap.getBoolean("rootAlert")) {
                            if (BaseTool.isDeviceRoot()) {
                                Toast.makeText(currentActivity, "请勿在Root的设备上使用该应用!", Toast.LENGTH_LONG).show();
                                if (exitWhenUnsafe) {
                                    // Posting with a 3000 ms delay on the main looper leaves the
                                    // toast on screen before the activity finishes and
                                    // System.exit(0) ends the process; returning here skips every
                                    // later check.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentActivity.finish();
                                            System.exit(0);
                                        }
                                    }, 3000);
                                    return;
                                }
                            }
                        }
                    }
                    // Hook提醒
                    if (configMap.has("hookAlert")) {
                        if (configMap.getBoolean("hookAlert")) {
                            if (BaseTool.isHook(currentActivity)) {
                                Toast.makeText(currentActivity, "当前手机不安全，存在被Hook风险", Toast.LENGTH_SHORT).show();
                                if (exitWhenUnsafe) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentActivity.finish();
                                            System.exit(0);
                                        }
                                    }, 3000);
                                    return;
                                }
                            }
                        }
                    }

                    // 网络被代理提醒
                    if (configMap.has("checkProxy")){
                        if (configMap.getBoolean("checkProxy")) {
                            if (NetworkManager.getInstance().isWifiProxy()) {
                                Toast.makeText(currentActivity, "当前手机不安全，检测到网络被代理", Toast.LENGTH_SHORT).show();
                                if (exitWhenUnsafe) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentActivity.finish();
                                            System.exit(0);
                                        }
                                    }, 3000);
                                    return ;
                                }
                            }
                            // Reached only when no proxy was found or exitWhenUnsafe is false, so
                            // from then on each activation repeats the proxy test through
                            // mAppStateCallback.
                            HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
                        }
                    }

                    // 模拟器提醒
                    if (configMap.has("simulatorEnable")) {
                        // The emulator check runs when simulatorEnable is false, that is, when
                        // emulators are not allowed.
                        if (!configMap.getBoolean("simulatorEnable")) {
                            if (BaseTool.isRunInEmulator(currentActivity)) {
                                Toast.makeText(currentActivity, "请勿在模拟器上使用该应用!", Toast.LENGTH_LONG).show();
                                if (exitWhenUnsafe) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentActivity.finish();
                                            System.exit(0);
                                        }
                                    }, 3000);
                                    return;
                                }
                            }
                        }
                    }
                    // 防劫持检测
                    if (configMap.has("antiHijack") && configMap.getBoolean("antiHijack")){
                        AntiHijackingUtil.setEnable(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created with the instance and registered by checkAppsecurity; it reads the same
     * exitWhenUnsafe field, so it follows the most recent config read.
     */
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback() {
        @Override
        public void onActivated() {
            try {
                final Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
                if (NetworkManager.getInstance().isWifiProxy()) {
                    Toast.makeText(currentActivity, "当前手机不安全，检测到网络被代理", Toast.LENGTH_SHORT).show();
                    if (exitWhenUnsafe) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the initial checks, this exit clears all pages and then
                                // kills the process through the page manager, after the same 3000
                                // ms delay.
                                HybridCore.getInstance().getPageManager().clearAllPages();
                                HybridCore.getInstance().getPageManager().killAppProcess();
                            }
                        }, 3000);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDeactivated() {
        }
    };

}
