/*
 * Bridges a JavaScript call to a liveness-check screen. beginLive reads a license from the JSON
 * argument, initializes JYManager with it, and starts LiveActivity for a result with a fixed
 * action list: blink, then open the mouth. When the current activity is a PageBaseActivity, an
 * event hook sends its onActivityResult to handleOnActivityResult. That method Base64-encodes the
 * returned bytes and reports them to JavaScript as liveData, or reports a failure. Every reply
 * goes through the static mPluginCallback, which setPluginCallback must set before beginLive;
 * while it is null, each send is skipped and JavaScript gets no answer.
 */
package com.wellebex.liveWidget.JSAPI;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.widget.LiveActivity;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.jyface.so.JYManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 活体检测插件JS接口
 */
public class LightJSAPI {

    // JS调用JAVA后返回结果的回调函数
    private static IPluginCallback mPluginCallback;

    /**
     * The callback is static, so it is shared by all LightJSAPI instances, and the last one set
     * receives every result.
     */
    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 跳转到活体检测页面，传参表
     * @param json
     *               {
     *                   "license_android":"",
     *               }
     */
    public void beginLive(JSONObject json) {

        // The license stays null only when json is null or has no "license_android" key; an empty
        // string still passes the check and is handed to JYManager.initialize.
        String license_android = null;
        if (json != null && json.has("license_android")) {
            license_android = json.optString("license_android");
        }

        // A missing license is reported with code "1" and returns before any activity is started.
        if (license_android != null) {
            JYManager.initialize(HybridCore.getInstance().getContext(), license_android);
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript("1", "活体检测失败");
            }
            return;
        }
        Intent liveActivity;
        // With no current activity nothing is launched and no callback is sent.
        if (HybridCore.getInstance().getCurrentActivity() != null) {

            liveActivity = new Intent(HybridCore.getInstance().getCurrentActivity(), LiveActivity.class);
            liveActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // The list goes out through the Serializable overload of putExtra under "actionArray",
            // so LiveActivity receives the actions in insertion order: blink, then mouth.
            ArrayList<Action> actions = new ArrayList<>();
            //添加眨眼动作
            actions.add(new Action(ActionType.EYE, ActionDifficult.EASY));
            //添加张嘴动作
            actions.add(new Action(ActionType.MOUTH, ActionDifficult.EASY));
            liveActivity.putExtra("actionArray", actions);
            //设置超时时间
            liveActivity.putExtra("timeout", 10);
            //是否显示提示动画
            liveActivity.putExtra("showTip", false);
            //是否播放声音提示
            liveActivity.putExtra("openVoice", true);

            try {
                // Request code 0 is not checked on return. The hook is installed right after the
                // launch, which is early enough because the result only arrives later, when this
                // page comes back to the foreground.
                HybridCore.getInstance().getCurrentActivity().startActivityForResult(liveActivity, 0);
                // Only a PageBaseActivity gets the result hook; from any other activity the check
                // still runs, but no result reaches JavaScript.
                if (HybridCore.getInstance().getCurrentActivity() instanceof PageBaseActivity) {

                    ((PageBaseActivity)HybridCore.getInstance().getCurrentActivity()).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            handleOnActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            } catch (Exception e){
                // A failure to launch or hook is reported with code "3" and the exception text.
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript("3", e.toString());
                }
            }
        }
    }

    /**
     * Maps the result code to a JavaScript reply: 1 means the check passed and carries the bytes
     * under the "data" extra; every other code gets the same failure reply.
     */
    private void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == 1) {
            //活体检测通过
            byte[] auth_data = data.getByteArrayExtra("data");
            // NO_WRAP keeps the output on one line with no line breaks; for example, 3 bytes
            // become 4 characters.
            String outData = Base64.encodeToString(auth_data, Base64.NO_WRAP);
            Log.d("shill", "outData========" + outData);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("liveData", outData);
                // If put throws, only the stack trace is printed and nothing is sent to
                // JavaScript.
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (resultCode == 0) {
            // Code 0 and any other non-1 code both send code "1" with the same message, so the
            // JavaScript side cannot tell them apart.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript("1", "活体检测失败");
            }
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript("1", "活体检测失败");
            }
        }
    }

}
