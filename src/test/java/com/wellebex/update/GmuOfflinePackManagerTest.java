package com.wellebex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.servicegmu.OfflineLocalCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GmuOfflinePackManagerTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertEquals(1, BaseTool.compareVersion("1.10", "1.9"));
        assertEquals(0, BaseTool.compareVersion("1.2.0", "1.2"));
        assertEquals(-1, BaseTool.compareVersion("1.2", "1.2.1"));
        assertEquals(1, BaseTool.compareVersion("0.0.1", null));
        assertEquals(-1, BaseTool.compareVersion("", "0.0.1"));
    }

    @Test
    public void fallbackUrlsAreRecognisedByHostOrPath() {
        GmuOfflinePackManager manager = GmuOfflinePackManager.getInstance();
        assertTrue(manager.checkVhostFallbackUrl("https://fallback.cdn-two.example/a.js"));
        assertTrue(manager.checkVhostFallbackUrl("https://cdn.example/res/fallback/app/demo/1.0.0_3/index.html"));
        assertFalse(manager.checkVhostFallbackUrl("https://cdn.example/res/fallback/demo/index.html"));
        assertFalse(manager.checkVhostFallbackUrl("file:///res/fallback/app/demo/1.0.0/index.html"));
        assertFalse(manager.checkVhostFallbackUrl(""));
    }

    @Test
    public void missingFileOfAKnownPackComesFromItsFallbackUrl() {
        OfflineLocalCacheUtils.updateOfflineWidgetCache("demo.vhost.light.com",
                "{\"h5AppId\":\"demo\",\"version\":\"1.0.0\",\"failbackUrl\":\"https://cdn.example/demo/1.0.0/index.html\"}");
        GmuOfflinePackManager manager = GmuOfflinePackManager.getInstance();
        assertEquals(Arrays.asList("download", "https://cdn.example/demo/1.0.0/js/a.js#top"),
                manager.getMatchedUrlFromLocalFiles("demo.vhost.light.com/js/a.js#top"));
        assertNull(manager.getMatchedUrlFromLocalFiles("other.vhost.light.com/index.html"));
        // a fallback that is not an index page gives no url to load, so the page loads as asked
        OfflineLocalCacheUtils.updateOfflineWidgetCache("bare.vhost.light.com",
                "{\"h5AppId\":\"bare\",\"version\":\"1.0.0\",\"failbackUrl\":\"https://cdn.example/bare/\"}");
        assertNull(manager.getMatchedUrlFromLocalFiles("bare.vhost.light.com/js/a.js"));
    }
}
