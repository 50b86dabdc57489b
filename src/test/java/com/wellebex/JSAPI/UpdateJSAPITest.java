package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.EncodingUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.download.CustomUpdateDialogActivity;
import com.wellebex.servicegmu.download.DownloadProgressDialog;
import com.wellebex.servicegmu.download.ProgressDialogActivity;
import com.wellebex.servicegmu.download.UpdateDialogActivity;
import com.wellebex.stubserver.GatewayStandIn;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Exercises the update bridge calls against a local GatewayStandIn and Robolectric's
 * DownloadManager shadow, so no real network or download happens.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJSAPITest {

    /**
     * The .apk URL is downloaded; upgradeStartWithAPageUrlOpensTheBrowserAndEndsTheApp uses an
     * .html URL, which opens the browser instead.
     */
    private static final String APK = "https://downloads.example/app-9.9.9.apk";

    private GatewayStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = GatewayStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkAppVersionAnswersTheNewVersionAndSendsTheGrayReleaseTags() throws Exception {
        // Without this the version check has no deploy gateway to ask; compare the licence-only
        // test below.
        server.pointAppHere();
        server.serve("/build/version", "{\"err_no\":0,\"data\":{\"curVersion\":\"9.9.9\",\"versionDesc\":\"fixes\","
                + "\"upgradeMode\":3,\"notifyDay\":3,\"url\":\"https://h.example/upgrade.html\",\"sourceUrl\":\"" + APK + "\"}}");
        TestPage page = TestPage.open("gmu://web");
        // Tags a and b are added and a is removed, so the first version request must carry only
        // {"b":"2"}.
        assertNull(page.call("grayRelease", "addTags", "{\"tags\":{\"a\":\"1\",\"b\":\"2\"}}").error);
        assertNull(page.call("grayRelease", "removeTags", "{\"keys\":[\"a\"]}").error);

        // upgradeMode 3 comes back as isFocus true, and the number notifyDay 3 comes back as the
        // string "3".
        JSONObject answer = await(page, "checkAppVersion").json();
        assertEquals("9.9.9", answer.getString("version"));
        assertEquals("fixes", answer.getString("desc"));
        assertEquals(APK, answer.getString("url"));
        assertTrue(answer.getBoolean("isFocus"));
        assertEquals("3", answer.getString("notifyDay"));
        assertEquals("{\"b\":\"2\"}", versionRequest(0).getJSONObject("customTag").toString());

        // After clearTags the request still carries customTag, as an empty object; getJSONObject
        // would throw if it were missing.
        assertNull(page.call("grayRelease", "clearTags", "{}").error);
        await(page, "checkAppVersion");
        assertEquals(0, versionRequest(1).getJSONObject("customTag").length());
        assertEquals("android", versionRequest(1).getString("platform"));
    }

    @Test
    public void checkAppVersionWithNoNewVersionAnswersAnEmptyObject() throws Exception {
        server.pointAppHere();
        server.serve("/build/version", "{\"err_no\":0,\"data\":{}}");
        // An empty data object means there is no newer version: the page gets an empty object, not
        // an error.
        TestPage.Answer answer = await(TestPage.open("gmu://web"), "checkAppVersion");
        assertNull(answer.error);
        assertEquals(0, answer.json().length());
    }

    @Test
    public void withoutALicenceTheVersionCheckIsRefusedAndThePageGetsAnEmptyObject() throws Exception {
        // only the licence servers are known: without a licence no config, so no deploy gateway to ask
        SharedPreferencesManager.setPreferenceValue("light_authgw_server", server.url());
        SharedPreferencesManager.setPreferenceValue("light_configgw_server", server.url());
        TestPage.Answer answer = await(TestPage.open("gmu://web"), "checkAppVersion");
        assertNull(answer.error);
        assertEquals(0, answer.json().length());
        // Only the licence config servers may be asked; a /build/version request here would fail
        // the loop below.
        assertFalse(server.requests().isEmpty());
        for (GatewayStandIn.Request request : server.requests()) {
            assertTrue(request.path(), request.path().startsWith("/ltapp/config/v1/"));
        }
    }

    @Test
    public void showUpgradeDialogOpensTheUpdatePromptOrTellsOnUpgradeFailThatTheVersionIsCurrent() throws Exception {
        // onUpgradeFail is registered on a separate page, so the failure is delivered to that
        // listener and not to the caller.
        TestPage listener = TestPage.open("gmu://web");
        listener.call("update", "onUpgradeFail", "{}");
        TestPage page = TestPage.open("gmu://web");

        // 1.0.0 is not newer than the installed version: the call answers an empty object, the
        // listener gets 10003 and stays registered (keep), and no dialog starts.
        assertEquals(0, page.call("update", "showUpgradeDialog", "{\"version\":\"1.0.0\",\"desc\":\"d\",\"url\":\"" + APK + "\"}").json().length());
        assertEquals("10003", listener.last().json().getString("code"));
        assertTrue(listener.last().keep);
        assertNull(shadowOf(app).getNextStartedActivity());

        assertNull(page.call("update", "showUpgradeDialog", "{\"version\":\"9.9.9\",\"desc\":\"fixes\",\"url\":\"" + APK + "\"}").error);
        UpdateDialogActivity dialog = startNext(UpdateDialogActivity.class).get();
        assertEquals("发现新版本", text(dialog, com.wellebex.servicegmu.R.id.txt_title));
        assertEquals("更新介绍：\nfixes", text(dialog, com.wellebex.servicegmu.R.id.txt_msg));
        assertEquals("立即更新", text(dialog, com.wellebex.servicegmu.R.id.doUpdate));
        assertEquals("暂不更新", text(dialog, com.wellebex.servicegmu.R.id.ignoreUpdate));
        // A non-forced prompt records updateType "no-force"; the forced test below expects
        // "force".
        assertEquals("no-force", SharedPreferencesManager.getStringPreferenceSaveValue("updateType"));
        // Ignoring only closes the prompt; nothing is started, so no download begins.
        dialog.findViewById(com.wellebex.servicegmu.R.id.ignoreUpdate).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateCanOnlyBeAcceptedAndThenDownloadsTheApk() throws Exception {
        // With the permission granted, accepting enqueues the download at once instead of asking
        // for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestPage page = TestPage.open("gmu://web");
        page.call("update", "showUpgradeDialog", "{\"version\":\"9.9.9\",\"desc\":\"fixes\",\"url\":\"" + APK + "\",\"isFocus\":true}");
        ActivityController<UpdateDialogActivity> controller = startNext(UpdateDialogActivity.class);
        UpdateDialogActivity dialog = controller.get();
        assertEquals("当前版本过低", text(dialog, com.wellebex.servicegmu.R.id.txt_title));
        assertEquals(View.INVISIBLE, dialog.findViewById(com.wellebex.servicegmu.R.id.ignoreUpdate).getVisibility());
        // A forced prompt cannot be dismissed with back; accepting is the only way out.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        assertEquals("force", SharedPreferencesManager.getStringPreferenceSaveValue("updateType"));

        dialog.findViewById(com.wellebex.servicegmu.R.id.doUpdate).performClick();
        assertTrue(dialog.isFinishing());
        // Robolectric numbers downloads from 0, so this first request is id 0 and the progress
        // page gets downloadId 0.
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(APK), shadowOf(request).getUri());
        // The download title is the MD5 of the URL plus ".apk".
        assertEquals(EncodingUtil.md5(APK) + ".apk", shadowOf(request).getTitle().toString());
        assertEquals(0, startNext(ProgressDialogActivity.class).get().getIntent().getLongExtra("downloadId", -1));
    }

    @Test
    public void theLocalUpgradePageShowsInsteadAndUpgradeCancelClosesIt() throws Exception {
        // When this file exists, showUpgradeDialog opens CustomUpdateDialogActivity with this page
        // instead of the built-in prompt.
        File html = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html");
        html.getParentFile().mkdirs();
        Files.write(html.toPath(), "<html><body>upgrade</body></html>".getBytes("UTF-8"));
        TestPage page = TestPage.open("gmu://web");
        page.call("update", "showUpgradeDialog", "{\"version\":\"9.9.9\",\"desc\":\"fixes & speed\",\"url\":\"" + APK + "\",\"isFocus\":true}");
        CustomUpdateDialogActivity custom = startNext(CustomUpdateDialogActivity.class).get();
        assertEquals("9.9.9", custom.getIntent().getStringExtra("version"));
        ViewGroup content = custom.findViewById(android.R.id.content);
        // The upgrade WebView is the last child of the content view; desc reaches it as a query
        // parameter of the base URL, so "fixes & speed" must survive encoding.
        WebView shown = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("fixes & speed", Uri.parse(shadowOf(shown).getLastLoadDataWithBaseURL().baseUrl).getQueryParameter("desc"));
        assertEquals(APK, custom.getIntent().getStringExtra("url"));
        assertTrue(custom.getIntent().getBooleanExtra("isFocus", false));
        // Back does not close the custom page; only upgradeCancel from the web page does.
        custom.onBackPressed();
        assertFalse(custom.isFinishing());

        assertNull(page.call("update", "upgradeCancel", "{}").error);
        assertTrue(custom.isFinishing());
    }

    @Test
    public void upgradeStartDownloadsTheApkReportsProgressAndInstallsItWhenDone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Keeps id 0 taken, so the APK download gets id 1, which the progress page accepts.
        firstDownloadIdIsOne();
        TestPage page = TestPage.open("gmu://web");
        // Callback ids count from cb1 in registration order, so onUpgradeProgress is cb1 here.
        page.call("update", "onUpgradeProgress", "{}");
        page.call("update", "onUpgradeFail", "{}");
        assertNull(page.call("update", "upgradeStart", "{\"url\":\"" + APK + "\"}").error);

        DownloadManager.Request request = downloads().getRequest(1);
        assertEquals(Uri.parse(APK), shadowOf(request).getUri());
        ProgressDialogActivity progressPage = startNext(ProgressDialogActivity.class).get();
        // 400 of 1000 bytes is reported as {"progress":40}.
        running(request, 400, 1000);
        assertEquals("{\"progress\":40}", page.last().json().toString());
        assertEquals("cb1", page.last().callbackId);
        assertTrue(page.last().keep);
        // (the page reads the sizes with getInt, which Robolectric's download cursor answers with 0)
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progressPage.isFinishing());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle(500);
        assertEquals("{\"progress\":100}", page.last().json().toString());
        // A completion broadcast for another id (7) must be ignored; only id 1 starts the
        // installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle(0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is opened with DownloadManager's own URI for the file and the APK MIME
        // type.
        assertEquals(downloadManager().getUriForDownloadedFile(1), install.getData());
    }

    @Test
    public void aFailedDownloadReachesOnUpgradeFailAndUpgradeAbortRemovesTheDownload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        firstDownloadIdIsOne();
        TestPage page = TestPage.open("gmu://web");
        page.call("update", "onUpgradeFail", "{}");
        page.call("update", "upgradeStart", "{\"url\":\"" + APK + "\"}");
        ProgressDialogActivity progressPage = startNext(ProgressDialogActivity.class).get();
        // A failed status reaches onUpgradeFail (cb1) as 10004, shows a toast and closes the
        // progress page.
        shadowOf(downloads().getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        idle(500);
        assertEquals("cb1", page.last().callbackId);
        assertEquals("10004", page.last().json().getString("code"));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(progressPage.isFinishing());

        // upgradeAbort removes download 1; the placeholder id 0 remains, hence a count of 1.
        assertNull(page.call("update", "upgradeAbort", "{}").error);
        assertEquals(1, downloads().getRequestCount());
        assertNull(downloads().getRequest(1));
        idle(100);
        assertTrue(progressPage.isFinishing());
    }

    @Test
    public void withoutTheStoragePermissionUpgradeStartFailsOnUpgradeFail() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        page.call("update", "onUpgradeFail", "{}");
        page.call("update", "upgradeStart", "{\"url\":\"" + APK + "\"}");
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Denying the permission ends in 10004 to onUpgradeFail, and nothing is enqueued.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
        assertEquals("cb1", page.last().callbackId);
        assertEquals("10004", page.last().json().getString("code"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void upgradeStartWithAPageUrlOpensTheBrowserAndEndsTheApp() {
        TestPage page = TestPage.open("gmu://web");
        // Turns System.exit into an exception so the JVM survives; every other permission check
        // passes.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        };
        System.setSecurityManager(noExit);
        try {
            // the exit that ends the app comes back to the bridge as an internal error
            assertEquals("10004", page.call("update", "upgradeStart", "{\"url\":\"https://h.example/upgrade.html\"}").errorNo());
        } finally {
            // Removed in finally so later tests run without it even if the assertion fails.
            System.setSecurityManager(null);
        }
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://h.example/upgrade.html"), browser.getData());
        // A page URL only opens the browser; it never enqueues a download.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void theUpgradeCallsCheckTheirParameters() {
        TestPage page = TestPage.open("gmu://web");
        // A missing parameter answers 10001 and a wrong type 10002; a numeric version counts as a
        // wrong type.
        assertEquals("10001", page.call("update", "showUpgradeDialog", "{\"desc\":\"d\",\"url\":\"u\"}").errorNo());
        assertEquals("10002", page.call("update", "showUpgradeDialog", "{\"version\":1,\"desc\":\"d\",\"url\":\"u\"}").errorNo());
        assertEquals("10001", page.call("update", "showUpgradeDialog", "{\"version\":\"1\",\"url\":\"u\"}").errorNo());
        assertEquals("10002", page.call("update", "showUpgradeDialog", "{\"version\":\"1\",\"desc\":\"d\",\"url\":[]}").errorNo());
        assertEquals("10001", page.call("update", "upgradeStart", "{}").errorNo());
        assertEquals("10002", page.call("update", "upgradeStart", "{\"url\":2}").errorNo());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Calls update.action with no arguments and waits for the page's answer to that call. */
    private static TestPage.Answer await(TestPage page, String action) throws InterruptedException {
        TestPage.Answer before = page.call("update", action, "{}");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            TestPage.Answer answer = page.last();
            // The answer counts only when its callback id differs from the one call() returned,
            // which may be null.
            if (answer != null && (before == null || !answer.callbackId.equals(before.callbackId))) {
                return answer;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + action);
    }

    /** The body of the n-th version request the deploy gateway got. */
    private JSONObject versionRequest(int n) throws Exception {
        int seen = 0;
        for (GatewayStandIn.Request request : server.requests()) {
            // seen counts only /build/version requests, so n is 0-based among those.
            if (request.path().equals("/build/version") && seen++ == n) {
                return new JSONObject(request.bodyText());
            }
        }
        throw new AssertionError("no version request " + n);
    }

    private <T extends android.app.Activity> ActivityController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // Checks the class of the started activity, then builds it from that same intent so its
        // extras carry over.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(downloadManager());
    }

    /** Robolectric's DownloadManager numbers downloads from 0, a device's from 1 (0 means "none" to the progress page). */
    private void firstDownloadIdIsOne() {
        // This placeholder takes id 0.
        downloadManager().enqueue(new DownloadManager.Request(Uri.parse("https://downloads.example/other")));
    }

    /**
     * Sets the shadow request's status and sizes, then runs 500 ms of main-looper time so the
     * change gets reported.
     */
    private static void running(DownloadManager.Request request, long soFar, long total) {
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(soFar);
        shadowOf(request).setTotalSize(total);
        idle(500);
    }

    /**
     * idleFor runs tasks due within the window; the second idle runs whatever those tasks posted
     * for now. idle(0) just drains.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
