/*
 * Collects the share channels that the app configuration turns on, shows them in an action sheet,
 * and runs a share through the channel the user picks or the caller names. setShareParams stores
 * the content and rebuilds two pieces of shared state: mList, the ordered channel widgets, and
 * mAppIdConfigs, the GmuConfig for each channel keyed by its display label. showShareDialog turns
 * mList into sheet items. A tap loads any pending image on a worker thread, then calls startShare
 * on the main thread, which fills empty fields from that channel's inputParams and hands off to
 * the widget, or for the 微博 and QQ labels to an activity's static actionStart. The share(...)
 * overloads skip the sheet: they choose a channel by a SHARE_VIA_TYPE_* string, build a fresh
 * widget by reflection and report failures through the callback, which is cleared after each
 * reported failure.
 */
package com.wellebex.share.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.DialogUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.plugin.ClassManager;
import com.wellebex.share.ShareFileUtils;
import com.wellebex.share.SystemShare;
import com.wellebex.share.consts.WidgetNameConstants;
import com.wellebex.share.dialog.ActionSheetDialog;
import com.wellebex.share.utils.CheckClientUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.CopyShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.share.widget.MoreShareWidget;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance holds the content of the current share, so each setShareParams call
 * replaces what the previous caller set, and values that startShare fills in stay until the next
 * setShareParams.
 */
public class ShareManager {

    private static final String TAG = "ShareManager";

    /**
     * Created lazily by getInstance and never reset.
     */
    private static ShareManager mInstance;

    /**
     * These strings are matched against the type argument of share(...) to pick a branch; any
     * other value ends in the 错误的分享渠道名 toast.
     */
    public static final String SHARE_VIA_TYPE_WEIXIN = "weixin";
    public static final String SHARE_VIA_TYPE_FRIENDS = "weixin_timeline";
    public static final String SHARE_VIA_TYPE_WEIBO = "weibo";
    public static final String SHARE_VIA_TYPE_QQ = "qq";
    public static final String SHARE_VIA_TYPE_DINGDING = "dingtalk";
    public static final String SHARE_VIA_TYPE_WECOM = "wecom";
    public static final String SHARE_VIA_TYPE_SYSTEM = "system";

    //分享类型
    public static final String SHARE_TYPE_TEXT = "text";
    public static final String SHARE_TYPE_IMAGE = "image";
    public static final String SHARE_TYPE_WEBPAGE = "webpage";
    /**
     * A file share is handled only by the SHARE_VIA_TYPE_SYSTEM branch of share(...), which needs
     * a local path in url. No branch of the sheet flow treats it specially.
     */
    public static final String SHARE_TYPE_FILE = "file";

    /**
     * Set by setShareParams and used by the sheet flow for the dialog, widget init, asset reads
     * and toasts. share(...) uses its own context argument instead.
     */
    private Context mContext;

    /**
     * Title, url and description for the sheet flow. When they are empty, initShareDialog and
     * startShare can fill them from config inputParams, and only for webpage shares.
     */
    private String mTitle;
    private String mUrl;
    private String mDesc;
    /**
     * Starts as webpage and goes back to webpage whenever setShareParams receives an empty type.
     * Only webpage shares pull title, content and url defaults from configuration.
     */
    private String mType = SHARE_TYPE_WEBPAGE;
    /**
     * Image sent by the sheet flow. When it is null, onClick decodes imageUrl into it, and
     * startShare falls back to an asset icon when it is still null or recycled.
     */
    private Bitmap mBitmap;
    /**
     * Built anew on each showShareDialog so that its items match the current mList.
     */
    private ActionSheetDialog mShareSheetDialog;
    /**
     * Channel widgets in display order. The position of each widget is the index that the sheet
     * items and startShare use.
     */
    private ArrayList<IShareWidget> mList;
    /**
     * GmuConfig for each channel, keyed by the same label strings that are passed to the widget
     * constructors. 复制 and 更多 share one system config.
     */
    private HashMap<String, GmuConfig> mAppIdConfigs;
    /**
     * Cleared after each failure that share(...) reports, so a later failed share notifies no one
     * until the setter is called again.
     */
    private IShareCallBack iShareCallBack;
    /**
     * Set only by the path overload of setShareParams; the sheet's click handler decodes it when
     * mBitmap is null.
     */
    private String imageUrl;
    /**
     * Held after a file share so that the SystemShare it built outlives the local scope.
     */
    private SystemShare mSystemShare;

    /**
     * Returns the live list, not a copy, so changes by the caller alter the sheet and the indexes
     * that startShare uses.
     */
    public ArrayList<IShareWidget> getList() {
        return mList;
    }

    /**
     * Synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized ShareManager getInstance() {
        if (mInstance == null) {
            mInstance = new ShareManager();
        }
        return mInstance;
    }

    /**
     * 设置需要分享的参数
     * @param context 上下文
     * @param title 标题
     * @param url 链接地址
     * @param desc 分享内容描述
     * @param path 分享的图片本地路径或URL路径
     * @param type 文本，图片或网页
     */
    public void setShareParams(Context context, String title, String url, String desc, String path, String type) {
        // Stores the path for a decode at tap time and passes a null bitmap on. The bitmap
        // overloads leave imageUrl as it was.
        imageUrl = path;
        setShareParams(context, title, url, desc, (Bitmap)null, type);
    }

    /**
     * 设置需要分享的参数
     * @param context 上下文
     * @param title 标题
     * @param url 链接地址
     * @param desc 分享内容描述
     * @param bitmap 需要分享的图片
     */
    public void setShareParams(Context context, String title, String url, String desc, Bitmap bitmap) {
        // Same as the full overload with the type fixed to webpage.
        setShareParams(context, title, url, desc, bitmap, SHARE_TYPE_WEBPAGE);
    }

