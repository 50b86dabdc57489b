/*
 * Footer row for a refreshable list: it inflates its own layout, switches between a text label and
 * a progress indicator according to three state constants, and lets the caller collapse the inner
 * view or move it through its bottom margin. Every change goes through the inner view's layout
 * params, and the footer itself stays attached.
 */
package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.scanninggmu.R;

public class QwCanDeleteRefreshListViewFooter extends LinearLayout {

    /**
     * These are the only values setState handles; any other value leaves both the label and the
     * progress indicator hidden.
     */
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;

    public final static String FOOTER_LABL_NORMAL="查看更多";

    public final static String FOOTER_LABL_READ="松开载入更多";

    private View mCanDeleteRefreshLvFooterView;
    private View mCanDeleteRefreshLvFooterProgressBar;
    private TextView mCanDeleteRefreshLvFooterLableTv;

    public QwCanDeleteRefreshListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public QwCanDeleteRefreshListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is inflated without a parent, so it is added here first and then given
        // full-width, wrap-height params.
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.can_delete_refresh_listview_footer, null);
        addView(moreView);
        moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        mCanDeleteRefreshLvFooterView = moreView.findViewById(R.id.CanDeleteRefreshFooterRl);
        mCanDeleteRefreshLvFooterProgressBar = moreView.findViewById(R.id.CanDeleteRefreshFooterProgressBar);
        mCanDeleteRefreshLvFooterLableTv = (TextView) moreView.findViewById(R.id.CanDeleteRefreshFooterLableTv);
    }

    public void setState(int state) {
        // Hiding both views first means each state only has to show its own view.
        mCanDeleteRefreshLvFooterProgressBar.setVisibility(View.INVISIBLE);
        mCanDeleteRefreshLvFooterLableTv.setVisibility(View.INVISIBLE);
        switch (state) {

            case STATE_NORMAL:
                mCanDeleteRefreshLvFooterLableTv.setVisibility(View.VISIBLE);
                mCanDeleteRefreshLvFooterLableTv.setText(FOOTER_LABL_NORMAL);
                break;

            case STATE_READY:
                mCanDeleteRefreshLvFooterLableTv.setVisibility(View.VISIBLE);
                mCanDeleteRefreshLvFooterLableTv.setText(FOOTER_LABL_READ);
                break;

            case STATE_LOADING:
                mCanDeleteRefreshLvFooterProgressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setBottomMargin(int height) {
        // Negative heights are ignored, so this method never sets a negative margin.
        if (height < 0) return;
        // The cast needs the inner view's parent in the layout to be a LinearLayout; with any
        // other parent it throws ClassCastException.
        LayoutParams lp = (LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        lp.bottomMargin = height;
        mCanDeleteRefreshLvFooterView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * hide footer
     */
    public void hide() {
        LayoutParams lp = (LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        // A height of 0 collapses only the inner view; show restores it by setting the height back
        // to WRAP_CONTENT.
        lp.height = 0;
        mCanDeleteRefreshLvFooterView.setLayoutParams(lp);
    }

    /**
     * show footer
     */
    public void show() {
        LayoutParams lp = (LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        mCanDeleteRefreshLvFooterView.setLayoutParams(lp);
    }

    /**
     * reset footer text to the normal label while the label is visible
     *
     * @param normalTxt ignored
     */
    public void setFooterTxt(String normalTxt) {
        // The label is visible only in STATE_NORMAL or STATE_READY, so in the loading state
        // nothing changes; the argument itself is not used.
        if (mCanDeleteRefreshLvFooterLableTv.getVisibility() == VISIBLE) {
            mCanDeleteRefreshLvFooterLableTv.setText(FOOTER_LABL_NORMAL);
        }
    }
}
