/*
 * Drives the collapsible header of a pull-to-refresh list: a nested container, inflated at zero
 * height, holds an arrow, a label and a progress bar. The owning list resizes that container
 * through setVisiableHeight as the user drags, and moves the header between the normal, ready and
 * refreshing states through setState. Each state change swaps arrow and progress bar visibility,
 * updates the label and, when the arrow flips between pointing down and up, plays a 180 ms
 * rotation that stays at its end position. The current state is kept in mState so repeated calls
 * with the same state do nothing.
 */
package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellebex.scanninggmu.R;

public class QwCanDeleteRefreshListViewHeader extends LinearLayout {

	// 下拉箭头向上转180°的动画
    private Animation mRotateUpAnim;
    // 下拉箭头向下转180°的动画
    private Animation mRotateDownAnim;
    // 下拉箭头的转动过程的时间
    private final int ROTATE_ANIM_DURATION = 180;
    // 头部嵌套布局
    private LinearLayout container;
    // 箭头
    private ImageView mCanDeleteRefreshLvHeaderArrowIv;
    // 提示文字
    private TextView mCanDeleteRefreshLvHeaderLable;
    // 小圆圈
    private ProgressBar mCanDeleteRefreshLvHeaderPb;
    // 提示文字内容 下拉刷新
    private static final String HEADER_LABLE_NORMAL = "下拉刷新";
    // 提示文字内容 松开刷新
    private static final String HEADER_LABLE_READY = "松开刷新数据";
    // 提示文字内容 正在加载
    private static final String HEADER_LABLE_LOADING = "正在加载...";
    
    // 正常状态
    public static final int STATE_NORMAL = 0;
    // 松开刷新的状态
    public static final int STATE_READY = 1;
    // 正在刷新的状态
    public static final int STATE_REFRESHING = 2;
    
    // 当前状态
    private int mState;
      
    public QwCanDeleteRefreshListViewHeader(Context context) {
        super(context);
        initView(context);
    }
     
    public QwCanDeleteRefreshListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
      
    /**
     * The container is added with height 0, so the header starts fully collapsed until
     * setVisiableHeight grows it. The findViewById calls below search this layout's children, so
     * they only find the arrow, label and progress bar after addView has attached the inflated
     * container.
     */
    private void initView(Context context) {
    	// 初始在开始状态
        mState = STATE_NORMAL;
        
        // 头部布局控件的参数（宽，高）
        LayoutParams lp = new LayoutParams(
        		LayoutParams.MATCH_PARENT, 0);

        // 头部布局
        container = (LinearLayout) LayoutInflater.from(context).inflate(
        		R.layout.can_delete_refresh_listview_header, null);
        // 向头部布局中加入嵌套布局
        addView(container, lp);
        
        // 箭头图片
        mCanDeleteRefreshLvHeaderArrowIv = (ImageView) findViewById(R.id.CanDeleteRefreshHeaderArrowIv);
        // 提示文字
        mCanDeleteRefreshLvHeaderLable = (TextView) findViewById(R.id.CanDeleteRefreshHeaderLableTv);
        // 小圆圈
        mCanDeleteRefreshLvHeaderPb = (ProgressBar) findViewById(R.id.CanDeleteRefreshHeaderProgressBar);

        // 向上转180°的动画
        mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
        		Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        // Both rotations keep their end angle through setFillAfter, so the arrow stays flipped
        // after the animation finishes until another animation or clearAnimation replaces it.
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
      	// 当动画在结束后保持结束状态
        mRotateUpAnim.setFillAfter(true);
        // 向下转180度的动画
        mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
        		Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
      	// 当动画在结束后保持结束状态
        mRotateDownAnim.setFillAfter(true);


    }
     
    /** 
     * 设置当前状态，控制箭头方向，进度条等 
     * @param state 新状态
     */
    public void setState(int state) {
        // Returning early stops a drag that reports the same state many times from restarting the
        // arrow animation on each call.
        if (state == mState) {
        	// 同样的状态，不必处理
        	return;
        }
        // 状态是加载中
        if (state == STATE_REFRESHING) {
        	// Clearing first drops the kept up-rotation, so the arrow is back at 0° when it is
        	// shown again later.
        	mCanDeleteRefreshLvHeaderArrowIv.clearAnimation();
            // 箭头隐藏
        	mCanDeleteRefreshLvHeaderArrowIv.setVisibility(View.INVISIBLE);
            // 小圆圈显示
        	mCanDeleteRefreshLvHeaderPb.setVisibility(View.VISIBLE);
        }
        else{
        	// 箭头显示
        	mCanDeleteRefreshLvHeaderArrowIv.setVisibility(View.VISIBLE);
            // 小圆圈隐藏
        	mCanDeleteRefreshLvHeaderPb.setVisibility(View.INVISIBLE);
        }
        
        // The branch depends on the old mState, which is still unchanged here; for example READY
        // to NORMAL rotates the arrow from -180° back to 0°, while REFRESHING to NORMAL only
        // clears animation so the arrow reappears unrotated.
        switch (state) {
			case STATE_NORMAL:
				// 之前的状态是松开刷新
			    if (mState == STATE_READY) {
			    	// 箭头向下旋转
			    	mCanDeleteRefreshLvHeaderArrowIv.startAnimation(mRotateDownAnim);
			     }
			     // 之前的状态是正在刷新数据
			     if (mState == STATE_REFRESHING) {
			    	mCanDeleteRefreshLvHeaderArrowIv.clearAnimation();
			     }
			     // 设置提示内容
			     mCanDeleteRefreshLvHeaderLable.setText(HEADER_LABLE_NORMAL);
				break;
			case STATE_READY:
				// 之前不是松开刷新
			    if (mState != STATE_READY) {
			    	// Clearing any kept down-rotation before starting the up-rotation makes the
			    	// arrow always turn from 0° to -180°.
			    	mCanDeleteRefreshLvHeaderArrowIv.clearAnimation();
			    	// 箭头转180°
			    	mCanDeleteRefreshLvHeaderArrowIv.startAnimation(mRotateUpAnim);
			    	// 设置提示内容
			        mCanDeleteRefreshLvHeaderLable.setText(HEADER_LABLE_READY);
			 	}
				break;
			case STATE_REFRESHING:
				// 刷新数据
				mCanDeleteRefreshLvHeaderLable.setText(HEADER_LABLE_LOADING);
				break;
        }

        // The new state is stored only after the switch, because the cases above compare against
        // the previous state.
        mState = state;
    }
     
    /** 
     * 改变布局的高度，就是下拉刷新外部布局的高度，设置为0时整个头部隐藏起来，
     * 负值按0处理
     * @param height 高度
     */
    public void setVisiableHeight(int height) {
        // A negative height, e.g. -15 from an upward drag, becomes 0 and fully collapses the
        // header.
        if (height < 0) {
           height = 0;
        }
        // The height is set on the nested container, not on this layout; the cast holds because
        // the container was added to this LinearLayout with LinearLayout params.
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }
    
    /** 
     * 获取下拉刷新外部布局的高度 
     */
    public int getVisiableHeight() {
        // This is the laid-out height, so right after setVisiableHeight it can still show the old
        // value until the next layout pass.
        return container.getHeight();
    }
     
    /** 
     * 显示下拉刷新头
     */
    public void show() {
        container.setVisibility(View.VISIBLE);
    }
    
    /** 
     * 隐藏下拉刷新头
     */
    public void hide() {
        // INVISIBLE keeps the container's space; only setVisiableHeight(0) actually collapses the
        // header.
        container.setVisibility(View.INVISIBLE);
    }
}
