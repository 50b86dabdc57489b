/*
 * Renders the header of a pull-to-refresh list with an arrow, a progress bar and hint texts, and
 * an alternative hint for pulling open the negative-one screen. The owning list calls
 * setVisibleHeight as the user drags and setState as thresholds are crossed. setState compares the
 * new state with the stored previous one to pick the arrow rotation and the texts. An icon named
 * in the main gmu config can replace the arrow; it is loaded from assets and scaled to fit 20dp.
 * setHintText and setCustomerContent let callers swap the texts or the whole content.
 */
package com.wellebex.gmubase.widget.pullrefresh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;

/**
 * 刷新的headerView
 */
public class XHeaderView extends LinearLayout {

    /**
     * Inflated header content; setVisibleHeight changes its height, not the height of this view.
     */
    private LinearLayout mContainer;
    private ImageView mArrowImageView;
    private ProgressBar mProgressBar;
    private TextView mHintTextView;
    private LinearLayout headerTextLayout;
    private TextView mHintNegativeMenuTv;
    private String mHintNormalText = "下拉刷新数据";
    private String mHintReadyText = "松开刷新数据";
    private String mHintRefreshingText = "刷新中...";
    private String mHintNegativeMenuNormalPageText = "下拉打开负一屏";
    private String mHintNegativeMenuReadyPageText = "松开立即打开负一屏";

    /**
     * The pair rotates the arrow between 0 and -180 degrees around its centre and, through
     * fillAfter, holds the final angle.
     */
    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;

    private final int ROTATE_ANIM_DURATION = 180;
    private boolean mIsFirst;

    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_REFRESHING = 2;
    public final static int STATE_NEGATIVE_MENU_NORMAL = 3;
    public final static int STATE_NEGATIVE_MENU_READY = 4;

    /**
     * Previous state; setState reads it to choose the transition animation and overwrites it only
     * at the end.
     */
    private int mState = STATE_NORMAL;

    public XHeaderView(Context context) {
        super(context);
        initView(context);
    }

