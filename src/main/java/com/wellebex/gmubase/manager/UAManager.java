package com.wellebex.gmubase.manager;

import android.text.TextUtils;

/**
 * 框架WebView的User-Agent
 */
public class UAManager {

    /**
     * @param ua    WebView原有的UA
     * @param extra 追加的标识，可为空
     * @return 带框架标识(LightOS/Web)的UA
     */
    public static String getLightUA(String ua, String extra) {
        String lightUA = ua + " (LightOS/Web)";
        // For example, ua "X" with extra "Y" gives "X (LightOS/Web) Y". A null or "" extra gives
        // "X (LightOS/Web)".
        return TextUtils.isEmpty(extra) ? lightUA : lightUA + " " + extra;
    }
}
