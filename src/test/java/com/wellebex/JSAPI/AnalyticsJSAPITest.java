package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;

import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** gmubase/buryingPoint/LightJSAPI through the bridge's "analytics" service. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJSAPITest {

    @Test
    public void paramsAreCheckedAndWithoutACollectorTheCallFails() {
        TestPage page = TestPage.open("gmu://web");
        // 10001 means no event was given. 10002 means attributes is not an object. 10004 means the
        // params are valid but no collector is set up.
        assertEquals("10001", page.call("analytics", "sendEvent", "{}").errorNo());
        assertEquals("10002", page.call("analytics", "sendEvent", "{\"event\":\"e\",\"attributes\":\"a\"}").errorNo());
        assertEquals("10004", page.call("analytics", "sendEvent", "{\"event\":\"e\",\"attributes\":{\"k\":1}}").errorNo());
        assertEquals("10004", page.call("analytics", "setUserId", "{\"userId\":\"u\"}").errorNo());
        assertEquals("10004", page.call("analytics", "clearUserId", "{}").errorNo());
    }
}
