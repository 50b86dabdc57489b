package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灰度发布标签：随每个发布网关(deploygw)请求作为customTag发出
 */
public class HLGrayReleaseManager {

    private static final String KEY_TAGS = "light_gray_release_tags";
    private static HLGrayReleaseManager sInstance;

    public static synchronized HLGrayReleaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new HLGrayReleaseManager();
        }
        return sInstance;
    }

    /**
     * @return 保存的标签{"key":"value",...}，没有时为{}
     */
    public JSONObject getReleaseTags() {
        String saved = SharedPreferencesManager.getStringPreferenceSaveValue(KEY_TAGS);
        try {
            return TextUtils.isEmpty(saved) ? new JSONObject() : new JSONObject(saved);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
