package com.wellebex.update;

/**
 * 安装包下载的进度与失败回调
 */
public interface IUpdateStartCallBack {

    /**
     * @param progress 下载进度，0到1
     */
    void updateProgress(float progress);

    void updateFail(String code, String msg);
}
