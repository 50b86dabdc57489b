package com.wellebex.sharegmu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.wellebex.JSAPI.SocialJSAPITest;
import com.wellebex.socialwechatgmu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WxLoginTestActivityTest {

    @Test
    public void loginButtonAsksWeChatToSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // The login request goes to the WeChat package, so WeChat is made to look installed first.
        SocialJSAPITest.installWeChat(app);
        Robolectric.buildActivity(WxLoginTestActivity.class).setup().get().findViewById(R.id.loginbutton).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The auth request is read back from the extras of the started intent.
        assertEquals("snsapi_userinfo", new SendAuth.Req(sent.getExtras()).scope);
    }
}
