package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * 分享控件：分享对话框中的一项，或按渠道直接分享
 */
public interface IShareWidget {

    String getName();

    int getIcon();

    /**
     * @param config 渠道gmu的config（如wechat_appKey）
     */
    void init(Context context, JSONObject config);

    void setParams(Context context, String title, String url, String content, Bitmap bitmap, String type);

    void setShareCallBack(IShareCallBack callBack);

    void share();
}
