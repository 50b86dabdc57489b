/*
 * Routes the hybrid pages' social features to share, login and mini-program launchers. share
 * either sends straight to one of six known channel codes through ShareManager, or loads
 * ShareManager with the content and opens its share dialog; both paths install a callback that
 * forwards results to the caller. login loads a per-channel login class by name through
 * ClassManager and drives it entirely by reflection on the activity the page manager reports as
 * current. isAppInstalled and launchMiniProgram delegate to CheckClientUtil and
 * LaunchExternalMiniAppManager.
 */
package com.wellebex.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.ClassManager;
import com.wellebex.share.manager.LaunchExternalMiniAppManager;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.utils.CheckClientUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.ILaunchCallback;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.ISocialLoginCallBack;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SocialManager {

    private static SocialManager socialManager;

    /**
     * The shared instance is created lazily on the first call, and every later call returns that
     * same object.
     */
    public static SocialManager getInstance(){
        if(socialManager == null){
            socialManager = new SocialManager();
        }

        return socialManager;
    }

    /**
     * 分享框
     */
    public void share(final String shareTitle, final String shareContent, String shareUrl, Bitmap thumbBitmap, String mShareType, String shareChannelCode, final IShareCallBack callBack) {
        // Only the channel code is trimmed, so " dingtalk " matches a channel below but "DingTalk"
        // does not, because the channel comparisons are case-sensitive.
        if (shareChannelCode!=null) {
            shareChannelCode = shareChannelCode.trim();
        }
        // For file shares, a value not starting with "http" is treated as a path inside the
        // download folder of external storage: "/docs/a.pdf" loses its leading slash and becomes
        // "<external storage>/download/docs/a.pdf". shareUrl must be non-null here, since
        // startsWith is called on it directly.
        if ("file".equals(mShareType)) {
            if (!shareUrl.startsWith("http")) {
                if (shareUrl.startsWith("/")) {
                    shareUrl = shareUrl.substring(1);
                }
                shareUrl = Environment.getExternalStorageDirectory().toString() + "/download/" + shareUrl;
            }

        }
        // A recognised channel code shares directly to that channel; a null, empty or unknown code
        // falls through to the dialog branch.
        if (!TextUtils.isEmpty(shareChannelCode) && (shareChannelCode.equals("dingtalk") || shareChannelCode.equals("weixin_timeline")
                || shareChannelCode.equals("weibo") || shareChannelCode.equals("qq")
                || shareChannelCode.equals("weixin")|| shareChannelCode.equals("system"))) {
            // The wrapper is registered before share is invoked, so results reported by
            // ShareManager reach the caller; a null callBack is accepted and results are then
            // dropped.
            ShareManager.getInstance().setiShareCallBack(new IShareCallBack() {
                @Override
                public void shareSuccess() {
                    if(callBack != null){
                        callBack.shareSuccess();
                    }
                }

                @Override
                public void shareFailed() {
                    if(callBack != null){
                        callBack.shareFailed();
                    }
                }
            });
            // The target activity is whatever the page manager reports as current at the moment of
            // the call.
            ShareManager.getInstance().share(shareChannelCode, HybridCore.getInstance().getPageManager().getCurrentActivity(), shareTitle, shareUrl, shareContent, thumbBitmap, mShareType);
        } else {
            ShareManager.getInstance().setiShareCallBack(new IShareCallBack() {
                @Override
                public void shareSuccess() {
                    if(callBack != null){
                        callBack.shareSuccess();
                    }
                }

                @Override
                public void shareFailed() {
                    if(callBack != null){
                        callBack.shareFailed();
                    }
                }
            });
            // showShareDialog takes no arguments, so the content must be set on ShareManager
            // before it is called.
            ShareManager.getInstance().setShareParams(HybridCore.getInstance().getPageManager().getCurrentActivity(), shareTitle, shareUrl, shareContent, thumbBitmap, mShareType);
            ShareManager.getInstance().showShareDialog();
        }
    }

    /**
     * Starts a third-party login for "qq", "weibo" or "weixin" (case-insensitive); any other code
     * does nothing. Any reflective failure reaches the outer catch and is only printed, so
     * iSocialLoginCallBack is not told about it from here.
     */
    public void login(String shareChannelCode, ISocialLoginCallBack iSocialLoginCallBack) {
        FragmentActivity activity = null;
        try {
            if ("qq".equalsIgnoreCase(shareChannelCode)) {
                activity= HybridCore.getInstance().getPageManager().getCurrentActivity();
                String sharePath = "com.wellebex.sharegmu.login.QQLogin";
                // A null class means no login implementation is available, and the call returns
                // without any message.
                final Class clazz = ClassManager.getClass(sharePath);
                if (clazz != null){
                    // The login class needs a public constructor taking an Activity; this one
                    // instance serves the install check, the callback, result forwarding and
                    // login.
                    Constructor con = clazz.getConstructor(Activity.class);
                    final Object qqLogin = con.newInstance(activity);

                    Method method = clazz.getMethod("isQQInstalled",Activity.class);

                    // Registering the callback has its own try, so a class without
                    // setiSocialLoginCallBack still goes on to login; getDeclaredMethod finds only
                    // methods declared on that class itself, not inherited ones.
                    try {
                        Method setiSocialLoginCallBack = clazz.getDeclaredMethod("setiSocialLoginCallBack",ISocialLoginCallBack.class);
                        setiSocialLoginCallBack.invoke(qqLogin,iSocialLoginCallBack);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Unboxes the returned Boolean; a null return would throw here and land in the
                    // outer catch.
                    Boolean isInstall = (Boolean) method.invoke(qqLogin,activity);

                    if(isInstall){
                        // Results delivered to the page's onActivityResult are forwarded to the
                        // login object's handleOnActivityResult. The hook is set before login
                        // starts, and only a PageBaseActivity can carry it; other activities still
                        // get login called.
                        if(activity instanceof PageBaseActivity){
                            ((PageBaseActivity) activity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data){
                                    try {
                                        Method loginMethod1 = clazz.getMethod("handleOnActivityResult",int.class,int.class,Intent.class);
                                        loginMethod1.invoke(qqLogin,requestCode, resultCode, data);
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // QQ login takes the activity plus a plugin callback, passed as null here.
                        Method loginMethod = clazz.getMethod("login",Activity.class, IPluginCallback.class);
                        loginMethod.invoke(qqLogin,activity,null);
                    } else {
                        // Toast asking the user to make sure QQ is installed.
                        MessageUtils.showToast(activity, "请确认您手机上已安装QQ");
                    }
                }
            } else if ("weibo".equalsIgnoreCase(shareChannelCode)) {
                activity= HybridCore.getInstance().getPageManager().getCurrentActivity();
                String sharePath = "com.wellebex.sharegmu.login.WeiboLogin";
                final Class clazz = ClassManager.getClass(sharePath);
                if (clazz != null){
                    Constructor con = clazz.getConstructor(Activity.class);
                    final Object weiboLogin = con.newInstance(activity);

                    Method method = clazz.getMethod("isWeiboInstalled",Activity.class);
                    // Here the install check runs before the callback is registered, the reverse
                    // of the QQ branch; the branch taken below is the same either way.
                    Boolean isInstall = (Boolean) method.invoke(weiboLogin,activity);

                    try {
                        Method setiSocialLoginCallBack = clazz.getDeclaredMethod("setiSocialLoginCallBack",ISocialLoginCallBack.class);
                        setiSocialLoginCallBack.invoke(weiboLogin,iSocialLoginCallBack);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (isInstall){
                        if(activity instanceof PageBaseActivity){
                            ((PageBaseActivity) activity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    try {
                                        Method loginMethod1 = clazz.getMethod("handleOnActivityResult",int.class,int.class,Intent.class);
                                        loginMethod1.invoke(weiboLogin,requestCode, resultCode, data);
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        Method loginMethod = clazz.getMethod("login",IPluginCallback.class);
                        // Casting null to Object makes invoke pass one null argument; an uncast
                        // null would be taken as the whole varargs array, leaving this
                        // one-parameter login with no arguments.
                        loginMethod.invoke(weiboLogin,(Object) null);

                    }else {
                        MessageUtils.showToast(activity, "请确认您手机上已安装微博");
                    }
                }
            } else if("weixin".equalsIgnoreCase(shareChannelCode)){
                activity= HybridCore.getInstance().getPageManager().getCurrentActivity();
                String sharePath = "com.wellebex.sharegmu.login.WeiXinLogin";
                final Class clazz = ClassManager.getClass(sharePath);
                if (clazz != null){
                    Constructor con = clazz.getConstructor(Activity.class);
                    Object wxLogin = con.newInstance(activity);

                    // The WeChat install check takes no arguments, unlike the QQ and Weibo checks,
                    // which take the activity.
                    Method method = clazz.getMethod("isWXAppInstalled",new Class[]{});
                    Boolean isInstall = (Boolean) method.invoke(wxLogin);

                    try {
                        Method setiSocialLoginCallBack = clazz.getDeclaredMethod("setiSocialLoginCallBack",ISocialLoginCallBack.class);
                        setiSocialLoginCallBack.invoke(wxLogin,iSocialLoginCallBack);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // No onActivityResult relay is installed for WeChat; login receives only the
                    // activity and a null plugin callback.
                    if(isInstall){
                        Method loginMethod = clazz.getMethod("login",Activity.class,IPluginCallback.class);
                        loginMethod.invoke(wxLogin,activity,null);
                    } else{
                        MessageUtils.showToast(activity, "请确认您手机上已安装微信");
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports through CheckClientUtil whether the client for "qq", "weibo" or "weixin"
     * (case-insensitive) is installed; any other code, null, or an exception yields false.
     */
    public Boolean isAppInstalled(String shareChannelCode){
        try {
            if ("qq".equalsIgnoreCase(shareChannelCode)) {
                HybridCore.getInstance().getPageManager().getCurrentActivity();
                return CheckClientUtil.isQQInstall();
            } else if ("weibo".equalsIgnoreCase(shareChannelCode)) {
                HybridCore.getInstance().getPageManager().getCurrentActivity();
                return CheckClientUtil.isWeiboInstall();
            } else if("weixin".equalsIgnoreCase(shareChannelCode)){
                HybridCore.getInstance().getPageManager().getCurrentActivity();
                return CheckClientUtil.isWxInstall();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 唤醒第三方小程序
     */
    public void launchMiniProgram(String appId, String path, String type, String platform, final ILaunchCallback launchCallback) {
        // Any type other than exactly "release", "test" or "preview", null included, becomes
        // "release"; for example, "Test" is replaced.
        if(!"release".equals(type) && !"test".equals(type) && !"preview".equals(type)){
            type = "release";
        }
        // An empty platform defaults to "wechat"; platform must be non-null, since isEmpty is
        // called on it directly.
        if(platform.isEmpty()){
            platform = "wechat";
        }
        // appId goes to the builder constructor and the rest through setters; path is passed
        // unchanged.
        LaunchExternalMiniAppManager.Builder miniAppManager = new LaunchExternalMiniAppManager.Builder(appId)
                .setPath(path)
                .setType(type)
                .setPlatform(platform);
        // The caller's callback is wrapped so a null launchCallback is tolerated; on success, the
        // JSON response is forwarded as received.
        miniAppManager.build().launchMiniProgram(new ILaunchCallback() {
            @Override
            public void launchSuccess(JSONObject response) {
                if(launchCallback != null) {
                    launchCallback.launchSuccess(response);
                }
            }

            @Override
            public void launchFailed() {
                if(launchCallback != null) {
                    launchCallback.launchFailed();
                }
            }
        });
    }
}
