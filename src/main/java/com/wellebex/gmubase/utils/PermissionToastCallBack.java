package com.wellebex.gmubase.utils;

/**
 * 申请权限期间显示、申请结束后关闭权限说明
 */
public interface PermissionToastCallBack {
    void onShow(String title, String message);

    /**
     * Called on every result, even when onShow never ran because no title was given.
     */
    void onDismiss();
}
