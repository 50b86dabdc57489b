package com.wellebex.scanninggmu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the scan history: the label (or else the scanned text) and a trash icon that deletes the
 * row.
 */
public class OtherOrCodeListAdapter extends BaseAdapter {

	public interface ICanDeleteItem {
		/**
		 * @param id the row's _id
		 */
		void deleteItemDo(int id);
	}

	private final Context mContext;
	private final Activity mActivity;
	/**
	 * May be null; getCount() then reports zero rows.
	 */
	private ArrayList<QRCodeResultActivity.ScanCodeCollect> mList;
	private ICanDeleteItem mCanDeleteItem;

	public OtherOrCodeListAdapter(Context context, Activity activity, ArrayList<QRCodeResultActivity.ScanCodeCollect> list) {
		mContext = context;
		mActivity = activity;
		mList = list;
	}

	public void setAdapters(ArrayList<QRCodeResultActivity.ScanCodeCollect> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public void setCanDeleteItem(ICanDeleteItem canDeleteItem) {
		mCanDeleteItem = canDeleteItem;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	/**
	 * @return null outside the rows
	 */
	@Override
	public Object getItem(int position) {
		return position >= 0 && position < getCount() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not the records' _id; deletion passes item.id instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old view, so the text and click listener below are set again
		// for the current item.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.scanninggum_qrcode_lv_item, null);
		}
		final QRCodeResultActivity.ScanCodeCollect item = mList.get(position);
		((TextView) convertView.findViewById(R.id.OrCodeTv)).setText(item.lable != null ? item.lable : item.value);
		// The listener is replaced on every bind, so a recycled row deletes its current item and
		// not an earlier one.
		convertView.findViewById(R.id.CanDeleteRefreshLvSwipeItemTrashLL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCanDeleteItem != null) {
					// item.id must hold a decimal integer; Integer.parseInt throws
					// NumberFormatException otherwise.
					mCanDeleteItem.deleteItemDo(Integer.parseInt(item.id));
				}
			}
		});
		return convertView;
	}
}
