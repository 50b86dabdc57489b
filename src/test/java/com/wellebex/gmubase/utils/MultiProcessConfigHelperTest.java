package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessConfigHelperTest {

    @Test
    public void aValueSetThroughTheServiceReadsBack() {
        Application app = RuntimeEnvironment.getApplication();
        MultiProcessConfigHelper.setConfig(app, "isScreenGray", "1");
        // Idling lets the main-looper work started by setConfig finish before the read.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, so the anonymous listener can store what it gets.
        final String[][] read = new String[1][];
        MultiProcessConfigHelper.readConfig(app, new MultiProcessConfigHelper.OnConfigReadListener() {
            @Override
            public void onConfigRead(String[] values) {
                read[0] = values;
            }
        }, "isScreenGray", "never");
        shadowOf(Looper.getMainLooper()).idle();
        // Values come back in the order the keys were asked; "never" was never set and reads as an
        // empty string, not null.
        assertArrayEquals(new String[]{"1", ""}, read[0]);
    }
}
