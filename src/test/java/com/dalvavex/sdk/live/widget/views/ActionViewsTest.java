package com.dalvavex.sdk.live.widget.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActionViewsTest {

    @Test
    public void eachActionViewLoopsUpAndBackDownThroughItsFrames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View[] views = {new EyeView(activity), new NodView(activity), new ShakeView(activity), new MouthView(activity)};
        String[] names = {"jy_eyes_", "jy_nod_", "jy_shake_", "jy_mouth_"};
        int[] counts = {6, 12, 11, 11};
        for (int v = 0; v < views.length; v++) {
            activity.setContentView(views[v]);
            AnimationDrawable animation = (AnimationDrawable) views[v].getBackground();
            int top = counts[v];
            assertEquals(2 * top - 2, animation.getNumberOfFrames());
            animation.start();
            // 1, 2 .. top, top-1 .. 2, then 1 again: 100 ms a frame
            for (int step = 0; step <= 2 * top - 2; step++) {
                int n = step < top ? step + 1 : step == 2 * top - 2 ? 1 : 2 * top - 1 - step;
                int id = activity.getResources().getIdentifier(names[v] + n, "drawable", activity.getPackageName());
                assertEquals(names[v] + n, id, shadowOf(animation.getCurrent()).getCreatedFromResId());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
    }
}
