package com.wellebex.scanninggmu;

/**
 * 扫码结果回调：扫到的内容交给打开扫码界面的一方
 */
public interface IScanningGMUCallback {

	/**
	 * data is the decoded text of the code, as the scanner read it.
	 */
	void scanResultCallback(String data);
}
