package com.wellebex.gmubase.utils;

import android.os.Bundle;

/**
 * 权限申请结果回调。data为null表示权限本已全部授予；否则含result_permissions（String[]）和
 * result_grantresult（int[]，PackageManager.PERMISSION_GRANTED/DENIED）
 */
public abstract class PermissionCallBack {

    /**
     * Also receives the full result, denials included, when resultToSucess was true.
     */
    public abstract void onSucessed(Bundle data);

    /**
     * Empty by default; overriding is optional.
     */
    public void onFailed(Bundle data) {
    }
}
