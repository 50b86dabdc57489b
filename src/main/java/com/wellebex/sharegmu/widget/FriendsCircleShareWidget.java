/*
 * Shares content to WeChat Moments (the timeline scene) as an image, a text or a webpage link,
 * chosen by the inherited mType. init() takes the app key from the config. share() checks the
 * type, the API client, whether WeChat is installed and whether the bitmap is usable, and reports
 * failure at the first check that fails. It then joins the title and description and calls
 * shareToWeiXin, which builds the message and sends it. WeChat's reply comes back through the
 * static callBackFromCircle. Each path that reports a result clears the static callback
 * afterwards, so a callback hears at most one outcome.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.AbstractShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.socialwechatgmu.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsCircleShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = "FriendsCircleShareWidget";

    /**
     * Passed to BitmapUtils.getZoomImage as the size limit for scaled thumbnails.
     */
    private static final int WX_CIRCLE_BYTE_ARR_MAX_SIZE = 31;

    private static final String APP_ID_KEY = "wechat_appKey";

    /**
     * Static, so callBackFromCircle, which has no instance, can reach the callback set on the last
     * widget that called setShareCallBack.
     */
    private static IShareCallBack iShareCallBack = null;

    public FriendsCircleShareWidget(String widgetName) {
        this.mWidgetName = widgetName;
        this.mWidgetIcon = R.drawable.qii_weixin_friends_icon;
    }

    public FriendsCircleShareWidget(String widgetName, int widgetIcon) {
        this.mWidgetName = widgetName;
        this.mWidgetIcon = widgetIcon;
    }

    @Override
    public void init(Context context, JSONObject appIdConfig) {
        try {
            // If the key is missing, mAppKey keeps its earlier value and the exception is only
            // printed.
            mAppKey = appIdConfig.getString(APP_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share() {
        // Files are refused before any WeChat call, so share() never sends a file.
        if ("file".equals(mType)) {
            MessageUtils.showDialog(mContext, "不支持分享文件", null, "分享失败", "确定");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // Assumes mContext is an Activity; each getWXShareApi call builds a new client, so the
        // later checks and the send each use a client of their own.
        IWXAPI wxapi = getWXShareApi((Activity) mContext);
        if (wxapi == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        if (!isWXInstalled((Activity) mContext)) {
            MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // Only the "image" type needs a usable bitmap; a webpage share goes ahead even when
        // mBitmap is null.
        if ((mBitmap == null || mBitmap.isRecycled()) && mType.equals("image")) {
            MessageUtils.showToast(mContext, "获取分享截图失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        String title;
        String content;
        if(TextUtils.isEmpty(mTitle)){
            title = "";
        }else{
            title = mTitle;
        }
        if(TextUtils.isEmpty(mDesc)){
            content = "";
        }else {
            content = mDesc;
        }

        // Joins title and description: "News" plus "Today" becomes "News\nToday". With an empty
        // description, the title stays as it is.
        if(!TextUtils.isEmpty(content)){
            title = title +"\n"+content;
        }
        //直接调用分享，不作描述区分
        shareToWeiXin((Activity) mContext, title, "",mUrl, mBitmap);
    }

    /**
     * A code of 0 reports success, and any other code reports failure.
     */
    public static void callBackFromCircle(int code) {
        if (code == 0) {
            if (iShareCallBack != null) {
                iShareCallBack.shareSuccess();
                iShareCallBack = null;
            }
        } else {
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    }
    @Override
    public void setShareCallBack(IShareCallBack iShareCallBack) {
        // The instance syntax still writes the static field shared by all instances.
        this.iShareCallBack = iShareCallBack;
    }

    private void shareToWeiXin(Activity activity, String title, String description, String url, Bitmap thumb) {
        try {
            WXMediaMessage msg = null;
            if ("image".equals(mType)) {
                // The image object holds the full bitmap, while the thumbnail is a separately
                // scaled copy.
                WXImageObject imageObject = new WXImageObject(thumb);
                msg = new WXMediaMessage();
                msg.mediaObject = imageObject;
                Bitmap bmp = BitmapUtils.getZoomImage(thumb, WX_CIRCLE_BYTE_ARR_MAX_SIZE);
                byte[] thumbArray = BitmapUtils.bitmapToByteArray(bmp, false);
                msg.thumbData = thumbArray;
            } else if ("file".equals(mType)) {
                if (!TextUtils.isEmpty(url)) {
                    msg = new WXMediaMessage();
                    // Only a path that does not start with "http" gets a file object, and its
                    // title is the last segment: "/sdcard/a/report.pdf" gives "report.pdf".
                    if (!url.startsWith("http")) {
                        WXFileObject wxFileObject = new WXFileObject(url);
                        msg.mediaObject = wxFileObject;
                        msg.title = url.substring(url.lastIndexOf("/") + 1);
                    }
                }
            } else if ("text".equals(mType)) {
                WXTextObject textObj = new WXTextObject();
                String text;
                // text长度限制
                if (mDesc.length() >= 1023) {
                    text = mDesc.substring(0, 1023);
                } else {
                    text = mDesc;
                }
                textObj.text = text;
                msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = text;
            } else {
                WXWebpageObject webpageObj = new WXWebpageObject();
                webpageObj.webpageUrl = url;
                msg = new WXMediaMessage(webpageObj);
                // Caps the title at 511 characters and the description at 1023 before they go into
                // the message.
                if (title.length() >= 511) {
                    title = title.substring(0, 511);
                }
                description = description.length() < 1023 ? description : description.substring(0, 1023);

                msg.title = title;
                msg.description = description;

                Bitmap bmp = BitmapUtils.getZoomImage(thumb, WX_CIRCLE_BYTE_ARR_MAX_SIZE);
                byte[] thumbArray = BitmapUtils.bitmapToByteArray(bmp, false);
                msg.thumbData = thumbArray;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds labels this request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            // 调用api接口发送数据到微信

            if (!getWXShareApi(activity).sendReq(req)) {
                MessageUtils.showToast(activity, "分享失败");
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
            }
        } catch (Exception e) {
            // Any exception while building or sending the message counts as a failed share and
            // clears the callback.
            MessageUtils.showToast(activity, "分享异常!");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            e.printStackTrace();
        }
    }

    private boolean isWXInstalled(Activity activity) {
        IWXAPI api = getWXShareApi(activity);
        return api.isWXAppInstalled();
    }

    /**
     * Builds a new client on every call, without registering it.
     */
    private IWXAPI getWXShareApi(Activity activity) {
        return WXAPIFactory.createWXAPI(activity, mAppKey);
    }

}
