package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ResUtil;

/**
 * 页面的导航栏：左侧返回按钮、居中标题、右侧按钮
 */
public class NavBarLayout extends RelativeLayout {

    private final TextView mBackBtn;
    private final TextView mTitle;
    private final TextView mRightBtn1;

    public NavBarLayout(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#2F6FD8"));
        // 12dp on both sides of each button widens its tap area.
        int padding = GmuUtils.dip2px(context, 12);

        mBackBtn = newButton(context, "返回", padding);
        // Full bar height, so the whole height of the bar responds to taps.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(mBackBtn, params);

        mTitle = new TextView(context);
        mTitle.setId(ResUtil.generateId());
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine(true);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar, whatever the button widths.
        params.addRule(CENTER_IN_PARENT);
        addView(mTitle, params);

        mRightBtn1 = newButton(context, "", padding);
        // Hidden until a page sets its text and shows it.
        mRightBtn1.setVisibility(GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightBtn1, params);
    }

    private static TextView newButton(Context context, String text, int padding) {
        TextView button = new TextView(context);
        button.setId(ResUtil.generateId());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    public TextView getBackBtn() {
        return mBackBtn;
    }

    public TextView getRightBtn1() {
        return mRightBtn1;
    }
}
