package com.wellebex.liveWidget.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.widget.LiveActivity;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LightJSAPITest {

    @Test
    public void beginLiveWithoutLicenceFailsAtOnce() {
        TestPage page = TestPage.open("gmu://web");
        TestPage.Answer answer = page.call("liveWidget", "beginLive", "{}");
        // Without license_android the call answers error "1" at once and starts no activity.
        assertEquals("1", answer.errorNo());
        assertEquals("活体检测失败", answer.error.optString("error_info"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void beginLiveRunsTheCheckWhichTheRefusedFaceLicenceFails() {
        TestPage page = TestPage.open("gmu://web");
        // With a licence the call gives no immediate answer; the result comes back through the
        // started activity.
        assertNull(page.call("liveWidget", "beginLive", "{\"license_android\":\"a-licence\"}"));

        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(LiveActivity.class.getName(), started.intent.getComponent().getClassName());
        ArrayList<Action> actions = (ArrayList<Action>) started.intent.getSerializableExtra("actionArray");
        // The check asks for the eyes first, then the mouth.
        assertEquals(ActionType.EYE, actions.get(0).getActionType());
        assertEquals(ActionType.MOUTH, actions.get(1).getActionType());

        // Here LiveActivity finishes during setup with result code 0 and no "data" extra.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, started.intent).setup().get();
        assertTrue(live.isFinishing());
        assertEquals(0, shadowOf(live).getResultCode());
        assertFalse(shadowOf(live).getResultIntent().hasExtra("data"));

        // That result is handed back to the page, which answers error "1".
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", page.last().errorNo());
    }
}
