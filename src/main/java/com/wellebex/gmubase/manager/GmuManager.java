package com.wellebex.gmubase.manager;

import android.content.Context;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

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
        mContext = context.getApplicationContext();
        AppConfig.init(mContext);
        try {
            String[] names = mContext.getAssets().list(GMU_DIR);
            if (names != null) {
                for (String name : names) {
                    File target = GmuUtils.getSandBoxFile(GMU_DIR + "/" + name);
                    if (name.endsWith(".gmu") && !target.exists()) {
                        InputStream in = mContext.getAssets().open(GMU_DIR + "/" + name);
                        GmuUtils.writeStreamToFile(in, target);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "copy gmu files failed: " + e);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @param gmuName gmu名称
     * @return gmu文件的内容，没有该gmu或格式错误时为null
     */
    public JSONObject loadGmuConfig(String gmuName) {
        File file = GmuUtils.getSandBoxFile(GMU_DIR + "/" + gmuName + ".gmu");
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(GmuUtils.readFileFromStorage(mContext, file.getAbsolutePath()));
        } catch (Exception e) {
            LogUtils.e(TAG, "bad gmu file " + file + ": " + e);
            return null;
        }
    }
}
