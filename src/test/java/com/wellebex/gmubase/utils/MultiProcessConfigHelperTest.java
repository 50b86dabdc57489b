package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.wellebex.gmubase.aidlservice.MultiProcessConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessConfigHelperTest {

    @Test
    public void aValueSetThroughTheServiceReadsBack() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MultiProcessConfigService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MultiProcessConfigService.class),
                Robolectric.buildService(MultiProcessConfigService.class, intent).create().get().onBind(intent));

        MultiProcessConfigHelper.setConfig(app, "isScreenGray", "1");
        shadowOf(Looper.getMainLooper()).idle();
        final String[][] read = new String[1][];
        MultiProcessConfigHelper.readConfig(app, new MultiProcessConfigHelper.OnConfigReadListener() {
            @Override
            public void onConfigRead(String[] values) {
                read[0] = values;
            }
        }, "isScreenGray", "never");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"1", ""}, read[0]);
    }
}
