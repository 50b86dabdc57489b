/*
 * Lists the saved scan history and opens a chosen entry in QRCodeResultActivity. Each onResume
 * calls loadDatas, which reads all rows from ScanningGMUActivity.DBHelper into ScanCodeCollect
 * objects, keeps them in mScanHis, binds them to a new OtherOrCodeListAdapter and toggles the
 * empty view. When there are more rows than one page of mPageCount, pull gestures page through
 * mScanHis by copying a slice into the adapter, with mSplitePages holding the current page number.
 * A delete request from the adapter removes the row from the database and reloads the whole list.
 */
package com.wellebex.scanninggmu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.scanninggmu.candeleterefresh.QwCanDeleteRefreshListView;

import java.util.ArrayList;

public class QRCodeHistoryActivity extends PageBaseActivity {
	public static final String TAG = QRCodeHistoryActivity.class.getName();
	private Activity mThisActivity = null;
	private TextView mEmptyTV = null;

	// 分页
	private ArrayList<QRCodeResultActivity.ScanCodeCollect> mScanHis;
	/**
	 * 页码数
	 */
	private int mSplitePages = 1;

	/**
	 * 单页数量
	 */
	private int mPageCount = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSetContentView(Context context, ViewGroup group) {
		View.inflate(context, R.layout.scanninggmu_qr_code_index_activity, mLayout.getContent());
	}

	@Override
	public void onInitPage() {
		getHeader().setTitle("扫描历史");
		mThisActivity = this;
		listviewInit();
	}

	private QwCanDeleteRefreshListView mCanDeleteRefreshLv;

