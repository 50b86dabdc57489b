package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.offlinepackmanager.H5OfflinePackManager;
import com.wellebex.stubserver.GatewayStandIn;
import com.wellebex.update.GmuOfflinePackManager;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class OfflineUpdateManagerTest {

    private GatewayStandIn server;
    private OfflineUpdateManager manager;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GatewayStandIn.start();
        server.pointAppHere();
        manager = (OfflineUpdateManager) GmuManager.getInstance().getOfflineUpdateManager();
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updatesEndBehindTheLicenceAndUnknownPacksFail() throws Exception {
        manager.fullPackUpdate(activity);
        manager.configPackUpdate(activity);
        OfflineLocalCacheUtils.updateOfflineWidgetCache("sync.vhost.light.com", "{\"h5AppId\":\"sync\",\"isSync\":true}");
        assertEquals(OfflineResultData.RESULT_FAIL, request("sync.vhost.light.com").getErrorCode());
        assertTrue(server.requests().isEmpty());

        assertEquals(OfflineResultData.RESULT_FAIL, request("none.vhost.light.com").getErrorCode());
        assertEquals(OfflineResultData.RESULT_FAIL, request("https://example.com/index.html").getErrorCode());
        cache("known", "2.0.0");
        OfflineResultData known = request("known.vhost.light.com");
        assertEquals(OfflineResultData.RESULT_FALLBACK, known.getErrorCode());
        assertEquals("https://cdn.example/known/2.0.0/index.html", known.getFallbackPath());
    }

    @Test
    public void packFromTheServerIsInstalledResolvesLocallyAndFallsBackOnceChanged() throws Exception {
        server.serve("/packs/demo.zip", 200, zip("index.html", "<p>demo</p>", "js/app.js", "var a = 1;"));
        Result installed = new Result();
        manager.downloadPackWithSpecifiedUrl(server.url() + "/packs/demo.zip", "demo", "1.0.0", installed);
        File root = new File(installed.await().getOfflineFileRootPath());
        assertEquals("var a = 1;", new String(Files.readAllBytes(new File(root, "js/app.js").toPath()), StandardCharsets.UTF_8));

        OfflineResultData local = request("demo.vhost.light.com");
        assertEquals(OfflineResultData.RESULT_SUCCESS, local.getErrorCode());
        assertEquals(root.getPath(), local.getOfflineFileRootPath());
        assertEquals("1.0.0", manager.getLoadedOfflineVersion("demo"));
        assertEquals(Arrays.asList("useLocal", "file://" + AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.0.0/js/app.js?v=2"),
                GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles("demo.vhost.light.com/js/app.js?v=2"));

        TestPage page = TestPage.open("gmu://web");
        page.call("system", "push", "{\"container\":\"lightweb\",\"inputParams\":{\"startPage\":\"https://demo.vhost.light.com/index.html\"}}");
        TestPage pushed = TestPage.in(Robolectric.buildActivity(GMUActivity.class,
                shadowOf(page.activity).getNextStartedActivity()).setup().get());
        assertEquals("file://" + AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.0.0/index.html",
                shadowOf(pushed.webView()).getLastLoadedUrl());

        cache("demo", "1.0.0");
        assertEquals(OfflineResultData.RESULT_SUCCESS, request("demo.vhost.light.com").getErrorCode());
        FileOutputStream changed = new FileOutputStream(new File(root, "js/app.js"), true);
        changed.write(';');
        changed.close();
        OfflineResultData fallback = request("demo.vhost.light.com");
        assertEquals(OfflineResultData.RESULT_FALLBACK, fallback.getErrorCode());
        assertEquals("https://cdn.example/demo/1.0.0/index.html", fallback.getFallbackPath());
        assertFalse(root.exists());
    }

    @Test
    public void olderResolverFetchesAMissingPackInTheBackground() throws Exception {
        server.serve("/packs/old.zip", 200, zip("index.html", "old"));
        OfflineLocalCacheUtils.updateOfflineWidgetCache("old.vhost.light.com", new JSONObject().put("h5AppId", "old")
                .put("version", "3.0.0").put("url", server.url() + "/packs/old.zip").put("network", "wifi,wwan")
                .put("failbackUrl", "https://cdn.example/old/3.0.0/index.html").toString());
        OfflineLocalCacheUtils.updateOfflineWidgetCache("bare.vhost.light.com", new JSONObject().put("h5AppId", "bare")
                .put("version", "1.0.0").put("failbackUrl", "https://cdn.example/bare/").toString());
        assertEquals(Arrays.asList("download", "https://cdn.example/old/3.0.0/index.html?a=1"),
                H5OfflinePackManager.getInstance().getMatchedUrlFromLocalFiles("old.vhost.light.com/index.html?a=1"));
        assertNull(H5OfflinePackManager.getInstance().getMatchedUrlFromLocalFiles("bare.vhost.light.com/index.html"));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "3.0.0".equals(OfflineLocalCacheUtils.getOfflineVersionCache("old"));
            }
        });
        assertEquals("useLocal", H5OfflinePackManager.getInstance().getMatchedUrlFromLocalFiles("old.vhost.light.com/index.html").get(0));
    }

    @Test
    public void badZipsInstallNothing() throws Exception {
        server.serve("/packs/bad.zip", 200, "not a zip".getBytes(StandardCharsets.UTF_8));
        server.serve("/packs/slip.zip", 200, zip("index.html", "x", "../../escape.html", "x"));
        for (String id : new String[]{"bad", "slip"}) {
            Result done = new Result();
            manager.downloadPackWithSpecifiedUrl(server.url() + "/packs/" + id + ".zip", id, "1.0.0", done);
            done.await();
            assertEquals(OfflineResultData.RESULT_FAIL, request(id + ".vhost.light.com").getErrorCode());
            assertFalse(new File(AppConfig.QII_LOCAL_STREAM_PATH + id + "/1.0.0").exists());
        }
        assertFalse(new File(AppConfig.QII_LOCAL_STREAM_PATH + "escape.html").exists());
    }

    @Test
    public void zipDigestIsCheckedWithTheShippedPublicKey() throws Exception {
        File zip = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER, "p.zip");
        Files.write(zip.toPath(), zip("index.html", "signed"));
        Method check = OfflineUpdateManager.class.getDeclaredMethod("checkOfflineZipSafe", String.class, String.class);
        check.setAccessible(true);
        String digest = sign(MD5Utils.getInstance().getFileMD5String(zip));

        assertEquals(true, check.invoke(manager, digest, zip.getPath()));
        assertEquals(true, check.invoke(manager, "", zip.getPath()));
        Files.write(zip.toPath(), zip("index.html", "changed"));
        assertEquals(false, check.invoke(manager, digest, zip.getPath()));
    }

    private void cache(String id, String version) {
        OfflineLocalCacheUtils.updateOfflineWidgetCache(id + ".vhost.light.com", "{\"h5AppId\":\"" + id + "\",\"version\":\""
                + version + "\",\"failbackUrl\":\"https://cdn.example/" + id + "/" + version + "/index.html\"}");
    }

    private OfflineResultData request(String vHostUrl) throws Exception {
        Result result = new Result();
        manager.requestOfflineData(activity, vHostUrl, result);
        return result.await();
    }

    private static String sign(String text) throws Exception {
        String key = new String(Files.readAllBytes(new File(OfflineUpdateManagerTest.class
                .getResource("offline-test-private-key.b64").toURI()).toPath()), StandardCharsets.UTF_8).trim();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A zip of name, content pairs.
     */
    public static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Runs the main looper until condition holds (10 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static class Result implements IOfflineUpdateManager.Callback {
        private volatile OfflineResultData data;

        @Override
        public void result(OfflineResultData data) {
            this.data = data;
        }

        OfflineResultData await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return data != null;
                }
            });
            return data;
        }
    }
}
