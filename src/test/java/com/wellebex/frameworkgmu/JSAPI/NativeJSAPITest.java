package com.wellebex.frameworkgmu.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.frameworkgmu.GMUActivityTest;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HLAppTabBarManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.webgmu.TestPage;
import com.wellebex.webgmu.TestPage.Answer;
import com.wellebex.webresourcespace.WebResourceSpaceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeJSAPITest {

    private static Answer call(TestPage page, String action, String args) {
        return page.call("native", action, args);
    }

    private static JSONObject result(TestPage page, String action, String args) {
        Answer answer = call(page, action, args);
        assertNull(answer.error);
        return answer.json();
    }

    /** Calls an action that answers from another thread and waits for its answer. */
    private static Answer await(TestPage page, String action, String args) throws InterruptedException {
        // Answers from another thread show up only as a new evaluated script, so the last one is
        // remembered before the call; String.valueOf lets a null script compare as "null".
        String before = shadowOf(page.webView()).getLastEvaluatedJavascript();
        call(page, action, args);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // posted answers run. If the answer's script equals the one before, the loop waits the
        // full five seconds and still returns page.last().
        for (int i = 0; i < 500 && String.valueOf(before).equals(String.valueOf(shadowOf(page.webView()).getLastEvaluatedJavascript())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page.last();
    }

    /** The main container with two web tabs; the page of the first tab. */
    private static TestPage tabs() throws Exception {
        GMUActivityTest.writeGmu("main", "{\"menus\":[{\"url\":\"gmu://web\",\"text\":\"A\"},{\"url\":\"gmu://web\",\"text\":\"B\"}]}");
        Robolectric.buildActivity(GMUActivity.class).setup();
        // Runs what setup posted to the main looper before the current page is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return TestPage.current();
    }

    @Test
    public void networkStatusComesFromTheConnectivityService() {
        TestPage page = TestPage.open("gmu://web");
        ConnectivityManager manager = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // getNetworkStatus goes by the type name, not the type constant: the same TYPE_WIFI object
        // answers WWAN once its name is MOBILE. The name is changed in place on the one object the
        // manager holds.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", result(page, "getNetworkStatus", "{}").optString("result"));
        ReflectionHelpers.setField(wifi, "mTypeName", "MOBILE");
        assertEquals("WWAN", result(page, "getNetworkStatus", "{}").optString("result"));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("noNetwork", result(page, "getNetworkStatus", "{}").optString("result"));
    }

    @Test
    public void udidComesFromTheSettingThenTheStatusFileThenANewDeviceId() throws Exception {
        // The status file lives on external storage, so storage must be mounted before the page
        // reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestPage page = TestPage.open("gmu://web");
        ContentResolver resolver = page.activity.getContentResolver();
        String generated = result(page, "getUDID", "{}").getString("UDID");
        assertEquals(AppConfig.getDeviceID(), generated);

        // An empty setting falls through to the status file, and a non-empty setting wins over the
        // file.
        Settings.System.putString(resolver, "com.wellebex.status.GUID", "");
        FileWriter file = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".com.wellebex.status.txt"));
        file.write("{udid:\"from-file\"}");
        file.close();
        assertEquals("from-file", result(page, "getUDID", "{}").getString("UDID"));
        Settings.System.putString(resolver, "com.wellebex.status.GUID", "from-setting");
        JSONObject info = result(page, "getSystemInfo", "{}");
        assertEquals("from-setting", info.getString("UDID"));
        assertEquals("Android", info.getString("platform"));
        assertTrue(info.getInt("windowWidth") > 0);
        assertEquals("", result(page, "version", "{}").getString("appId"));
    }

    @Test
    public void orientationIsSetByThePageUnlessItFollowsThePhone() {
        TestPage page = TestPage.open("gmu://web");
        assertNull(call(page, "setScreenOrientation", "{\"screenOrientation\":\"landscape_right\"}").error);
        // landscape_right maps to SCREEN_ORIENTATION_LANDSCAPE, and the requested name is kept on
        // the fragment.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        assertEquals("landscape_right", page.fragment.screenOrientationFromJSAPI);
        assertEquals("10001", call(page, "setScreenOrientation", "{}").errorNo());

        SensorManager sensors = (SensorManager) page.activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before setSupportScreenOrientation.
        // sendSensorEventToListeners reaches only listeners registered by then.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        assertNull(call(page, "setSupportScreenOrientation", "{\"supportScreenOrientation\":[\"portrait\",\"landscape_left\"]}").error);
        call(page, "setScreenOrientation", "{\"screenOrientation\":\"portrait\"}");
        // With supported orientations set and an accelerometer present, an explicit portrait
        // request does not override the orientation already chosen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        // Gravity of -9.8 on x and none on y or z must lead to
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        SensorEvent leftSideUp = SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build();
        shadowOf(sensors).sendSensorEventToListeners(leftSideUp);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, page.activity.getRequestedOrientation());
    }

    @Test
    public void backGoesThroughWebHistoryBeforeClosingThePage() {
        TestPage page = TestPage.open("gmu://web");
        ShadowWebView web = shadowOf(page.webView());
        web.setCanGoBack(true);
        assertNull(call(page, "back", "{}").error);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        // A number of 0 is rejected with 10002 and neither goes back nor finishes.
        assertEquals("10002", call(page, "back", "{\"number\":0}").errorNo());
        web.setCanGoBack(false);
        // With no history left, back finishes the activity instead.
        assertNull(call(page, "back", "{}").error);
        assertTrue(page.activity.isFinishing());

        TestPage other = TestPage.open("gmu://web");
        assertNull(call(other, "close", "{}").error);
        assertTrue(other.activity.isFinishing());
    }

    @Test
    public void switchTabShowsThatTabOfTheMainContainer() throws Exception {
        TestPage page = tabs();
        assertNull(call(page, "switchTab", "{\"index\":1}").error);
        assertEquals(1, HLAppTabBarManager.getInstance().getSelected());
        assertEquals("10001", call(page, "switchTab", "{}").errorNo());
        // A blank index is invalid (10002), while a missing one is missing (10001).
        assertEquals("10002", call(page, "switchTab", "{\"index\":\" \"}").errorNo());
    }

    @Test
    public void tabBarBadgeShowsOnThatTab() throws Exception {
        TestPage page = tabs();
        // Footer child 1 is the second tab, the one the calls below address.
        View tab = page.activity.getmLayout().getFooter().getChildAt(1);
        assertNull(call(page, "setTabBarBadge", "{\"index\":1,\"type\":1,\"value\":\"3\"}").error);
        TextView badge = (TextView) tab.findViewWithTag("badge");
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // An empty value hides the badge, and type may be left out here.
        assertNull(call(page, "setTabBarBadge", "{\"index\":1,\"value\":\"\"}").error);
        assertEquals(View.GONE, badge.getVisibility());

        // Only two tabs exist, so index 2 is out of range. Index and type must be numbers: a
        // string "1" answers 10002.
        assertEquals("10002", call(page, "setTabBarBadge", "{\"index\":2}").errorNo());
        assertEquals("10002", call(page, "setTabBarBadge", "{\"index\":\"1\"}").errorNo());
        assertEquals("10002", call(page, "setTabBarBadge", "{\"index\":0,\"type\":\"1\"}").errorNo());
        // Type 1 without a value counts as a missing parameter.
        assertEquals("10001", call(page, "setTabBarBadge", "{\"index\":0,\"type\":1}").errorNo());
        assertEquals("10001", call(page, "setTabBarBadge", "{}").errorNo());
    }

    @Test
    public void dataIsWrittenReadAndDeletedByKeyScopeAndDomain() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        assertEquals("success", result(page, "writeData", "{\"key\":\"k\",\"value\":\"v\",\"scope\":\"s\"}").getString("result"));
        assertEquals("v", result(page, "readData", "{\"key\":\"k\",\"scope\":\"s\"}").getString("result"));
        // Scope is part of the key, so the same key read without its scope is not found (10003).
        assertEquals("10003", call(page, "readData", "{\"key\":\"k\"}").errorNo());
        // Values may be JSON objects and come back as objects.
        result(page, "writeData", "{\"key\":\"m\",\"value\":{\"a\":1},\"domain\":\"memory\"}");
        assertEquals(1, result(page, "readData", "{\"key\":\"m\",\"domain\":\"memory\"}").getJSONObject("result").getInt("a"));
        // The memory domain is kept apart from stored data, so reading m without it is not found
        // either.
        assertEquals("10003", call(page, "readData", "{\"key\":\"m\"}").errorNo());
        assertEquals("success", result(page, "deleteData", "{\"key\":\"k\",\"scope\":\"s\"}").getString("result"));
        assertEquals("10003", call(page, "readData", "{\"key\":\"k\",\"scope\":\"s\"}").errorNo());

        assertEquals("10001", call(page, "writeData", "{\"key\":\"k\"}").errorNo());
        // A blank key is invalid (10002), while a missing value is a missing parameter (10001).
        assertEquals("10002", call(page, "writeData", "{\"key\":\" \",\"value\":1}").errorNo());
        assertEquals("10001", call(page, "deleteData", "{}").errorNo());
    }

    @Test
    public void multiParamAnswersOneEntryPerItem() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        // Each item gets its own entry, in order, holding either data with the result or info with
        // error_no. One bad item does not fail the others.
        JSONArray written = (JSONArray) call(page, "writeData",
                "{\"multi_param\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"\",\"value\":\"2\"}]}").result;
        assertEquals("success", written.getJSONObject(0).getJSONObject("data").getString("result"));
        assertEquals("10002", written.getJSONObject(1).getJSONObject("info").getString("error_no"));
        JSONArray read = (JSONArray) call(page, "readData", "{\"multi_param\":[{\"key\":\"a\"},{\"key\":\"b\"}]}").result;
        assertEquals("1", read.getJSONObject(0).getJSONObject("data").getString("result"));
        // In a multi_param read, a missing key answers 10004 for that entry, while a single
        // readData of a missing key answers 10003.
        assertEquals("10004", read.getJSONObject(1).getJSONObject("info").getString("error_no"));
        JSONArray deleted = (JSONArray) call(page, "deleteData", "{\"multi_param\":[{\"key\":\"a\"},{}]}").result;
        assertEquals("success", deleted.getJSONObject(0).getJSONObject("data").getString("result"));
        assertEquals("10001", deleted.getJSONObject(1).getJSONObject("info").getString("error_no"));
        assertEquals("10003", call(page, "readData", "{\"key\":\"a\"}").errorNo());
        // An empty multi_param list fails the whole call with 10002 rather than answering an empty
        // array.
        assertEquals("10002", call(page, "readData", "{\"multi_param\":[]}").errorNo());
    }

    /** The device's SMS inbox (the "sms" provider), holding the rows a test gives it. */
    public static class Inbox extends android.content.ContentProvider {
        /**
         * Returned for every query, whatever the uri or selection. A test must set it before the
         * page reads the inbox. The page closes it, so each test needs a fresh cursor.
         */
        static android.database.MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) { return rows; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] selectionArgs) { return 0; }
    }

    @Test
    public void smsMessagesComeBack() throws Exception {
        Inbox.rows = new android.database.MatrixCursor(new String[]{"_id", "address", "person", "body", "date", "type", "read"});
        Inbox.rows.addRow(new Object[]{1, "10086", null, "hello", 2000L, "1", "0"});
        // Registers the provider under the "sms" authority so the page's inbox query reaches it.
        org.robolectric.Robolectric.setupContentProvider(Inbox.class, "sms");
        TestPage page = TestPage.open("gmu://web");
        JSONArray messages = (JSONArray) call(page, "getSMSMessage", "{}").result;
        assertEquals("hello", messages.getJSONObject(0).getString("body"));
        // The long date comes back as a string.
        assertEquals("2000", messages.getJSONObject(0).getString("date"));
        assertTrue(Inbox.rows.isClosed());
    }

    @Test
    public void clipboardHoldsWhatThePageSets() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        assertNull(call(page, "setClipBoardContent", "{\"value\":\"hello\"}").error);
        JSONObject content = result(page, "getClipBoardContent", "{}");
        assertEquals("text", content.getString("type"));
        assertEquals("hello", content.getString("result"));
        assertEquals("10002", call(page, "setClipBoardContent", "{\"value\":\"  \"}").errorNo());
        assertEquals("10001", call(page, "setClipBoardContent", "{}").errorNo());
    }

    @Test
    public void fetchURLAnswersTheBodyOrTheServersCode() throws Exception {
        // Port 0 lets the system pick a free port on loopback. The base url is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "hello".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                // Every path but /ok answers 404 with the same body, so a failure shows in the
                // code, not the content.
                exchange.sendResponseHeaders("/ok".equals(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            TestPage page = TestPage.open("gmu://web");
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
            JSONObject ok = await(page, "fetchURL", "{\"url\":\"" + base + "/ok\"}").json();
            assertEquals("text/plain", ok.getString("MIMEType"));
            assertEquals("hello", ok.getString("result"));
            Answer missing = await(page, "fetchURL", "{\"url\":\"" + base + "/missing\"}");
            assertEquals("10004", missing.errorNo());
            // The extra info ends with the server's status code after a colon.
            assertTrue(missing.error.getString("error_extinfo"), missing.error.getString("error_extinfo").endsWith(":404"));
            // An ftp url is rejected with 10002 through the same asynchronous answer, while a
            // missing url is answered at once.
            assertEquals("10002", await(page, "fetchURL", "{\"url\":\"ftp://files/a\"}").errorNo());
            assertEquals("10001", call(page, "fetchURL", "{}").errorNo());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void imageActionOffersToSaveAValidImage() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 on one line. Line breaks would land raw inside the JSON string
        // literal.
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        assertNull(await(page, "imageAction", "{\"image\":\"" + image + "\"}").error);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sheet.isShowing());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).setNextDatabaseIdForInserts(0); // the next insert is row 1
        // The stream is registered for that row's uri, so the bytes the save writes land in saved.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // The first item of the sheet saves the image.
        shadowOf(sheet).clickOnItem(0);
        assertTrue(saved.size() > 0);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());

        // Data that does not decode to an image answers 10004.
        assertEquals("10004", await(page, "imageAction", "{\"image\":\"a\"}").errorNo());
        assertEquals("10001", call(page, "imageAction", "{}").errorNo());
    }

    @Test
    public void badgeShowsAndHidesTheRedPointOnItsTab() throws Exception {
        TestPage page = tabs();
        View tab = page.activity.getmLayout().getFooter().getChildAt(1);
        call(page, "badge", "{\"badgeId\":\"msg_1\",\"type\":\"show\"}");
        // Showing stores the badge id under showbadge1, and hiding stores it with a "hiden"
        // prefix.
        assertEquals("msg_1", AppConfig.getRuntimeConfig("showbadge1"));
        TextView dot = (TextView) tab.findViewWithTag("badge");
        // The red point has no text, unlike a numbered badge.
        assertEquals("", dot.getText().toString());
        assertEquals(View.VISIBLE, dot.getVisibility());
        call(page, "badge", "{\"badgeId\":\"msg_1\",\"type\":\"hide\"}");
        assertEquals("hidenmsg_1", AppConfig.getRuntimeConfig("showbadge1"));
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void sendContentBroadcastSendsThePagesActionAndContent() {
        TestPage page = TestPage.open("gmu://web");
        assertNull(call(page, "sendContentBroadcast", "{\"action\":\"com.example.NEWS\",\"content\":\"hi\"}").error);
        List<Intent> sent = shadowOf(page.activity.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, since others may have been sent before it.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.NEWS", last.getAction());
        assertEquals("hi", last.getStringExtra("content"));
    }

    @Test
    public void showBackButtonShowsItInTheHeader() {
        TestPage page = TestPage.open("gmu://web");
        TextView back = page.activity.getHeader().getBackBtn();
        // Hidden first so the assertion proves that the call made it visible.
        back.setVisibility(View.GONE);
        call(page, "showBackButtonOnCurrentActivity", "{}");
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void performanceInfoAnswersThePagesLastLoad() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        String url = "file:///android_asset/www/index.html";
        shadowOf(page.webView()).getWebViewClient().onPageStarted(page.webView(), url, null);
        // The 5 ms pause makes loadTime at least 5, since loadTime is finish minus start.
        Thread.sleep(5);
        shadowOf(page.webView()).getWebViewClient().onPageFinished(page.webView(), url);
        JSONObject info = result(page, "getPerformanceInfo", "{}");
        assertEquals(url, info.getString("url"));
        assertEquals(info.getLong("finishTime") - info.getLong("startTime"), info.getLong("loadTime"));
        assertTrue(info.getLong("loadTime") >= 5);
    }

    @Test
    public void languagesReloadTheGmuFilesOfThatLanguage() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        GMUActivityTest.writeGmu("web", "{\"page\":\"changed\"}");
        assertNull(call(page, "setMutipleLanguages", "{\"language\":\"default\"}").error);
        // After the reload, "web" holds its default config again, not the one written above.
        assertEquals("com.wellebex.webgmu.WebGMUFragment", GmuManager.getInstance().loadGmuConfig("web").getString("page"));
        assertEquals("10004", call(page, "setMutipleLanguages", "{\"language\":\"en\"}").errorNo());
        assertEquals("10002", call(page, "setMutipleLanguages", "{\"language\":\"fr\"}").errorNo());
        Answer missing = call(page, "setMutipleLanguages", "{}");
        assertEquals("10001", missing.errorNo());
        // The extra info names the missing parameter in brackets.
        assertTrue(missing.error.getString("error_extinfo").endsWith("[language]"));
    }

    @Test
    public void locationStatusFollowsTheLocationMode() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        ContentResolver resolver = page.activity.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // LOCATION_MODE_OFF answers 2, and LOCATION_MODE_HIGH_ACCURACY answers 3.
        assertEquals(2, result(page, "getLocationStatus", "{}").getInt("authorizationStatus"));
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(3, result(page, "getLocationStatus", "{}").getInt("authorizationStatus"));
    }

    /**
     * Creates data/<widgetID> in the sandbox with an index.html of the given number of zero bytes,
     * and returns the directory.
     */
    private static File widget(String widgetID, int bytes) throws IOException {
        File dir = GmuUtils.getSandBoxFile("data/" + widgetID);
        GmuUtils.writeStreamToFile(new ByteArrayInputStream(new byte[bytes]), new File(dir, "index.html"));
        return dir;
    }

    @Test
    public void clearWidgetDeletesTheWidgetsResources() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        // A second widget shows that only the named one is removed.
        File kept = widget("w2", 1);
        File cleared = widget("w1", 1);
        assertNull(call(page, "clearWidget", "{\"widgetID\":\"w1\"}").error);
        assertFalse(cleared.exists());
        assertTrue(kept.exists());
        assertEquals("10002", call(page, "clearWidget", "{\"widgetID\":\" \"}").errorNo());
        assertEquals("10001", call(page, "clearWidget", "{}").errorNo());
    }

    @Test
    public void maxCacheSizeDropsTheLeastRecentlyUpdatedWidgets() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        // 600 KiB each, 1200 KiB together. With a limit of 1, only old is dropped.
        File old = widget("old", 600 * 1024);
        File recent = widget("recent", 600 * 1024);
        WebResourceSpaceManager.getInstance().updateWidgeIDAccessTime("old");
        // The pause gives the two widgets different access times, so old is the least recently
        // updated.
        Thread.sleep(5);
        WebResourceSpaceManager.getInstance().updateWidgeIDAccessTime("recent");
        assertNull(call(page, "setMaxCacheSize", "{\"maxCacheSize\":1}").error);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // A negative size counts as missing (10001), not as invalid.
        assertEquals("10001", call(page, "setMaxCacheSize", "{\"maxCacheSize\":-1}").errorNo());
        assertEquals("10001", call(page, "setMaxCacheSize", "{}").errorNo());
    }
}
