package com.wellebex.gmubase.widget;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment页面基类：参数中的gmu配置和输入参数，显示时登记为当前页面。
 * 子类在onCreateContentView中建立内容，在onInitPage中初始化
 */
public class PageBaseFragment extends Fragment implements IHybridPage {

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    private View mContentView;
    private String mPageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read with the same helpers PageBaseActivity uses, so a fragment page takes
        // the same gmu config and input parameter bundle as an activity page.
        mGmuConfig = PageBaseActivity.gmuConfigOf(getArguments());
        mInputParam = PageBaseActivity.inputParamOf(getArguments());
        // Must run after mGmuConfig is set, because the id is derived from it. onVisible registers
        // the page under this id.
        mPageId = PageBaseActivity.pageIdOf(mGmuConfig, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so findViewById can search it. If a subclass returns null, the fragment has no view
        // and findViewById returns null.
        mContentView = onCreateContentView(inflater, container, savedInstanceState);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onInitPage runs only after the content view exists, so subclasses can look up their
        // views here.
        onInitPage();
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void onInitPage() {
    }

    /**
     * 页面显示时调用：登记为当前页面
     */
    public void onVisible() {
        // Called on every showing (resume or unhide), so the page is pushed again each time it
        // comes to the front.
        HybridCore.getInstance().getPageManager().pushPage(this, mPageId, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragments hidden in a show/hide transaction are resumed too. Only the visible one
        // registers itself.
        if (!isHidden()) {
            onVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Unhiding a fragment that is not yet resumed is left to onResume, so the page is not
        // pushed twice.
        if (!hidden && isResumed()) {
            onVisible();
        }
    }

    public View findViewById(int id) {
        return mContentView == null ? null : mContentView.findViewById(id);
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    @Override
    public void onDestroy() {
        // The sensor listener is stopped before the page is popped, so no rotation requests arrive
        // once the page is gone.
        if (mPhoneOrientationEventListener != null) {
            mPhoneOrientationEventListener.disable();
        }
        HybridCore.getInstance().getPageManager().popPage(this);
        super.onDestroy();
    }

    /** JSAPI设置的屏幕方向：portrait、landscape_left或landscape_right */
    public String screenOrientationFromJSAPI;
    private JSONArray mSupportScreenOrientationList = new JSONArray();
    private OrientationEventListener mPhoneOrientationEventListener;

    /**
     * 设置页面支持的屏幕方向(portrait、landscape_left、landscape_right)：手机转到其中的方向时页面随之转动；空列表停止跟随
     */
    public void setSupportScreenOrientationList(JSONArray orientations) {
        mSupportScreenOrientationList = orientations;
        // The listener is created once, and only while attached to an activity. A call made before
        // attaching just stores the list.
        if (mPhoneOrientationEventListener == null && getActivity() != null) {
            mPhoneOrientationEventListener = new OrientationEventListener(getActivity()) {
                @Override
                public void onOrientationChanged(int degrees) {
                    // 0 竖屏，90 左侧朝上，270 右侧朝上；倒置不转
                    int side = degrees == ORIENTATION_UNKNOWN ? 2 : (degrees + 45) / 90 % 4;
                    // names and modes are indexed by side. Index 2 (null, 0) is never read,
                    // because the loop does not run for side 2.
                    String[] names = {"portrait", "landscape_left", null, "landscape_right"};
                    int[] modes = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                            0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
                    // The activity rotates only if the current side's name is in the list. An
                    // empty list never rotates it.
                    for (int i = 0; side != 2 && i < mSupportScreenOrientationList.length(); i++) {
                        if (names[side].equals(mSupportScreenOrientationList.optString(i)) && getActivity() != null) {
                            getActivity().setRequestedOrientation(modes[side]);
                        }
                    }
                }
            };
        }
        if (mPhoneOrientationEventListener != null) {
            // The new list decides the state: any entry enables the sensor, and an empty list
            // disables it.
            if (orientations.length() > 0) {
                mPhoneOrientationEventListener.enable();
            } else {
                mPhoneOrientationEventListener.disable();
            }
        }
    }

    /**
     * @return 页面正随手机方向转动时为true，此时不按JSAPI设置方向
     */
    public boolean isPhoneOrientationEventListenerValid() {
        // All three must hold. A device that cannot detect orientation counts as not following the
        // phone.
        return mPhoneOrientationEventListener != null && mPhoneOrientationEventListener.canDetectOrientation()
                && mSupportScreenOrientationList.length() > 0;
    }
}
