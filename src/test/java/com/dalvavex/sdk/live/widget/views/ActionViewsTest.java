package com.dalvavex.sdk.live.widget.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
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
        // Each animation has drawables named prefix1 to prefixN, with these values of N.
        int[] counts = {6, 12, 11, 11};
        for (int v = 0; v < views.length; v++) {
            activity.setContentView(views[v]);
            AnimationDrawable animation = (AnimationDrawable) views[v].getBackground();
            int top = counts[v];
            // The animation runs up 1..N and then back down N-1..2, giving 2N-2 frames. That is 10
            // for the 6 eye frames.
            assertEquals(2 * top - 2, animation.getNumberOfFrames());
            animation.start();
            // 1, 2 .. top, top-1 .. 2, then 1 again: 100 ms a frame
            for (int step = 0; step <= 2 * top - 2; step++) {
                // For N = 6, steps 0-5 show 1-6, steps 6-9 show 5-2, and step 10 has looped back
                // to 1.
                int n = step < top ? step + 1 : step == 2 * top - 2 ? 1 : 2 * top - 1 - step;
                int id = activity.getResources().getIdentifier(names[v] + n, "drawable", activity.getPackageName());
                assertEquals(names[v] + n, id, shadowOf(animation.getCurrent()).getCreatedFromResId());
                // Each frame lasts 100 ms, so advancing the clock by that amount shows the next
                // one.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
    }

    @Test
    public void theFaceFrameRingFollowsTheAnimatedProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceFrameView frame = new FaceFrameView(activity);
        activity.setContentView(frame);
        frame.setMaxStep(4);
        frame.setProgressWithAnimation(60);
        // Lets the progress animation reach 60 before the ring is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        final float[] lastSweep = new float[1];
        // Records the sweep of the last arc drawn, which the check below reads.
        frame.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                lastSweep[0] = sweepAngle;
            }
        });
        // the current step's arc: 90 degrees a step, 60 % of it less the 5 degree gap
        assertEquals(49f, lastSweep[0], 0f);
    }
}
