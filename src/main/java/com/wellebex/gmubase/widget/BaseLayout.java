package com.wellebex.gmubase.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.wellebex.frameworkgmu.AssistiveTouchListener;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ResUtil;

import android.widget.RelativeLayout;

/**
 * 页面根布局：状态栏占位、导航栏(NavBarLayout)和页面内容(GMUBaseLayout)依次向下；
 * 有拖拽球时把布局、触摸和滚动交给它
 */
public class BaseLayout extends RelativeLayout {

    private final View mFillEmptyPositionView;
    private final NavBarLayout mHeader;
    private final GMUBaseLayout mContentLayout;
    private AssistiveTouchListener mAssistiveTouchListener;

    public BaseLayout(Context context) {
        super(context);
        mFillEmptyPositionView = new View(context);
        // Ids are needed so the BELOW rules can refer to these views.
        mFillEmptyPositionView.setId(ResUtil.generateId());
        // Status bar height, so the nav bar starts below the status bar.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, BaseTool.getStatusBarHeight());
        params.addRule(ALIGN_PARENT_TOP);
        addView(mFillEmptyPositionView, params);

        mHeader = new NavBarLayout(context);
        mHeader.setId(ResUtil.generateId());
        // 48dp, e.g. 144 px at density 3.0.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, GmuUtils.dip2px(context, 48));
        params.addRule(BELOW, mFillEmptyPositionView.getId());
        addView(mHeader, params);

        // No id: nothing is positioned relative to the content.
        mContentLayout = new GMUBaseLayout(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Fills whatever height remains under the nav bar.
        params.addRule(BELOW, mHeader.getId());
        addView(mContentLayout, params);
    }

    public View getfillEmptyPostionView() {
        return mFillEmptyPositionView;
    }

    public NavBarLayout getHeader() {
        return mHeader;
    }

    public GMUBaseLayout getContentLayout() {
        return mContentLayout;
    }

    public void setAssistiveTouchListener(AssistiveTouchListener listener) {
        mAssistiveTouchListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Called after super, so the listener sees the children's final positions.
        if (mAssistiveTouchListener != null) {
            mAssistiveTouchListener.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAssistiveTouchListener != null) {
            mAssistiveTouchListener.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listener is told before super so the view is still attached during its cleanup.
        if (mAssistiveTouchListener != null) {
            mAssistiveTouchListener.onDetachedFromWindow();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener can take over a gesture by returning true; children then receive
        // ACTION_CANCEL.
        if (mAssistiveTouchListener != null && mAssistiveTouchListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAssistiveTouchListener != null) {
            // With a listener its result is final; super is not consulted.
            return mAssistiveTouchListener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mAssistiveTouchListener != null) {
            mAssistiveTouchListener.computeScroll();
        }
    }
}
