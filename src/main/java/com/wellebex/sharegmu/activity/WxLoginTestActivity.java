/*
 * Offers a test screen whose login button starts a WeChat authorization request. Each click reads
 * the "share" module config and takes the app key from it. On the first click with a key, it
 * creates a WeChat API client and registers it, then keeps it for later clicks. If WeChat is not
 * installed, it shows a toast; otherwise it sends a SendAuth request asking for the userinfo
 * scope. Only the login button gets a click listener.
 */
package com.wellebex.sharegmu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.socialwechatgmu.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *		此类仅用于测试！！！
 */
public class WxLoginTestActivity extends Activity {

	private Button loginButton = null;
	private Button loginoutButton = null;

	private JSONObject mAppIdConfig = null;
	private IWXAPI api = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.wxtestll);
		loginButton = (Button) findViewById(R.id.loginbutton);
		loginoutButton = (Button) findViewById(R.id.logoutbutton);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The config is parsed again on every click, so a changed key is read each time,
				// but the client below is built only once.
				GmuConfig wxGmuConfig = GmuManager.getInstance().parseGmuConfig(
						"share", null, null);
				mAppIdConfig = wxGmuConfig.getConfig();

				try {
					// Clicking with no key, or with an empty key, does nothing: no client, no
					// toast and no request.
					if (mAppIdConfig.has("wechat_appKey") && mAppIdConfig.getString("wechat_appKey").length() > 0) {
						final String APP_ID = mAppIdConfig.getString("wechat_appKey");

						// Only the first successful click creates the client, so a key changed
						// later does not reach the client already built.
						if (api == null) {
							api = WXAPIFactory.createWXAPI(WxLoginTestActivity.this, APP_ID, true);
							api.registerApp(APP_ID);
						}
						if (!api.isWXAppInstalled()) {
							Toast.makeText(WxLoginTestActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
						} else {
							final SendAuth.Req req = new SendAuth.Req();
							req.scope = "snsapi_userinfo";
							req.state = "wx_login_duzun";
							api.sendReq(req);
                        }
                    }
				} catch (JSONException e) {
					// A JSON error is only printed, so the click ends with no message to the user.
					e.printStackTrace();
				}
			}
		});

	}


}
