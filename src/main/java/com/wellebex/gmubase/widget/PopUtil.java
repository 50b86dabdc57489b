package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * 标题加说明的浮窗（如申请权限时的说明）
 */
public class PopUtil extends PopupWindow {

    public PopUtil(Activity activity, String title, String message) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp on every side, converted to pixels for this screen.
        int padding = GmuUtils.dip2px(activity, 16);
        content.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextColor(Color.DKGRAY);
        content.addView(titleView);
        content.addView(messageView);
        setContentView(content);
        // Spans the full width, and the height follows the title and message text.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A white background sits behind the black and dark-gray text.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
