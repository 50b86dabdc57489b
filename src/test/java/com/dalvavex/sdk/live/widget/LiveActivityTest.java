package com.dalvavex.sdk.live.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.jyface.so.JYManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Test
    public void refusedLicenceEndsTheCheckWithResultZero() {
        JYManager.initialize(RuntimeEnvironment.getApplication(), "some-licence");
        ArrayList<Action> actions = new ArrayList<>();
        actions.add(new Action(ActionType.EYE, ActionDifficult.EASY));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("actionArray", actions).putExtra("timeout", 10);

        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("data"));
    }
}
