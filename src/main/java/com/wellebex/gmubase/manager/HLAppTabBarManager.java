package com.wellebex.gmubase.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.widget.JuttingTabBarButton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主容器的底部标签栏：标签来自main gmu的menus（每项url、text、icon、selectedIcon），每个标签一个JuttingTabBarButton
 */
public class HLAppTabBarManager {

    /**
     * 标签被点击
     */
    public interface OnTabClickListener {
        void onTabClick(int index);
    }

    private static final int COLOR_NORMAL = Color.parseColor("#666666");
    private static final int COLOR_SELECTED = Color.parseColor("#2F6FD8");

    private static HLAppTabBarManager sInstance;

    private final List<JSONObject> mItems = new ArrayList<JSONObject>();
    private final List<JuttingTabBarButton> mButtons = new ArrayList<JuttingTabBarButton>();
    private LinearLayout mTabBar;
    private OnTabClickListener mListener;
    private int mSelected = -1;

    public static synchronized HLAppTabBarManager getInstance() {
        if (sInstance == null) {
            sInstance = new HLAppTabBarManager();
        }
        return sInstance;
    }

    /**
     * 在tabBar中按menus建立标签
     */
    public void bind(LinearLayout tabBar, JSONArray menus, OnTabClickListener listener) {
        mTabBar = tabBar;
        mListener = listener;
        mItems.clear();
        for (int i = 0; menus != null && i < menus.length(); i++) {
            JSONObject item = menus.optJSONObject(i);
            if (item != null) {
                mItems.add(item);
            }
        }
        mSelected = -1;
        rebuild();
    }

    private void rebuild() {
        mTabBar.removeAllViews();
        mButtons.clear();
        Context context = mTabBar.getContext();
        mTabBar.setOrientation(LinearLayout.HORIZONTAL);
        mTabBar.setBackgroundColor(Color.parseColor("#F7F7F7"));
        for (int i = 0; i < mItems.size(); i++) {
            final int index = i;
            JuttingTabBarButton button = new JuttingTabBarButton(context);
            button.setText(mItems.get(i).optString("text"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onTabClick(index);
                    }
                }
            });
            mTabBar.addView(button, new LinearLayout.LayoutParams(0, GmuUtils.dip2px(context, 52), 1));
            mButtons.add(button);
        }
        setSelected(mSelected);
    }

    public int getCount() {
        return mItems.size();
    }

    public JSONObject getItem(int index) {
        return mItems.get(index);
    }

    public int getSelected() {
        return mSelected;
    }

    /**
     * 选中的标签显示selectedIcon和选中颜色
     */
    public void setSelected(int index) {
        mSelected = index;
        for (int i = 0; i < mButtons.size(); i++) {
            JuttingTabBarButton button = mButtons.get(i);
            JSONObject item = mItems.get(i);
            boolean current = i == index;
            String icon = current && item.has("selectedIcon") ? item.optString("selectedIcon") : item.optString("icon");
            Bitmap bitmap = icon.length() == 0 ? null : ImageTool.getImageFromGmuIconFolder(button.getContext(), icon);
            button.setImageDrawable(bitmap == null ? null : new BitmapDrawable(button.getResources(), bitmap));
            button.getText().setTextColor(current ? COLOR_SELECTED : COLOR_NORMAL);
            button.performAnimation(current);
        }
    }
}