    public XHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // 初始情况，设置下拉刷新view高度为0
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // Inflated without a parent and added with height 0, so the header starts hidden and grows
        // only through setVisibleHeight.
        mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.hlgb_vw_header, null);
        addView(mContainer, lp);
        setGravity(Gravity.BOTTOM);
        setBackgroundColor(Color.WHITE);

        // Looked up through this view after the container is added, since the ids belong to the
        // inflated layout.
        mArrowImageView = (ImageView) findViewById(R.id.header_arrow);
        mHintTextView = (TextView) findViewById(R.id.header_hint_text);
        mProgressBar = (ProgressBar) findViewById(R.id.header_progressbar);
        headerTextLayout = (LinearLayout) findViewById(R.id.header_text_layout);
        mHintNegativeMenuTv = (TextView) findViewById(R.id.header_negative_menu_page_tv);

        //找不到配置或者出错了，用默认的资源
        GmuConfig config = GmuManager.getInstance().getMainGmuConfig();
        // Every step of loading the custom icon is inside the try, so a missing asset or an
        // undecodable image prints the error and keeps the layout's default arrow.
        if (config != null && config.getConfig() != null && config.getConfig().has("pullRefreshIcon")) {
            try {
                String fileName = config.getConfig().getString("pullRefreshIcon");
                Bitmap bitmap;
                // A configured name such as refresh becomes refresh.png, while refresh.png is used
                // as it is.
                if (fileName.contains(".png")) { //配置的文件名中已带.png
                    bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon/") + config.getConfig().getString("pullRefreshIcon")));
                } else {
                    bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon/") + config.getConfig().getString("pullRefreshIcon") + ".png"));
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxLen = GmuUtils.dip2px(context, 20);
                // Keeps the aspect ratio and sets the width to maxLen. Example with maxLen at 60
                // px: a 120 by 80 bitmap becomes 60 by 40.
                if (width >= maxLen || height >= maxLen) { //太大了，按指定宽度等比缩放
                    height = (int) ((float)height / width * maxLen);
                    width = maxLen;
                }
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
                // Puts the icon left of the text block, vertically centred, with a 30dp gap. These
                // RelativeLayout params only take effect if the arrow's parent in the layout is a
                // RelativeLayout.
                layout.addRule(RelativeLayout.LEFT_OF, headerTextLayout.getId());
                layout.addRule(RelativeLayout.CENTER_VERTICAL);
                layout.setMargins(0, 0, GmuUtils.dip2px(context, 30), 0);
                mArrowImageView.setLayoutParams(layout);
                mArrowImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //箭头向上的动画
        mRotateUpAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Each flip of the arrow lasts 180 ms.
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateUpAnim.setFillAfter(true);
        //箭头向下的动画
        mRotateDownAnim = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);
    }

    /**
     * Sets visibility first, by the group of the target state, then plays the arrow animation and
     * sets the text for the move from mState, and stores the new state last. Example: READY to
     * NORMAL shows the arrow, hides the progress bar and plays the downward rotation. REFRESHING
     * to NORMAL clears the animation instead, so the arrow reappears unrotated.
     */
    public void setState(int state) {
        if (state == mState && mIsFirst == true) return ;

        if (state == STATE_REFRESHING) { //显示进度条
            mArrowImageView.clearAnimation();
            mArrowImageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mHintNegativeMenuTv.setVisibility(View.INVISIBLE);
        } else if (state == STATE_NEGATIVE_MENU_READY || state == STATE_NEGATIVE_MENU_NORMAL) {
            // Only the text block is hidden; the arrow and progress bar keep the visibility the
            // previous state gave them.
            headerTextLayout.setVisibility(View.INVISIBLE);
            mHintNegativeMenuTv.setVisibility(View.VISIBLE);
        } else { //显示箭头
            mArrowImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            headerTextLayout.setVisibility(View.VISIBLE);
            mHintNegativeMenuTv.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case STATE_NORMAL:
                // Entering NORMAL from NORMAL leaves the arrow as it is and only resets the text.
                if (mState != STATE_NORMAL) { //非正常状态下，状态才会有变化
                    if (mState == STATE_REFRESHING) { //刷新模式下，隐藏箭头
                        mArrowImageView.clearAnimation();
                    } else {
                        mArrowImageView.startAnimation(mRotateDownAnim); //箭头向下动画
                    }
                }
                mHintTextView.setText(mHintNormalText);
                break;
            case STATE_READY:
                // The text is set only on entering READY, so a changed ready hint appears on the
                // next entry into that state.
                if (mState != STATE_READY) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateUpAnim);
                    mHintTextView.setText(mHintReadyText);
                }
                break;
            case STATE_REFRESHING:
                mHintTextView.setText(mHintRefreshingText);
                break;
            case STATE_NEGATIVE_MENU_NORMAL:
                // READY and NEGATIVE_MENU_READY both leave the arrow turned up, so either one is
                // rotated back down here.
                if (mState == STATE_NEGATIVE_MENU_READY) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateDownAnim);
                }
                if (mState == STATE_READY) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateDownAnim);
                }
                mHintNegativeMenuTv.setText(mHintNegativeMenuNormalPageText);
                break;
            case STATE_NEGATIVE_MENU_READY:
                if (mState == STATE_NEGATIVE_MENU_NORMAL) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateUpAnim);
                }
                mHintNegativeMenuTv.setText(mHintNegativeMenuReadyPageText);
                break;
            default:
        }

        mState = state;
    }

    public int getState() {
        return mState;
    }

    /**
     * A negative height, such as one from an overshooting drag, is clamped to 0. The value is in
     * pixels and goes into the container's layout params, which requests a new layout.
     */
    public void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }

        LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
        lp.height = height;
        mContainer.setLayoutParams(lp);
    }

    public int getVisibleHeight() {
        // Returns the container's height from the last layout pass, which can lag behind a value
        // just passed to setVisibleHeight.
        return mContainer.getHeight();
    }

    /**
     * Only the stored text changes; what is displayed changes on the next setState that writes
     * that text. Null is ignored for the two negative-menu states but accepted for the other
     * three.
     */
    public void setHintText(int state, String text) {
        switch (state) {
            case STATE_NORMAL:
                mHintNormalText = text;
                break;
            case STATE_READY:
                mHintReadyText = text;
                break;
            case STATE_REFRESHING:
                mHintRefreshingText = text;
                break;
            case STATE_NEGATIVE_MENU_NORMAL:
                if (text == null) return;
                mHintNegativeMenuNormalPageText = text;
                break;
            case STATE_NEGATIVE_MENU_READY:
                if (text == null) return;
                mHintNegativeMenuReadyPageText = text;
                break;
            default:
        }
    }

    /**
     * Removes everything in the container, including the arrow, progress bar and text views. The
     * fields still reference those views, and setState keeps updating them.
     */
    public void setCustomerContent(View view, LayoutParams lp) {
        if(mContainer != null && view != null) {
            mContainer.removeAllViews();
            mContainer.addView(view, lp);
        }
    }
}
