package com.wellebex.hybrid.app;

import com.wellebex.gmubase.manager.AppInitServices;
import com.wellebex.gmubase.manager.HybridApplication;
import com.wellebex.gmubase.network.LightRequestHelper;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test in one JVM; the framework's singleton refuses a
 * second Application, as it should in a real process, so each test's start first forgets the last one
 * (and the start phases already run for it).
 */
public class TestSingletonManagerApplication extends SingletonManagerApplication {

    @Override
    public void onCreate() {
        forget(HybridApplication.class, "instance");
        forget(AppInitServices.class, "instance");
        // the gateway client reads the licence and this Application's settings when it is made
        forget(LightRequestHelper.class, "mInstance");
        forget(LightRequestHelper.class, "mConfigUpdated");
        forget(LightRequestHelper.class, "needChangeLConf");
        RecordingInitializer.phases.clear();
        super.onCreate();
    }

    private static void forget(Class<?> singleton, String field) {
        try {
            Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, instance.getType() == boolean.class ? (Object) false : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
