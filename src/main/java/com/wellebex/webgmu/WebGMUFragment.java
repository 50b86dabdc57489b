package com.wellebex.webgmu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.gmubase.widget.pullrefresh.XPullRefreshView;
import com.wellebex.plugin.HSJSCallback;
import com.wellebex.update.GmuOfflinePackManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * web gmu的页面：下拉刷新容器中的LightWebView，打开inputParams的startPage（相对路径在assets/www下，离线包的页面用本地包）；
 * 处理全局事件通道的广播
 */
public class WebGMUFragment extends PageBaseFragment {

    private LightWebView mWebView;
    private XPullRefreshView mRefreshView;

    /**
     * 全局事件通道：EVENTCHANNEL_EMIT把事件交给本页面订阅的回调；EVENTCHANNEL_OFF取消该事件的订阅（有callbackId时只取消它）
     */
    private final BroadcastReceiver mGlobalEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A malformed extra or a missing key lands in the catch below and is only logged,
                // so the broadcast is dropped.
                JSONObject result = new JSONObject(intent.getStringExtra("result"));
                ArrayList<EventBean> beans = EventChannelManager.getInstance().getListData(result.getString("eventBeans"));
                if ("EVENTCHANNEL_OFF".equals(intent.getAction())) {
                    String callbackId = result.optString("callbackId", null);
                    ArrayList<EventBean> remaining = new ArrayList<EventBean>();
                    for (EventBean bean : beans) {
                        // With no callbackId nothing is kept, so the event's whole subscriber list
                        // becomes empty. With one, only that callback is removed.
                        if (callbackId != null && !callbackId.equals(bean.getCallBackId())) {
                            remaining.add(bean);
                        }
                    }
                    EventChannelManager.getInstance().updateGlobalEventMap(intent.getStringExtra("eventName"), remaining);
                    return;
                }
                // Every page gets this broadcast, but only subscriptions whose scope equals this
                // page's current URL are called, so each page answers only its own subscribers.
                JSONObject event = new JSONObject().put("args", result.opt("args"));
                for (EventBean bean : beans) {
                    if (TextUtils.equals(bean.getScope(), mWebView.getUrl())) {
                        new HSJSCallback(mWebView, bean.getCallBackId(), mWebView.getUrl()).sendSuccessInfoJavascript(event, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRefreshView = new XPullRefreshView(getActivity());
        mWebView = new LightWebView(getActivity(), this);
        mWebView.setInjectHybridJs(mInputParam.optBoolean("injectHybridJs", true));
        mWebView.setWebViewClient(mWebView.new BridgeClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the spinner of a pull refresh started by reload(). It also runs after the
                // first load.
                mRefreshView.stopRefresh();
            }
        });
        mRefreshView.setContentView(mWebView);
        // Pull refresh stays off when the GMU config or its pullRefresh key is missing.
        boolean pullRefresh = mGmuConfig.getConfig() != null && mGmuConfig.getConfig().optBoolean("pullRefresh");
        mRefreshView.setPullRefreshEnable(pullRefresh);
        mRefreshView.setIXScrollViewListener(new XPullRefreshView.IXScrollViewListener() {
            @Override
            public void onRefresh() {
                mWebView.reload();
            }

            @Override
            public Boolean computeScrollVerticalDistance() {
                // A pull refresh can only start while the page is scrolled to the top.
                return mWebView.getScrollY() == 0;
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStopRefresh() {
            }

            @Override
            public void onStopLoadMore() {
            }
        });
        return mRefreshView;
    }

    @Override
    protected void onInitPage() {
        IntentFilter filter = new IntentFilter("EVENTCHANNEL_EMIT");
        filter.addAction("EVENTCHANNEL_OFF");
        // Registered before the page loads so that emits made during loading are heard. onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGlobalEventReceiver, filter);
        String url = HybridCore.getInstance().getAbsolutePath(mInputParam.optString("startPage", "index.html"));
        if (url.contains(".vhost.light.com")) {
            // 离线包的页面：本地已有该包时打开本地文件，否则打开其兜底地址
            List<Object> matched = GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles(url.substring(url.indexOf("://") + 3));
            // The scheme is stripped before matching. Element 1 of the match is the address
            // opened, and a null match leaves the URL as it was.
            if (matched != null) {
                url = (String) matched.get(1);
            }
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // Cleanup is keyed by the URL shown now, so it must run while mWebView still exists,
        // before super.onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGlobalEventReceiver);
        EventChannelManager.getInstance().clearData(mWebView.getUrl());
        EventChannelManager.getInstance().clearGlobalData(mWebView.getUrl());
        super.onDestroy();
    }

    public WebView getWebView() {
        return mWebView;
    }
}
