package com.wellebex.h5update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.servicegmu.OfflineUpdateManagerTest;
import com.wellebex.stubserver.GatewayStandIn;
import com.wellebex.webgmu.TestPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class H5ResourceUpdateSessionManagerTest {

    @Test
    public void aWidgetRequestStartsItsUpdateAndIsAnsweredFromTheLocalCopy() throws Exception {
        final File dir = GmuUtils.getSandBoxFile("data/w1");
        // a.js already matches its manifest md5, so it must not be downloaded again.
        write(new File(dir, "a.js"), "same");
        // b/c.css differs from the manifest md5 and is the only file to fetch.
        write(new File(dir, "b/c.css"), "old");
        // stale.js is not in the manifest, and the update must remove it.
        write(new File(dir, "stale.js"), "stale");
        GatewayStandIn server = GatewayStandIn.start();
        server.pointAppHere();
        JSONArray files = new JSONArray().put(new JSONObject().put("src", "a.js").put("md5", MD5Utils.getInstance().getStringMD5("same")))
                .put(new JSONObject().put("src", "b/c.css").put("md5", MD5Utils.getInstance().getStringMD5("new")));
        server.serve("/flow/manifest", new JSONObject().put("error_no", 0).put("data", new JSONObject().put("timestamp", "1")
                .put("instId", "i1").put("version", "2").put("url", server.url() + "/flow/files").put("files", files)).toString());
        // The zip also holds an entry that climbs into w2 through "../"; it must not be written
        // outside w1.
        server.serve("/flow/files", 200, OfflineUpdateManagerTest.zip("b/c.css", "new", "../w2/evil.js", "x"));

        TestPage page = TestPage.open("gmu://web");
        WebViewClient client = shadowOf(page.webView()).getWebViewClient();
        // The first request gets null and goes to the network, but it starts the widget's update.
        assertNull(client.shouldInterceptRequest(page.webView(), "https://w1.lightyy.com/b/c.css"));
        OfflineUpdateManagerTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File css = new File(dir, "b/c.css");
                return css.exists() && "new".equals(read(css));
            }
        });
        // Gives the update time to finish its steps after the css lands, such as removing
        // stale.js.
        Thread.sleep(300);
        server.stop();

        GatewayStandIn.Request download = server.requests().get(server.requests().size() - 1);
        assertEquals("/flow/files", download.path());
        // Only the file with a differing md5 is requested; org.json writes the slash as "\/".
        assertEquals("[{\"src\":\"b\\/c.css\"}]", new JSONObject(download.bodyText()).getJSONArray("files").toString());
        assertFalse(new File(dir, "stale.js").exists());
        assertFalse(GmuUtils.getSandBoxFile("data/w2/evil.js").exists());
        WebResourceResponse local = client.shouldInterceptRequest(page.webView(), "https://w1.lightyy.com/b/c.css");
        assertEquals("text/css", local.getMimeType());
        assertEquals("new", GmuUtils.getString(local.getData()));
        H5ResourceUpdateSessionManager manager = H5ResourceUpdateSessionManager.getInstance();
        // verifyURLMatch maps a widget URL to the local copy's path, and to "" once the widget is
        // gone.
        assertEquals(dir.getPath() + "/a.js", manager.verifyURLMatch("w1", "https://w1.lightyy.com/a.js"));
        assertEquals(dir.getPath() + "/b/c.css", manager.verifyURLMatch("w1", "https://w1.lightyy.com/b/c.css"));

        manager.deleteAllInfobyWidgetID("w1");
        // Deleting the widget removes its directory and its session together.
        assertFalse(dir.exists());
        assertFalse(manager.isCorrespondingSessionInSessionManager("w1"));
        assertEquals("", manager.verifyURLMatch("w1", "https://w1.lightyy.com/a.js"));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