	/**
	 * Styles the divider and press highlight from the GMU config colours and wires the click
	 * handlers; loadDatas relies on the two views looked up here being set.
	 */
	private void listviewInit() {
		mEmptyTV = (TextView) findViewById(R.id.empty);

		mCanDeleteRefreshLv = (QwCanDeleteRefreshListView) findViewById(R.id.refresh_list);

		// listview分隔线
		final int highlightLineColor = mGmuConfig.getStyleColor("seperatorLineColor");
		final int highlightClickColor = mGmuConfig.getStyleColor("tableCellHighlightedColor");
		ColorDrawable drawableColor = new ColorDrawable(highlightLineColor);
		mCanDeleteRefreshLv.setDivider(drawableColor);
		mCanDeleteRefreshLv.setDividerHeight(GmuUtils.dip2px(getApplicationContext(), 1));
		ColorDrawable drawableColorClick = new ColorDrawable(highlightClickColor);
		mCanDeleteRefreshLv.setSelector(drawableColorClick);

		// 单击item
		mCanDeleteRefreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// List positions run one ahead of adapter rows, so position 1 reads adapter row 0;
				// only ScanCodeCollect items open the result screen, tagged with this class's TAG
				// as goto_page.
				Object mItemData = mOrCodeListAdapter.getItem(arg2 - 1);
				if (mItemData instanceof QRCodeResultActivity.ScanCodeCollect) {
					QRCodeResultActivity.ScanCodeCollect mScanCodeCollect = (QRCodeResultActivity.ScanCodeCollect) mItemData;
					Intent mIntent = new Intent();
					mIntent.putExtra("goto_page", TAG);
					mIntent.putExtra("scan_bar_code_result", mScanCodeCollect.value);
					mIntent.putExtra("scan_bar_code_label", mScanCodeCollect.lable);
					mIntent.setClass(QRCodeHistoryActivity.this, QRCodeResultActivity.class);
					mThisActivity.startActivity(mIntent);
				}
			}
		});
		// 长按item
		mCanDeleteRefreshLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				// Returning true consumes the long press, so no item click fires after it.
				return true;
			}
		});

	}
	/**
	 * True only when the adapter holds a nonzero whole multiple of mPageCount rows: 20 gives true,
	 * 15 or 0 give false, so a short page counts as the last one.
	 */
	public boolean getMore() {
		int listCount = (mOrCodeListAdapter != null ? mOrCodeListAdapter.getCount() : 0);
		if (listCount != 0 && ((listCount %mPageCount) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * The position is passed to deleteData as the adapter gave it; a toast and a full reload
	 * follow only on success, so a failed delete leaves the list as it is.
	 */
	private void deleteItem(int mListPosition) {
		ScanningGMUActivity.DBHelper mDbHelper = ScanningGMUActivity.DBHelper.getInstance(this);
		if (mDbHelper.deleteData(mListPosition)) {
			GmuUtils.showToast(getApplication(),"删除成功!");
			loadDatas();
		}
	}

	private OtherOrCodeListAdapter mOrCodeListAdapter;

	/**
	 * Shows page pageCount (from 1) of mScanHis, mPageCount rows; a page past the last row leaves the
	 * list as it is.
	 */
	private void turnDownPage(int pageCount) {
		// With mPageCount 10 and 25 rows: page 2 gives from 10 and shows rows 10 to 19, page 3
		// shows rows 20 to 24 (clamped by Math.min), page 4 gives from 30 and changes nothing.
		int from = (pageCount - 1) * mPageCount;
		if (mScanHis != null && from < mScanHis.size()) {
			// The subList view is copied into a new ArrayList so the adapter does not hold a
			// window onto mScanHis.
			mOrCodeListAdapter.setAdapters(new ArrayList<QRCodeResultActivity.ScanCodeCollect>(mScanHis.subList(from,
					Math.min(from + mPageCount, mScanHis.size()))));
		}
	}

	private void turnUpPage(int pageCount) {
		// Shows the page exactly as turnDownPage does; the caller has already moved mSplitePages.
		turnDownPage(pageCount);
	}

	/**
	 * 上拉下拉刷新
	 */
	private QwCanDeleteRefreshListView.CanDeleteRefreshListViewPullI pullUpDownRefresh = new QwCanDeleteRefreshListView.CanDeleteRefreshListViewPullI() {
		@Override
		public void pullUpRefreshData() {// 上拉
			// Fewer rows than one page means nothing to page through, so both the refresh and
			// load-more indicators are stopped.
			int listCount = (mOrCodeListAdapter != null ? mOrCodeListAdapter.getCount() : 0);
			if (listCount == 0 || listCount < mPageCount) {
				mCanDeleteRefreshLv.stopRefresh();
				mCanDeleteRefreshLv.stopLoadMore();
				return;
			} else {
				mCanDeleteRefreshLv.stopRefresh();
				// Steps back one page but never below page 1; at page 1 only the refresh indicator
				// is stopped.
				if (mSplitePages > 1) {
					--mSplitePages;
					mCanDeleteRefreshLv.setFooterShowTxt("查看第" + mSplitePages + "页数据");
					turnUpPage(mSplitePages);
				}
			}
		}

		@Override
		public void pullDownRefreshData() {// 下拉
			// Steps forward: with exactly 10 rows shown on page 1, getMore is true and page 2 is
			// shown; a short page only stops the refresh.
			int listCount = (mOrCodeListAdapter != null ? mOrCodeListAdapter.getCount() : 0);
			if (listCount == 0 || listCount < mPageCount) {
				mCanDeleteRefreshLv.stopRefresh();
				return;
			} else {
				mCanDeleteRefreshLv.stopLoadMore();
				if (getMore()) {
					++mSplitePages;
					mCanDeleteRefreshLv.setFooterShowTxt("查看第" + mSplitePages + "页数据");
					turnDownPage(mSplitePages);
				} else {
					mCanDeleteRefreshLv.stopRefresh();
				}
			}

		}
	};

	private OtherOrCodeListAdapter.ICanDeleteItem IcandeleteInter = new OtherOrCodeListAdapter.ICanDeleteItem() {
		@Override
		public void deleteItemDo(int mListPosition) {
			deleteItem(mListPosition);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up rows saved from the result screen.
		loadDatas();
	}

	private void loadDatas() {
		// A fresh adapter is built on each load; with a null cursor it stays empty and mScanHis
		// keeps whatever it held before.
		Cursor mCursor = ScanningGMUActivity.DBHelper.getInstance(this).fetchAllData();
		mOrCodeListAdapter = new OtherOrCodeListAdapter(this, this, null);
		if (mCursor != null) {
			ArrayList<QRCodeResultActivity.ScanCodeCollect> mWeatherArr = new ArrayList<QRCodeResultActivity.ScanCodeCollect>();
			// 游标下移
			mCursor.moveToFirst();
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and an empty list is bound.
			while (!mCursor.isAfterLast()) {
				String msg = mCursor.getString(mCursor.getColumnIndex("value"));
				String id = mCursor.getString(mCursor.getColumnIndex("_id"));
				String label = mCursor.getString(mCursor.getColumnIndex("qr_label"));
				QRCodeResultActivity.ScanCodeCollect mScanCodeCollect = new QRCodeResultActivity.ScanCodeCollect();

				// Empty or null columns leave the matching field null.
				if (!TextUtils.isEmpty(msg)) {
					mScanCodeCollect.value = msg;
				}
				if (!TextUtils.isEmpty(id)) {
					mScanCodeCollect.id = id;
				}
				if (!TextUtils.isEmpty(label)) {
					mScanCodeCollect.lable = label;
				}

				mWeatherArr.add(mScanCodeCollect);

				mCursor.moveToNext();
			}
			mOrCodeListAdapter.setAdapters(mWeatherArr);
			mOrCodeListAdapter.setCanDeleteItem(IcandeleteInter);
			mScanHis=mWeatherArr;
		}
		// 数据设置给listview
		mCanDeleteRefreshLv.setAdapter(mOrCodeListAdapter);
		// Pull actions are enabled only when there are more rows than one page.
		mEmptyTV.setVisibility(mScanHis!=null && mScanHis.size()>0 ? View.GONE : View.VISIBLE);
		// The pull listener is attached only in this branch, so with 10 rows or fewer the pull
		// callbacks never run.
		if(mScanHis!=null && mScanHis.size()>0 && mScanHis.size()>mPageCount){
			mCanDeleteRefreshLv.setPullLoadEnable(true);
			mCanDeleteRefreshLv.setCanDeleteRefreshListViewPullI(pullUpDownRefresh);
		}else{
			mCanDeleteRefreshLv.setPullRefreshEnable(false);
			mCanDeleteRefreshLv.setPullLoadEnable(false);
		}
	}
}
