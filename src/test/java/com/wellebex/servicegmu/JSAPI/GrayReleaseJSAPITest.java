package com.wellebex.servicegmu.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellebex.servicegmu.HLGrayReleaseManager;
import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrayReleaseJSAPITest {

    @Test
    public void tagCallsRefuseMissingOrMistypedParametersAndChangeNothing() {
        TestPage page = TestPage.open("gmu://web");
        // A valid call returns no error. Its tag is the one checked at the end.
        assertNull(page.call("grayRelease", "addTags", "{\"tags\":{\"a\":\"1\"}}").error);

        // 10001 for a missing or empty parameter. 10002 for a wrong type, including a value or key
        // of the wrong type inside the object or array.
        assertEquals("10001", page.call("grayRelease", "addTags", "{}").errorNo());
        assertEquals("10002", page.call("grayRelease", "addTags", "{\"tags\":\"b\"}").errorNo());
        assertEquals("10002", page.call("grayRelease", "addTags", "{\"tags\":{\"b\":\"2\",\"c\":3}}").errorNo());
        assertEquals("10001", page.call("grayRelease", "removeTags", "{}").errorNo());
        assertEquals("10001", page.call("grayRelease", "removeTags", "{\"keys\":[]}").errorNo());
        assertEquals("10002", page.call("grayRelease", "removeTags", "{\"keys\":\"a\"}").errorNo());
        assertEquals("10002", page.call("grayRelease", "removeTags", "{\"keys\":[\"a\",1]}").errorNo());
        // None of the refused calls added or removed a tag.
        assertEquals("{\"a\":\"1\"}", HLGrayReleaseManager.getInstance().getReleaseTags().toString());
    }
}
