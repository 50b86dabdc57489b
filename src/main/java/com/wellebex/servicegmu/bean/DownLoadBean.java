package com.wellebex.servicegmu.bean;

import com.wellebex.h5update.H5DownLoadBean;

/**
 * 服务端下发的下载任务：H5DownLoadBean加下载方式标记(download_flag)，
 * 标记为空时经网关POST下载，否则直接GET(可断点续传)
 */
public class DownLoadBean extends H5DownLoadBean {
    /**
     * A null or empty value means POST through the gateway, as used by
     * LightServiceManager.downloadPlatformPackage.
     */
    private String downLoadFlag;

    public String getDownLoadFlag() {
        return downLoadFlag;
    }

    public void setDownLoadFlag(String downLoadFlag) {
        this.downLoadFlag = downLoadFlag;
    }
}
