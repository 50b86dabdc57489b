package com.wellebex.hybrid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridApplication;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.servicegmu.OfflineFileUtils;
import com.wellebex.servicegmu.OfflineUpdateInitializer;
import com.wellebex.servicegmu.OfflineUpdateManagerTest;
import com.wellebex.stubserver.GatewayStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startBringsUpTheCore() {
        // TestSingletonManagerApplication is a subclass, so this holds when it is the one in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SingletonManagerApplication);
        assertSame(HybridCore.getInstance(), HybridApplication.getInstance());
        assertSame(PageManager.getInstance(), HybridCore.getInstance().getPageManager());
    }

    @Test
    public void theStartUnzipsWaitingPacksAndThePrivacyAcceptAsksForPackUpdates() throws Exception {
        // A zip waiting at streamTemp/w1/1.0.zip stands for widget w1, version 1.0.
        File waiting = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "streamTemp/w1/1.0.zip");
        waiting.getParentFile().mkdirs();
        Files.write(waiting.toPath(), OfflineUpdateManagerTest.zip("index.html", "hi"));
        // Starting again works because TestSingletonManagerApplication.onCreate forgets the last
        // start's singletons first.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(new File(OfflineFileUtils.getOfflineSourceFile("w1", "1.0"), "index.html").exists());
        assertFalse(waiting.exists());

        GatewayStandIn server = GatewayStandIn.start();
        server.pointAppHere();
        GMUActivity main = Robolectric.buildActivity(GMUActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Answering, with RESULT_OK, the activity the main page started stands for the privacy
        // accept that runs the after-privacy phase.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        server.stop();
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppInitServices")) {
            // Each phase call is logged under "AppInitServices" with the initializer's class name
            // in brackets.
            asked |= item.msg.startsWith("[" + OfflineUpdateInitializer.class.getName()) && item.msg.contains("invokeInitAfterPrivacy");
        }
        assertTrue(asked);
        // the licence names no lightId, so the pack and config updates end at that check
        assertEquals(0, server.requests().size());
    }

    @Test
    public void configAndMemoryDataReadBack() {
        HybridApplication app = HybridApplication.getInstance();
        app.writeConfig("k", "v");
        assertEquals("v", app.readConfig("k"));
        app.deleteConfig("k");
        // A deleted config key reads back as null, not as an empty string.
        assertNull(app.readConfig("k"));

        app.writeMemoryConfig("m", "1");
        assertEquals("1", app.readMemoryConfig("m"));
        app.deleteMemoryConfig("m");
        assertNull(app.readMemoryConfig("m"));

        app.writeDataSet("set", "a", 7);
        assertEquals(7, app.readDataSet("set", "a"));
        app.removeDataSet("set");
        // Removing the whole set also drops its entries.
        assertNull(app.readDataSet("set", "a"));
    }

    @Test
    public void encryptedValuesRoundTrip() throws Exception {
        HybridApplication app = HybridApplication.getInstance();
        // An unknown key reads as an empty string rather than null or an exception.
        assertEquals("", app.getEncryptValue("never", "key3"));
        String stored = app.saveEncryptValue("secret", "hello 你好", "key3");
        // saveEncryptValue returns exactly what it stores, and that differs from the plain text.
        assertNotEquals("hello 你好", app.readConfig("secret"));
        assertEquals(stored, app.readConfig("secret"));
        assertEquals("hello 你好", app.getEncryptValue("secret", "key3"));
    }

    @Test(expected = Exception.class)
    public void encryptedValueNeedsItsKey() throws Exception {
        HybridApplication app = HybridApplication.getInstance();
        app.saveEncryptValue("secret", "hello", "key3");
        // Reading with a key other than the one it was saved with throws.
        app.getEncryptValue("secret", "other");
    }

    @Test
    public void openPageStartsTheTemplateAndIgnoresUnknownOnes() throws Exception {
        FragmentActivity current = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageManager.getInstance().pushPage(current, "current", false);

        // An unknown template name starts nothing.
        HybridApplication.getInstance().openPage("nothing", new JSONObject());
        assertNull(shadowOf(current).getNextStartedActivity());

        HybridApplication.getInstance().openPage("main", new JSONObject().put("a", 1));
        Intent started = shadowOf(current).getNextStartedActivity();
        assertEquals("com.wellebex.frameworkgmu.GMUActivity", started.getComponent().getClassName());
        assertEquals("main", started.getStringExtra("hl_key_template_name"));
        // The arguments travel as a JSON string extra.
        assertEquals("{\"a\":1}", started.getStringExtra("hl_key_argument"));
    }
}
