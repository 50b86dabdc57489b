package com.wellebex.frameworkgmu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.AppInitServices;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HLAppTabBarManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.TemplateItem;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.appsecurity.AppsecurityManager;
import com.wellebex.gmubase.widget.privacy.PrivacyManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主容器：按main gmu的menus显示标签栏和各标签的页面，作为启动页时检查应用安全和隐私协议；
 * 作为fragment_wrapper时显示传入的一个Fragment页面
 */
public class GMUActivity extends PageBaseActivity {

    private FrameLayout mContainer;
    private Fragment[] mTabFragments;

    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {
        mContainer = new FrameLayout(context);
        // A generated id lets fragment transactions target this container.
        mContainer.setId(ResUtil.generateId());
        viewGroup.addView(mContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onInitPage() {
        // Fragment wrapper mode skips tabs, the assistive touch and the startup checks.
        String fragmentClass = getIntent().getStringExtra("bundle_key_fragment_class");
        if (fragmentClass != null) {
            mLayout.hideFooter();
            Fragment fragment = Fragment.instantiate(this, fragmentClass, getIntent().getExtras());
            // commitNow attaches the fragment before onInitPage returns.
            getSupportFragmentManager().beginTransaction().add(mContainer.getId(), fragment).commitNow();
            return;
        }
        JSONObject main = GmuManager.getInstance().loadGmuConfig("main");
        // With no main config or no menus, mTabFragments stays null and switchTab does nothing.
        JSONArray menus = main == null ? null : main.optJSONArray("menus");
        if (menus == null || menus.length() == 0) {
            mLayout.hideFooter();
        } else {
            // The header is hidden when the tab bar is shown.
            getHeader().setVisibility(View.GONE);
            HLAppTabBarManager.getInstance().bind(mLayout.getFooter(), menus, new HLAppTabBarManager.OnTabClickListener() {
                @Override
                public void onTabClick(int index) {
                    switchTab(index);
                }

                @Override
                public void onTabsChanged(int[] previous) {
                    resetTabs(previous);
                }
            });
            // 保存的标签（TabBarJSAPI.update）可能与menus不同
            mTabFragments = new Fragment[HLAppTabBarManager.getInstance().getCount()];
            switchTab(0);
        }
        JSONObject config = main == null ? null : main.optJSONObject("config");
        if (config != null && config.optJSONObject("assistiveTouch") != null) {
            new AssistiveTouch(this, getBaseLayout()).init(config.optJSONObject("assistiveTouch"));
        }
        // Security and privacy checks run only when the app was launched through ACTION_MAIN.
        if (!Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            return;
        }
        AppsecurityManager.getInstance().checkAppsecurity();
        // Initialization waits for privacy consent, which continues in onActivityResult.
        if (PrivacyManager.getInstance().checkPrivacyShow()) {
            PrivacyManager.getInstance().showPrivacy(this);
        } else {
            AppInitServices.getInstance().invokeInitAfterPrivacy();
        }
    }

    /**
     * 显示第index个标签的页面
     */
    public void switchTab(int index) {
        // With no tabs or an index out of range, the call is ignored.
        if (mTabFragments == null || index < 0 || index >= mTabFragments.length) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hides every tab, then shows or adds the target, all in one transaction.
        for (Fragment fragment : mTabFragments) {
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        if (mTabFragments[index] == null) {
            // Tab pages are created on first select and kept; later switches only show them.
            mTabFragments[index] = createTabFragment(HLAppTabBarManager.getInstance().getItem(index).optString("url"));
            // The transaction is dropped uncommitted, so nothing is hidden and the selection stays
            // unchanged.
            if (mTabFragments[index] == null) {
                return;
            }
            transaction.add(mContainer.getId(), mTabFragments[index]);
        } else {
            transaction.show(mTabFragments[index]);
        }
        transaction.commitNow();
        HLAppTabBarManager.getInstance().setSelected(index);
    }

    /**
     * @param url gmu://地址，或http(s)地址（在web gmu中打开）
     * @return 该gmu的Fragment页面，gmu的页面不是Fragment时为null
     */
    private Fragment createTabFragment(String url) {
        GmuConfig config = url.startsWith("gmu://") ? GmuManager.getInstance().parseGmuConfig(url)
                : GmuManager.getInstance().parseGmuConfig("web", url, null);
        if (config == null) {
            return null;
        }
        TemplateItem template = HybridCore.getInstance().getTemplateParser().getTemplate(config.getPage());
        // Without a template, the page name itself is used as the class name.
        String className = template != null ? template.getClassname() : config.getPage();
        Bundle arguments = new Bundle();
        arguments.putParcelable("bundle_key_gmu_config", config);
        arguments.putString("hl_key_argument", config.getInputParams().toString());
        try {
            // A class that is missing or is not a Fragment gives null.
            if (Fragment.class.isAssignableFrom(Class.forName(className))) {
                return Fragment.instantiate(this, className, arguments);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 隐私协议页面返回：同意则记录并继续初始化，否则退出
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PrivacyManager.PRIVACY_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent is stored under PRIVACYFLAG before initialization continues.
                SharedPreferencesManager.setPreferenceValue(PrivacyManager.PRIVACYFLAG, true);
                AppInitServices.getInstance().invokeInitAfterPrivacy();
            } else {
                // Declining the privacy agreement closes the app page.
                finish();
            }
        }
    }

    /**
     * 标签栏换了一组标签：留下的标签保留其页面，去掉的标签关闭其页面，再显示选中的标签
     *
     * @param previous 每个新标签原来的位置，新加的为-1
     */
    private void resetTabs(int[] previous) {
        Fragment[] old = mTabFragments;
        mTabFragments = new Fragment[previous.length];
        // With previous {2, -1, 0}, new tab 0 takes old 2, new tab 1 is created when shown, new
        // tab 2 takes old 0, and old 1 is removed.
        for (int i = 0; i < previous.length; i++) {
            if (previous[i] >= 0) {
                mTabFragments[i] = old[previous[i]];
                // Kept pages are nulled here so the remove loop skips them.
                old[previous[i]] = null;
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : old) {
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNow();
        // The selected tab may be new; switchTab creates its page.
        switchTab(HLAppTabBarManager.getInstance().getSelected());
    }
}
