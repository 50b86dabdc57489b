/*
 * Shares content to WeChat chat sessions through the Tencent open SDK, choosing an image, file,
 * text or web-page message by the mType field. init reads the app key from a JSON object, and
 * share() checks that the API can be created, that WeChat is installed and, for "image", that a
 * usable bitmap exists, before building and sending the request. A static callback is shared by
 * all instances. Each outcome that reports to it clears it afterwards, whether that is a failed
 * check, an exception, or a result passed to callBackFromWXEntry.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.utils.DownFileUtil;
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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = "WeiXinShareWidget";
    private static final String APP_ID_KEY = "wechat_appKey";
    /**
     * Passed as the size argument to BitmapUtils.getZoomImage when building thumbnails for image
     * and web-page messages.
     */
    private static final int WX_BYTE_ARR_MAX_SIZE = 31;

    /**
     * Static, so the callback set through any instance is the one reported to. It is nulled after
     * each report, so later results are dropped until a new callback is set.
     */
    private static IShareCallBack iShareCallBack;

    public WeiXinShareWidget(String widgetName) {
        this.mWidgetName = widgetName;
        this.mWidgetIcon = R.drawable.qii_weixin_iocn;
    }

    public WeiXinShareWidget(String widgetName, int widgetIcon) {
        this.mWidgetName = widgetName;
        this.mWidgetIcon = widgetIcon;
    }

    @Override
    public void init(Context context, JSONObject param) {
        try {
            // getString throws JSONException when the key is absent; it is only logged, so mAppKey
            // keeps whatever value it held before.
            mAppKey = param.getString(APP_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share() {
        if (getWXShareApi((Activity) mContext) == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;

        }
        //判断是否安装微信
        if (!isWXInstalled((Activity) mContext)) {
            MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        // A missing or recycled bitmap stops the share only for the "image" type; the other types
        // continue with the same bm value.
        if (mBitmap == null || mBitmap.isRecycled()) {
            if (mType.equals("image")) {
                MessageUtils.showToast(mContext, "获取分享截图失败");
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
                return;
            }
        }
        String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
        String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
        if(!"text".equals(mType)) {
            // Runs of whitespace become one space, then every space becomes a newline, so "a
            // b\tc" ends up as "a\nb\nc". Text-type descriptions are left as given.
            desc = Pattern.compile("\\s+").matcher(desc).replaceAll(" ").replace(" ","\n");
        }
        shareToWeiXin((Activity) mContext, title, desc, this.mUrl, mBitmap, this.mType);
    }

    @Override
    public void setShareCallBack(IShareCallBack iShareCallBack) {
        WeiXinShareWidget.iShareCallBack = iShareCallBack;
    }

    /**
     * Branches on the mType field, not on the type parameter. Any exception shows a toast and
     * reports a failure to the stored callback.
     */
    private void shareToWeiXin(final Activity temp_activity, String title, String text, String url, Bitmap bm, String type) {

        try {
            if ("image".equals(mType)) {
                WXImageObject imageObject = new WXImageObject(bm);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imageObject;
                msg.thumbData = BitmapUtils.bitmapToByteArray(BitmapUtils.getZoomImage(bm, WX_BYTE_ARR_MAX_SIZE), false);
                sendToWeiXin(temp_activity, msg);
            } else if ("file".equals(mType)) {
                // if file type
                if (!TextUtils.isEmpty(url)) {

                    final WXMediaMessage temp_wxMediaMessage = new WXMediaMessage();
                    // Any URL not beginning with "http" is treated as a local file path. The title
                    // is the part after the last '/', so "/sdcard/a/report.pdf" gives
                    // "report.pdf"; with no '/' the index is -1 and the whole string is used.
                    if (!url.startsWith("http")) {
                        temp_wxMediaMessage.mediaObject = new WXFileObject(url);
                        temp_wxMediaMessage.title = url.substring(url.lastIndexOf("/") + 1);
                        sendToWeiXin(temp_activity, temp_wxMediaMessage);
                    } else {
                        if (url.startsWith("http")) {
                            String reallyFileName = DownFileUtil.getReallyFileName(url);
                            String file_path = Environment.getExternalStorageDirectory().toString() + "/download/" + reallyFileName;
                            // The message is sent later from this handler, outside the surrounding
                            // try block. The handler reads msg.obj as the downloaded file's path
                            // and builds the file object from it.
                            DownFileUtil.downloadFileFromServer(url, file_path, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    final String temp_file_path = (String) msg.obj;
                                    WXFileObject fileObject = new WXFileObject(temp_file_path);
                                    temp_wxMediaMessage.mediaObject = fileObject;
                                    temp_wxMediaMessage.title = temp_file_path.substring(temp_file_path.lastIndexOf("/") + 1);
                                    sendToWeiXin(temp_activity, temp_wxMediaMessage);
                                }
                            });
                        }
                    }

                }

            } else if ("text".equals(mType)) {
                WXTextObject textObj = new WXTextObject();
                // Caps the text at 1023 characters: a 1500-character string keeps its first 1023.
                textObj.text = text.length() >= 1023 ? text.substring(0, 1023) : text;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = textObj.text;
                sendToWeiXin(temp_activity, msg);
            } else {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // Titles are cut to 511 characters and descriptions to 1023, the same way as the
                // text branch.
                msg.title = title.length() >= 511 ? title.substring(0, 511) : title;// 长度限制
                msg.description = text.length() >= 1023 ? text.substring(0, 1023) : text;// 长度限制
                msg.thumbData = BitmapUtils.bitmapToByteArray(BitmapUtils.getZoomImage(bm, WX_BYTE_ARR_MAX_SIZE), false);
                sendToWeiXin(temp_activity, msg);
            }
        } catch (Exception e) {
            MessageUtils.showToast(temp_activity, "分享异常!");
            e.printStackTrace();
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    }

    private boolean isWXInstalled(Activity activity) {
        return getWXShareApi(activity).isWXAppInstalled();
    }

    private void sendToWeiXin(Activity activity, WXMediaMessage mediaMessage) {
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // The current time in milliseconds serves as the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        // Always targets a chat session; no other scene is chosen here.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        getWXShareApi(activity).sendReq(req);

    }

    // 获取微信分享api对象
    private IWXAPI getWXShareApi(Activity activity) {
        // Builds a new IWXAPI from mAppKey on each call, so share() creates several instances
        // across its checks and the final send.
        return WXAPIFactory.createWXAPI(activity, mAppKey);
    }

    /**
     * A result code of 0 reports success and any other value reports failure. Either way the
     * stored callback is then cleared. Being static, it needs no widget instance.
     */
    public static void callBackFromWXEntry(int resultCode) {
        if (resultCode == 0) {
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
}
