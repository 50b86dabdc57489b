package com.wellebex.servicegmu.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GMU配置包的描述(服务端下发)
 */
public class ConfigPackBean {
    private String url;
    private String gmuConfVersion;
    private String network;
    private int updateStrategy;
    /**
     * network and confLifeTimeSwitch have setters only, so they are read back only through toJSON.
     */
    private int confLifeTimeSwitch;
    private String startTime;
    private String endTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGmuConfVersion() {
        return gmuConfVersion;
    }

    public void setGmuConfVersion(String gmuConfVersion) {
        this.gmuConfVersion = gmuConfVersion;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public int getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(int updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public void setConfLifeTimeSwitch(int confLifeTimeSwitch) {
        this.confLifeTimeSwitch = confLifeTimeSwitch;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * @return 各字段，键名与服务端下发的一致
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key. Unset string fields are
            // therefore left out of the JSON instead of being written as null.
            json.put("url", url);
            json.put("gmuConfVersion", gmuConfVersion);
            json.put("network", network);
            // The int fields are always present and are 0 when never set.
            json.put("updateStrategy", updateStrategy);
            json.put("confLifeTimeSwitch", confLifeTimeSwitch);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
        } catch (JSONException e) {
            // 键非空，不会发生
        }
        return json;
    }
}
