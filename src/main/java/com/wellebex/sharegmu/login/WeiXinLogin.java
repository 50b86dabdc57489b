/*
 * Runs the WeChat OAuth login and passes the result to a JS bridge callback and a share-login
 * callback. The constructor loads the app key and secret from the "share" module config, falling
 * back to "socialwechat", then creates and registers the API client. login() stores the bridge
 * callback and sends the authorization request. The code that comes back enters through the static
 * callBackFromWXEntryActivity. If a secret key is configured, that code is traded for a token and
 * then for the user info on two background threads; otherwise the code is returned as is. Config,
 * callbacks and results are static, so all instances share them.
 */
package com.wellebex.sharegmu.login;

import android.app.Activity;
import android.widget.Toast;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.HttpManager;
import com.wellebex.share.widget.ISocialLoginCallBack;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinLogin {
  /**
   * Per instance and set to null before the constructor body runs, so the constructor's null check
   * always passes and every new instance builds its own client.
   */
  private IWXAPI api = null;
  private static String WX_APPID;

  private static String WX_APPSECRET;

  private static JSONObject mAppIdConfig = null;

  /**
   * Static, so the callback stored by the most recent login() call receives the results from any
   * instance.
   */
  private static IPluginCallback mPluginCallback = null;//jsbridge回调

  private static ISocialLoginCallBack mSocialLoginCallBack = null;//share.login回调

  private static JSONObject mTokenResult = null;

  /**
   * Created once and reused, so each successful login replaces its "result" key, and
   * getUserInfoResult returns this same object.
   */
  private static JSONObject mUserInfoResult = new JSONObject();

  public WeiXinLogin(Activity activity) {
    try {
      if (api == null) {
        GmuConfig wxGmuConfig = GmuManager.getInstance().parseGmuConfig("share", null, null);

        if(wxGmuConfig == null){
          wxGmuConfig = GmuManager.getInstance().parseGmuConfig("socialwechat", null, null);
        }

        if (wxGmuConfig != null) {
          mAppIdConfig = wxGmuConfig.getConfig();
          // If this check fails, or parsing throws, api stays null; isWXAppInstalled then returns
          // false and login() does nothing.
          if (mAppIdConfig != null && mAppIdConfig.has("wechat_appKey") && mAppIdConfig.getString("wechat_appKey").length() > 0) {
            WX_APPID = mAppIdConfig.optString("wechat_appKey");
            // optString yields an empty string when no secret is configured.
            WX_APPSECRET = mAppIdConfig.optString("wechat_appSecret");

            api = WXAPIFactory.createWXAPI(activity, WX_APPID, true);
            api.registerApp(WX_APPID);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  //微信登陆的回调
  public void setiSocialLoginCallBack(ISocialLoginCallBack iSocialLoginCallBack) {
    mSocialLoginCallBack = iSocialLoginCallBack;
  }

  public static JSONObject getUserInfoResult() {
    return mUserInfoResult;
  }

  public static JSONObject getTokenResult() {
    return mTokenResult;
  }

  public boolean isWXAppInstalled() {
    if (api != null) {
      return api.isWXAppInstalled();
    } else {
      return false;
    }
  }
  public void login(Activity activity, IPluginCallback pluginCallback){
    // The callback is stored even when api is null, and in that case it is never called.
    mPluginCallback = pluginCallback;
    if (api != null) {
      if (!api.isWXAppInstalled()) {
        Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
      } else {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login_duzun";
        api.sendReq(req);
      }
    }
  }

  // 配置了 wechat_appSecret 时换取用户信息，否则直接回传 code
  public static void callBackFromWXEntryActivity(String code) {
    // If no instance has loaded a config, the code is dropped and neither callback is told.
    if(mAppIdConfig != null){
      // Only the presence of the key is tested, not its value, so {"wechat_appSecret": ""} still
      // takes the token path with an empty secret.
      if(mAppIdConfig.has("wechat_appSecret")){
        getAccessToken(code);
      }else{
        try {
          JSONObject jsonObject = new JSONObject();
          JSONObject resultObject = new JSONObject();
          // Builds the shape {"result": {"code": code}} for both callbacks.
          jsonObject.put("code",code);
          resultObject.put("result",jsonObject);
          if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript(resultObject);
          }
          if(mSocialLoginCallBack != null){
            mSocialLoginCallBack.loginResult(resultObject);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if(mPluginCallback != null){
            mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:"+e.getMessage());
          }
        }

      }
    }
  }

  /**
   * 获取Access_token
   *
   * @param code 用户授权完成后的code
   */
  public static void getAccessToken(String code) {
    try {
      final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
          "appid=" + WX_APPID +
          "&secret=" + WX_APPSECRET +
          "&code=" + code +
          "&grant_type=authorization_code";

      // The request runs on a new thread, so both callbacks are called from that worker thread and
      // not from the caller's thread. The catch below covers only building the URL and starting
      // the thread, not failures inside run().
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          mTokenResult = (JSONObject) HttpManager.syncGet(url);
          // The exchange counts as successful only when the response has a non-empty access_token.
          // Otherwise only the bridge callback hears about it, with the response's errmsg, or an
          // empty text if there was no response.
          if (mTokenResult != null && mTokenResult.optString("access_token").length() > 0) {
            getUserInfo(mTokenResult.optString("access_token"), mTokenResult.optString("openid"));
          } else if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:"+(mTokenResult == null ? "" : mTokenResult.optString("errmsg")));
          }
        }
      });
      thread.start();
    } catch (Exception e) {
      e.printStackTrace();
      if(mPluginCallback != null){
        mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:"+e.getMessage());
      }

    }
  }

  public static void getUserInfo(final String accessToken, final String openID) {
    try {
      final String url = "https://api.weixin.qq.com/sns/userinfo?" +
          "access_token=" + accessToken +
          "&openid=" + openID;

      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // A null response ends the login silently, with neither callback told.
          JSONObject userInfo = (JSONObject) HttpManager.syncGet(url);
          if (userInfo != null) {
            try {
              JSONObject result = new JSONObject();
              // openId comes from the token response, not from this one; missing user fields
              // become empty strings, and the full response is kept under "raw".
              result.put("openId", openID);
              result.put("userName", userInfo.optString("nickname"));
              result.put("userHeadPic", userInfo.optString("headimgurl"));
              result.put("unionid", userInfo.optString("unionid"));
              result.put("raw",userInfo);
              mUserInfoResult.put("result",result);

              if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(mUserInfoResult);
              }

              if (mSocialLoginCallBack != null) {
                mSocialLoginCallBack.loginResult(mUserInfoResult);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      });
      thread.start();
    } catch (Exception e) {
      e.printStackTrace();
      if(mPluginCallback != null){
        mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:"+e.getMessage());
      }
    }
  }
}
