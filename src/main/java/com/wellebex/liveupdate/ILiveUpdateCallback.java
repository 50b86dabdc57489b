package com.wellebex.liveupdate;

/**
 * 热更新回调接口
 */
public interface ILiveUpdateCallback {

	/**热更新回调接口
	 * @param resultCode  错误码
	 */
	public void onLiveUpdateResult(int resultCode);
}
