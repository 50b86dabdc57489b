package com.wellebex.frameworkgmu;

import android.view.MotionEvent;

/**
 * 页面根布局(BaseLayout)把布局、触摸和滚动事件交给拖拽球
 */
public interface AssistiveTouchListener {
    /**
     * Same arguments as View.onLayout: the changed flag and the bounds in parent coordinates.
     */
    void onLayout(boolean changed, int l, int t, int r, int b);

    void onAttachedToWindow();

    void onDetachedFromWindow();

    boolean onInterceptTouchEvent(MotionEvent event);

    boolean onTouchEvent(MotionEvent event);

    void computeScroll();

    void hiddenDragBall();

    void showDragBall();
}
