package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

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
            // A missing or unparsable saved value gives an empty object, so callers never get
            // null, and a corrupt value is replaced on the next add or remove.
            return TextUtils.isEmpty(saved) ? new JSONObject() : new JSONObject(saved);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * 加入标签，同名的覆盖
     */
    public synchronized void addTags(JSONObject tags) {
        // Read, merge and write happen under the instance lock, so concurrent add and remove calls
        // do not drop each other's keys. getReleaseTags itself takes no lock.
        JSONObject releaseTags = getReleaseTags();
        try {
            for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                releaseTags.put(key, tags.get(key));
            }
        } catch (JSONException e) {
            // On a JSON error nothing is saved, so a half-merged set never reaches storage.
            return;
        }
        SharedPreferencesManager.setPreferenceValue(KEY_TAGS, releaseTags.toString());
    }

    public synchronized void removeTags(String[] keys) {
        JSONObject releaseTags = getReleaseTags();
        for (String key : keys) {
            releaseTags.remove(key);
        }
        SharedPreferencesManager.setPreferenceValue(KEY_TAGS, releaseTags.toString());
    }

    public synchronized void clearTags() {
        // getReleaseTags reads a missing value as {}.
        SharedPreferencesManager.setPreferenceValue(KEY_TAGS, null);
    }
}
