package com.wellebex.gmubase.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.EncodingUtil;
import com.wellebex.stubserver.GatewayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LightRequestHelperTest {

    private static final String TOKEN_PATH = "/ltapp/config/v1/api/token";

    private GatewayStandIn server;
    private LightRequestHelper helper;

    @Before
    public void setUp() throws Exception {
        server = GatewayStandIn.start();
        server.pointAppHere();
        helper = LightRequestHelper.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutALicenceItsFieldsStayEmptyAndItSaysSo() {
        assertNull(helper.getLightLicenseContent(RuntimeEnvironment.getApplication()));
        assertEquals("", helper.getAppKey());
        assertEquals("", helper.getLightId());
        assertEquals("", AppConfig.getAppId());
        boolean said = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HSLight")) {
            said |= item.msg.equals("LIGHT_LICENSE文件解析失败!");
        }
        assertTrue(said);
    }

    @Test
    public void tokenAndConfigEndInTheRefusal() throws Exception {
        ResultCallback token = new ResultCallback();
        helper.getToken("", token);
        JSONObject refused = token.await();
        // Without a licence the asynchronous token call answers err_no "-1" as a string. The
        // synchronous one answers error_no 403 as a number.
        assertEquals("-1", refused.getString("err_no"));
        assertTrue(refused.getString("err_info").contains("no licence"));

        JSONObject sync = helper.syncGetToken("refresh_token");
        assertEquals(403, sync.getInt("error_no"));

        ResultCallback config = new ResultCallback();
        helper.getConfig(config);
        assertNull(config.await());
        assertFalse(helper.isConfigUpdated());
        assertEquals(2, helper.checkTokenValid());

        List<GatewayStandIn.Request> requests = server.requests();
        // getToken, syncGetToken and getConfig each send one token request. getConfig stops at the
        // refusal and never reaches the config path.
        assertEquals(3, requests.size());
        for (GatewayStandIn.Request request : requests) {
            assertEquals(TOKEN_PATH, request.path());
        }
        // The second request is the synchronous one, sent with the refresh grant.
        assertEquals("refresh_token", new JSONObject(requests.get(1).bodyText()).getString("grantType"));
    }

    @Test
    public void gatewayRequestsRunWithoutAToken() throws Exception {
        server.serve("/build/version", "{\"err_no\":0,\"data\":{}}");
        server.serve("/flow/manifest", "{\"error_no\":0}");
        ResultCallback post = new ResultCallback();
        helper.request("deploygw", "/build/version", new JSONObject().put("platform", "android"), post);
        assertEquals(0, post.await().getInt("err_no"));
        ResultCallback get = new ResultCallback();
        helper.requestGet("flowgw", "/flow/manifest", new JSONObject().put("id", "w1"), get);
        assertEquals(0, get.await().getInt("error_no"));

        List<GatewayStandIn.Request> requests = server.requests();
        // Each gateway call first asks for a token and still runs when it is refused, so requests
        // alternate token, then call.
        assertEquals(TOKEN_PATH, requests.get(0).path());
        assertEquals("/build/version", requests.get(1).path());
        assertEquals("{\"platform\":\"android\"}", requests.get(1).bodyText());
        assertEquals(TOKEN_PATH, requests.get(2).path());
        // GET parameters go into the query among the signing parameters, neither first nor last.
        assertTrue(requests.get(3).uri, requests.get(3).uri.startsWith("/flow/manifest?") && requests.get(3).uri.contains("&id=w1&"));
    }

    @Test
    public void signaturesAreComputedAsWritten() throws Exception {
        // The string to sign is method, percent-encoded path, body and query joined by "&", and
        // the key is the secret plus "&". GET leaves the body out. For example, "/a b" becomes
        // "%2Fa%20b".
        assertEquals(hmac("POST&%2Fa%20b&{\"k\":1}&q%3D1", "sec&"), helper.getSignatureJson("POST", "/a b", "{\"k\":1}", "q%3D1", "sec"));
        assertEquals(hmac("GET&%2Fa%20b&q%3D1", "sec&"), helper.getSignatureJson("GET", "/a b", "{\"k\":1}", "q%3D1", "sec"));

        String body = "{\"k\":1}";
        String signed = helper.getSignatureUrl("POST", server.url() + "/p?b=2&a=x y", "deploygw", new JSONObject(body), "sec");
        String query = assertSigned(signed, "/p", body, "sec");
        // Parameters are sorted by name, capitals first, with spaces encoded as %20. app_key is
        // empty without a licence.
        assertTrue(query, query.matches("SignatureNonce=\\d+&SignatureVersion=1.1&TimeStamp=\\d+&a=x%20y&app_key=&b=2"));

        LightRequestHelper.gwBeanMap.get("deploygw").setAppsecret("gwsecret");
        // Without an explicit secret, the gateway's appsecret signs.
        assertSigned(helper.getSignatureUrl("POST", server.url() + "/p", "deploygw", new JSONObject(body)), "/p", body, "gwsecret");

        String config = helper.getSignatureUrl("POST", server.url() + "/ltapp/config/v1/cfc/get_config", "", null);
        // For the config path, app_key is the md5 of appId, service app version and device UUID
        // joined by "-".
        String appKey = EncodingUtil.md5(AppConfig.getAppId() + "-" + AppConfig.getServiceAppVersion() + "-" + helper.getDeviceUUID());
        assertTrue(config, config.contains("&app_key=" + appKey + "&"));
    }

    @Test
    public void checkDomainValidLooksTheHostUpInTheWhitelist() throws Exception {
        // With no whitelist any host passes, but an empty url does not.
        assertTrue(LightRequestHelper.checkDomainValid("https://any.example/x.html"));
        assertFalse(LightRequestHelper.checkDomainValid(""));

        helper.setConfig(new JSONObject().put("h5list", new JSONArray().put("a.example")));
        assertTrue(LightRequestHelper.checkDomainValid("https://a.example/page/index.html"));
        assertFalse(LightRequestHelper.checkDomainValid("https://b.example/page/index.html"));
    }

    @Test
    public void checkTokenValidTellsNewRefreshOrValid() throws Exception {
        // 2 means no token, 1 a token with 30 minutes left, and 0 a token with two hours left.
        assertEquals(2, helper.checkTokenValid());
        LightRequestHelper.LIGHT_TOKEN = "token";
        LightRequestHelper.LIGHT_TOKEN_EXPIRE = System.currentTimeMillis() + 30 * 60 * 1000;
        assertEquals(1, helper.checkTokenValid());
        LightRequestHelper.LIGHT_TOKEN_EXPIRE = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
        assertEquals(0, helper.checkTokenValid());

        // a valid token needs no request: one answer, null
        ResultCallback token = new ResultCallback();
        helper.getToken("", token);
        assertNull(token.await());
        // Waits and idles so that a second answer, if any, would be counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, token.calls);
        assertTrue(server.requests().isEmpty());
    }

    /**
     * @return the signed query (without Signature), after checking the signature over it
     */
    private static String assertSigned(String url, String path, String body, String secret) throws Exception {
        // Signature must be the last parameter, and the query before it is captured.
        Matcher matcher = Pattern.compile(".*" + path + "\\?(.*)&Signature=(\\w+)").matcher(url);
        assertTrue(url, matcher.matches());
        String query = matcher.group(1);
        // The query is encoded a second time for & and = only, and other characters keep their
        // earlier encoding.
        String toSign = "POST&" + EncodingUtil.percentEncode(path) + "&" + body + "&" + query.replace("&", "%26").replace("=", "%3D");
        assertEquals(hmac(toSign, secret + "&"), matcher.group(2));
        return query;
    }

    private static String hmac(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, giving 40 characters for SHA-1.
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
