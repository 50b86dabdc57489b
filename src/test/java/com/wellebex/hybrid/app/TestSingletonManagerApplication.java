package com.wellebex.hybrid.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.wellebex.gmubase.aidlservice.MultiProcessConfigService;
import com.wellebex.gmubase.manager.AppInitServices;
import com.wellebex.gmubase.manager.HybridApplication;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;
import com.wellebex.scanninggmu.CameraManager;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.servicegmu.LiveUpdateManager;
import com.wellebex.servicegmu.OfflineLocalCacheUtils;
import com.wellebex.servicegmu.OfflineUpdateManager;
import com.wellebex.update.GmuOfflinePackManager;
import com.wellebex.share.manager.ShareManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric makes a new Application for every test in one JVM; the framework's singleton refuses a
 * second Application, as it should in a real process, so each test's start first forgets the last one
 * (and the start phases already run for it).
 */
public class TestSingletonManagerApplication extends SingletonManagerApplication {

    @Override
    public void onCreate() {
        // Every reset runs before super.onCreate, so the start builds new singletons on this
        // Application.
        forget(HybridApplication.class, "instance");
        forget(AppInitServices.class, "instance");
        // the gateway client reads the licence and this Application's settings when it is made
        forget(LightRequestHelper.class, "mInstance");
        forget(LightRequestHelper.class, "mConfigUpdated");
        forget(LightRequestHelper.class, "needChangeLConf");
        // the offline-pack managers and caches read this Application's sandbox and settings when they are made
        forget(GmuOfflinePackManager.class, "mInstance");
        forget(OfflineUpdateManager.class, "mInstance");
        forget(H5ResourceUpdateSessionManager.class, "instance");
        for (String map : new String[]{"sLocalCachedConfigMap", "sRemoteConfigMap", "sLocalUsedConfigMap", "sOfflineVersionMap"}) {
            forget(OfflineLocalCacheUtils.class, map);
        }
        // the app-update manager keeps the last version answer and its handler
        forget(LiveUpdateManager.class, "mInstance");
        // the share engine keeps the last page and the channel configs it read
        forget(ShareManager.class, "mInstance");
        // the scan history database and the classic scanner's camera belong to the last Application
        forget(ScanningGMUActivity.DBHelper.class, "instance");
        forget(CameraManager.class, "cameraManager");
        // Clearing the phases means each test sees only its own start.
        RecordingInitializer.phases.clear();
        // Without this, the file provider would keep resolving into the directories of the
        // Application that first used it.
        forgetFileProviderRoots();
        // The service is connected before the start, so any bind made during the start finds it.
        connectServices(this);
        super.onCreate();
        GmuOfflinePackManager.getInstance().reSetStreamDirectory(null);
    }

    /**
     * Robolectric runs no service by itself: a bind to the app's config service reaches a real one.
     */
    static void connectServices(Application app) {
        Intent intent = new Intent(app, MultiProcessConfigService.class);
        // The binder handed out is the onBind result of a real, created MultiProcessConfigService.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MultiProcessConfigService.class),
                Robolectric.buildService(MultiProcessConfigService.class, intent).create().get().onBind(intent));
    }

    private static void forget(Class<?> singleton, String field) {
        try {
            Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            // Boolean flags go back to false, because setting null on a primitive field throws
            // IllegalArgumentException; other fields go back to null.
            instance.set(null, instance.getType() == boolean.class ? (Object) false : null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the start at once instead of letting state leak
            // into later tests.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file provider keeps each authority's roots, that is the directories of the Application that first used it.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
