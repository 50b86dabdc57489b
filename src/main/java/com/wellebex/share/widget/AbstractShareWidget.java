/*
 * Holds the share payload and the button name and icon that each share widget uses. Callers fill
 * the payload through setParams before sharing. Two widgets are equal when they have the exact
 * same class and the same name, and the hash uses the name only, so sets and maps treat such
 * widgets as one button.
 */
package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class AbstractShareWidget {
    protected Context mContext;
    //分享appkey
    protected String mAppKey;
    //分享标题
    protected String mTitle;
    //分享链接
    protected String mUrl;
    //分享内容
    protected String mDesc;
    //分享图片
    protected Bitmap mBitmap;
    //分享类型
    protected String mType;
    //按钮名字
    protected String mWidgetName;
    //按钮icon
    protected int mWidgetIcon;

    public void setParams(Context context, String title, String url, String content, Bitmap bitmap) {
        // With no type given, the payload is treated as "webpage".
        setParams(context, title, url, content, bitmap, "webpage");
    }

    public void setParams(Context context, String title, String url, String content, Bitmap bitmap, String type) {
        mContext = context;
        mTitle = title;
        mUrl = url;
        mDesc = content;
        mBitmap = bitmap;
        mType = type;
    }

    public String getName() {
        return mWidgetName;
    }

    public int getIcon() {
        return mWidgetIcon;
    }

    /**
     * 扩展对比
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (getClass() == obj.getClass()) {
            AbstractShareWidget other = (AbstractShareWidget) obj;
            // Compares names only; the class check above already rules out different subclasses
            // with the same name.
            return this.getName().equals(other.getName());
        } else {
            return false;
        }

    }

    /**
     * 返回hashcode
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
