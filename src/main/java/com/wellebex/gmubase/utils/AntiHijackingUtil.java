package com.wellebex.gmubase.utils;

import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 防界面劫持：开启后，应用界面被切到后台时提示用户
 */
public class AntiHijackingUtil {

    private static boolean sEnable;

    public static synchronized void setEnable(boolean enable) {
        // Registers only on the first enable. The callback is never removed. Disabling only clears
        // sEnable, which the callback checks before showing the toast.
        if (enable && !sEnable) {
            HybridCore.getInstance().registerAppStateCallbacks(new HybridCore.IAppStateCallback() {
                @Override
                public void onActivated() {
                }

                @Override
                public void onDeactivated() {
                    if (sEnable) {
                        Toast.makeText(HybridCore.getInstance().getContext(), "应用已切换到后台运行，请注意账户安全",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        sEnable = enable;
    }
}
