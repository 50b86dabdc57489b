package com.wellebex.servicegmu.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线包的描述(服务端下发的pack)，toJSON的结果作为离线包信息缓存在GmuOfflinePackManager.CurrentOfflineWidgetMap中
 */
public class OfflinePackBean {
    private String virtualDomain;
    private boolean sync;
    private String type;
    private String url;
    private String version;
    private String network;
    private String failbackUrl;
    private String h5AppId;
    private String source_Url;
    private String diffUrl;
    private String diffContentCrc32;
    private String diff_digest;
    private String source_digest;
    private String downLoadFlag;
    /**
     * network and recentVer have setters only, so they are read back only through toJSON.
     */
    private String recentVer;

    public String getVirtualDomain() {
        return virtualDomain;
    }

    public void setVirtualDomain(String virtualDomain) {
        this.virtualDomain = virtualDomain;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getFailbackUrl() {
        return failbackUrl;
    }

    public void setFailbackUrl(String failbackUrl) {
        this.failbackUrl = failbackUrl;
    }

    public String getH5AppId() {
        return h5AppId;
    }

    public void setH5AppId(String h5AppId) {
        this.h5AppId = h5AppId;
    }

    public String getSource_Url() {
        return source_Url;
    }

    public void setSource_Url(String source_Url) {
        this.source_Url = source_Url;
    }

    public String getDiffUrl() {
        return diffUrl;
    }

    public void setDiffUrl(String diffUrl) {
        this.diffUrl = diffUrl;
    }

    public String getDiffContentCrc32() {
        return diffContentCrc32;
    }

    public void setDiffContentCrc32(String diffContentCrc32) {
        this.diffContentCrc32 = diffContentCrc32;
    }

    public String getDiff_digest() {
        return diff_digest;
    }

    public void setDiff_digest(String diff_digest) {
        this.diff_digest = diff_digest;
    }

    public String getSource_digest() {
        return source_digest;
    }

    public void setSource_digest(String source_digest) {
        this.source_digest = source_digest;
    }

    public String getDownLoadFlag() {
        return downLoadFlag;
    }

    public void setDownLoadFlag(String downLoadFlag) {
        this.downLoadFlag = downLoadFlag;
    }

    public void setRecentVer(String recentVer) {
        this.recentVer = recentVer;
    }

    /**
     * @return 各字段，键名与服务端下发的一致
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key. Unset string fields are
            // therefore absent from the cached info.
            json.put("virtualDomain", virtualDomain);
            // The sync field is written under the key "isSync".
            json.put("isSync", sync);
            json.put("type", type);
            json.put("url", url);
            json.put("version", version);
            json.put("network", network);
            json.put("failbackUrl", failbackUrl);
            json.put("h5AppId", h5AppId);
            // Several keys differ from the field names: source_Url is written as "source_url",
            // diffContentCrc32 as "diff_content_crc32", and downLoadFlag as "download_flag".
            // Readers of the cached info must use these keys.
            json.put("source_url", source_Url);
            json.put("diffUrl", diffUrl);
            json.put("diff_content_crc32", diffContentCrc32);
            json.put("diff_digest", diff_digest);
            json.put("source_digest", source_digest);
            json.put("download_flag", downLoadFlag);
            json.put("recentVer", recentVer);
        } catch (JSONException e) {
            // 键非空，不会发生
        }
        return json;
    }
}
