package com.wellebex.hybrid.app;

import android.app.Application;

import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * An InitializerListener found through META-INF/services: records which start phases ran.
 */
public class RecordingInitializer extends DefaultAppInitializerImpl {

    /**
     * Static, so the phases survive across objects; TestSingletonManagerApplication clears it at
     * each start.
     */
    public static final List<String> phases = new ArrayList<>();

    @Override
    public boolean initOnApplicationCreate(Application application) {
        // List.add always returns true, so every phase reports success.
        return phases.add("applicationCreate");
    }

    @Override
    public boolean initAfterAssetsCopy() {
        return phases.add("afterAssetsCopy");
    }

    @Override
    public boolean initAfterPrivacy() {
        return phases.add("afterPrivacy");
    }
}
