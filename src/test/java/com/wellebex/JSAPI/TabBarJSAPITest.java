package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabBarJSAPITest {

    private static GMUActivity main() {
        return Robolectric.buildActivity(GMUActivity.class).setup().get();
    }

    private static String tabs(GMUActivity activity) {
        LinearLayout bar = activity.getmLayout().getFooter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            texts.append(i == 0 ? "" : ",").append(((JuttingTabBarButton) bar.getChildAt(i)).getText().getText());
        }
        return texts.toString();
    }

    @Test
    public void editedTabsShowAfterUpdateAndRevertRestoresTheMainGmuTabs() {
        GMUActivity activity = main();
        TestPage home = TestPage.in(activity);
        assertNull(home.call("tabBar", "insertItem", "{\"index\":-1,\"url\":\"gmu://web?startPage=b.html\",\"text\":\"B\"}").error);
        assertNull(home.call("tabBar", "insertItem", "{\"index\":0,\"url\":\"https://a.example/\",\"text\":\"A\",\"jutting\":true}").error);
        assertEquals("首页", tabs(activity));
        assertNull(home.call("tabBar", "update", "{\"immediate\":true}").error);
        assertEquals("A,首页,B", tabs(activity));
        assertTrue(((LinearLayout.LayoutParams) activity.getmLayout().getFooter().getChildAt(0).getLayoutParams()).topMargin < 0);

        // the calling tab keeps its page; a new tab opens its own
        assertEquals(home.fragment, PageManager.getInstance().getCurrentPage());
        activity.getmLayout().getFooter().getChildAt(2).performClick();
        assertNotSame(home.fragment, PageManager.getInstance().getCurrentPage());
        activity.switchTab(1);
        assertEquals(home.fragment, PageManager.getInstance().getCurrentPage());

        assertNull(home.call("tabBar", "removeItem", "{\"index\":0}").error);
        assertNull(home.call("tabBar", "update", "{\"immediate\":true}").error);
        assertEquals("首页,B", tabs(activity));
        assertNull(home.call("tabBar", "revertItems", "{}").error);
        assertEquals("首页", tabs(activity));
    }

    @Test
    public void updateForTheNextStartIsKeptOrUsedOnce() {
        TestPage home = TestPage.in(main());
        home.call("tabBar", "removeItem", "{}");
        home.call("tabBar", "insertItem", "{\"index\":-1,\"url\":\"gmu://web\",\"text\":\"Only\"}");
        assertNull(home.call("tabBar", "update", "{}").error);
        assertEquals("Only", tabs(main()));
        assertEquals("Only", tabs(main()));

        TestPage later = TestPage.in(main());
        later.call("tabBar", "insertItem", "{\"index\":-1,\"url\":\"gmu://web\",\"text\":\"Once\"}");
        later.call("tabBar", "update", "{\"disposable\":true}");
        assertEquals("Only,Once", tabs(main()));
        assertEquals("首页", tabs(main()));
    }

    @Test
    public void badItemsAreRefusedWithTheirCodes() {
        TestPage home = TestPage.in(main());
        assertEquals("10001", home.call("tabBar", "insertItem", "{\"url\":\"gmu://web\"}").errorNo());
        assertEquals("10002", home.call("tabBar", "insertItem", "{\"index\":\"1\",\"url\":\"gmu://web\"}").errorNo());
        assertEquals("10004", home.call("tabBar", "insertItem", "{\"index\":5,\"url\":\"gmu://web\"}").errorNo());
        assertEquals("10001", home.call("tabBar", "insertItem", "{\"index\":0}").errorNo());
        assertEquals("10002", home.call("tabBar", "insertItem", "{\"index\":0,\"url\":\"ftp://a\"}").errorNo());
        assertEquals("10004", home.call("tabBar", "insertItem", "{\"index\":2,\"url\":\"gmu://web\"}").errorNo());
        assertEquals("10004", home.call("tabBar", "removeItem", "{\"index\":1}").errorNo());
    }
}
