/*
 * Share button that copies text to the system clipboard. share copies mUrl, or mTitle when the URL
 * is empty, then shows a "copied" toast. Nothing is copied when both are empty. The payload and
 * mContext come from setParams, which must run before share. init and setShareCallBack do nothing
 * here.
 */
package com.wellebex.share.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.R;
import com.wellebex.share.utils.MessageUtils;

import org.json.JSONObject;

/**
 * 复制到剪切板控件
 */
public class CopyShareWidget extends AbstractShareWidget implements IShareWidget {
    private static final String TAG = "CopyShareWidget";

    public CopyShareWidget(String name) {
        mWidgetName = name;
    }

    public CopyShareWidget(String name, int resId) {
        mWidgetName = name;
        mWidgetIcon = resId;
    }

    @Override
    public void share() {
        // The URL takes priority over the title.
        if (!TextUtils.isEmpty(mUrl)) {
            copyToDataClipboard(mContext, mUrl);
        } else if (!TextUtils.isEmpty(mTitle)) {
            copyToDataClipboard(mContext, mTitle);
        }
    }


    @Override
    public void init(Context context, JSONObject shareData) {

    }

    /**
     * 复制文本到剪切板
     *
     * @param context 上下文
     * @param data    文本内容
     */
    private void copyToDataClipboard(Context context, String data) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            //自4.0开始text在clipboard中被抽象为item，每个clipboard可以有多个item，但是缺省只有一个
            ClipData clip = ClipData.newPlainText("copy", data);

            clipboard.setPrimaryClip(clip);
            // Uses mContext; inside share this is the same context passed to copyToDataClipboard.
            MessageUtils.showToast(mContext,mContext.getString(R.string.hlgb_copied));
        }
    }

    @Override
    public void setShareCallBack(IShareCallBack callback) {

    }
}
