package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.gmubase.adapter.GlobalLayoutForSoftInputDisplayedAdapter;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面基类：根布局BaseLayout（导航栏 + 内容mLayout），gmu配置和输入参数，页面栈登记。
 * 子类在onSetContentView中把内容放进mLayout.getContent()，在onInitPage中初始化
 */
public class PageBaseActivity extends FragmentActivity implements IHybridPage {

    /**
     * 页面收到的onActivityResult转交给它
     */
    public interface IActivityEvent {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    protected BaseLayout mBaseLayout;
    protected GMUBaseLayout mLayout;
    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    private String mPageId;
    private IActivityEvent mActivityEvent;
    private int mLastTouchDownY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both helpers accept null extras.
        mGmuConfig = gmuConfigOf(intent.getExtras());
        mInputParam = inputParamOf(intent.getExtras());
        // Needs mGmuConfig, so it must follow gmuConfigOf.
        mPageId = pageIdOf(mGmuConfig, this);

        mBaseLayout = new BaseLayout(this);
        mLayout = mBaseLayout.getContentLayout();
        mLayout.setActivity(this);
        setContentView(mBaseLayout);
        // Applies the saved gray setting to the whole window, nav bar included.
        ScreenUtils.isOpenGray(getWindow().getDecorView());
        initHeader(intent);
        // Pushed before the subclass hooks run, so the page is in the stack during them; popped in
        // onDestroy.
        HybridCore.getInstance().getPageManager().pushPage(this, mPageId, false);
        new GlobalLayoutForSoftInputDisplayedAdapter(this);
        // Subclass hooks run last, after the header and page stack are set up.
        onSetContentView(this, mLayout.getContent());
        onInitPage();
    }

    /**
     * @param args 页面参数：Intent的extras或Fragment的arguments
     * @return 其中的gmu配置(bundle_key_gmu_config)，没有时为空配置
     */
    static GmuConfig gmuConfigOf(Bundle args) {
        // An empty config instead of null, so callers may call getName without a check.
        GmuConfig config = args == null ? null : (GmuConfig) args.getParcelable("bundle_key_gmu_config");
        return config == null ? new GmuConfig(null) : config;
    }

    /**
     * @return 页面参数中的输入参数(hl_key_argument)，没有或格式错误时为空
     */
    static JSONObject inputParamOf(Bundle args) {
        String argument = args == null ? null : args.getString("hl_key_argument");
        if (argument != null) {
            try {
                // Malformed text gives an empty object, the same as when absent.
                return new JSONObject(argument);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * @return 页面id：gmu名（没有时为页面类名）加".page"
     */
    static String pageIdOf(GmuConfig config, Object page) {
        String name = config.getName();
        // e.g. gmu "news" gives "news.page"; no name in MainActivity gives "MainActivity.page".
        return (TextUtils.isEmpty(name) ? page.getClass().getSimpleName() : name) + ".page";
    }

    private void initHeader(Intent intent) {
        NavBarLayout header = mBaseLayout.getHeader();
        String title = intent.getStringExtra("bundle_key_gmu_title");
        // Intent title first, then the input param "title", "" when neither exists.
        header.setTitle(title != null ? title : mInputParam.optString("title"));
        // Hidden at the task root, where there is no page below to go back to.
        header.getBackBtn().setVisibility(isTaskRoot() ? View.GONE : View.VISIBLE);
        header.getBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        header.getRightBtn1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRight1ButtonClicked(v);
            }
        });
    }

    /**
     * 放入页面内容
     *
     * @param viewGroup 内容区域mLayout.getContent()
     */
    protected void onSetContentView(Context context, ViewGroup viewGroup) {
    }

    /**
     * 内容放好后初始化页面
     */
    protected void onInitPage() {
    }

    /**
     * 导航栏右侧按钮被点击
     */
    public void onRight1ButtonClicked(View v) {
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    public BaseLayout getBaseLayout() {
        return mBaseLayout;
    }

    public NavBarLayout getHeader() {
        return mBaseLayout.getHeader();
    }

    public GMUBaseLayout getmLayout() {
        return mLayout;
    }

    public GmuConfig getGMUConfig() {
        return mGmuConfig;
    }

    public void setIActivityEvent(IActivityEvent activityEvent) {
        mActivityEvent = activityEvent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only one receiver; setIActivityEvent replaces the previous one.
        if (mActivityEvent != null) {
            mActivityEvent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Recorded before dispatch so views handling this down can read it; raw Y is in screen
            // coordinates.
            mLastTouchDownY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @return 最近一次按下的屏幕纵坐标，没有时为-1
     */
    public int getLastTouchDownY() {
        return mLastTouchDownY;
    }

    public void resetTouchDown() {
        mLastTouchDownY = -1;
    }

    @Override
    protected void onDestroy() {
        // Popped before super so the page leaves the stack while still valid.
        HybridCore.getInstance().getPageManager().popPage(this);
        super.onDestroy();
    }
}
