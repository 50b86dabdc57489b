package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.widget.SchemeActivity;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SystemJSAPITest {

    @Test
    public void intentsAndWindowSettingsOfThePage() {
        TestPage page = TestPage.open("gmu://web");
        assertNull(page.call("system", "openURL", "{\"url\":\"https://a.example/\"}").error);
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://a.example/", view.getDataString());
        assertNull(page.call("system", "settingPermission", "{}").error);
        assertEquals("package:com.wellebex.hybrid", shadowOf(page.activity).getNextStartedActivity().getDataString());

        WindowManager.LayoutParams window = page.activity.getWindow().getAttributes();
        assertNull(page.call("system", "setSoftInputMode", "{\"mode\":\"pan\"}").error);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, window.softInputMode);
        assertEquals("10002", page.call("system", "setSoftInputMode", "{\"mode\":\"up\"}").errorNo());

        assertNull(page.call("system", "openScreenSecure", "{}").error);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNull(page.call("system", "closeScreenSecure", "{}").error);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("10004", page.call("system", "appPreview", "{}").errorNo());
    }

    @Test
    public void aSchemeOpeningTheAppReachesThePageThatListens() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        assertTrue(page.call("system", "addSchemeListener", "{}").keep);
        Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.wellebex.hybrid://open?x=1")).putExtra("k", "v")).create();
        shadowOf(Looper.getMainLooper()).idle();
        TestPage.Answer event = page.last();
        assertTrue(event.keep);
        assertEquals("com.wellebex.hybrid://open?x=1", event.json().getString("url"));
        assertEquals("v", event.json().getJSONObject("extras").getString("k"));
    }

    @Test
    public void pushOpensTheContainerNowOrWhenTheAppComesBack() throws Exception {
        ActivityController<GMUActivity> main = Robolectric.buildActivity(GMUActivity.class).setup();
        TestPage page = TestPage.in(main.get());
        assertNull(page.call("system", "push", "{\"container\":\"web\",\"inputParams\":{\"startPage\":\"b.html\"}}").error);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("b.html", new JSONObject(started.getStringExtra("hl_key_argument")).getString("startPage"));
        assertEquals("10004", page.call("system", "push", "{\"container\":\"nothing\"}").errorNo());
        assertEquals("10002", page.call("system", "push", "{\"container\":1}").errorNo());

        main.pause().stop();
        page.call("system", "push", "{\"container\":\"web\"}");
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.start();
        assertEquals(GMUActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.last().error);
    }

    @Test
    public void permissionsAnswerGrantedDeniedOrRefusedForGood() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject checked = page.call("system", "checkPermission", "{\"permissionList\":[\"camera\",\"bluetooth\",\"microphone\"]}").json();
        assertEquals("{\"camera\":1,\"bluetooth\":1,\"microphone\":0}", checked.toString());

        page.call("system", "checkThenRequestPermission", "{\"permissionList\":[\"camera\",\"microphone\",\"contact_r\"],"
                + "\"toastTitleList\":[\"C\",\"M\",\"R\"],\"toastMessageList\":[\"c\",\"m\",\"r\"]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals("{\"camera\":1,\"microphone\":0,\"contact_r\":-1}", page.last().json().toString());
        assertEquals(-1, page.call("system", "checkPermission", "{\"permissionList\":[\"contact_r\"]}").json().getInt("contact_r"));

        assertEquals("10001", page.call("system", "checkPermission", "{}").errorNo());
        assertEquals("10002", page.call("system", "checkPermission", "{\"permissionList\":[\"sms\"]}").errorNo());
        assertEquals("10002", page.call("system", "checkThenRequestPermission", "{\"permissionList\":[\"camera\"],\"toastTitleList\":[]}").errorNo());
    }
}
