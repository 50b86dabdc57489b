package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用的SharedPreferences读写（框架共用一个文件）
 */
public class SharedPreferencesManager {

    public static final String PREFERENCE_NAME = "light_preferences";

    private final SharedPreferences mPreferences;

    public SharedPreferencesManager(Context context) {
        // Same file as the static methods, so instance and static accessors see the same data.
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences preferences() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 保存的值，没有时为""
     */
    public static String getStringPreferenceSaveValue(String key) {
        // "" when missing, unlike getSharedPreferStringArray, which gives null.
        return preferences().getString(key, "");
    }

    public static boolean getBooleanPreferenceSaveValue(String key) {
        return preferences().getBoolean(key, false);
    }

    public static long getLongPreferenceSaveValue(String key) {
        return preferences().getLong(key, 0);
    }

    /**
     * 保存String、Boolean、Integer、Long类型的值，null删除该key
     */
    public static void setPreferenceValue(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        // instanceof is false for null, so null reaches its own branch below.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            // Stored as int: reading this key with getLongPreferenceSaveValue throws
            // ClassCastException.
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            // Any other type is stored as text, e.g. Double 1.5 becomes "1.5".
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background; reads in this process see the new value at once.
        editor.apply();
    }

    public void saveSharePreferStringArray(String key, String[] values) {
        if (values == null) {
            mPreferences.edit().remove(key).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        // Stored as JSON text, e.g. {"a","b"} is saved as ["a","b"].
        mPreferences.edit().putString(key, array.toString()).apply();
    }

    /**
     * @return 保存的数组，没有时为null
     */
    public String[] getSharedPreferStringArray(String key) {
        String saved = mPreferences.getString(key, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(saved);
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.optString(i);
            }
            return values;
        } catch (JSONException e) {
            // Unparsable text reads as if the key were absent.
            return null;
        }
    }

    public void saveListMapDataToSharePreference(String key, Map<String, List<String>> data) {
        // Stored as Gson JSON, e.g. {"k":["a","b"]}.
        mPreferences.edit().putString(key, new Gson().toJson(data)).apply();
    }

    /**
     * @return 保存的数据，没有时为空Map
     */
    public Map<String, List<String>> getListMapDataFromSharePreference(String key) throws IOException, ClassNotFoundException {
        String saved = mPreferences.getString(key, null);
        if (saved == null) {
            return new HashMap<String, List<String>>();
        }
        // TypeToken keeps the generic type that erasure would lose.
        return new Gson().fromJson(saved, new TypeToken<Map<String, List<String>>>() {
        }.getType());
    }
}
