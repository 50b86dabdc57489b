package com.wellebex.gmubase.widget.appsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.wellebex.gmubase.manager.PageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static com.wellebex.frameworkgmu.GMUActivityTest.writeGmu;

@RunWith(RobolectricTestRunner.class)
public class AppsecurityManagerTest {

    private FragmentActivity activity;

    @Before
    public void openPage() {
        // The checks below warn through toasts, and the rooted test watches this activity to see
        // whether it is finished.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageManager.getInstance().pushPage(activity, "page", false);
        // Clearing the proxy host means a fresh test never sees a proxy unless it sets one itself.
        System.clearProperty("http.proxyHost");
    }

    @After
    public void noProxy() {
        // Clears both proxy properties so a proxy set in one test cannot trip checkProxy in the
        // next.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void aSafeDeviceIsLeftAlone() throws Exception {
        // With the root, hook and proxy checks on and the emulator check off, a plain Robolectric
        // device shows no toast.
        writeGmu("appsecurity", "{\"config\":{\"rootAlert\":true,\"hookAlert\":true,\"checkProxy\":true,\"simulatorEnable\":false}}");
        AppsecurityManager.getInstance().checkAppsecurity();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRootedDeviceIsWarnedAndKeptWhenExitIsOff() throws Exception {
        // A "test-keys" build tag is what makes the device count as rooted here.
        ShadowBuild.setTags("release-keys,test-keys");
        writeGmu("appsecurity", "{\"config\":{\"rootAlert\":true,\"exitWhenUnsafe\":false}}");
        AppsecurityManager.getInstance().checkAppsecurity();
        assertEquals("请勿在Root的设备上使用该应用!", ShadowToast.getTextOfLatestToast());
        // Runs 4 s of delayed main-looper work, so an exit scheduled after the warning would
        // already have run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hookProxyAndEmulatorChecksEachWarn() throws Exception {
        PackageInfo xposed = new PackageInfo();
        xposed.packageName = "de.robv.android.xposed.installer";
        // An installed Xposed installer package is what the hook check finds.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(xposed);
        writeGmu("appsecurity", "{\"config\":{\"hookAlert\":true}}");
        AppsecurityManager.getInstance().checkAppsecurity();
        assertEquals("当前手机不安全，存在被Hook风险", ShadowToast.getTextOfLatestToast());

        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8888");
        writeGmu("appsecurity", "{\"config\":{\"checkProxy\":true}}");
        AppsecurityManager.getInstance().checkAppsecurity();
        assertEquals("当前手机不安全，检测到网络被代理", ShadowToast.getTextOfLatestToast());

        // A generic sdk fingerprint makes the device look like an emulator.
        ShadowBuild.setFingerprint("generic/sdk/generic:13/release-keys");
        writeGmu("appsecurity", "{\"config\":{\"simulatorEnable\":true}}");
        AppsecurityManager.getInstance().checkAppsecurity();
        // With simulatorEnable true, no new toast appears, so the latest one is still the proxy
        // warning.
        assertEquals("当前手机不安全，检测到网络被代理", ShadowToast.getTextOfLatestToast());
        writeGmu("appsecurity", "{\"config\":{\"simulatorEnable\":false}}");
        AppsecurityManager.getInstance().checkAppsecurity();
        // The emulator warning appears only with simulatorEnable false; showedToast matches any
        // toast shown, not just the latest.
        assertTrue(ShadowToast.showedToast("请勿在模拟器上使用该应用!"));
    }
}
