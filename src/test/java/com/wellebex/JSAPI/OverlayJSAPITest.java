package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OverlayJSAPITest {

    private static List<View> windows(TestPage page) {
        return ((ShadowWindowManagerImpl) Shadow.extract(page.activity.getWindowManager())).getViews();
    }

    /** The overlay web view drawn over the page's window, or null. */
    private static WebView overlay(TestPage page) {
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : windows(page)) {
            if (view instanceof WebView) {
                return (WebView) view;
            }
        }
        return null;
    }

    @Test
    public void theOverlayPageAnswersWithItsResultAndCloses() {
        TestPage page = TestPage.open("gmu://web");
        page.call("overlay", "show", "{\"data\":\"<p>pick</p>\",\"callbackDataType\":\"json\"}");
        WebView overlay = overlay(page);
        assertTrue(shadowOf(overlay).getLastLoadData().data.contains("pick"));
        assertNull(page.last());

        ((OverlayViewJSBridge) shadowOf(overlay).getJavascriptInterface("gmuOverlay")).sendResult("{\"a\":1}");
        assertNull(overlay(page));
        assertEquals(1, page.last().json().optJSONObject("data").optInt("a"));
    }

    @Test
    public void aUrlOverlayResolvesAgainstTheWebFolderAndAFailedLoadAnswers10004AndCloses() {
        TestPage page = TestPage.open("gmu://web");
        page.call("overlay", "show", "{\"data\":\"pick.html\",\"dataType\":\"url\"}");
        WebView overlay = overlay(page);
        assertEquals("file:///android_asset/www/pick.html", shadowOf(overlay).getLastLoadedUrl());

        shadowOf(overlay).getWebViewClient().onReceivedHttpError(overlay, mainFrame(),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertNull(overlay(page));
        assertEquals("10004", page.last().errorNo());
        assertEquals("10001", page.call("overlay", "show", "{}").errorNo());
    }

    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            public Uri getUrl() { return null; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
