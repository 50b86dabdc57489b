/*
 * Wraps caller content between an inflated header and footer, and adds pull-down refresh, an
 * optional pull-down negative menu, and load-more by pull-up, click or auto-scroll.
 * dispatchTouchEvent takes over vertical drags when the content is at its top and turns finger
 * travel into a spinner value; updateHeaderHeight divides it by 1.8 to size the header and picks
 * the header state. On release, doUpAction chooses refresh, negative menu or load-more, and
 * resetHeaderHeight/resetFooterHeight animate back through one Scroller that computeScroll drives.
 * mPullRefreshing and mPullLoading block repeated callbacks until the host calls stopRefresh or
 * stopLoadMore. An IXScrollViewListener must be set before the first drag, because
 * isChildViewScrollTop calls it without a null check.
 */
package com.wellebex.gmubase.widget.pullrefresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.ResUtil;

/**
 * Also registered as its own scroll listener, so list scroll events forwarded here reach
 * mScrollListener.
 */
public class XPullRefreshView extends FrameLayout implements
        AbsListView.OnScrollListener {
    /**
     * scroll back duration
     */
    private final static int SCROLL_DURATION = 400;
    /**
     * pulling beyond this multiple of the header height reaches the secondary (negative menu) state
     */
    private final static float SECONDARY_HEIGHT_RADIO = 1.8f;
    /**
     * raw Y of the current touch reference point
     */
    private float mTouchY = -1;

    /**
     * Raw X at ACTION_DOWN; measures horizontal travel and is the X used for synthesized events
     * sent to children.
     */
    private float mTouchX = -1;

    /**
     * enable pull down to refresh
     */
    private boolean mEnablePullRefresh = true;
    /**
     * enable pull down to open the negative menu, default false
     */
    private boolean mEnablePullNegativeMenu = false;
    /**
     * current header state isrefreshing
     */
    private boolean mPullRefreshing = false;
    /**
     * enable pull up to load more, default true
     */
    private boolean mEnablePullLoad = true;
    /**
     * auto load more when scroll to bottom
     */
    private boolean mEnableAutoLoad = false;
    /**
     * when true, touch events are passed straight to the children
     */
    private boolean mEnableScroll = false;
    /**
     * current footer state isLoading
     */
    private boolean mPullLoading = false;
    /**
     * the interface to trigger refresh and load more
     */
    private IXScrollViewListener mListener;
    /**
     * Without this listener, openNegativeMenu neither fires a callback nor schedules the header
     * reset.
     */
    private IXNegativeMenuListener mNegativeMenuListener;
    /**
     * the needRefresh header
     */
    private XHeaderView mHeader;
    private XFooterView mFooterView;
    /**
     * the needRefresh header view's height
     */
    private int mHeaderHeight;
    /**
     * the content view's layout
     */
    private LinearLayout mLayout;
    /**
     * Holds the caller's content. setContentView replaces what is in it, while setView and
     * setViewByRes append.
     */
    private LinearLayout mContentLayout;
    /**
     * header while's content
     */
    private RelativeLayout mHeaderContent;
    /**
     * header while's last refresh time
     */
    private TextView mHeaderTime;

    /**
     * All three constructors build the same view tree through initWithContext.
     */
    public XPullRefreshView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XPullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XPullRefreshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    /**
     * Shared by the header and footer scroll-back animations; mScrollBack records which one owns
     * the current run.
     */
    private Scroller mScroller; // used for scroll back
    /**
     * Spinner value captured at ACTION_DOWN. Each move adds finger travel to it, so a drag that
     * starts on a header held open at 180 continues from 180 instead of 0.
     */
    private float mTouchSpinner;
    /**
     * Pull distance in finger pixels; the header's visible height is this divided by OFFSET_RADIO.
     */
    private float mSpinner;
    /**
     * Spinner value from the previous move. A negative value means the drag has pushed past zero
     * into the content.
     */
    private float mLastDy;
    /**
     * Damping factor: 180 px of finger travel shows 100 px of header.
     */
    private static final float OFFSET_RADIO = 1.8f;
    private boolean mIsBeingDragged = false;
    private float mTouchSlop;
    /**
     * Set once a move passes the touch slop and is more vertical than horizontal; cleared on up or
     * cancel.
     */
    private boolean isDragVertical = false;
    /**
     * True while a header scroll-back animation runs; dispatchTouchEvent swallows every event
     * until it ends.
     */
    private boolean isOnRefreshingAnim = false;

    private void initWithContext(Context context) {
        mLayout = (LinearLayout) View.inflate(context, R.layout.hlgb_vw_xscrollview_layout, null);
        mContentLayout = (LinearLayout) mLayout.findViewById(R.id.content_layout);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // header
        setOnScrollListener(this);
        mHeader = (XHeaderView) mLayout.findViewById(R.id.header_layout);
        mHeaderContent = (RelativeLayout) mHeader
                .findViewById(R.id.header_content);
        mHeaderTime = (TextView) mHeader.findViewById(R.id.header_hint_time);
        // footer
        mFooterView = (XFooterView) mLayout.findViewById(R.id.footer_layout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // init header height
        ViewTreeObserver observer = mHeader.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(16)
                @Override
                public void onGlobalLayout() {
                    // The refresh threshold is the header content's height, not the whole
                    // header's. It is read once, after the first layout pass.
                    mHeaderHeight = mHeaderContent.getHeight();
                    ViewTreeObserver observer = getViewTreeObserver();
                    if (observer != null) {
                        // removeGlobalOnLayoutListener is the name of the removal method before
                        // API 16.
                        if (Build.VERSION.SDK_INT < 16) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }
        addView(mLayout);
    }

    /**
     * Replaces any existing content with the given view. The lookup by resource name runs only if
     * the content container was not found at init.
     */
    public void setContentView(ViewGroup view) {
        if (mLayout == null) {
            return;
        }
        if (mContentLayout == null) {
            mContentLayout = (LinearLayout) mLayout
                    .findViewById(ResUtil.getID(getContext(), "hl_content_layout"));
        }
        if (mContentLayout.getChildCount() > 0) {
            mContentLayout.removeAllViews();
        }
        mContentLayout.addView(view);
    }

    /**
     * Appends the view after any existing content instead of replacing it.
     */
    public void setView(View view) {
        if (mLayout == null) {
            return;
        }
        if (mContentLayout == null) {
            mContentLayout = (LinearLayout) mLayout
                    .findViewById(ResUtil.getID(getContext(), "hl_content_layout"));
        }
        mContentLayout.addView(view);
    }

    /**
     * Inflates the layout resource with the container's context and appends the result.
     */
    public void setViewByRes(int view) {
        if (mLayout == null) {
            return;
        }
        if (mContentLayout == null) {
            mContentLayout = (LinearLayout) mLayout
                    .findViewById(ResUtil.getID(getContext(), "hl_content_layout"));
        }
        View viewTmp = View.inflate(mContentLayout.getContext(), view, null);
        mContentLayout.addView(viewTmp);
    }

    /**
     * The header is hidden only when refresh and the negative menu are both off. The footer's
     * visibility follows the refresh flag here.
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeader.setVisibility(!enable && !mEnablePullNegativeMenu ? View.GONE : View.VISIBLE);
        mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the header visible while either refresh or the negative menu is enabled.
     */
    public void setEnablePullNegativeMenu(boolean enable) {
        mEnablePullNegativeMenu = enable;
        mHeader.setVisibility(!enable && !mEnablePullRefresh ? View.GONE : View.VISIBLE);
    }

    public void setSecondaryPullHint(String secondaryHint) {
        if (mHeader != null) {
            // Slot 3 is the same number updateHeaderHeight passes to setState for the secondary
            // pull state.
            mHeader.setHintText(3, secondaryHint);
        }
    }

    public void setSecondaryReleaseHint(String secondaryHint) {
        if (mHeader != null) {
            // Slot 4 matches the secondary release state set in updateHeaderHeight.
            mHeader.setHintText(4, secondaryHint);
        }
    }

    /**
     * Disabling collapses the footer with a negative bottom padding equal to its height and drops
     * the click handler. Enabling clears any loading flag and puts the footer back in state 0.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!mEnablePullLoad) {
            mFooterView.setBottomMargin(0);
            mFooterView.hide();
            mFooterView.setPadding(0, 0, 0, -1 * mFooterView.getHeight());
            mFooterView.setOnClickListener(null);
        } else {
            mPullLoading = false;
            mFooterView.setPadding(0, 0, 0, 0);
            mFooterView.show();
            mFooterView.setState(0);
            // both "pull up" and "click" will invoke load more.
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }

            });
        }
    }

    public void setEnableScroll(boolean enableScroll) {
        mEnableScroll = enableScroll;
    }

    public void setAutoLoadEnable(boolean enable) {
        mEnableAutoLoad = enable;
    }

    /**
     * Acts only while refreshing, so repeated calls do nothing. The flag is cleared before
     * resetHeaderHeight so that the header scrolls fully shut instead of holding at mHeaderHeight.
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            resetHeaderHeight();
            setRefreshTime(BaseTool.getCurrentTime());
            if (mListener != null) {
                mListener.onStopRefresh();
            }
        }
    }

    /**
     * Acts only while loading, so repeated calls neither reset the footer nor notify the listener
     * a second time.
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterView.setState(0);
            if (mListener != null) {
                mListener.onStopLoadMore();
            }
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    /**
     * Null or empty strings leave the existing hint. Slots 0, 1 and 2 are the same numbers used
     * for the pull, release and refreshing header states.
     */
    public void setRefreshText(String pullHit, String releaseHit, String freshingHit) {
        if (!TextUtils.isEmpty(pullHit)) {
            mHeader.setHintText(0, pullHit);
        }
        if (!TextUtils.isEmpty(releaseHit)) {
            mHeader.setHintText(1, releaseHit);
        }
        if (!TextUtils.isEmpty(freshingHit)) {
            mHeader.setHintText(2, freshingHit);
        }

    }

    /**
     * Called on every drag move and every scroller frame, but only a listener implementing
     * OnXScrollListener is told.
     */
    private void invokeOnScrolling() {
        if (mScrollListener instanceof OnXScrollListener) {
            OnXScrollListener l = (OnXScrollListener) mScrollListener;
            l.onXScrolling(this);
        }
    }

    /**
     * Example with mHeaderHeight 100: a visible height of 150 while refreshing animates to 100;
     * when not refreshing it animates to 0. A refreshing header at 100 or less is left where it
     * is.
     */
    private void resetHeaderHeight() {
        int height = mHeader.getVisibleHeight();
        if (height == 0) // not visible.
        {
            return;
        }
        // refreshing and header isn't shown fully. do nothing.
        if (mPullRefreshing && height <= mHeaderHeight) {
            return;
        }
        int finalHeight = 0; // default: scroll back to dismiss header.
        // is refreshing, just scroll back to show all the header.
        if (mPullRefreshing && height > mHeaderHeight) {
            finalHeight = mHeaderHeight;
            // 1.8 × 100 = 180 finger pixels, which is the spinner value that shows exactly the 100
            // px header, so a later drag starts from the held position.
            mSpinner = SECONDARY_HEIGHT_RADIO * mHeaderHeight;
        }
        mScrollBack = SCROLL_BACK_HEADER;
        mScroller.startScroll(0, height, 0, finalHeight - height,
                SCROLL_DURATION);
        // trigger computeScroll
        invalidate();
    }

    /**
     * Adds delta to the footer's bottom margin and switches the footer to state 1 once the margin
     * passes the touch slop, unless load is disabled or already running.
     */
    private void updateFooterHeight(float delta) {
        int height = mFooterView.getBottomMargin() + (int) delta;
        if (mEnablePullLoad && !mPullLoading) {
            if (height > mTouchSlop) {
                mFooterView.setState(1);
            } else {
                mFooterView.setState(0);
            }
        }
        mFooterView.setBottomMargin(height);
    }

    /**
     * Animates only a positive bottom margin back to zero; a margin of zero or less is left as it
     * is.
     */
    private void resetFooterHeight() {
        int bottomMargin = mFooterView.getBottomMargin();
        if (bottomMargin > 0) {
            mScrollBack = SCROLL_BACK_FOOTER;
            mScroller.startScroll(0, bottomMargin, 0, -bottomMargin,
                    SCROLL_DURATION);
            invalidate();
        }
    }

    /**
     * The mPullLoading guard ensures pull, click and auto-load together trigger one onLoadMore
     * until stopLoadMore runs.
     */
    private void startLoadMore() {
        if (!mPullLoading) {
            mPullLoading = true;
            mFooterView.setState(2);
            loadMore();
        }
    }

    /**
     * Whether the children consumed ACTION_DOWN. If they did, they get a CANCEL once this view
     * takes over the drag.
     */
    private boolean childViewNeedTouchEvent;
    /**
     * Synthetic DOWN sent to the children when a drag pushes back through zero into the content.
     * While it is non-null, the children are receiving a synthesized event stream.
     */
    private MotionEvent mFalsifyEvent;

    /**
     * Splits each gesture between the pull header and the children. It uses raw screen coordinates
     * so that resizing the header under the finger does not move the reference point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches pass straight through when scrolling is handed to the children or when neither
        // pull mode is enabled.
        if (mEnableScroll) {
            return super.dispatchTouchEvent(event);
        } else if (!mEnablePullRefresh && !mEnablePullNegativeMenu) {
            return super.dispatchTouchEvent(event);
        } else if (isOnRefreshingAnim) {
            return true;
        }
        float y = event.getRawY();
        float x = event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = y;
                mTouchX = x;
                mLastDy = 0;
                mTouchSpinner = mSpinner;
                mIsBeingDragged = false;
                // Returns true whatever the children answer, so this view keeps receiving the rest
                // of the gesture.
                childViewNeedTouchEvent = super.dispatchTouchEvent(event);
                return true;
            // ACTION_UP falls through into the cancel handling after clearing mTouchY.
            case MotionEvent.ACTION_UP:
                mTouchY = -1;
            case MotionEvent.ACTION_CANCEL:
                isDragVertical = false;
                // Ends a synthesized child stream with a matching up or cancel at the current
                // position, so the children do not wait for a release.
                if (mFalsifyEvent != null) {
                    mFalsifyEvent.recycle();
                    mFalsifyEvent = null;
                    long eventTime = event.getEventTime();
                    MotionEvent e = MotionEvent.obtain(eventTime, eventTime,
                            event.getAction(), mTouchX, y, 0);
                    super.dispatchTouchEvent(e);
                    e.recycle();
                }
                doUpAction();
                // A drag this view handled is consumed; the release is not passed on to the
                // children.
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float gapDifY = y - mTouchY;
                float gapDifX = x - mTouchX;
                if (!mIsBeingDragged && !isDragVertical) {
                    // 当gapDifX>gapDifY时,更倾向于不向下拉出下拉菜单
                    if (Math.abs(gapDifY) >= mTouchSlop && Math.abs(gapDifX) < Math.abs(gapDifY)) {
                        isDragVertical = true;
                    }
                }
                if (!mIsBeingDragged && isDragVertical) {
                    // A downward drag starts the pull only when the content is at its top. An
                    // upward drag is taken only while the header is in state 2, so a refreshing
                    // header can be pushed back.
                    if (gapDifY > 0 && isChildViewScrollTop()) {
                        mIsBeingDragged = true;
                        mTouchY = y - mTouchSlop;
                    } else if (gapDifY < 0 && mHeader.getState() == 2) {
                        mIsBeingDragged = true;
                        mTouchY = y + mTouchSlop;
                    }
                    if (mIsBeingDragged) {
                        // Example: if the finger moved 30 px before the drag began and the slop is
                        // 8, the header starts at 8 instead of jumping to 30.
                        gapDifY = y - mTouchY;// 避免移动头部时跳动
                        // Children that were tracking the touch get a CANCEL so they stop reacting
                        // to the drag.
                        if (childViewNeedTouchEvent) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(event);
                        }
                    }
                }
                if (mIsBeingDragged) {
                    // Example: with a held header at spinner 180, moving the finger up 200 px
                    // gives -20, meaning the drag has passed through zero into the content.
                    int newSpinner = (int) (mTouchSpinner + (gapDifY));
                    // While the spinner stays at zero or above, the drag only resizes the header.
                    // Once it goes negative, the children get a synthesized DOWN and then MOVEs
                    // offset by the overshoot, so the content scrolls.
                    if (newSpinner >= 0 && mLastDy >= 0) {
                        mLastDy = newSpinner;
                    } else {
                        mLastDy = newSpinner;
                        long eventTime = event.getEventTime();
                        if (mFalsifyEvent == null) {// 按下的瞬间,没有传入下级消消息时
                            mFalsifyEvent = MotionEvent
                                    .obtain(eventTime, eventTime,
                                            MotionEvent.ACTION_DOWN, x, mTouchY,
                                            0);
                            super.dispatchTouchEvent(mFalsifyEvent);
                        }
                        MotionEvent e = MotionEvent.obtain(eventTime, eventTime,
                                MotionEvent.ACTION_MOVE, mTouchX + gapDifX,
                                mTouchY + mLastDy, 0);
                        super.dispatchTouchEvent(e);
                        // Dragging back down while the content is at its top rebases the reference
                        // to the current finger, so the header reopens from zero.
                        if (mLastDy > 0 && isChildViewScrollTop()) {
                            mTouchY = y;
                            mTouchSpinner = 0;
                            newSpinner = 0;
                        }
                        // A negative spinner keeps the header closed and consumes the event after
                        // forwarding it to the children.
                        if (newSpinner < 0) {
                            if (mSpinner != 0) {
                                updateHeaderHeight(0);
                            }
                            e.recycle();
                            return true;
                        } else {
                            // Back at zero or above, the synthesized child stream is cancelled and
                            // the header takes over again.
                            if (mFalsifyEvent != null) {
                                mFalsifyEvent = null;
                                e.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(e);
                            }
                            e.recycle();
                        }
                    }
                    updateHeaderHeight(newSpinner);
                    invokeOnScrolling();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Example with mHeaderHeight 100 and both modes on: spinner 270 shows 150 px, state 1; spinner
     * 360 shows 200 px, which reaches 180, state 3.
     */
    private void updateHeaderHeight(int spinner) {
        mHeader.setVisibleHeight((int) (spinner / OFFSET_RADIO));
        mSpinner = spinner;
        // Measures lazily if the layout listener has not yet recorded the height.
        if (mHeaderHeight == 0) {// init header height
            mHeaderHeight = mHeaderContent.getHeight();
        }

        // While a refresh runs, the header keeps state 2 however far it is pulled.
        if (!mPullRefreshing) {//refresh state change
            if (mEnablePullRefresh && !mEnablePullNegativeMenu) {
                if (mHeader.getVisibleHeight() <= mHeaderHeight) {
                    mHeader.setState(0);
                } else {
                    mHeader.setState(1);
                }
            } else if (mEnablePullRefresh && mEnablePullNegativeMenu) {
                if (mHeader.getVisibleHeight() <= mHeaderHeight) {// normal
                    mHeader.setState(0);
                } else if (mHeader.getVisibleHeight() > mHeaderHeight
                        && mHeader.getVisibleHeight() < mHeaderHeight
                        * SECONDARY_HEIGHT_RADIO) {// refresh
                    mHeader.setState(1);
                } else {// secondary
                    mHeader.setState(3);
                }
            } else if (!mEnablePullRefresh && mEnablePullNegativeMenu) {
                if (mHeader.getVisibleHeight() <= mHeaderHeight) {// secondary pull
                    mHeader.setState(3);
                } else {// secondary release
                    mHeader.setState(4);
                }
            }
        }
    }

    /**
     * Top takes precedence over bottom, so load-more is considered only when the content is not at
     * its top.
     */
    private void doUpAction() {
        if (isChildViewScrollTop()) {
            if (mEnablePullRefresh && !mEnablePullNegativeMenu) {
                // Refresh starts only when the header was released past its full height and no
                // refresh is already running.
                if (mHeader.getVisibleHeight() > mHeaderHeight && !mPullRefreshing) {
                    mPullRefreshing = true;
                    mHeader.setState(2);
                    refresh();
                }
            }
            if (mEnablePullRefresh && mEnablePullNegativeMenu) {
                if (mHeader.getVisibleHeight() > mHeaderHeight && !mPullRefreshing
                        && mHeader.getVisibleHeight() < mHeaderHeight
                        * SECONDARY_HEIGHT_RADIO) {// refresh
                    mPullRefreshing = true;
                    mHeader.setState(2);
                    refresh();
                } else if (mHeader.getVisibleHeight() >= mHeaderHeight
                        * SECONDARY_HEIGHT_RADIO) {// negative menu
                    openNegativeMenu();
                    return;
                }
            }
            if (!mEnablePullRefresh && mEnablePullNegativeMenu) {
                // With refresh disabled, any release past the header height opens the menu.
                if (mHeader.getVisibleHeight() > mHeaderHeight) {// negative menu
                    openNegativeMenu();
                    return;
                }
            }
            resetHeaderHeight();
        } else if (isBottom()) {
            // The footer must have been pulled past the touch slop for a release to start loading.
            if (mEnablePullLoad && mFooterView.getBottomMargin() > mTouchSlop) {
                startLoadMore();
            }
            resetFooterHeight();
        }
    }

    /**
     * True when the listener reports the content at its top and this view is not scrolled, when
     * the header is already past its height so the drag continues, or when the content container
     * is pushed down.
     */
    private boolean isChildViewScrollTop() {
        return ((mListener.computeScrollVerticalDistance() && this.getScrollY() <= 0)
                || mHeader.getVisibleHeight() > mHeaderHeight || mContentLayout
                .getTop() > 0);
    }

    /**
     * True within 5 px of the scroll range's end, or when scrolled with some footer margin
     * showing.
     */
    private boolean isBottom() {
        return Math.abs(getScrollY() + getHeight() - computeVerticalScrollRange()) <= 5
                || (getScrollY() > 0 && mFooterView != null && mFooterView
                .getBottomMargin() > 0);
    }

    private final static int SCROLL_BACK_HEADER = 0;
    private final static int SCROLL_BACK_FOOTER = 1;

    private int mScrollBack;

    /**
     * Each frame copies the scroller's current Y into the header height, along with mSpinner, or
     * into the footer margin, then requests another frame until the run ends.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLL_BACK_HEADER) {
                mHeader.setVisibleHeight(mScroller.getCurrY());
                mSpinner = mScroller.getCurrY();
                // Keeps touches blocked for every frame of the header animation; the else branch
                // releases them once the scroller finishes.
                isOnRefreshingAnim = true;
            } else {
                mFooterView.setBottomMargin(mScroller.getCurrY());
            }
            postInvalidate();
            invokeOnScrolling();
        } else {
            isOnRefreshingAnim = false;
        }
        super.computeScroll();
    }

    private AbsListView.OnScrollListener mScrollListener;

    /**
     * Replaces the default self-registration made in initWithContext.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        mScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * With auto-load on, a scroll change that satisfies the last child's bottom check starts
     * loading; startLoadMore's guard stops repeats while one is running.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        if (view != null && view.getBottom() - (view.getHeight() + view.getScrollY()) == 0
                && mEnableAutoLoad) {
            startLoadMore();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Only forwards; this view does nothing itself with list scroll positions.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // send to user's listener
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    /**
     * Fires onRefresh only when refresh is enabled and a listener is set; mPullRefreshing is
     * already true either way.
     */
    private void refresh() {
        if (mEnablePullRefresh) {
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
    }

    /**
     * The callback runs first; the header scrolls back 500 ms later, after the menu page has had
     * time to open.
     */
    private void openNegativeMenu() {
        if (mEnablePullNegativeMenu) {
            if (mNegativeMenuListener != null) {
                mNegativeMenuListener.onOpenNegativeMenuPage();
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        resetHeaderHeight();
                    }
                }, 500);
            }
        }
    }


    /**
     * Fires onLoadMore only when load is enabled and a listener is set.
     */
    private void loadMore() {
        if (mEnablePullLoad) {
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    /**
     * computeScrollVerticalDistance is used as the test for whether the content is scrolled to its
     * top.
     */
    public interface IXScrollViewListener {
        void onRefresh();

        Boolean computeScrollVerticalDistance();

        void onLoadMore();

        void onStopRefresh();

        void onStopLoadMore();
    }

    public interface IXNegativeMenuListener {
        void onOpenNegativeMenuPage();
    }

    public void setIXScrollViewListener(IXScrollViewListener l) {
        mListener = l;
    }

    public void setIXNegativeMenuListener(IXNegativeMenuListener l) {
        mNegativeMenuListener = l;
    }

    /**
     * onXScrolling receives this view on each drag move and each animation frame.
     */
    public interface OnXScrollListener extends AbsListView.OnScrollListener {
        void onXScrolling(View view);
    }
    /**
     * 自动刷新
     */
    public void autoRefresh() {
        // Shows the header at its full height and sets the refreshing flag, so a later stopRefresh
        // collapses it. The header ends in state 2 whatever state the branch above chose.
        mHeader.setVisibleHeight(mHeaderHeight);

        if (mEnablePullRefresh && !mPullRefreshing) {
            if (mHeader.getVisibleHeight() > mHeaderHeight) {
                mHeader.setState(1);
            } else {
                mHeader.setState(0);
            }
        }
        mPullRefreshing = true;
        mHeader.setState(2);
        refresh();
    }

    /**
     * add Header container
     *
     * @param headerView header view
     */
    public void setHeaderView(View headerView) {
        // Uses full width and wrap-content height for the custom header.
        setHeaderView(headerView, null);
    }

    /**
     * A null view is ignored; a null lp defaults to full width and wrap-content height.
     */
    public void setHeaderView(View headerView, LinearLayout.LayoutParams lp) {
        if (headerView != null) {
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            mHeader.setCustomerContent(headerView, lp);
        }
    }


    /**
     * Gives callers direct access to the header, for example to change its hints or content.
     */
    public XHeaderView getRefreshHeader() {
        return mHeader;
    }

}
