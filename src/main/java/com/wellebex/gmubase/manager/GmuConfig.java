package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个gmu的配置：gmu文件的内容(page、config、inputParams、style)，inputParams已合并打开时传入的参数
 */
public class GmuConfig implements Parcelable {

    private final JSONObject mGmu;

    public GmuConfig(JSONObject gmu) {
        // A null gmu becomes an empty object, so the getters never see null; getName then returns
        // "".
        mGmu = gmu == null ? new JSONObject() : gmu;
    }

    public String getName() {
        return mGmu.optString("name");
    }

    /**
     * @return 页面的类名或template.xml中的模板名
     */
    public String getPage() {
        return mGmu.optString("page");
    }

    public JSONObject getConfig() {
        // May be null when the gmu file has no "config" object.
        return mGmu.optJSONObject("config");
    }

    public JSONObject getInputParams() {
        // Null only when the config was not built by GmuManager.parseGmuConfig, which always adds
        // inputParams.
        return mGmu.optJSONObject("inputParams");
    }

    /**
     * @return style中该key的颜色，没有配置或格式错误时为透明
     */
    public int getStyleColor(String key) {
        JSONObject style = mGmu.optJSONObject("style");
        try {
            // A missing style object throws here and is caught. So does a malformed color string.
            // Both give transparent.
            return Color.parseColor(style.getString(key));
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole gmu is written as one JSON string. createFromParcel must read exactly one
        // string back.
        dest.writeString(mGmu.toString());
    }

    public static final Creator<GmuConfig> CREATOR = new Creator<GmuConfig>() {
        @Override
        public GmuConfig createFromParcel(Parcel source) {
            try {
                return new GmuConfig(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // Unreadable data yields an empty config instead of failing the unparcel.
                return new GmuConfig(null);
            }
        }

        @Override
        public GmuConfig[] newArray(int size) {
            return new GmuConfig[size];
        }
    };
}
