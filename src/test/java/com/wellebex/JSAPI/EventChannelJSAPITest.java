package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventChannelJSAPITest {

    @Test
    public void pageEventsReachTheirScopeAndOnceSubscribersOnce() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        // a is a lasting subscriber in scope s1. b is a once subscriber in s2.
        page.call("eventChannel", "on", "{\"eventName\":\"e\",\"callbackId\":\"a\",\"scope\":\"s1\"}");
        page.call("eventChannel", "on", "{\"eventName\":\"e\",\"callbackId\":\"b\",\"type\":\"once\",\"scope\":\"s2\"}");

        TestPage.Answer emitted = page.call("eventChannel", "emit", "{\"eventName\":\"e\",\"args\":\"x\",\"scope\":\"s1\"}");
        // An emit reaches only the subscribers of its own scope and reports their callbackIds.
        assertEquals("[\"a\"]", emitted.json().getJSONArray("callbacks").toString());
        emitted = page.call("eventChannel", "emit", "{\"eventName\":\"e\",\"scope\":\"s2\"}");
        assertEquals("[\"b\"]", emitted.json().getJSONArray("callbacks").toString());
        emitted = page.call("eventChannel", "emit", "{\"eventName\":\"e\",\"scope\":\"s2\"}");
        // b was a once subscriber, so it is gone after the first s2 emit, and this emit finds
        // nobody.
        assertEquals("[]", emitted.json().getJSONArray("callbacks").toString());

        page.call("eventChannel", "off", "{\"eventName\":\"e\",\"callbackId\":\"a\",\"scope\":\"s1\"}");
        // With a removed, this s1 emit has no subscriber and is held in s1.
        emitted = page.call("eventChannel", "emit", "{\"eventName\":\"e\",\"args\":\"late\",\"scope\":\"s1\"}");
        assertEquals("[]", emitted.json().getJSONArray("callbacks").toString());
        TestPage.Answer on = page.call("eventChannel", "on", "{\"eventName\":\"e\",\"callbackId\":\"c\",\"type\":\"once\",\"scope\":\"s1\"}");
        // The next on in s1 picks up the held emit along with its args.
        assertEquals("late", on.json().getJSONArray("emits").getJSONObject(0).getString("args"));
        // the last s2 emit found no subscriber in s2 and waited there, untouched by the s1 pickup
        on = page.call("eventChannel", "on", "{\"eventName\":\"e\",\"callbackId\":\"d\",\"scope\":\"s2\"}");
        assertEquals(1, on.json().getJSONArray("emits").length());
    }

    @Test
    public void globalEventsReachEveryPageThatSubscribed() {
        TestPage listener = TestPage.open("gmu://web");
        listener.call("eventChannel", "globalon", "{\"eventName\":\"g\",\"callbackId\":\"h1\",\"type\":\"once\"}");
        TestPage sender = TestPage.open("gmu://web");
        // Delivered to the other page through the global broadcast. keep is true even for a once
        // subscription.
        sender.call("eventChannel", "globalemit", "{\"eventName\":\"g\",\"args\":\"hello\"}");
        TestPage.Answer heard = listener.last();
        assertEquals("h1", heard.callbackId);
        assertEquals("hello", heard.json().optString("args"));
        assertTrue(heard.keep);

        listener.call("eventChannel", "globalon", "{\"eventName\":\"g\",\"callbackId\":\"h2\"}");
        sender.call("eventChannel", "globalemit", "{\"eventName\":\"g\",\"args\":\"again\"}");
        assertEquals("h2", listener.last().callbackId);
        // Without a callbackId, globaloff drops every subscriber of g.
        sender.call("eventChannel", "globaloff", "{\"eventName\":\"g\"}");
        listener.call("eventChannel", "globalon", "{\"eventName\":\"other\",\"callbackId\":\"h3\"}");
        sender.call("eventChannel", "globalemit", "{\"eventName\":\"g\",\"args\":\"gone\"}");
        // The emit of g reached nobody, so the listener's last answer is the one to its own third
        // call.
        assertEquals("cb3", listener.last().callbackId);
    }

    @Test
    public void globalEventsReachOnlyTheSubscribingPageOnce() {
        TestPage cart = TestPage.open("gmu://web?startPage=cart.html");
        cart.call("eventChannel", "globalon", "{\"eventName\":\"onCart\",\"callbackId\":\"c1\"}");
        TestPage list = TestPage.open("gmu://web?startPage=list.html");
        list.call("eventChannel", "globalon", "{\"eventName\":\"onCart\",\"callbackId\":\"l1\"}");
        list.call("eventChannel", "globalemit", "{\"eventName\":\"onCart\",\"args\":\"1\"}");
        // Each page hears the emit only through its own callback, because delivery is matched to
        // the page's URL.
        assertEquals("c1", cart.last().callbackId);
        assertEquals("l1", list.last().callbackId);
    }

    @Test
    public void aClosedPageLeavesNoSubscriptions() throws Exception {
        TestPage page = TestPage.open("gmu://web?startPage=cart.html");
        page.call("eventChannel", "globalon", "{\"eventName\":\"onCart\",\"callbackId\":\"old\"}");
        page.call("eventChannel", "on", "{\"eventName\":\"e\",\"callbackId\":\"oldOn\"}");
        // Closing the page clears its subscriptions, so a page reopened at the same URL finds
        // none.
        page.close();

        TestPage again = TestPage.open("gmu://web?startPage=cart.html");
        TestPage.Answer emitted = again.call("eventChannel", "emit", "{\"eventName\":\"e\"}");
        assertEquals("[]", emitted.json().getJSONArray("callbacks").toString());
        again.call("eventChannel", "globalemit", "{\"eventName\":\"onCart\",\"args\":\"1\"}");
        // The globalemit reached nobody, so the last answer is the one to the new page's own
        // second call.
        assertEquals("cb2", again.last().callbackId);
    }

    @Test
    public void eventNamesAreChecked() {
        TestPage page = TestPage.open("gmu://web");
        // A missing eventName gives 10001. A blank name, or a callbackId that is not a string,
        // gives 10002.
        assertEquals("10001", page.call("eventChannel", "on", "{\"callbackId\":\"a\"}").errorNo());
        assertEquals("10002", page.call("eventChannel", "emit", "{\"eventName\":\" \"}").errorNo());
        assertEquals("10002", page.call("eventChannel", "globalon", "{\"eventName\":\"g\",\"callbackId\":1}").errorNo());
    }
}
