package com.wellebex.gmubase.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 上拉加载更多的底部视图：0正常、1松开加载、2加载中
 */
public class XFooterView extends LinearLayout {

    private final TextView mHintView;
    private final ProgressBar mProgressBar;

    public XFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar);
        mHintView = new TextView(context);
        addView(mHintView);
        // Starts in state 0: no spinner, "查看更多" hint.
        setState(0);
    }

    public void setState(int state) {
        mProgressBar.setVisibility(state == 2 ? VISIBLE : GONE);
        // Any value other than 1 or 2 is shown as state 0.
        mHintView.setText(state == 1 ? "松开载入更多" : state == 2 ? "正在加载..." : "查看更多");
    }

    public void setBottomMargin(int height) {
        // Negative heights are ignored, so the current margin stays.
        if (height < 0) {
            return;
        }
        // Requires the parent to give LinearLayout.LayoutParams. Any other params type fails the
        // cast.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.bottomMargin = height;
        setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) getLayoutParams()).bottomMargin;
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // Height 0 together with GONE takes the footer out of the layout. show() restores
        // WRAP_CONTENT.
        lp.height = 0;
        setLayoutParams(lp);
        setVisibility(View.GONE);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(lp);
        setVisibility(View.VISIBLE);
    }
}
