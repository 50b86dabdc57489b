package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebGMUFragmentTest {

    @Test
    public void theWebGmuOpensItsStartPageWithTheBridge() {
        TestPage page = TestPage.open("gmu://web");
        // Without startPage, the gmu loads www/index.html from the assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView()).getLastLoadedUrl());
        assertTrue(page.webView().getSettings().getUserAgentString().contains("(LightOS/Web)"));

        // The bridge script is injected when the page finishes. The call is made by hand because
        // no page really loads here.
        shadowOf(page.webView()).getWebViewClient().onPageFinished(page.webView(), "file:///android_asset/www/index.html");
        assertTrue(shadowOf(page.webView()).getLastEvaluatedJavascript().contains("window.LightJSBridge = {"));

        TestPage other = TestPage.open("gmu://web?startPage=other.html");
        assertEquals("file:///android_asset/www/other.html", shadowOf(other.webView()).getLastLoadedUrl());
    }

    @Test
    public void callsReachTheJsapiAndAnswerWithTheirCallbackId() {
        TestPage page = TestPage.open("gmu://web");
        TestPage.Answer answer = page.call("analytics", "sendEvent", "{\"event\":\"click\"}");
        // Each answer carries its call's id, whether or not it is an error.
        assertEquals("cb1", answer.callbackId);
        assertEquals("10004", answer.errorNo());

        answer = page.call("nothing", "open", "{}");
        assertEquals("cb2", answer.callbackId);
        assertEquals("10003", answer.errorNo());
        // Unknown or null actions are rejected like unknown services with 10003, while malformed
        // args give 10002.
        assertEquals("10003", page.call("gray", "nothing", "{}").errorNo());
        assertEquals("10003", page.call("gray", null, "{}").errorNo());
        assertEquals("10002", page.call("gray", "open", "{bad").errorNo());
    }

    @Test
    public void failuresCarryTheCodeItsTextAndTheMessage() throws Exception {
        // A blank event fails the non-empty check with 10002.
        TestPage.Answer answer = TestPage.open("gmu://web").call("analytics", "sendEvent", "{\"event\":\" \"}");
        assertEquals("10002", answer.error.getString("error_code"));
        assertEquals("参数格式不正确", answer.error.getString("error_info"));
        // error_extinfo is error_info followed by a colon and the detail.
        assertEquals("参数格式不正确:[event]不能为空", answer.error.getString("error_extinfo"));
        assertNull(answer.result);
    }
}
