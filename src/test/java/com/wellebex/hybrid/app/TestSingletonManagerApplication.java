package com.wellebex.hybrid.app;

import com.wellebex.gmubase.manager.HybridApplication;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test in one JVM; the framework's singleton refuses a
 * second Application, as it should in a real process, so each test's start first forgets the last one.
 */
public class TestSingletonManagerApplication extends SingletonManagerApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = HybridApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
