/*
 * Builds the user-agent string on the first call and caches it in a static field, so later calls
 * return that same string. It joins device model, OS name and release, a fixed framework version,
 * a device id, the screen size in pixels and a closing suffix. If the device id or the display
 * lookup throws, the exception is printed and that segment is left out.
 */
package com.wellebex.stream;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestHelper;

public class HttpUtil {

    private static String sDefaultUA;

    public static String assembleUserAgent() {
        // isEmpty is true for both null and "", so the string is built only while nothing is
        // cached.
        if (TextUtils.isEmpty(sDefaultUA)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("dev/" + android.os.Build.MODEL);
            buffer.append(" sys/" + "android");
            buffer.append(" sysv/" + android.os.Build.VERSION.RELEASE);
            buffer.append(" fwv/" + "1.0.0");
            try {
                // A failure here is not retried later, because the string without this segment is
                // still cached below.
                buffer.append(" did/" + LightRequestHelper.getInstance().getDeviceUUID());
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                WindowManager wm = (WindowManager) HybridCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                // A 1080 by 1920 display adds " rt/1080*1920".
                buffer.append(" rt/" + displayMetrics.widthPixels + "*" + displayMetrics.heightPixels);
            }catch (Exception e){
                e.printStackTrace();
            }

            buffer.append(" (LightOS/Web)");
            sDefaultUA = buffer.toString();
        }
        return sDefaultUA;
    }

}
