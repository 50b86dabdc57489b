/*
 * Bottom-anchored share sheet with a title, a grid of icon-and-label actions and a button that
 * closes it. Callers create it, add ActionItems and set the title, then call show. show builds a
 * fresh AlertDialog, swaps in the share layout, fills the grid from the items in insertion order
 * and routes a tapped cell to that item's listener. dismiss and isShowing act on the most recently
 * shown dialog; before the first show, one does nothing and the other reports false.
 */
package com.wellebex.share.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellebex.gmubase.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"ALL", "deprecation"})
public class ActionSheetDialog {

    private static final String TAG = "ActionSheetDialog";

    private Context mContext;
    private AlertDialog mPopupWindow;
    private ArrayList<ActionItem> mItems;
    private String mTitle;

    public ActionSheetDialog(Context context) {
        mContext = context;
        mItems = new ArrayList<ActionItem>();
    }

    public void addActionItem(ActionItem action) {
        mItems.add(action);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void show() {

        // show needs an Activity context; any other context is logged and nothing appears.
        if (mContext instanceof Activity == false) {
            Log.e(TAG, "Context must be instance of activity");
            return;
        }

        // Each call creates and displays a new, empty dialog, and mPopupWindow then refers only to
        // the newest one.
        mPopupWindow = new AlertDialog.Builder(mContext).show();
        LinearLayout l = (LinearLayout) LinearLayout.inflate(mContext, R.layout.hlgb_share_dialog, null);
        ((TextView) l.findViewById(R.id.share_title)).setText(mTitle);
        ((TextView) l.findViewById(R.id.share_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The content is set after show because AlertDialog installs its own layout when it is
        // first created, which would replace a view set earlier.
        mPopupWindow.setContentView(l);

        GridView gridView = (GridView) l.findViewById(R.id.share_gridView);
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // The keys "itemImage" and "itemText" map by array position to R.id.itemImage and
        // R.id.itemName in the cell layout, so the two arrays in the adapter must stay in matching
        // order.
        for (int i = 0; i < mItems.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", mItems.get(i).iconId);
            map.put("itemText", mItems.get(i).text);
            data.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(mContext, data,
                R.layout.hlgb_share_diaglog_gridview_item, new String[]{"itemImage", "itemText"}, new int[]{R.id.itemImage, R.id.itemName});
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is checked against mItems before use. The listener receives
                // the tapped cell view, and the sheet stays open unless that listener dismisses
                // it.
                if(position<mItems.size()){
                    mItems.get(position).onClickListener.onClick(view);
                }
            }
        });

        // Window attributes are applied after show, so the sheet spans the full width, wraps its
        // content height and sits at the bottom of the screen.
        WindowManager.LayoutParams wl = mPopupWindow.getWindow().getAttributes();
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.gravity = Gravity.BOTTOM;
        mPopupWindow.getWindow().setAttributes(wl);

    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        if (mPopupWindow != null) {
            return mPopupWindow.isShowing();
        } else {
            return false;
        }
    }

    // A non-static inner class, so an instance is created through an existing dialog, as
    // dialog.new ActionItem(...); only text and iconId feed the grid cells.
    public class ActionItem {

        private OnClickListener onClickListener;
        private String text;
        private int iconId;
        private int id;

        public ActionItem(String text, int iconid, int id, OnClickListener onClickListener) {
            this.text = text;
            this.iconId = iconid;
            this.id = id;
            this.onClickListener = onClickListener;
        }
    }
}
