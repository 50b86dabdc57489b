/*
 * Watches global layout passes of a page's base layout to detect the soft keyboard and window size
 * changes, and moves content so the focused input stays visible. Each pass of onGlobalLayout
 * measures the visible display frame and real screen size, reports keyboard height and window size
 * deltas to the registered listeners, then adjusts the layout by focus: for a WebView it shrinks
 * the base layout height, under ADJUST_PAN it scrolls the nearest scroll container, and under
 * ADJUST_RESIZE it changes the base layout's bottom margin. Fields carry frame edges, scroll
 * offset and focus between passes, so each pass compares against the last. hideSoftInputWindow
 * closes the keyboard and restores the full height.
 */
package com.wellebex.gmubase.adapter;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.wellebex.gmubase.Interface.IKeyBoardHeightChanged;
import com.wellebex.gmubase.Interface.IWindowSizeChanged;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.widget.BaseLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;

public class GlobalLayoutForSoftInputDisplayedAdapter implements ViewTreeObserver.OnGlobalLayoutListener {

    private PageBaseActivity mActivity;
    private int mOldScrollX = 0;
    private int mOldScrollY = 0;
    private boolean mOldScrollContainer = true;
    private boolean mScrolled = false;
    /**
     * Visible frame bottom from the previous pan or resize pass; 0 means not yet recorded, which
     * the resize branch treats as a first pass.
     */
    private int mPreviousBottom;
    private View mSoftInputAttachedWindow = null;
    /**
     * Visible frame edges from the previous pass, -1 until the first one; the send methods read
     * them before onGlobalLayout overwrites them.
     */
    private int mLastActivityBottom = -1;
    private int mLastActivityRight = -1;
    /**
     * Scroll distance applied by the pan branch and undone when the keyboard drops; MIN_VALUE
     * marks that no scroll is pending.
     */
    private int mHeightDifferece = Integer.MIN_VALUE;
    private View mViewParent = null;
    private int mLastKeyBoardHeight = -1;
    private int mLastOritation = -1;
    private IKeyBoardHeightChanged mKeyBoardListener;
    private IWindowSizeChanged mWindowSizeChanged;
    private int usableHeightPrevious;
    /**
     * Base layout params captured once in the constructor and changed in place; changes take
     * effect after requestLayout.
     */
    private android.widget.FrameLayout.LayoutParams frameLayoutParams;
    private int[] location;
    private int locationY;
    /**
     * Focused view from a previous pass that resized or scrolled; when focus moves to a view of a
     * different class, this one is used instead so the adjustment stays tied to the first input.
     */
    private View oldFocusView = null;

