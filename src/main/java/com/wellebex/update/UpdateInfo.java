package com.wellebex.update;

/**
 * 服务端下发的新版本信息，交给ILiveUpdateCallback.customLiveUpdateDialog自定义升级弹框
 */
public class UpdateInfo {

    /**
     * Stored as given. Values outside 1 to 3 are not rejected, and it is 0 until set.
     */
    private int updateType;
    private String downloadUrl;
    /**
     * Kept separately from downloadUrl. Nothing in this class chooses between them.
     */
    private String downloadNewUrl;
    private String newVersion;
    private String desInfo;
    /**
     * Days, 0 until set.
     */
    private int ignoreNotify;

    /**
     * @param updateType 升级模式：1提示一次，2可忽略，3强制
     */
    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDownloadNewUrl(String downloadNewUrl) {
        this.downloadNewUrl = downloadNewUrl;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setDesInfo(String desInfo) {
        this.desInfo = desInfo;
    }

    /**
     * @param ignoreNotify 用户忽略后不再提示的天数
     */
    public void setIgnoreNotify(int ignoreNotify) {
        this.ignoreNotify = ignoreNotify;
    }

    public int getUpdateType() {
        return updateType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadNewUrl() {
        return downloadNewUrl;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getDesInfo() {
        return desInfo;
    }

    public int getIgnoreNotify() {
        return ignoreNotify;
    }
}
