package com.wellebex.gmubase.utils;

import android.content.Intent;
import android.os.Bundle;

import com.wellebex.gmubase.Interface.ISchemeCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用scheme（包名，如com.wellebex.hybrid://path?k=v）打开应用时，把地址交给各监听
 */
public class SchemeUtils {

    private static final List<ISchemeCallBack> sCallBacks = new ArrayList<ISchemeCallBack>();

    public static synchronized void addCallBack(ISchemeCallBack callBack) {
        // The same listener is registered only once.
        if (!sCallBacks.contains(callBack)) {
            sCallBacks.add(callBack);
        }
    }

    /**
     * @param intent 打开应用的scheme Intent
     */
    public static void onScheme(Intent intent) {
        JSONObject extras = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            extras = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    // wrap gives null for values it cannot convert, and put with null leaves that
                    // key out.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        List<ISchemeCallBack> callBacks;
        synchronized (SchemeUtils.class) {
            // Listeners are called on a copy, outside the lock, so a listener may call addCallBack
            // without a ConcurrentModificationException.
            callBacks = new ArrayList<ISchemeCallBack>(sCallBacks);
        }
        for (ISchemeCallBack callBack : callBacks) {
            // extras is null when the intent carried no extras.
            callBack.onResult(intent.getDataString(), extras);
        }
    }
}
