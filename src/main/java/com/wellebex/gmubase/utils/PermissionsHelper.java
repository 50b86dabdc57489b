package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限申请：权限都已授予时直接成功，否则向用户申请，全部授予为成功，否则为失败
 */
public class PermissionsHelper {

    private static final String TAG = "PermissionsHelper";
    private static final int REQUEST_CODE = 1;

    /**
     * @param activity 页面（FragmentActivity），申请结果经它转给回调
     */
    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callBack.onSucessed(null);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = permissions;
        fragment.mCallBack = callBack;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * 无界面的Fragment：加入页面后申请权限，收到结果后移除自己并回调
     */
    public static class RequestFragment extends Fragment {
        String[] mPermissions;
        PermissionCallBack mCallBack;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mPermissions == null) {
                // 页面重建后没有待申请的权限
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            Bundle data = new Bundle();
            data.putStringArray("result_permissions", permissions);
            data.putIntArray("result_grantresult", grantResults);
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                mCallBack.onSucessed(data);
            } else {
                mCallBack.onFailed(data);
            }
        }
    }
}
