package com.wellebex.gmubase.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.JuttingTabBarButton;

import org.json.JSONArray;
import org.json.JSONException;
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
        /**
         * index is the tab's position in the current items.
         */
        void onTabClick(int index);

        /**
         * 标签栏换了一组标签
         *
         * @param previous 每个新标签原来的位置，新加的为-1
         */
        void onTabsChanged(int[] previous);
    }

    private static final int COLOR_NORMAL = Color.parseColor("#666666");
    private static final int COLOR_SELECTED = Color.parseColor("#2F6FD8");

    private static HLAppTabBarManager sInstance;

    private final List<JSONObject> mItems = new ArrayList<JSONObject>();
    private final List<JuttingTabBarButton> mButtons = new ArrayList<JuttingTabBarButton>();
    private LinearLayout mTabBar;
    private OnTabClickListener mListener;
    /**
     * -1 means no tab is selected.
     */
    private int mSelected = -1;
    private JSONArray mMenus;
    /**
     * null means no edit is pending; pending() copies the current tabs on the first edit.
     */
    private List<JSONObject> mPending;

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
        mMenus = menus;
        // Binding discards any unfinished edits.
        mPending = null;
        // Saved tabs take precedence over menus. A disposable set is removed as it is read, so it
        // shows for this launch only.
        JSONArray saved = takeSavedItems();
        mItems.clear();
        mItems.addAll(toList(saved != null ? saved : menus));
        // Nothing is selected until the caller calls setSelected.
        mSelected = -1;
        rebuild();
        registerBadgeReceiver(tabBar.getContext());
    }

    private void rebuild() {
        // Buttons are recreated, so badges set earlier are dropped.
        mTabBar.removeAllViews();
        mButtons.clear();
        Context context = mTabBar.getContext();
        mTabBar.setOrientation(LinearLayout.HORIZONTAL);
        mTabBar.setBackgroundColor(Color.parseColor("#F7F7F7"));
        // The bar and its parent stop clipping so a jutting tab can draw above the bar through its
        // negative top margin. The parent must be a ViewGroup.
        mTabBar.setClipChildren(false);
        ((ViewGroup) mTabBar.getParent()).setClipChildren(false);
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
            int height = GmuUtils.dip2px(context, 52);
            // 凸起的标签高出标签栏其高度的juttedPercent
            int jut = mItems.get(i).optBoolean("jutting") ? (int) (height * mItems.get(i).optDouble("juttedPercent", 0.375)) : 0;
            // Example at density 1: height 52, juttedPercent 0.375 gives jut (int)19.5 = 19, a
            // height of 71 and topMargin -19. Width 0 with weight 1 gives equal widths.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height + jut, 1);
            params.topMargin = -jut;
            mTabBar.addView(button, params);
            mButtons.add(button);
        }
        // Reapplies the selection to the new buttons.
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
            // selectedIcon is used only when the key is present; an empty icon name shows no
            // image.
            String icon = current && item.has("selectedIcon") ? item.optString("selectedIcon") : item.optString("icon");
            Bitmap bitmap = icon.length() == 0 ? null : ImageTool.getImageFromGmuIconFolder(button.getContext(), icon);
            button.setImageDrawable(bitmap == null ? null : new BitmapDrawable(button.getResources(), bitmap));
            button.getText().setTextColor(current ? COLOR_SELECTED : COLOR_NORMAL);
            button.performAnimation(current);
        }
    }

    /**
     * TabBarJSAPI修改标签的结果
     */
    public interface IAppTabBarCall {
        void success();

        void fail(String message);
    }

    private static final String KEY_SAVED_TABS = "hl_app_tab_bar_items";

    /**
     * @return 待更新的标签（第一次修改时为当前标签的副本），update后显示
     */
    private List<JSONObject> pending() {
        if (mPending == null) {
            // Edits go to this copy and become visible only on update.
            mPending = new ArrayList<JSONObject>(mItems);
        }
        return mPending;
    }

    /**
     * 在待更新的标签中插入一个标签
     *
     * @param tabItem index（-1为末尾）、url、text、icon、selectedIcon、jutting、juttedPercent
     */
    public void insertItem(JSONObject tabItem, IAppTabBarCall call) {
        List<JSONObject> pending = pending();
        int index = tabItem.optInt("index", -1);
        // index equal to the size appends; any negative index also appends.
        if (index > pending.size()) {
            call.fail("[index]超出标签个数" + pending.size());
            return;
        }
        pending.add(index < 0 ? pending.size() : index, tabItem);
        call.success();
    }

    /**
     * 从待更新的标签中删除第index个
     */
    public void removeItem(int index, IAppTabBarCall call) {
        List<JSONObject> pending = pending();
        if (index < 0 || index >= pending.size()) {
            call.fail("[index]超出标签个数" + pending.size());
            return;
        }
        pending.remove(index);
        call.success();
    }

    /**
     * 清空待更新的标签
     */
    public void clearTabArray() {
        // Updating after this shows an empty bar.
        mPending = new ArrayList<JSONObject>();
    }

    /**
     * 显示待更新的标签
     *
     * @param immediate  true立即显示，false下次启动时显示
     * @param disposable true只用一次：立即显示的不保存，下次启动显示的只显示那一次
     */
    public void update(boolean immediate, boolean disposable, IAppTabBarCall call) {
        List<JSONObject> items = pending();
        if (immediate) {
            // Fails without clearing the pending edits, so they can be retried.
            if (mTabBar == null) {
                call.fail("当前没有标签栏");
                return;
            }
            show(items);
            // With immediate and disposable together nothing is saved, and an earlier saved set
            // still appears at the next launch.
            if (!disposable) {
                save(items, false);
            }
        } else {
            // Only saved; the next bind shows it.
            save(items, disposable);
        }
        mPending = null;
        call.success();
    }

    /**
     * 恢复main gmu的标签，不再使用保存的标签
     */
    public void revert(IAppTabBarCall call) {
        SharedPreferencesManager.setPreferenceValue(KEY_SAVED_TABS, null);
        mPending = null;
        if (mTabBar != null) {
            // Falls back to the menus from the last bind.
            show(toList(mMenus));
        }
        call.success();
    }

    private void show(List<JSONObject> items) {
        int[] previous = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // JSONObject does not override equals, so only objects carried over from the current
            // tabs find their old index; inserted or reloaded ones get -1.
            previous[i] = mItems.indexOf(items.get(i));
        }
        JSONObject selected = mSelected >= 0 && mSelected < mItems.size() ? mItems.get(mSelected) : null;
        mItems.clear();
        mItems.addAll(items);
        // The selected tab stays selected if still present. Otherwise the first tab is selected,
        // or -1 when empty: max(-1, 0) is 0.
        mSelected = Math.max(mItems.indexOf(selected), mItems.isEmpty() ? -1 : 0);
        rebuild();
        if (mListener != null) {
            mListener.onTabsChanged(previous);
        }
    }

    private static void save(List<JSONObject> items, boolean disposable) {
        try {
            JSONObject saved = new JSONObject().put("items", new JSONArray(items)).put("disposable", disposable);
            SharedPreferencesManager.setPreferenceValue(KEY_SAVED_TABS, saved.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 保存的标签，没有时为null；只用一次的取出后删除
     */
    private static JSONArray takeSavedItems() {
        String saved = SharedPreferencesManager.getStringPreferenceSaveValue(KEY_SAVED_TABS);
        if (saved.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // A disposable set is deleted as soon as it is read.
            if (json.optBoolean("disposable")) {
                SharedPreferencesManager.setPreferenceValue(KEY_SAVED_TABS, null);
            }
            // With no "items" array this returns null, and bind falls back to menus.
            return json.optJSONArray("items");
        } catch (JSONException e) {
            return null;
        }
    }

    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 标签角标的广播（NativeJSAPI.setTabBarBadge）：extras为tabIndex和bageValue；
     * 红点的广播（NativeJSAPI.badge）：change.navi.redpoint，标签为badgeId最后一个"_"后的序号，showbadgetype为show时显示
     */
    private final BroadcastReceiver mBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("change.navi.redpoint".equals(intent.getAction())) {
                String badgeId = AppConfig.getRuntimeConfig("showbadge");
                try {
                    // The number after the last "_" is the tab index: "a_b_3" gives 3. Without "_"
                    // the whole string is parsed.
                    setBadge(Integer.parseInt(badgeId.substring(badgeId.lastIndexOf("_") + 1)),
                            "show".equals(AppConfig.getRuntimeConfig("showbadgetype")), null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The add action shows the badge and the remove action hides it. A missing tabIndex
            // gives -1, which setBadge ignores.
            setBadge(intent.getIntExtra("tabIndex", -1), "com.wellebex.add_tabbarBadge".equals(intent.getAction()),
                    intent.getStringExtra("bageValue"));
        }
    };

    private void registerBadgeReceiver(Context context) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Unregistering first keeps a single registration when bind runs again.
        manager.unregisterReceiver(mBadgeReceiver);
        IntentFilter filter = new IntentFilter("com.wellebex.add_tabbarBadge");
        filter.addAction("com.wellebex.remove_tabbarBadge");
        filter.addAction("change.navi.redpoint");
        manager.registerReceiver(mBadgeReceiver, filter);
    }

    /**
     * 显示或去掉第index个标签的角标
     *
     * @param value 角标文字，为null时显示小红点
     */
    public void setBadge(int index, boolean show, String value) {
        // Out-of-range indexes, including any before bind, are ignored.
        if (index < 0 || index >= mButtons.size()) {
            return;
        }
        JuttingTabBarButton button = mButtons.get(index);
        Context context = button.getContext();
        // The badge is found by tag, so repeated calls reuse one view.
        TextView badge = (TextView) button.findViewWithTag("badge");
        if (badge == null) {
            badge = new TextView(context);
            badge.setTag("badge");
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.RED);
            background.setCornerRadius(GmuUtils.dip2px(context, 8));
            badge.setBackground(background);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, GmuUtils.dip2px(context, 2), GmuUtils.dip2px(context, 8), 0);
            button.addView(badge, params);
        }
        // Example at density 2: the dot is 16px. With text the badge is at least 32px with 8px
        // side padding.
        int dot = GmuUtils.dip2px(context, 8);
        badge.setText(value);
        badge.setMinWidth(value == null ? dot : dot * 2);
        badge.setMinHeight(value == null ? dot : dot * 2);
        badge.setPadding(value == null ? 0 : dot / 2, 0, value == null ? 0 : dot / 2, 0);
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
