package com.wellebex.liveupdate;

import com.wellebex.update.UpdateInfo;

/**
 * 热更新回调接口
 */
public interface ILiveUpdateCallback {

	/**热更新回调接口
	 * @param resultCode  错误码
	 */
	public void onLiveUpdateResult(int resultCode);

	/**
	 * @return true时由接入方自己显示升级弹框
	 */
	boolean customLiveUpdateDialog(UpdateInfo updateInfo);
}