    /**
     * Registers itself on the base layout's tree observer, so the base layout must already carry
     * FrameLayout layout params when this is constructed.
     */
    public GlobalLayoutForSoftInputDisplayedAdapter(PageBaseActivity activity) {
        mActivity = activity;
        BaseLayout contentView = mActivity.getBaseLayout();
        frameLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyBoardStateListener(IKeyBoardHeightChanged listener) {
        mKeyBoardListener = listener;
    }

    public void setWindowSizeChangedListener(IWindowSizeChanged changedListener) {
        mWindowSizeChanged = changedListener;
    }

    @Override
    public void onGlobalLayout() {
        if (mActivity == null) {
            return;
        }

        View focusView;

        WindowManager.LayoutParams layoutParams = mActivity.getWindow().getAttributes();
        Rect visibleDisplayFrame = new Rect();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
        Display display = mActivity.getWindow()
                .getWindowManager()
                .getDefaultDisplay();
        Point point = new Point();
        // getRealSize exists from API 17; below that point stays at 0,0 and the send methods get
        // zero real sizes.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
        }

        // Both listeners run before mLastActivityRight and mLastActivityBottom are updated,
        // because they compute deltas against the previous pass.
        sendKeyBoardListener(visibleDisplayFrame.right, visibleDisplayFrame.bottom, point.x, point.y);

        sendWindowChangedListener(visibleDisplayFrame.right, visibleDisplayFrame.bottom, point.x, point.y);


        mLastActivityRight = visibleDisplayFrame.right;
        mLastActivityBottom = visibleDisplayFrame.bottom;
        int newOri = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        // A rotation makes the stored touch-down position stale, so it is reset; -1 means no
        // rotation recorded yet, and the value is only updated at the end of the non-WebView
        // branch.
        if (mLastOritation != newOri && mLastOritation != -1) {
            mActivity.resetTouchDown();
        }
        final int touchDownY = mActivity.getLastTouchDownY();
        focusView = mActivity.getCurrentFocus();
        if (focusView == null) {
            return;
        }
        if (oldFocusView != null && !oldFocusView.getClass().getName().equals(focusView.getClass().getName())) {
            focusView = oldFocusView;
        }
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Remembers the view the keyboard is attached to, so hideSoftInputWindow can use its
        // window token later.
        if (inputManager.isActive()) {
            mSoftInputAttachedWindow = focusView;
        }
        location = new int[2];
        focusView.getLocationOnScreen(location);
        locationY = location[1];
        // When the visible bottom changed and the base layout exceeds it by more than a quarter of
        // its height, the layout is cut to end there; example: height 2000 and visible bottom 1200
        // give 800 > 500, so height becomes 1200.
        if (focusView.getClass().getName().contains("WebView")) {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious && null != frameLayoutParams) {
                int baseLayoutHeight = mActivity.getBaseLayout().getHeight();
                int heightDifference = baseLayoutHeight - usableHeightNow;
                if (heightDifference > (baseLayoutHeight / 4)) {
                    frameLayoutParams.height = baseLayoutHeight - heightDifference;
                    oldFocusView = focusView;
                } else {
                    // Full height again once the keyboard is gone.
                    frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    oldFocusView = null;
                }
                mActivity.getBaseLayout().requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        } else {
            // Pan mode acts only when the frame bottom is above four fifths of the decor view
            // height, taken as the keyboard being shown.
            if ((layoutParams.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                View scrollableParent = (View) focusView.getParent();
                // A view placed directly in the decor view has no container to scroll.
                if (scrollableParent == mActivity.getWindow().getDecorView()) {
                    return;
                }
                if (scrollableParent != null) {
                    int decorViewHeight = mActivity.getWindow().getDecorView().getHeight();
                    if (visibleDisplayFrame.bottom < 4 * decorViewHeight / 5) {
                        // Scrolls once per keyboard show, when the last touch point plus a 150 px
                        // margin falls below the visible bottom; WXEditText views are measured
                        // from their on-screen top in the next branch instead.
                        if (!mScrolled && (touchDownY + 150 > visibleDisplayFrame.bottom) && !focusView.getClass().getName().contains("WXEditText")) {
                            if (Build.VERSION.SDK_INT < 16) {
                                mOldScrollContainer = true;
                            } else {
                                // The container's original scroll flag is saved so it can be
                                // restored when the keyboard hides.
                                mOldScrollContainer = scrollableParent.isScrollContainer();
                            }

                            // Walk up until a scroll container or the page's own layout is found
                            boolean isScrollContainer = mOldScrollContainer;
                            while (!isScrollContainer) {
                                isScrollContainer = scrollableParent.isScrollContainer();
                                // Reaching the page content or base layout makes it a scroll
                                // container and stops there; reaching the decor view ends the pass
                                // without scrolling.
                                if (scrollableParent == mActivity.getmLayout().getContent() || scrollableParent == mActivity.getBaseLayout()) {
                                    scrollableParent.setScrollContainer(true);
                                    mViewParent = scrollableParent;
                                    break;
                                } else {
                                    if (scrollableParent == mActivity.getWindow().getDecorView()) {
                                        return;
                                    }
                                    if (!isScrollContainer) {
                                        scrollableParent = (View) scrollableParent.getParent();
                                    }
                                }
                            }
                            if (mOldScrollContainer) {
                                mViewParent = scrollableParent;
                            }
                            mScrolled = true;
                            // Scrolls by exactly the overlap: touch at 1100 with visible bottom
                            // 1000 gives 1100 + 150 - 1000 = 250 px.
                            int heightDifferece = (touchDownY + 150) - visibleDisplayFrame.bottom;
                            scrollableParent.scrollBy(mOldScrollX, heightDifferece);
                            mHeightDifferece = heightDifferece;
                            scrollableParent.requestLayout();
                        } else if (!mScrolled && (locationY + 150 > visibleDisplayFrame.bottom) && focusView.getClass().getName().contains("WXEditText")) {

                            // Same search and scroll as above, but measured from the focused
                            // view's on-screen top.
                            if (Build.VERSION.SDK_INT < 16) {
                                mOldScrollContainer = true;
                            } else {
                                mOldScrollContainer = scrollableParent.isScrollContainer();
                            }

                            boolean isScrollContainer = mOldScrollContainer;
                            while (!isScrollContainer) {
                                isScrollContainer = scrollableParent.isScrollContainer();
                                if (scrollableParent == mActivity.getmLayout().getContent() || scrollableParent == mActivity.getBaseLayout()) {
                                    scrollableParent.setScrollContainer(true);
                                    mViewParent = scrollableParent;
                                    break;
                                } else {
                                    if (scrollableParent == mActivity.getWindow().getDecorView()) {
                                        return;
                                    }
                                    if (!isScrollContainer) {
                                        scrollableParent = (View) scrollableParent.getParent();
                                    }
                                }
                            }
                            if (mOldScrollContainer) {
                                mViewParent = scrollableParent;
                            }
                            mScrolled = true;
                            int heightDifferece = (locationY + 150) - visibleDisplayFrame.bottom;
                            scrollableParent.scrollBy(mOldScrollX, heightDifferece);
                            mHeightDifferece = heightDifferece;
                            scrollableParent.requestLayout();
                        }
                        oldFocusView = focusView;
                    } else {
                        // Keyboard gone: undo the stored scroll on the same container, restore its
                        // scroll flag and clear the pending state.
                        if (mScrolled) {
                            mScrolled = false;
                            if (mViewParent != null) {
                                mViewParent.scrollBy(mOldScrollX, 0 - mHeightDifferece);
                                mViewParent.setScrollContainer(mOldScrollContainer);
                                mHeightDifferece = Integer.MIN_VALUE;
                                mViewParent = null;
                            }
                        }
                        oldFocusView = null;
                    }
                }
                mPreviousBottom = visibleDisplayFrame.bottom;
            } else if ((layoutParams.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                int curBottom;
                // Resize mode: the first pass only records the bottom, and later passes act only
                // when the bottom moved.
                if (mPreviousBottom == 0) {
                    curBottom = visibleDisplayFrame.bottom;
                    mPreviousBottom = curBottom;
                }
                if (mPreviousBottom == visibleDisplayFrame.bottom) {
                    return;
                }
                // abPosY is the base layout's bottom on screen; if it already lies inside the new
                // visible area as the keyboard grows (deltaY > 0), or already reaches past it as
                // it shrinks, the margin is left alone.
                int abPosY = mActivity.getBaseLayout().getBottom() + visibleDisplayFrame.top;//绝对位置
                int deltaY = mPreviousBottom - visibleDisplayFrame.bottom;
                boolean appearMore = deltaY > 0;
                boolean needLayout = true;
                if (abPosY != 0 && appearMore && abPosY <= visibleDisplayFrame.bottom) {
                    needLayout = false;
                } else if (abPosY != 0 && !appearMore && abPosY >= visibleDisplayFrame.bottom) {
                    needLayout = false;
                }


                if (needLayout) {
                    if (frameLayoutParams != null && mActivity != null) {
                        int bottomMargin = frameLayoutParams.bottomMargin;
                        // Adding deltaY grows the margin as the keyboard rises and shrinks it back
                        // as it falls; example: bottom 1800 to 1100 adds 700.
                        frameLayoutParams.bottomMargin = bottomMargin + deltaY;
                        mActivity.getBaseLayout().requestLayout();
                    }
                }
                mPreviousBottom = visibleDisplayFrame.bottom;
            }
            mLastOritation = newOri;
        }
    }

    /**
     * Returns the bottom edge of the visible frame, not a height; callers compare it with the base
     * layout height.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mActivity.getBaseLayout().getWindowVisibleDisplayFrame(r);
        return (r.bottom);
    }


    /**
     * 隐藏键盘
     */
    public void hideSoftInputWindow() {
        if (mActivity != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                if (inputManager.isActive() && mSoftInputAttachedWindow != null) {
                    inputManager.hideSoftInputFromWindow(mSoftInputAttachedWindow.getWindowToken(), 0);
                    mSoftInputAttachedWindow = null;
                }
            }
            // Runs on the UI thread; usableHeightPrevious is refreshed so the next WebView pass
            // does not resize again for the same frame.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {    //这里是将弹出键盘对布局的变化还原
                    if (null != frameLayoutParams) {
                        frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    }
                    if (mActivity.getBaseLayout() != null) {
                        mActivity.getBaseLayout().requestLayout();
                        usableHeightPrevious = computeUsableHeight();
                    }
                }
            });

        }
    }

    /**
     * 发送键盘高度的变化
     */
    private void sendKeyBoardListener(int right, int bottom, int realWidth, int realHeight) {

        final int OFFSET = realHeight / 4;          //键盘弹出是否合法的界线值，超过此值才会认为键盘弹出
        final int FOURTH = 4 * realHeight / 5;
        // Acts only when the right edge is unchanged and the screen is landscape or the bottom
        // reaches at least the real width; otherwise the stored keyboard height is reset.
        if (mLastActivityRight == right && (realWidth >= realHeight || bottom >= realWidth)) {
            if (mLastActivityBottom != -1) {
                int changedHeight = mLastActivityBottom - bottom;
                // Only jumps over a quarter of the real height count, and a growing frame is
                // reported as 0; example: real height 2400, bottom 2300 to 1400 gives 900 > 600,
                // reported as 900.
                if (changedHeight != 0 && Math.abs(changedHeight) > OFFSET) {
                    if (changedHeight < 0) {
                        changedHeight = 0;
                    }
                    if (changedHeight != 0 || bottom > FOURTH) {
                        if (changedHeight != mLastKeyBoardHeight) {
                            mLastKeyBoardHeight = changedHeight;
                        }
                    }
                    if (mKeyBoardListener != null) {
                        mKeyBoardListener.onChanged(changedHeight);
                    }
                }
            }
        } else {
            mLastKeyBoardHeight = -1;
        }
    }

    /**
     * 发送窗口大小的变化
     */
    private void sendWindowChangedListener(int right, int bottom, int realWidth, int realHeight) {

        final int OFFSET = realHeight / 4;
        // Runs when the right edge is unchanged, on the first pass, or when the bottom is
        // unchanged, under the same orientation test as the keyboard check.
        if ((mLastActivityRight == right || mLastActivityRight == -1 || mLastActivityBottom == bottom) && (realWidth >= realHeight || bottom >= realWidth)) {
            int changedHeight = mLastActivityBottom - bottom;
            int changedWidth = mLastActivityRight - right;
            // Jumps over a quarter of the screen are keyboard changes, reported by
            // sendKeyBoardListener instead.
            if (Math.abs(changedHeight) > OFFSET) {
                return;
            }
            final int heightWithTolerance = (BaseTool.getNavigationBarHeight());
            final int widthWithTolerance = BaseTool.getStatusBarHeight();

            if (changedHeight != 0) {
                // A height change within 10 px of the navigation bar height is read as the bar
                // appearing or, when negative, disappearing; a disappearing bar is then reported
                // as no height change.
                if (changedHeight > 0 && compareWithTolerance(changedHeight, heightWithTolerance, 10)) {
                    BaseTool.setHasNavigationBar(true);
                } else if (changedHeight < 0 && compareWithTolerance(0 - changedHeight, heightWithTolerance, 10)) {
                    BaseTool.setHasNavigationBar(false);
                    changedHeight = 0;
                }
            }
            if (changedWidth != 0) {
                // A width change within 1 px of the status bar height is ignored; otherwise it is
                // matched to the navigation bar height with a tolerance of the status bar height
                // plus 10.
                if (compareWithTolerance(Math.abs(changedWidth), widthWithTolerance, 1)) {
                    return;
                } else {
                    if (changedWidth > 0 && compareWithTolerance(changedWidth, heightWithTolerance, widthWithTolerance + 10)) {
                        BaseTool.setHasNavigationBar(true);
                    } else if (changedWidth < 0 && compareWithTolerance(0 - changedWidth, heightWithTolerance, widthWithTolerance + 10)) {
                        BaseTool.setHasNavigationBar(false);
                        changedWidth = 0;
                    }
                }
            }
            // The listener is called only when an edge actually moved.
            if (mLastActivityBottom != bottom || mLastActivityRight != right) {
                if (mWindowSizeChanged != null) {
                    mWindowSizeChanged.onChanged(changedWidth, changedHeight);
                }
            }
        }
    }

    /**
     * Inclusive: actual 58 against expect 48 with tolerance 10 matches.
     */
    private boolean compareWithTolerance(int actual, int expect, int tolerance) {
        return Math.abs(actual - expect) <= tolerance;
    }
}