    /**
     * 设置需要分享的参数
     * @param context 上下文
     * @param title 标题
     * @param url 链接地址
     * @param desc 分享内容描述
     * @param bitmap 需要分享的图片
     * @param type 文本，图片或网页
     */
    public void setShareParams(Context context, String title, String url, String desc, Bitmap bitmap, String type) {
        // Fields are assigned before the rebuild because initShareDialog reads mContext for the 钉钉
        // install check and mType and mTitle for its fallback defaults.
        mContext = context;
        mTitle = title;
        mUrl = url;
        mDesc = desc;
        mBitmap = bitmap;
        // Example: type "" or null gives webpage, and "image" is kept as given.
        if (!TextUtils.isEmpty(type)) {
            mType = type;
        } else {
            mType = SHARE_TYPE_WEBPAGE;
        }
        // initShareDialog has to run first, because initShareWidget walks the mList and
        // mAppIdConfigs that it creates.
        initShareDialog();
        initShareWidget();
    }

    //初始化对话框
    private void initShareDialog() {
        // Both collections are replaced on every call, so widgets added earlier through
        // addShareWidget are dropped.
        mList = new ArrayList<>();
        mAppIdConfigs = new HashMap<>();

        // One config per channel is read from the module manager. A null config means that channel
        // is not set up, and channels are then added in the order wecom, QQ, 微信, 朋友圈, 微博, 钉钉,
        // system.
        GmuConfig qqConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialqq");
        GmuConfig wechatConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialwechat");
        GmuConfig weiboConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialweibo");
        GmuConfig dingtalkConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialdingtalk");
        GmuConfig systemConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialsystem");
        GmuConfig wecomConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialwecom");

        // The config is registered under 企微 even when the widget is not added, so share(...) with
        // SHARE_VIA_TYPE_WECOM still finds it.
        if (wecomConfig != null) {
            JSONObject  config = wecomConfig.getConfig();
            wecomConfig.getInputParams();
            mAppIdConfigs.put("企微",wecomConfig);
            // The widget is offered only when schema, corpId and agentId are all non-empty
            // strings; a missing config object hides it.
            if (config != null
                    && config.has("schema")
                    && config.optString("schema").length() > 0
                    && config.has("corpId")
                    && config.optString("corpId").length() > 0
                    && config.has("agentId")
                    && config.optString("agentId").length() > 0) {
                // With judgeAppIsInstalled true, the widget appears only if the client is
                // installed. When the flag is false or absent, the widget is added whether or not
                // the client is installed.
                if (config.has("judgeAppIsInstalled") && config.optBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isWecomInstall()) {
                        Class mClassWeComShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeComShareWidget");
                        try {
                            Constructor constructor = mClassWeComShareWidget.getConstructor(String.class);
                            IShareWidget weComShareWidget = (IShareWidget) constructor.newInstance("企微");
                            mList.add(weComShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    // Any exception inside the try, such as a missing String constructor, is
                    // printed and the channel is simply left out of mList.
                    Class mClassWeComShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeComShareWidget");
                    try {
                        Constructor constructor = mClassWeComShareWidget.getConstructor(String.class);
                        IShareWidget weComShareWidget = (IShareWidget) constructor.newInstance("企微");
                        mList.add(weComShareWidget);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A QQ widget needs a non-empty qq_appId; the config is mapped under QQ either way.
        if (qqConfig != null) {
            JSONObject config = qqConfig.getConfig();
            qqConfig.getInputParams();
            mAppIdConfigs.put("QQ",qqConfig);

            // Same install gate as wecom: the flag true means check the client, and otherwise the
            // widget is always added.
            if ( config != null
                    && config.has("qq_appId")
                    && config.optString("qq_appId").length() > 0) {
                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isQQInstall()) {
                            Class mClassQQShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                            try {
                                Constructor constructor = mClassQQShareWidget.getConstructor(String.class);
                                IShareWidget qqShareWidget = (IShareWidget) constructor.newInstance("QQ");
                                mList.add(qqShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        Class mClassQQShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                        try {
                            Constructor constructor = mClassQQShareWidget.getConstructor(String.class);
                            IShareWidget qqShareWidget = (IShareWidget) constructor.newInstance("QQ");
                            mList.add(qqShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
        }

        // Registered under 微信 before the appKey check, so the map entry exists even when neither
        // 微信 nor 朋友圈 is shown.
        if (wechatConfig != null) {
            JSONObject config = wechatConfig.getConfig();
            mAppIdConfigs.put("微信",wechatConfig);

            if (config.has("wechat_appKey")
                    && config.optString("wechat_appKey").length() > 0) {
                boolean boolWeixin = true;
                // optString turns a JSON boolean into text, so both false and "false" turn off the
                // session widget; any other value leaves it on.
                if (config.has("shareWeixinSession")
                        && "false".equals(config.optString("shareWeixinSession"))) {
                    boolWeixin = false;
                }
                if (boolWeixin) {
                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWxInstall()) {
                            Class mClassWeiXinShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                            try {
                                Constructor constructor = mClassWeiXinShareWidget.getConstructor(String.class);
                                IShareWidget weiXinShareWidget = (IShareWidget) constructor.newInstance("微信");
                                mList.add(weiXinShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        Class mClassWeiXinShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                        try {
                            Constructor constructor = mClassWeiXinShareWidget.getConstructor(String.class);
                            IShareWidget weiXinShareWidget = (IShareWidget) constructor.newInstance("微信");
                            mList.add(weiXinShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                // 朋友圈 is controlled separately by shareWeixinFriend and reuses the same wechat
                // config.
                boolean boolFriend = true;
                if (config.has("shareWeixinFriend")
                        && "false".equals(config.optString("shareWeixinFriend"))) {
                    boolFriend = false;
                }
                if (boolFriend) {
                    // The 朋友圈 key is added only here, so with shareWeixinFriend "false" the map
                    // has no 朋友圈 entry and share(...) with SHARE_VIA_TYPE_FRIENDS falls to the
                    // unknown-channel branch.
                    mAppIdConfigs.put("朋友圈", wechatConfig);
                    if (config.has("judgeAppIsInstalled") && config.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWxInstall()) {
                            Class mClassFriendsCircleShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                            try {
                                Constructor constructor = mClassFriendsCircleShareWidget.getConstructor(String.class);
                                IShareWidget friendsCircleShareWidget = (IShareWidget) constructor.newInstance("朋友圈");
                                mList.add(friendsCircleShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        Class mClassFriendsCircleShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                        try {
                            Constructor constructor = mClassFriendsCircleShareWidget.getConstructor(String.class);
                            IShareWidget friendsCircleShareWidget = (IShareWidget) constructor.newInstance("朋友圈");
                            mList.add(friendsCircleShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // A 微博 widget needs a non-empty weibo_appKey, with the same install gate as the other
        // channels.
        if (weiboConfig != null) {
            JSONObject config = weiboConfig.getConfig();
            mAppIdConfigs.put("微博",weiboConfig);

            if (config.has("weibo_appKey")
                    && config.optString("weibo_appKey").length() > 0) {
                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWeiboInstall()) {
                            Class mClassSinaWeiboShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                            try {
                                Constructor constructor = mClassSinaWeiboShareWidget.getConstructor(String.class);
                                IShareWidget sinaWeiboShareWidget = (IShareWidget) constructor.newInstance("微博");
                                mList.add(sinaWeiboShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        Class mClassSinaWeiboShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                        try {
                            Constructor constructor = mClassSinaWeiboShareWidget.getConstructor(String.class);
                            IShareWidget sinaWeiboShareWidget = (IShareWidget) constructor.newInstance("微博");
                            mList.add(sinaWeiboShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

            }
        }

        // Unlike the other install checks, this one needs a Context, and here it is mContext from
        // the latest setShareParams.
        if (dingtalkConfig != null) {
            JSONObject config = dingtalkConfig.getConfig();
            mAppIdConfigs.put("钉钉", dingtalkConfig);
            if (config.has("dingtalk_appKey")
                    && config.optString("dingtalk_appKey").length() > 0) {
                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.optBoolean("judgeAppIsInstalled")) {
                        // The widget is added only when the client is found; otherwise 钉钉 is
                        // missing from the sheet but stays in the map.
                        if (CheckClientUtil.isDingdingInstall(mContext)) {
                            Class mClassDingDingShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                            try {
                                Constructor constructor = mClassDingDingShareWidget.getConstructor(String.class);
                                IShareWidget dingDingShareWidget = (IShareWidget) constructor.newInstance("钉钉");
                                mList.add(dingDingShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        Class mClassDingDingShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                        try {
                            Constructor constructor = mClassDingDingShareWidget.getConstructor(String.class);
                            IShareWidget dingDingShareWidget = (IShareWidget) constructor.newInstance("钉钉");
                            mList.add(dingDingShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
        }

        // The system config controls the two built-in entries, copy and more, which are created
        // directly rather than by reflection.
        if (systemConfig != null) {
            JSONObject config = systemConfig.getConfig();
            // Both labels map to the same config, so initShareWidget gives the 复制 and 更多 widgets
            // the same settings.
            mAppIdConfigs.put("复制",systemConfig);
            mAppIdConfigs.put("更多",systemConfig);

            if (config != null) {
                // Copy is opt-in: it appears only when showCopyUrl is true.
                if (config.has("showCopyUrl") && config.optBoolean("showCopyUrl", false)) {
                    mList.add(new CopyShareWidget("复制",WidgetNameConstants.COPY_ICON));
                }

                // More is opt-out: it appears unless disableSystemShare is true. Because this is
                // the last add in the per-channel path, 更多 ends up at the end of the list.
                if (!(config.has("disableSystemShare") && config.optBoolean("disableSystemShare", true))) {
                    mList.add(new MoreShareWidget("更多",WidgetNameConstants.MORE_ICON));
                }
            }
        }
        //未配置任何分享渠道GMU时，从share配置中读取
        if (qqConfig == null && wechatConfig == null && weiboConfig == null && dingtalkConfig == null && wecomConfig == null
                && GmuManager.getInstance().parseGmuConfig("share", null, null) != null){

            // Fallback when none of the five channel modules is configured: a single share config
            // supplies the keys for every channel. It is parsed again for each getter here.
            JSONObject config = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
            JSONObject inputParams = GmuManager.getInstance().parseGmuConfig("share", null, null).getInputParams();
            // Empty objects stand in for missing config or inputParams, so the has() checks below
            // just fail and nothing is added.
            if (inputParams == null) {
                inputParams = new JSONObject();
            }
            if (config == null) {
                config = new JSONObject();
            }

            // getString and getBoolean throw on missing or unconvertible values. A JSONException
            // skips the rest of this block, but widgets already added stay in mList.
            try {
                // The app key is copied into new configs that hold only that key, and these are
                // registered for both 微信 and 朋友圈, whatever the two flags below say.
                if (config.has("wechat_appKey") && config.getString("wechat_appKey").length() > 0) {

                    //添加微信
                    JSONObject configWeiXinSession = new JSONObject();
                    configWeiXinSession.put("wechat_appKey", config.optString("wechat_appKey"));
                    // The wrapper puts the key under "config", so getConfig() on these entries
                    // returns an object that holds just wechat_appKey.
                    GmuConfig weiXin = new GmuConfig(new JSONObject().put("config", configWeiXinSession));
                    mAppIdConfigs.put("微信", weiXin);
                    //添加朋友圈
                    JSONObject configFriendsCircle = new JSONObject();
                    configFriendsCircle.put("wechat_appKey", config.optString("wechat_appKey"));
                    GmuConfig friendsCircle = new GmuConfig(new JSONObject().put("config", configFriendsCircle));
                    mAppIdConfigs.put("朋友圈", friendsCircle);

                    // The same session switch as the per-channel path, read with getString, so a
                    // JSON boolean false also matches "false".
                    boolean boolWeixin = true;
                    if (config.has("shareWeixinSession")
                            && "false".equals(config.getString("shareWeixinSession"))) {
                        boolWeixin = false;
                    }
                    if (boolWeixin) {
                        //判断是否屏蔽
                        if (config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isWxInstall()) {
                                Class mClassWeiXinShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                                try {
                                    Constructor constructor = mClassWeiXinShareWidget.getConstructor(String.class);
                                    IShareWidget weiXinShareWidget = (IShareWidget) constructor.newInstance("微信");
                                    mList.add(weiXinShareWidget);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class mClassWeiXinShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                            try {
                                Constructor constructor = mClassWeiXinShareWidget.getConstructor(String.class);
                                IShareWidget weiXinShareWidget = (IShareWidget) constructor.newInstance("微信");
                                mList.add(weiXinShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // The 朋友圈 switch. Its map entry was registered above, so share(...) with
                    // SHARE_VIA_TYPE_FRIENDS still works here when the widget is hidden.
                    boolean boolFriend = true;
                    if (config.has("shareWeixinFriend")
                            && "false".equals(config.getString("shareWeixinFriend"))) {
                        boolFriend = false;
                    }
                    // getBoolean accepts true or the text "true"; a value such as "yes" throws and
                    // ends this block.
                    if (boolFriend) {
                        if (config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isWxInstall()) {
                                Class mClassFriendsCircleShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                                try {
                                    Constructor constructor = mClassFriendsCircleShareWidget.getConstructor(String.class);
                                    IShareWidget friendsCircleShareWidget = (IShareWidget) constructor.newInstance("朋友圈");
                                    mList.add(friendsCircleShareWidget);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class mClassFriendsCircleShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                            try {
                                Constructor constructor = mClassFriendsCircleShareWidget.getConstructor(String.class);
                                IShareWidget friendsCircleShareWidget = (IShareWidget) constructor.newInstance("朋友圈");
                                mList.add(friendsCircleShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // QQ in the fallback gets a config that holds only qq_appId.
                if (config.has("qq_appId") && config.getString("qq_appId").length() > 0) {
                    //添加QQ
                    JSONObject configQQ = new JSONObject();
                    configQQ.put("qq_appId", config.optString("qq_appId"));
                    GmuConfig qq = new GmuConfig(new JSONObject().put("config", configQQ));
                    mAppIdConfigs.put("QQ", qq);

                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isQQInstall()) {
                            Class mClassQQShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                            try {
                                Constructor constructor = mClassQQShareWidget.getConstructor(String.class);
                                IShareWidget qqShareWidget = (IShareWidget) constructor.newInstance("QQ");
                                mList.add(qqShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class mClassQQShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                        try {
                            Constructor constructor = mClassQQShareWidget.getConstructor(String.class);
                            IShareWidget qqShareWidget = (IShareWidget) constructor.newInstance("QQ");
                            mList.add(qqShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }

                // 微博 in the fallback gets a config that holds only weibo_appKey, with the same
                // install gate.
                if (config.has("weibo_appKey") && config.getString("weibo_appKey").length() > 0) {
                    //添加微博
                    JSONObject configWeiBo = new JSONObject();
                    configWeiBo.put("weibo_appKey", config.optString("weibo_appKey"));
                    GmuConfig weiBo = new GmuConfig(new JSONObject().put("config", configWeiBo));
                    mAppIdConfigs.put("微博", weiBo);

                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWeiboInstall()) {
                            Class mClassSinaWeiboShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                            try {
                                Constructor constructor = mClassSinaWeiboShareWidget.getConstructor(String.class);
                                IShareWidget sinaWeiboShareWidget = (IShareWidget) constructor.newInstance("微博");
                                mList.add(sinaWeiboShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class mClassSinaWeiboShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                        try {
                            Constructor constructor = mClassSinaWeiboShareWidget.getConstructor(String.class);
                            IShareWidget sinaWeiboShareWidget = (IShareWidget) constructor.newInstance("微博");
                            mList.add(sinaWeiboShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 钉钉 in the fallback gets a config that holds only dingtalk_appKey; its install
                // check uses mContext.
                if (config.has("dingtalk_appKey") && config.getString("dingtalk_appKey").length() > 0) {
                    JSONObject configDingTalk = new JSONObject();
                    configDingTalk.put("dingtalk_appKey", config.optString("dingtalk_appKey"));
                    GmuConfig dingTalkPage = new GmuConfig(new JSONObject().put("config", configDingTalk));
                    mAppIdConfigs.put("钉钉", dingTalkPage);

                    //判断是否屏蔽
                    if (config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isDingdingInstall(mContext)) {
                            Class mClassDingDingShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                            try {
                                Constructor constructor = mClassDingDingShareWidget.getConstructor(String.class);
                                IShareWidget dingDingShareWidget = (IShareWidget) constructor.newInstance("钉钉");
                                mList.add(dingDingShareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class mClassDingDingShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                        try {
                            Constructor constructor = mClassDingDingShareWidget.getConstructor(String.class);
                            IShareWidget dingDingShareWidget = (IShareWidget) constructor.newInstance("钉钉");
                            mList.add(dingDingShareWidget);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Copy and more follow the same opt-in and opt-out rules as the system config,
                // read from the share config.
                if (config.has("showCopyUrl") && config.getBoolean("showCopyUrl")) {
                    mList.add(new CopyShareWidget("复制",WidgetNameConstants.COPY_ICON));
                }

                if (!(config.has("disableSystemShare") && config.getBoolean("disableSystemShare"))) {
                    mList.add(new MoreShareWidget("更多",WidgetNameConstants.MORE_ICON));
                }
                // For webpage shares, each empty field is filled from the matching inputParams
                // key. Example: mTitle "" and title "Hi" give mTitle "Hi", while a non-empty
                // mTitle is kept.
                if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                    if (TextUtils.isEmpty(mTitle) && inputParams.has("title") && inputParams.getString("title").length() > 0) {
                        mTitle = inputParams.getString("title");
                    }
                }
                if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                    if (TextUtils.isEmpty(mDesc) && inputParams.has("content") && inputParams.getString("content").length() > 0) {
                        mDesc = inputParams.getString("content");
                    }
                }
                if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                    if (TextUtils.isEmpty(mUrl) && inputParams.has("url") && inputParams.getString("url").length() > 0) {
                        mUrl = inputParams.getString("url");
                    }
                }

                if (TextUtils.isEmpty(mType) && inputParams.has("type") && inputParams.getString("type").length() > 0) {
                    mType = inputParams.getString("type");
                }

            } catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    //初始化分享控件
    private void initShareWidget() {
        // Passes each widget its channel config, found by label; a widget with no entry gets null.
        if (mList == null)
            return;
        for (IShareWidget shareWidget : mList) {
            // Looked up by getName(), so a widget whose name is not a key of mAppIdConfigs is
            // initialised with null.
            GmuConfig gmuConfig=mAppIdConfigs.get(shareWidget.getName());
            shareWidget.init(mContext, gmuConfig == null ? null : gmuConfig.getConfig());
        }

    }

    /**
     *为分享对话框类添加分享控件
     */
    public void addShareWidget(IShareWidget widget) {
        // Does nothing before the list is built or while it is empty, and ignores a widget that
        // the list already contains by equals.
        if (mList != null && mList.size() > 0) {
            if (mList.contains(widget))
                return;
            // Keeps 更多 last. Example: [QQ, 更多] plus X gives [QQ, X, 更多], while [QQ] plus X gives
            // [QQ, X].
            IShareWidget lastWidget = mList.get(mList.size() - 1);
            if (lastWidget instanceof MoreShareWidget
                    && "更多".equals(lastWidget.getName())) {

                IShareWidget moreWidget = mList.remove(mList.size() - 1);
                mList.add(widget);
                mList.add(moreWidget);
            } else {
                mList.add(widget);
            }
        } else {
            return;
        }

    }

    /**
     * 显示分享对话框
     */
    public void showShareDialog() {
        // With a null or empty list no dialog is created and mShareSheetDialog keeps its old
        // value.
        if (mList == null) return;
        if (mList.size() > 0) {
            mShareSheetDialog = new ActionSheetDialog(mContext);
            mShareSheetDialog.setTitle("分享到");
            for (IShareWidget widget : mList) {
                // indexOf relies on equals; since addShareWidget keeps out duplicates, each widget
                // normally gets its own position, and the listener later passes that index to
                // startShare.
                mShareSheetDialog.addActionItem(mShareSheetDialog.new ActionItem(widget.getName(), widget.getIcon(), mList.indexOf(widget), new OnSelectShareClickListener(mList.indexOf(widget))));
            }
            mShareSheetDialog.show();
        }
    }

    /**
     * 对话框点击事件
     */
    private class OnSelectShareClickListener implements View.OnClickListener {
        /**
         * Fixed when the sheet is built; it refers to the position in mList at that time.
         */
        private int index;

        public OnSelectShareClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // The sheet closes at once, before any image loading, so the user does not wait on a
            // dialog that is still open.
            shareDialogDismiss();
            // An http image downloads off the UI thread; the share then starts back on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An image is loaded only if the caller gave no bitmap. Because the result is
                    // stored in the field, later taps reuse it without a second download.
                    if (mBitmap == null) {
                        mBitmap = getImageBitmap(imageUrl);
                    }
                    // startShare shows toasts and starts activities, so it is posted back to the
                    // main looper after the possibly slow image load.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            startShare(index);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 设置分享结果的回调
     */
    public void setiShareCallBack(IShareCallBack iShareCallBack) {
        // The callback is passed to each widget and activity. Failure paths in share(...) set it
        // back to null after notifying.
        this.iShareCallBack = iShareCallBack;
    }

    /**
     * Returns null for a null or empty path. Otherwise the prefix of the path chooses between a
     * network load, base64 data and a named icon.
     */
    public Bitmap getImageBitmap(String imagePath) {
        Bitmap bitmap = null;
        //image支持http(s)地址、base64://数据和gmu_icon目录下的图片名三种形式
        if (!TextUtils.isEmpty(imagePath)) {
            // Both http and https are loaded from the network, with a progress dialog shown around
            // the call and closed after it.
            if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                DialogUtils.getInstance().showDialog(HybridCore.getInstance().getCurrentActivity());
                bitmap = ImageTool.getImageFromUrl(imagePath);
                DialogUtils.getInstance().dismissDialog();
            } else if (imagePath.startsWith("base64://")) {
                bitmap = ImageTool.base64ToBitmap(imagePath.substring("base64://".length()));
            } else {
                // Any other string is taken as an image name in the gmu_icon folder, read through
                // the page manager's current activity.
                bitmap = ImageTool.getImageFromGmuIconFolder(
                        HybridCore.getInstance().getPageManager().getCurrentActivity(),
                        imagePath);
            }
        }
        return bitmap;
    }

    /**
     * 开始分享
     *
     * @param index 分享控件在列表中的位置
     */
    public void startShare(int index) {
        // Does nothing before setShareParams has built the list.
        if (mList == null) return;
        // An index at or past the end shows 分享失败 and returns; this can happen when the list was
        // rebuilt smaller after the sheet opened.
        if (mList.size() <= index) {
            MessageUtils.showToast(mContext, "分享失败");
            return;
        }
        GmuConfig gmuConfig = null;
        // Defaults come from the config of the chosen channel, found by its label. Filled fields
        // stay in the instance fields, so other channels tapped later see them as already set.
        if (mAppIdConfigs != null ) {
            gmuConfig = mAppIdConfigs.get(mList.get(index).getName());
            if(gmuConfig != null) {
                JSONObject inputParams=gmuConfig.getInputParams();
                if (inputParams != null) {
                    // Only webpage shares take title, content and url from inputParams, and only
                    // into fields that are still empty.
                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mTitle) && inputParams.has("title") && inputParams.optString("title").length() > 0) {
                            mTitle = inputParams.optString("title");
                        }
                    }
                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mDesc) && inputParams.has("content") && inputParams.optString("content").length() > 0) {
                            mDesc = inputParams.optString("content");
                        }
                    }
                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mUrl) && inputParams.has("url") && inputParams.optString("url").length() > 0) {
                            mUrl = inputParams.optString("url");
                        }
                    }
                    if (TextUtils.isEmpty(mType) && inputParams.has("type") && inputParams.optString("type").length() > 0) {
                        mType = inputParams.optString("type");
                    }

                    // A missing or recycled bitmap is replaced by the asset icon named in
                    // inputParams image, whatever the share type.
                    if (mBitmap==null||mBitmap.isRecycled()) {
                        if (inputParams.has("image") && inputParams.optString("image").length() > 0) {
                            try {
                                // Example: image "logo" opens the asset logo.png under the folder
                                // name that constructAssetName returns. A missing asset prints the
                                // IOException and leaves mBitmap as it was.
                                mBitmap = BitmapFactory.decodeStream(mContext.getAssets().
                                        open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", inputParams.optString("image"))));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Read again after the config step. Nothing above changes mList, so this is the same
        // widget whose label was used for the lookup.
        IShareWidget shareWidget = mList.get(index);

        // 微博 and QQ shares go through a static actionStart on an activity class loaded by name,
        // which receives the content, callback and widget. Any reflection failure is only printed,
        // so no callback fires.
        if (shareWidget.getName() == "微博") {
            Class mClassWBShareActivity = ClassManager.getClass("com.wellebex.sharegmu.activity.WBShareActivity");
            Method method = null;
            try {
                method = mClassWBShareActivity.getDeclaredMethod("actionStart", Context.class, String.class, String.class, String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                method.invoke(null, mContext, mTitle, mUrl, mDesc, mBitmap, mType, iShareCallBack, shareWidget);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (shareWidget.getName() == "QQ") {
            // Same hand-off as 微博, using the QQ activity with the same eight-argument signature.
            Class mClassQQShareActivity = ClassManager.getClass("com.wellebex.sharegmu.activity.QQShareActivity");
            try {
                Method method = mClassQQShareActivity.getDeclaredMethod("actionStart", Context.class, String.class, String.class, String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                method.invoke(null, mContext, mTitle, mUrl, mDesc, mBitmap, mType, iShareCallBack, shareWidget);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // All other widgets get the content and callback set on them first, then share() is
            // called, so the order of these three calls matters.
            mList.get(index).setParams(mContext, mTitle, mUrl, mDesc, mBitmap, mType);
            mList.get(index).setShareCallBack(iShareCallBack);
            mList.get(index).share();
        }

    }

    /**
     * Safe to call when no sheet was shown yet or the sheet is already closed.
     */
    public void shareDialogDismiss() {
        if (mShareSheetDialog != null && mShareSheetDialog.isShowing()) {
            mShareSheetDialog.dismiss();
        }
    }

    /**
     * 分享，图片以路径、URL或base64形式传入
     */
    public void share(String type, Context context, String title, String url, String desc, String filepath, String sharetype) {
        // Decodes the path with the same rules as the sheet flow, a blocking load for http(s), on
        // the thread of the caller, then delegates.
        Bitmap mBitmap = getImageBitmap(filepath);
        share(type,context,title,url,desc,mBitmap,sharetype);

    }


    /**
     *  分享到指定渠道
     */
    public void share(String type, Context context, String title, String url, String desc, Bitmap mBitmap, String sharetype) {
        // A missing context or an empty channel type fails at once and reports shareFailed once,
        // then clears the callback.
        if (context == null || TextUtils.isEmpty(type)) {
            MessageUtils.showToast(context, "内部错误，分享失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        //配置尚未加载时先初始化
        if (mAppIdConfigs == null)
            initShareDialog();
        GmuConfig gmuConfig = null;
        // A local type that hides the field; this whole method works on its arguments and locals
        // and never changes mTitle, mUrl, mDesc, mBitmap or mType.
        String mType = SHARE_TYPE_WEBPAGE;
        if (!TextUtils.isEmpty(sharetype)) {
            mType = sharetype;
        }

        // initShareDialog assigns a new map at its start, so after the lazy init above this check
        // holds.
        if (mAppIdConfigs != null ) {
            try {
                IShareWidget shareWidget = null;
                JSONObject config = null;
                JSONObject inputParams = null;

                // A branch is taken only if the type matches and that label has a config. Example:
                // "wecom" with no 企微 entry goes to the final else and shows 错误的分享渠道名.
                if (type.equals(SHARE_VIA_TYPE_WECOM) && mAppIdConfigs.get("企微") != null) {
                    gmuConfig=mAppIdConfigs.get("企微");
                    config = gmuConfig.getConfig();
                    inputParams = gmuConfig.getInputParams();
                    if(inputParams != null){
                        // Unlike startShare, a non-empty type in inputParams replaces the
                        // sharetype argument, and that type then decides whether webpage defaults
                        // apply.
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        // Title, content and url are taken from inputParams only when the argument
                        // is empty and the value there is non-empty.
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        // The asset fallback for a null or recycled bitmap, with the same file
                        // naming as in startShare.
                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // With the install gate on and no client present, the call fails with a toast
                    // and a one-time shareFailed.
                    if( config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")){
                        //判断是否安装
                        if (!CheckClientUtil.isWecomInstall()) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }

                    // A fresh widget is built for each call instead of reusing mList. If
                    // construction throws, shareWidget stays null, and init below throws into the
                    // outer catch.
                    Class mClassWeComShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeComShareWidget");
                    try {
                        Constructor constructor = mClassWeComShareWidget.getConstructor(String.class);
                        shareWidget = (IShareWidget) constructor.newInstance("企微");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (type.equals(SHARE_VIA_TYPE_DINGDING) && mAppIdConfigs.get("钉钉") != null) {
                    // 钉钉 follows the same steps: inputParams defaults, the install gate, then
                    // reflective construction.
                    gmuConfig=mAppIdConfigs.get("钉钉");
                    config = gmuConfig.getConfig();
                    inputParams = gmuConfig.getInputParams();
                    if(inputParams != null){
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }


                    if( config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")){
                        // This install check needs a Context and uses the one passed to
                        // share(...), not mContext.
                        if (!CheckClientUtil.isDingdingInstall(context)) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }

                    Class mClassDingDingShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                    try {
                        Constructor constructor = mClassDingDingShareWidget.getConstructor(String.class);
                        shareWidget = (IShareWidget) constructor.newInstance("钉钉");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals(SHARE_VIA_TYPE_FRIENDS) && mAppIdConfigs.get("朋友圈") != null) {
                    // The 朋友圈 entry exists only when the per-channel wechat config did not turn
                    // friends off, or when the share-config fallback was used.
                    gmuConfig=mAppIdConfigs.get("朋友圈");
                    config = gmuConfig.getConfig();
                    inputParams = gmuConfig.getInputParams();
                    if(inputParams != null){
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }


                    if( config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")){
                        //判断是否安装
                        if (!CheckClientUtil.isWxInstall()) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }

                    Class mClassFriendsCircleShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                    try {
                        Constructor constructor = mClassFriendsCircleShareWidget.getConstructor(String.class);
                        shareWidget = (IShareWidget) constructor.newInstance("朋友圈");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals(SHARE_VIA_TYPE_QQ) && mAppIdConfigs.get("QQ") != null) {
                    // QQ defaults and install gate. The widget built here is later passed to the
                    // QQ activity instead of being shared directly.
                    gmuConfig=mAppIdConfigs.get("QQ");
                    config = gmuConfig.getConfig();
                    inputParams = gmuConfig.getInputParams();
                    if(inputParams != null){
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if( config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")){
                        if (!CheckClientUtil.isQQInstall()) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }
                    Class mClassQQShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                    try {
                        Constructor constructor = mClassQQShareWidget.getConstructor(String.class);
                        shareWidget = (IShareWidget) constructor.newInstance("QQ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals(SHARE_VIA_TYPE_WEIBO) && mAppIdConfigs.get("微博") != null) {
                    // 微博 defaults and install gate. The widget built here is later passed to the
                    // 微博 activity.
                    gmuConfig=mAppIdConfigs.get("微博");
                    config = gmuConfig.getConfig();
                    inputParams = gmuConfig.getInputParams();
                    if(inputParams != null){
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if( config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")){
                        //判断是否安装
                        if (!CheckClientUtil.isWeiboInstall()) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }

                    Class mClassSinaWeiboShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                    try {
                        Constructor constructor = mClassSinaWeiboShareWidget.getConstructor(String.class);
                        shareWidget = (IShareWidget) constructor.newInstance("微博");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals(SHARE_VIA_TYPE_WEIXIN) && mAppIdConfigs.get("微信") != null) {
                    // 微信 session share, which is registered whenever a wechat config exists.
                    gmuConfig=mAppIdConfigs.get("微信");
                    config = gmuConfig.getConfig();
                    inputParams = gmuConfig.getInputParams();
                    if(inputParams != null){
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if( config.has("judgeAppIsInstalled") && config.getBoolean("judgeAppIsInstalled")){
                        if (!CheckClientUtil.isWxInstall()) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }
                    Class mClassWeiXinShareWidget = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                    try {
                        Constructor constructor = mClassWeiXinShareWidget.getConstructor(String.class);
                        shareWidget = (IShareWidget) constructor.newInstance("微信");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals(SHARE_VIA_TYPE_SYSTEM)) {
                    // The system branch works without any config. Without a 更多 entry, config and
                    // inputParams stay null and the defaults are skipped.
                    if (mAppIdConfigs.containsKey("更多")) {
                        gmuConfig=mAppIdConfigs.get("更多");
                        config = gmuConfig.getConfig();
                        inputParams = gmuConfig.getInputParams();
                    }
                    // Same defaults as the channel branches, taken from the system config's
                    // inputParams.
                    if(inputParams != null){
                        if(inputParams.has("type")){
                            String str = inputParams.optString("type");
                            if (!TextUtils.isEmpty(str)){
                                mType = str;
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(title) && inputParams.has("title")) {
                                String str = inputParams.optString("title");
                                if (!TextUtils.isEmpty(str)){
                                    title = str;
                                }
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(desc) && inputParams.has("content")) {
                                String str = inputParams.optString("content");
                                if (!TextUtils.isEmpty(str)){
                                    desc = str;
                                }
                            }
                        }

                        if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                            if (TextUtils.isEmpty(url) && inputParams.has("url")) {
                                String str = inputParams.optString("url");
                                if (!TextUtils.isEmpty(str)){
                                    url = str;
                                }
                            }
                        }

                        if (mBitmap==null||mBitmap.isRecycled()) {
                            try {
                                String str = inputParams.optString("image");
                                if (!TextUtils.isEmpty(str)) {
                                    mBitmap = BitmapFactory.decodeStream(context.getAssets().
                                            open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", str)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    //系统分享被配置禁用
                    if (config != null && config.has("disableSystemShare") && config.getBoolean("disableSystemShare")) {
                        MessageUtils.showToast(context, "打开系统分享有误，原因:配置了disableSystemShare或使用分享文件");
                        return;
                    }
                    //文件分享
                    if(mType.equals(SHARE_TYPE_FILE)){
                        // For a file share with no url argument, the path is taken from
                        // inputParams url.
                        if(TextUtils.isEmpty(url)){
                            url = inputParams.optString("url");
                        }

                        // Any url that starts with "http", https included, is refused, because
                        // only local files can be shared.
                        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                            MessageUtils.showToast(context, "打开系统分享有误，原因:暂不支持远程地址的文件");
                            return;
                        }


                        // A light resource path is mapped to its real file path. If the lookup
                        // returns empty, url is kept as it was.
                        if(LightResourcePathUtils.isLightResourcePath(url)){
                            String gmuFileRealReathPath = LightResourcePathUtils.searchGmuFileRealPath(url);
                            if(!TextUtils.isEmpty(gmuFileRealReathPath)){
                                url = gmuFileRealReathPath;
                            }
                        }

                        // Example: "/data/x.pdf" with no file present shows 文件不存在 and returns
                        // before any share sheet.
                        File file = new File(url);
                        if (!file.exists()) {
                            MessageUtils.showToast(context, "打开系统分享有误，原因:文件不存在");
                            return;
                        }

                        // The file goes out through the system chooser with a URI made by
                        // ShareFileUtils on the current activity. It returns here without using a
                        // widget or the callback.
                        mSystemShare = new SystemShare.Builder(HybridCore.getInstance().getCurrentActivity())
                                .setShareFileUri(ShareFileUtils.getFileUri(HybridCore.getInstance().getCurrentActivity(), file))
                                .setTitle("分享到")
                                .build();
                        mSystemShare.shareBySystem();
                        return;
                    }

                    // A non-file system share uses a new MoreShareWidget, which is shared directly
                    // by the else branch below.
                    shareWidget = new MoreShareWidget("更多",WidgetNameConstants.MORE_ICON);
                } else {
                    // Reached for an unknown type or a channel without a config; reports
                    // shareFailed once and clears the callback.
                    MessageUtils.showToast(context, "错误的分享渠道名");
                    if (iShareCallBack != null) {
                        iShareCallBack.shareFailed();
                        iShareCallBack = null;
                    }
                    return;
                }
                // Every widget is initialised with its channel config, which can be null in the
                // system branch, before dispatch.
                shareWidget.init(context, config);

                // Same routing as startShare: 微博 and QQ go to their activities, and all other
                // channels call share() on the widget.
                if (shareWidget.getName() == "微博") {
                    Class mClassWBShareActivity = ClassManager.getClass("com.wellebex.sharegmu.activity.WBShareActivity");
                    Method method = null;
                    try {
                        method = mClassWBShareActivity.getDeclaredMethod("actionStart", Context.class, String.class, String.class, String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                        method.invoke(null, context, title, url, desc, mBitmap, mType, iShareCallBack, shareWidget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (shareWidget.getName() == "QQ") {
                    Class mClassQQShareActivity = ClassManager.getClass("com.wellebex.sharegmu.activity.QQShareActivity");
                    try {
                        Method method = mClassQQShareActivity.getDeclaredMethod("actionStart", Context.class, String.class, String.class, String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                        method.invoke(null, context, title, url, desc, mBitmap, mType, iShareCallBack, shareWidget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Content and callback are set before share(), using the values resolved above
                    // rather than the fields.
                    shareWidget.setParams(context, title, url, desc, mBitmap, mType);
                    shareWidget.setShareCallBack(iShareCallBack);
                    shareWidget.share();
                }
            }catch (Exception e){
                // Any runtime failure in the branches above, such as a null widget or config, ends
                // here with a toast and a one-time shareFailed.
                e.printStackTrace();
                MessageUtils.showToast(context, "内部错误，分享失败");
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
            }

        }
    }
}
