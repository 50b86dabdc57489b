package com.wellebex.gmubase.Interface;

/**
 * 异步恢复离线包文件(ResourceReCoverUtil.reCoverFileAsync)的结果
 */
public interface IInterceptListener {

    /**
     * @param localFilePath 恢复后的本地文件路径，失败时为""
     */
    void onRecovered(String localFilePath);
}
