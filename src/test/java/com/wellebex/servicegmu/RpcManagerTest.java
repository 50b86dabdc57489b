package com.wellebex.servicegmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.network.ResultCallback;
import com.wellebex.h5update.H5DownLoadBean;
import com.wellebex.servicegmu.rpc.callback.StringCallback;
import com.wellebex.stubserver.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class RpcManagerTest {

    /**
     * Every call gets this signed query: a numeric nonce and timestamp, version 1.1, an empty
     * app_key and a 40-hex-digit Signature. It appears in exactly this form when the call has no
     * parameters of its own.
     */
    private static final String SIGNED = "\\?SignatureNonce=\\d+&SignatureVersion=1.1&TimeStamp=\\d+&app_key=&Signature=[0-9a-f]{40}";

    private GatewayStandIn server;
    private IRpcMananger rpc;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server, so requests() holds only that test's traffic and index
        // 0 is its first call.
        server = GatewayStandIn.start();
        server.pointAppHere();
        rpc = GmuManager.getInstance().getRpcManager();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rpcPostSendsSignedJsonAndAnswersOnTheMainThread() throws Exception {
        server.serve("/gw/ping", "{\"err_no\":0,\"data\":\"pong\"}");
        ResultCallback callback = new ResultCallback();
        rpc.rpcPost(new URL(server.url() + "/gw/ping"), "deploygw", new JSONObject().put("a", 1), callback);

        assertEquals("pong", callback.await().getString("data"));
        // The answer has to arrive on the main thread, not on the network thread.
        assertTrue(callback.onMainThread);
        GatewayStandIn.Request request = server.requests().get(0);
        assertEquals("POST", request.method);
        assertTrue(request.uri, request.uri.matches("/gw/ping" + SIGNED));
        assertEquals("{\"a\":1}", request.bodyText());
        assertTrue(request.headers.get("content-type").startsWith("application/json"));
        // The fields are dev, sys (always android), sysv, fwv 1.0.0, did, and rt as two numbers
        // joined by *. They end in (LightOS/Native).
        assertTrue(request.headers.get("user-agent").matches("dev/.* sys/android sysv/.* fwv/1.0.0 did/.* rt/\\d+\\*\\d+ \\(LightOS/Native\\)"));
    }

    @Test
    public void rpcGetPutsTheParamsIntoTheQueryAndTakesNone() throws Exception {
        server.serve("/flow/manifest", "{\"error_no\":0}");
        ResultCallback withParams = new ResultCallback();
        rpc.rpcGet(new URL(server.url() + "/flow/manifest"), "flowgw", new JSONObject().put("id", "w1"), withParams);
        assertEquals(0, withParams.await().getInt("error_no"));
        ResultCallback withNone = new ResultCallback();
        rpc.rpcGet(new URL(server.url() + "/flow/manifest"), "flowgw", new JSONObject(), withNone);
        assertEquals(0, withNone.await().getInt("error_no"));

        List<GatewayStandIn.Request> requests = server.requests();
        assertEquals("GET", requests.get(0).method);
        // The call's own parameters sit inside the signed query after app_key, and Signature stays
        // last.
        assertTrue(requests.get(0).uri, requests.get(0).uri.matches("/flow/manifest\\?Signature.*&app_key=&id=w1&Signature=.*"));
        // An empty JSON object adds nothing, which leaves the bare signed query.
        assertTrue(requests.get(1).uri, requests.get(1).uri.matches("/flow/manifest" + SIGNED));
    }

    @Test
    public void downloadPostsAndWritesTheFile() throws Exception {
        byte[] zip = {80, 75, 3, 4, 1, 2, 3};
        server.serve("/pack.zip", 200, zip);
        H5DownLoadBean bean = new H5DownLoadBean();
        bean.setRealUrl(server.url() + "/pack.zip");
        bean.setAppSecret("secret");
        // The pack folder is not made here, so download has to create the parent of the target
        // file.
        File file = new File(dir, "pack/pack.zip");
        ResultCallback callback = new ResultCallback();
        LightRequestHelper.getInstance().download(bean, "deploygw", null, file.getPath(), callback);

        JSONObject result = callback.await();
        assertEquals(0, result.getInt("err_no"));
        assertTrue(result.has("info"));
        assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
        // A download is fetched with POST, not GET.
        assertEquals("POST", server.requests().get(0).method);
    }

    @Test
    public void httpDownloadResumesWithRange() throws Exception {
        server.serve("/big.zip", "0123456789");
        File file = new File(dir, "big.zip");
        // Four bytes already on disk make the request ask for bytes=4-. The file must end as the
        // full 10 bytes, not 14 bytes and not the tail alone.
        Files.write(file.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        ResultCallback callback = new ResultCallback();
        rpc.rpcHttpDownload(new URL(server.url() + "/big.zip"), "secret", "deploygw", null, file.getPath(), callback);

        assertEquals(0, callback.await().getInt("err_no"));
        assertEquals("bytes=4-", server.requests().get(0).headers.get("range"));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadSendsTheFileAsMultipart() throws Exception {
        server.serve("/upload", "{\"err_no\":0}");
        File file = new File(dir, "a.txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        ResultCallback callback = new ResultCallback();
        LightRequestHelper.getInstance().upload(new URL(server.url() + "/upload"), file.getPath(), "loggw",
                new JSONObject().put("k", "v"), callback);

        assertEquals(0, callback.await().getInt("err_no"));
        GatewayStandIn.Request request = server.requests().get(0);
        String type = request.headers.get("content-type");
        assertTrue(type, type.startsWith("multipart/form-data;boundary="));
        // The header has no space after the semicolon, so everything after '=' is the boundary.
        String boundary = type.substring(type.indexOf('=') + 1);
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/octet-stream; charset=UTF-8\r\n\r\nfile body\r\n--" + boundary + "--\r\n",
                request.bodyText());
        // Extra parameters and an empty appId travel in the query, not as form parts, and the body
        // holds the file alone.
        assertTrue(request.uri, request.uri.contains("&k=v&") && request.uri.contains("&appId=&"));
    }

    @Test
    public void transportErrorsComeBackAsErrorJson() throws Exception {
        server.serve("/fail", 500, "boom".getBytes(StandardCharsets.UTF_8));
        // A body that is not JSON is reported as a failure too.
        server.serve("/text", "not json");
        // A server that is started and then stopped leaves an address where nothing listens, so
        // the connection is refused.
        GatewayStandIn closed = GatewayStandIn.start();
        closed.stop();

        JSONObject failed = post(server.url() + "/fail");
        // Failures give err_no as the string "-1", with the server's body or the exception text as
        // err_info.
        assertEquals("-1", failed.getString("err_no"));
        assertEquals("boom", failed.getString("err_info"));
        JSONObject text = post(server.url() + "/text");
        assertEquals("-1", text.getString("err_no"));
        assertEquals("not json", text.getString("err_info"));
        JSONObject refused = post(closed.url() + "/x");
        assertEquals("-1", refused.getString("err_no"));
        assertTrue(refused.getString("err_info").contains("Failed to connect"));
    }

    @Test
    public void aTimeoutIsTriedFourTimesMoreThenReported() throws Exception {
        server.serve("/slow", "{}");
        // A 1500 ms delay outlasts the 300 ms timeout on every try.
        server.delay("/slow", 1500);
        final ResultCallback callback = new ResultCallback();
        RpcManager.httpPostCall(server.url() + "/slow", "application/json", new HashMap<String, String>(), "{}", 300)
                .execute4LightPost(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        try {
                            // The error message is itself the error JSON.
                            callback.onResult(new JSONObject(e.getMessage()));
                        } catch (Exception bad) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        callback.onResult(null);
                    }
                });

        assertEquals("-1", callback.await().getString("err_no"));
        // One first attempt plus four retries reach the server, which makes 5 requests.
        assertEquals(5, server.requests().size());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This test relies on the connectivity broadcast, delivered by idling the main looper, to
        // make the app see the network as gone before the call.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject result = post(server.url() + "/x");
        assertEquals("network not connect", result.getString("err_info"));
        // The call fails before any request leaves the device.
        assertTrue(server.requests().isEmpty());
    }

    /**
     * Posts an empty JSON object and waits for the answer.
     */
    private JSONObject post(String url) throws Exception {
        ResultCallback callback = new ResultCallback();
        rpc.rpcPost(new URL(url), "deploygw", new JSONObject(), callback);
        return callback.await();
    }
}
