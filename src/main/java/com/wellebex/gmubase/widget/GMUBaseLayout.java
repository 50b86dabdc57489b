/*
 * A full-screen RelativeLayout split into a content area and a footer, both vertical-stacking
 * LinearLayouts built in the constructor that callers fill through the getters. The content is
 * pinned to the top and stretched down to the footer's top edge, while the footer hugs the bottom
 * and is only as tall as its children. Touch dispatch to both areas can be switched off with
 * setContentTouchAble.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.utils.ResUtil;

public class GMUBaseLayout extends RelativeLayout {
    protected final LinearLayout mContent;
    protected final LinearLayout mFooter;
    protected Activity mActivity;
    private boolean mTouchAble = true;

    public GMUBaseLayout(Context context) {
        this(context, null);
    }

    protected GMUBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = new LinearLayout(context);
        // Generated ids let the content's ABOVE rule point at the footer, so the footer id must be
        // set before that rule is added below.
        mContent.setId(ResUtil.generateId());
        mFooter = new LinearLayout(context);
        mFooter.setId(ResUtil.generateId());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_TOP);
        // With MATCH_PARENT height and both rules, the content's height is whatever remains above
        // the footer, so it shrinks as footer children are added.
        params.addRule(ABOVE, mFooter.getId());
        mContent.setLayoutParams(params);
        mFooter.setBackgroundColor(Color.TRANSPARENT);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        mFooter.setLayoutParams(params);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        addView(mContent);
        addView(mFooter);
    }

    public final LinearLayout getContent() {
        return mContent;
    }

    /**
     * 底部布局区域
     */
    public final LinearLayout getFooter() {
        return mFooter;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void hideFooter() {
        getFooter().setVisibility(GONE);
    }

    public void setContentTouchAble(boolean enabled) {
        mTouchAble = enabled;
    }

    public boolean getContentTouchAble() {
        return mTouchAble;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When touch is disabled, the method falls through to return true: the event counts as
        // consumed and neither content nor footer ever receives it.
        if (mTouchAble) {
            try {
                // An IllegalArgumentException thrown by a child during dispatch is caught here and
                // the event is reported as not consumed instead of crashing.
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // 分发异常时不消费该事件
                return false;
            }
        }
        return true;
    }
}
