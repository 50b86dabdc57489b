package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的页面栈：页面(Activity或Fragment)打开时入栈，关闭时出栈，栈顶为当前页面
 */
public class PageManager {

    private final List<Object> mPages = new ArrayList<Object>();
    /**
     * Parallel to mPages: the same index holds that page's id. Every change must update both lists
     * together.
     */
    private final List<String> mPageIds = new ArrayList<String>();

    public PageManager() {
    }

    /**
     * 与HybridCore.getInstance().getPageManager()是同一个对象
     */
    public static PageManager getInstance() {
        return HybridCore.getInstance().getPageManager();
    }

    /**
     * @param page       入栈的页面
     * @param pageId     页面id
     * @param isFragment 页面是否为Fragment（否则为Activity）
     */
    public synchronized void pushPage(Object page, String pageId, boolean isFragment) {
        // Removing first means a page pushed again moves to the top instead of appearing twice.
        popPage(page);
        mPages.add(page);
        mPageIds.add(pageId);
    }

    public synchronized void popPage(Object page) {
        int index = mPages.indexOf(page);
        if (index >= 0) {
            mPages.remove(index);
            mPageIds.remove(index);
        }
    }

    public synchronized Object getCurrentPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public synchronized Object getPage(String pageId) {
        int index = getPageIndex(pageId);
        return index < 0 ? null : mPages.get(index);
    }

    /**
     * @return 页面在栈中的位置，不在栈中为-1
     */
    public synchronized int getPageIndex(String pageId) {
        // lastIndexOf: when ids repeat, the page nearest the top wins.
        return mPageIds.lastIndexOf(pageId);
    }

    /**
     * @return 栈中最上层页面所在的Activity
     */
    public synchronized FragmentActivity getCurrentActivity() {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            // A Fragment that is not attached to an Activity gives null and is skipped.
            FragmentActivity activity = activityOf(mPages.get(i));
            if (activity != null) {
                return activity;
            }
        }
        return null;
    }

    private static FragmentActivity activityOf(Object page) {
        if (page instanceof FragmentActivity) {
            return (FragmentActivity) page;
        }
        if (page instanceof Fragment) {
            return ((Fragment) page).getActivity();
        }
        return null;
    }

    /**
     * 关闭当前页面所在的Activity
     */
    public void back() {
        backForward(1);
    }

    /**
     * 关闭pageId页面所在的Activity
     */
    public void back(String pageId) {
        // An unknown pageId or a detached Fragment gives null, and nothing is closed.
        finish(activityOf(getPage(pageId)));
    }

    /**
     * 从栈顶起关闭number个Activity
     */
    public void backForward(int number) {
        List<Activity> activities = openActivities();
        // Counts Activities, not pages, so several Fragments in one Activity count once. A number
        // of 0 or less closes nothing. A number larger than the open count closes them all.
        for (int i = 0; i < number && i < activities.size(); i++) {
            finish(activities.get(i));
        }
    }

    public void clearAllPages() {
        // Loops over the list returned by openActivities, not over mPages itself.
        for (Activity activity : openActivities()) {
            finish(activity);
        }
    }

    public void killAppProcess() {
        clearAllPages();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * @return 栈中的Activity，栈顶在前，不重复
     */
    private synchronized List<Activity> openActivities() {
        // For example, a stack of [A, fragment in A, B] gives [B, A].
        List<Activity> activities = new ArrayList<Activity>();
        for (int i = mPages.size() - 1; i >= 0; i--) {
            Activity activity = activityOf(mPages.get(i));
            if (activity != null && !activities.contains(activity)) {
                activities.add(activity);
            }
        }
        return activities;
    }

    private void finish(Activity activity) {
        // Skips Activities that are already finishing, so finish() is not called twice.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
