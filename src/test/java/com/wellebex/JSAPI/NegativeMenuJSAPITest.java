package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NegativeMenuJSAPITest {

    @Test
    public void openShowsTheSidePageOnceAndCloseClosesIt() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        assertNull(page.call("negativeMenu", "open", "{\"url\":\"vhost://app/index.html\",\"options\":{\"title\":\"Side\",\"navBarType\":7}}"));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        JSONObject input = new JSONObject(started.getStringExtra("hl_key_argument"));
        assertEquals("app.vhost.light.com/index.html", input.getString("startPage"));
        assertEquals(1, input.getInt("navBarType"));
        assertEquals("Side", input.getString("title"));

        GMUActivity side = Robolectric.buildActivity(GMUActivity.class, started).setup().get();
        assertEquals("Side", side.getHeader().getTitle());
        // The side page is registered as negativeMenu.page. A second open while it is there fails
        // with 10004.
        assertTrue(PageManager.getInstance().getPageIndex("negativeMenu.page") >= 0);
        assertEquals("10004", page.call("negativeMenu", "open", "{\"url\":\"https://a.example/x.html\"}").errorNo());

        TestPage.in(side).call("negativeMenu", "close", "{}");
        // The side page finishes only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(side.isFinishing());
    }

    @Test
    public void otherWebUrlsOpenAsTheyAreAndOtherSchemesAreIgnored() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        page.call("negativeMenu", "open", "{\"url\":\"https://a.example/x.html\"}");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        // Other http(s) URLs are passed on unchanged.
        assertEquals("https://a.example/x.html", new JSONObject(started.getStringExtra("hl_key_argument")).getString("startPage"));

        page.call("negativeMenu", "open", "{\"url\":\"ftp://a.example/\"}");
        // Other schemes start no page. A url that is not a string gives 10002.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertEquals("10002", page.call("negativeMenu", "open", "{\"url\":1}").errorNo());
    }
}
