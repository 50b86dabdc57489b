package com.wellebex.gmubase.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

/**
 * Test helper: a LightRequestCallback that keeps what it got; await() runs the main looper until it came.
 */
public class ResultCallback implements LightRequestCallback {

    public volatile int calls;
    public volatile boolean onMainThread;
    private volatile JSONObject result;

    @Override
    public void onResult(JSONObject result) {
        this.result = result;
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
        calls++;
    }

    public JSONObject await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls instead of waiting once because the result may arrive from another thread or
        // through the main looper; it gives up after 10000 ms.
        while (calls == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no result in time", calls > 0);
        // One more idle runs whatever reached the main looper after calls was seen, before the
        // result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
