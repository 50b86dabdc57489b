package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * A ListView with one pull-down header and one pull-up footer: pulling the header down past its
 * height calls pullDownRefreshData, pulling the footer up calls pullUpRefreshData.
 */
public class QwCanDeleteRefreshListView extends ListView {

	public interface CanDeleteRefreshListViewPullI {
		void pullUpRefreshData();

		void pullDownRefreshData();
	}

	// 拉动距离与手指移动距离之比的倒数
	private static final float OFFSET_RADIO = 1.8f;

	private final QwCanDeleteRefreshListViewHeader mHeaderView;
	private final QwCanDeleteRefreshListViewFooter mFooterView;
	private final int mHeaderHeight;
	private final int mPullLoadDelta;
	private CanDeleteRefreshListViewPullI mListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private float mLastY = -1;

	public QwCanDeleteRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pulling the header past 60dp arms the refresh; the footer needs more than 50dp.
		mHeaderHeight = GmuUtils.dip2px(context, 60);
		mPullLoadDelta = GmuUtils.dip2px(context, 50);
		mHeaderView = new QwCanDeleteRefreshListViewHeader(context);
		// Added as not selectable, so the header does not act as a clickable row.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new QwCanDeleteRefreshListViewFooter(context);
		addFooterView(mFooterView, null, false);
		// The footer starts hidden; setPullLoadEnable(true) shows it.
		mFooterView.hide();
	}

	public void setCanDeleteRefreshListViewPullI(CanDeleteRefreshListViewPullI listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (enable) {
			mHeaderView.show();
		} else {
			mHeaderView.hide();
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterView.show();
			mFooterView.setState(QwCanDeleteRefreshListViewFooter.STATE_NORMAL);
		} else {
			mFooterView.hide();
		}
	}

	public void setFooterShowTxt(String text) {
		mFooterView.setFooterTxt(text);
	}

	public void stopRefresh() {
		mHeaderView.setState(QwCanDeleteRefreshListViewHeader.STATE_NORMAL);
		mHeaderView.setVisiableHeight(0);
	}

	public void stopLoadMore() {
		mFooterView.setState(QwCanDeleteRefreshListViewFooter.STATE_NORMAL);
		mFooterView.setBottomMargin(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no gesture is under way; a gesture whose ACTION_DOWN did not reach here starts
		// from the first event seen.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Finger movement is damped: 18px of drag moves the header 10px.
				float deltaY = (ev.getRawY() - mLastY) / OFFSET_RADIO;
				mLastY = ev.getRawY();
				// The header grows only at the top of the list, and once shown it follows the
				// finger both ways until it is closed.
				if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
					int height = (int) deltaY + mHeaderView.getVisiableHeight();
					mHeaderView.setVisiableHeight(height);
					mHeaderView.setState(height > mHeaderHeight ? QwCanDeleteRefreshListViewHeader.STATE_READY
							: QwCanDeleteRefreshListViewHeader.STATE_NORMAL);
					// Keeps the list pinned to its first row while the header is pulled.
					setSelection(0);
				} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1 && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
					// Dragging up gives a negative deltaY, which raises the footer's bottom
					// margin.
					int margin = mFooterView.getBottomMargin() - (int) deltaY;
					mFooterView.setBottomMargin(margin);
					mFooterView.setState(margin > mPullLoadDelta ? QwCanDeleteRefreshListViewFooter.STATE_READY
							: QwCanDeleteRefreshListViewFooter.STATE_NORMAL);
				}
				break;
			// UP, CANCEL and any other action end the gesture.
			default:
				mLastY = -1;
				if (mEnablePullRefresh && mHeaderView.getVisiableHeight() > mHeaderHeight) {
					mHeaderView.setState(QwCanDeleteRefreshListViewHeader.STATE_REFRESHING);
					// Held at exactly the header height while refreshing; stopRefresh() collapses
					// it.
					mHeaderView.setVisiableHeight(mHeaderHeight);
					if (mListener != null) {
						mListener.pullDownRefreshData();
					}
				} else {
					mHeaderView.setVisiableHeight(0);
				}
				if (mEnablePullLoad && mFooterView.getBottomMargin() > mPullLoadDelta) {
					mFooterView.setState(QwCanDeleteRefreshListViewFooter.STATE_LOADING);
					if (mListener != null) {
						mListener.pullUpRefreshData();
					}
				}
				// The footer margin always springs back; its loading state stays until
				// stopLoadMore().
				mFooterView.setBottomMargin(0);
				break;
		}
		return super.onTouchEvent(ev);
	}
}
