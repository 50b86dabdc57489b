package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONArray;

/**
 * 运行时权限申请：权限都已授予时直接成功，否则向用户申请，全部授予为成功，否则为失败
 */
public class PermissionsHelper {

    private static final String TAG = "PermissionsHelper";
    private static final int REQUEST_CODE = 1;
    private static final String KEY_ASKED = "permission_asked_";

    /**
     * @param activity 页面（FragmentActivity），申请结果经它转给回调
     */
    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        // Defaults: denials go to onFailed and no explanation is shown.
        checkPermission(activity, permissions, callBack, false, false, null, null, null);
    }

    /**
     * @param unused        未使用，调用方都传false
     * @param resultToSucess true时申请的结果（含被拒绝的）都交给onSucessed
     * @param titles        申请期间显示的说明标题，可为null
     * @param messages      申请期间显示的说明内容，可为null
     * @param toastCallBack 显示和关闭说明，可为null
     */
    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack, boolean unused,
                                       boolean resultToSucess, JSONArray titles, JSONArray messages,
                                       PermissionToastCallBack toastCallBack) {
        boolean granted = true;
        // One permission not granted is enough to request the whole array, granted ones included.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            // null data tells the callback that nothing was requested.
            callBack.onSucessed(null);
            return;
        }
        // The request runs in a headless fragment so the result reaches it rather than the
        // activity; activity must be a FragmentActivity or the cast below fails.
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = permissions;
        fragment.mCallBack = callBack;
        fragment.mResultToSucess = resultToSucess;
        fragment.mToastCallBack = toastCallBack;
        fragment.mToastTitle = join(titles);
        fragment.mToastMessage = join(messages);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * 无界面的Fragment：加入页面后申请权限，收到结果后移除自己并回调
     */
    public static class RequestFragment extends Fragment {
        String[] mPermissions;
        PermissionCallBack mCallBack;
        boolean mResultToSucess;
        PermissionToastCallBack mToastCallBack;
        String mToastTitle;
        String mToastMessage;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These fields are set only by checkPermission and are not saved, so a recreated
            // fragment finds them null.
            if (mPermissions == null) {
                // 页面重建后没有待申请的权限
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // The explanation appears after the request starts, and only when at least one title
            // was given.
            requestPermissions(mPermissions, REQUEST_CODE);
            if (mToastCallBack != null && mToastTitle != null) {
                mToastCallBack.onShow(mToastTitle, mToastMessage);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Removed before anything else, so each fragment handles exactly one request.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (mToastCallBack != null) {
                mToastCallBack.onDismiss();
            }
            for (String permission : permissions) {
                // Marks each permission as asked; checkPermission(String[]) needs this to tell a
                // permanent refusal from a never-asked permission.
                SharedPreferencesManager.setPreferenceValue(KEY_ASKED + permission, true);
            }
            Bundle data = new Bundle();
            data.putStringArray("result_permissions", permissions);
            data.putIntArray("result_grantresult", grantResults);
            // An empty result array counts as not granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // With resultToSucess the caller must read result_grantresult itself to see denials.
            if (granted || mResultToSucess) {
                mCallBack.onSucessed(data);
            } else {
                mCallBack.onFailed(data);
            }
        }
    }

    /**
     * @return 1都已授予，0有未授予的，-1有被永久拒绝的（申请过且系统不再提示申请）
     */
    public static int checkPermission(String[] permissions) {
        // May be null; then a permanent refusal cannot be detected and the result is 0 instead of
        // -1.
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        int status = 1;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(HybridCore.getInstance().getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chose not to be asked again; the asked flag separates the two.
                if (SharedPreferencesManager.getBooleanPreferenceSaveValue(KEY_ASKED + permission) && activity != null
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Returns at once, so -1 wins over any 0 from other permissions, whatever
                    // their order.
                    return -1;
                }
                status = 0;
            }
        }
        return status;
    }

    /**
     * @return 各项以换行连接，没有时为null
     */
    private static String join(JSONArray texts) {
        // null rather than "" so onCreate skips onShow.
        if (texts == null || texts.length() == 0) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < texts.length(); i++) {
            // e.g. ["A", "B"] becomes "A\nB".
            joined.append(i == 0 ? "" : "\n").append(texts.optString(i));
        }
        return joined.toString();
    }
}
