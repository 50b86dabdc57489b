package com.wellebex.hybrid.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.sharegmu.login.WeiXinLogin;
import com.wellebex.sharegmu.widget.FriendsCircleShareWidget;
import com.wellebex.sharegmu.widget.WeiXinLaunchMiniAppWidget;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

/**
 * 微信回调入口（微信要求的类名：应用包名.wxapi.WXEntryActivity）：把登录、分享、小程序的结果交给对应的模块
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WeChat app id comes from the "share" gmu config, or from "socialwechat" if "share"
        // has none.
        GmuConfig wxGmuConfig = GmuManager.getInstance().parseGmuConfig("share", null, null);
        if (wxGmuConfig == null) {
            wxGmuConfig = GmuManager.getInstance().parseGmuConfig("socialwechat", null, null);
        }
        String appId = wxGmuConfig == null || wxGmuConfig.getConfig() == null ? null : wxGmuConfig.getConfig().optString("wechat_appKey");
        // The api must be created before handle() is called. Both onCreate and onNewIntent pass
        // intents to it.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() then returns the latest intent rather than the one that first started the
        // activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Intents the SDK does not recognize close the activity at once.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not processed. The activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // Only a successful login forwards the auth code. Cancel or denial sends nothing
                // to WeiXinLogin.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    WeiXinLogin.callBackFromWXEntryActivity(((SendAuth.Resp) resp).code);
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                // Both share widgets receive the same errCode for every send-message result.
                WeiXinShareWidget.callBackFromWXEntry(resp.errCode);
                FriendsCircleShareWidget.callBackFromCircle(resp.errCode);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                // errCode is passed as a string, along with the error text and the mini program's
                // extMsg.
                WeiXinLaunchMiniAppWidget.callBackFromWXEntryActivity(String.valueOf(resp.errCode), resp.errStr,
                        ((WXLaunchMiniProgram.Resp) resp).extMsg);
                break;
            default:
                break;
        }
        // Always closes after a response, whatever its type.
        finish();
    }
}
