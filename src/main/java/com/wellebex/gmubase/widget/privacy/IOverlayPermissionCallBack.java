package com.wellebex.gmubase.widget.privacy;

/**
 * 权限引导页的按钮回调
 */
public interface IOverlayPermissionCallBack {
    /**
     * The user leaves the guide.
     */
    void onQuit();

    /**
     * The user continues past the guide.
     */
    void onNext();
}
