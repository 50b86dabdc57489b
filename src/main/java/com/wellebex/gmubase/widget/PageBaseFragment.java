package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;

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
        mGmuConfig = PageBaseActivity.gmuConfigOf(getArguments());
        mInputParam = PageBaseActivity.inputParamOf(getArguments());
        mPageId = PageBaseActivity.pageIdOf(mGmuConfig, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = onCreateContentView(inflater, container, savedInstanceState);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
        HybridCore.getInstance().getPageManager().pushPage(this, mPageId, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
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
        HybridCore.getInstance().getPageManager().popPage(this);
        super.onDestroy();
    }
}
