/*
 * Opens a WeChat mini program and relays what it sends back. It builds the launch request from the
 * user name, the path and the program type, then sends it through a client made for the current
 * activity. The app id starts as the device ID and is replaced by the "socialwechat" config key
 * when that key is non-empty. The mini program's result comes back through the static
 * callBackFromWXEntryActivity. That method packs the result into JSON and passes it to the
 * callback stored by setLaunchCallback.
 */
package com.wellebex.sharegmu.widget;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.share.widget.ILaunchCallback;
import com.wellebex.share.widget.ILaunchExternalMiniAppWidget;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinLaunchMiniAppWidget implements ILaunchExternalMiniAppWidget{

  /**
   * Static, so the static result method can reach the callback that any instance set.
   */
  private static ILaunchCallback iLaunchCallback;

  @Override
  public boolean launchMiniProgram(String userName, String path, String miniProgramType, JSONObject appIdConfig) {
    GmuConfig wxGmuConfig = GmuManager.getInstance().parseGmuConfig("socialwechat",null,null);
    //初始AppId
    String APP_ID = AppConfig.getDeviceID();

    if(wxGmuConfig != null){
      JSONObject configObj = wxGmuConfig.getConfig();
      // The config value replaces the device ID only when it is present and non-empty.
      if(configObj.has("wechat_appKey") && configObj.optString("wechat_appKey").length() > 0){
        APP_ID = configObj.optString("wechat_appKey");
      }
    }
    // A new, unregistered client is made for the current activity on each launch.
    IWXAPI api = WXAPIFactory.createWXAPI(HybridCore.getInstance().getCurrentActivity(), APP_ID);

    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = userName;

    req.path = path;

    //默认发布版本
    if("release".equals(miniProgramType)){
      //正式版
      req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
    }else if("test".equals(miniProgramType)){
      //测试版
      req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
    }else if("preview".equals(miniProgramType)){
      //预览版
      req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
    }else{
      // A null or unknown type falls back to the release version.
      req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
    }
    api.sendReq(req);
    // Returns true whatever sendReq returns.
    return true;
  }

  /**
   * 唤起结果回调
   */
  @Override
  public void setLaunchCallback(ILaunchCallback iLaunchCallback) {
    this.iLaunchCallback = iLaunchCallback;
  }

  /**
   * 从微信小程序返回的结果
   * @param extraCode 返回码，"0" 时附带 appParameter
   * @param extraMessage 描述信息；
   * @param appParamter 小程序返回的参数
   */
  public static void callBackFromWXEntryActivity(String extraCode,String extraMessage,String appParamter) {
    // Builds {"extraCode", "extraMessage"} and adds "appParameter" only when the code is "0";
    // launchSuccess is called for every code, including non-zero ones.
    JSONObject resultObj = new JSONObject();
    try {
      resultObj.put("extraCode",extraCode);
      resultObj.put("extraMessage",extraMessage);
      if("0".equals(extraCode)){
        resultObj.put("appParameter",appParamter);
      }
      if (iLaunchCallback != null) {
        iLaunchCallback.launchSuccess(resultObj);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
