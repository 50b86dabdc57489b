package com.wellebex.frameworkgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HLAppTabBarManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.gmubase.widget.privacy.PrivacyManager;
import com.wellebex.gmubase.widget.privacy.PrivacyPageActivity;
import com.wellebex.hybrid.app.RecordingInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * Drives GMUActivity and the gmu managers through Robolectric; gmu configs are written into the
 * sandbox by writeGmu.
 */
@RunWith(RobolectricTestRunner.class)
public class GMUActivityTest {

    /** A tab page: shows the "text" input param. */
    public static class TextFragment extends PageBaseFragment {
        @Override
        protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getContext());
            // mInputParam holds the gmu's inputParams with the URL query applied over them, so
            // text=one replaces "default".
            text.setText(mInputParam.optString("text"));
            return text;
        }
    }

    public static void writeGmu(String name, String json) throws Exception {
        // Each gmu is read from sandbox "gmu/<name>.gmu"; "main" supplies the launcher's tabs.
        GmuUtils.writeStreamToFile(new ByteArrayInputStream(json.getBytes("UTF-8")), GmuUtils.getSandBoxFile("gmu/" + name + ".gmu"));
    }

    private static ActivityController<GMUActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN starts it as the launcher; the extra idle runs work posted during setup,
        // such as the tabs and the privacy prompt.
        ActivityController<GMUActivity> controller = Robolectric.buildActivity(GMUActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launcherShowsTheTabsOfTheMainGmuAndSwitchesThem() throws Exception {
        writeGmu("tab", "{\"page\":\"" + TextFragment.class.getName() + "\",\"inputParams\":{\"text\":\"default\"}}");
        writeGmu("main", "{\"menus\":[{\"url\":\"gmu://tab?text=one\",\"text\":\"One\"},{\"url\":\"gmu://tab?text=two\",\"text\":\"Two\"}]}");
        GMUActivity activity = launch().get();

        // Each entry in menus becomes a tab, and the first tab is shown.
        assertEquals(2, HLAppTabBarManager.getInstance().getCount());
        assertEquals("one", ((TextView) ((Fragment) PageManager.getInstance().getCurrentPage()).getView()).getText());
        // The footer child at index 1 is the second tab.
        activity.getmLayout().getFooter().getChildAt(1).performClick();
        PageBaseFragment second = (PageBaseFragment) PageManager.getInstance().getCurrentPage();
        assertEquals("two", ((TextView) second.getView()).getText());
        activity.switchTab(0);
        // Switching back hides the second page rather than removing it.
        assertTrue(second.isHidden());
        assertSame(activity, PageManager.getInstance().getCurrentActivity());
    }

    @Test
    public void backLeavesPagesInStackOrder() {
        GMUActivity first = launch().get();
        Activity second = Robolectric.buildActivity(PrivacyPageActivity.class, privacyIntent()).setup().get();
        // The newest activity becomes current, and back() finishes only that one.
        assertSame(second, PageManager.getInstance().getCurrentActivity());
        PageManager.getInstance().back();
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }

    private static Intent privacyIntent() {
        return new Intent().putExtra("bundle_key_gmu_config", GmuManager.getInstance().parseGmuConfig("gmu://privacy"));
    }

    @Test
    public void openGmuStartsItsPageWithConfigAndParams() throws Exception {
        Activity from = launch().get();
        shadowOf(from).clearNextStartedActivities();
        // openGmu answers 0 when it starts the page and -2 for an unknown gmu. Query values stay
        // strings while JSON params keep their type: {"a":"1","b":2}.
        assertEquals(0, GmuManager.getInstance().openGmu(from, "gmu://privacy?a=1", new JSONObject().put("b", 2), null));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PrivacyPageActivity.class.getName(), started.getComponent().getClassName());
        GmuConfig config = started.getParcelableExtra("bundle_key_gmu_config");
        assertEquals("1.0", config.getConfig().getString("version"));
        assertEquals("{\"a\":\"1\",\"b\":2}", started.getStringExtra("hl_key_argument"));

        assertEquals(-2, GmuManager.getInstance().openGmu(from, "gmu://nothing", null, null));
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void startPageTakesTheRestOnlyWhenItHoldsItsOwnQuery() throws Exception {
        // When startPage holds its own "?", the rest of the URL, including the "&" parts, belongs
        // to it; otherwise each "&" starts a new parameter.
        JSONObject shop = GmuManager.getInstance().parseGmuConfig("gmu://web?startPage=https://shop.example.org/items/42?color=red&a=&size").getInputParams();
        assertEquals("https://shop.example.org/items/42?color=red&a=&size", shop.getString("startPage"));
        JSONObject local = GmuManager.getInstance().parseGmuConfig("gmu://web?startPage=privacy.html&title=Second").getInputParams();
        assertEquals("privacy.html", local.getString("startPage"));
        assertEquals("Second", local.getString("title"));
    }

    @Test
    public void fragmentGmusOpenInTheFragmentWrapper() throws Exception {
        writeGmu("tab", "{\"page\":\"" + TextFragment.class.getName() + "\"}");
        Activity from = launch().get();
        shadowOf(from).clearNextStartedActivities();
        GmuManager.getInstance().openGmu(from, "gmu://tab?text=alone");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(GMUActivity.class.getName(), started.getComponent().getClassName());
        GMUActivity wrapper = Robolectric.buildActivity(GMUActivity.class, started).setup().get();
        assertEquals("alone", ((TextView) ((Fragment) PageManager.getInstance().getCurrentPage()).getView()).getText());
        // A single fragment gmu opens in GMUActivity with the tab footer hidden.
        assertEquals(View.GONE, wrapper.getmLayout().getFooter().getVisibility());
    }

    @Test
    public void privacyIsAskedOnceAcceptedAndExitsWhenDeclined() {
        GMUActivity activity = launch().get();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPageActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy page is started for a result with PRIVACY_RESULT.
        assertEquals(PrivacyManager.PRIVACY_RESULT, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The initializer reaches afterPrivacy only after acceptance.
        assertEquals(Arrays.asList("applicationCreate", "afterAssetsCopy"), RecordingInitializer.phases);
        shadowOf(activity).receiveResult(privacy, Activity.RESULT_OK, null);
        assertEquals("afterPrivacy", RecordingInitializer.phases.get(2));
        assertTrue(SharedPreferencesManager.getBooleanPreferenceSaveValue(PrivacyManager.PRIVACYFLAG));
        assertEquals("1.0", SharedPreferencesManager.getStringPreferenceSaveValue(PrivacyManager.PRIVACYVERSIONFLAG));
        // Once accepted with version 1.0, the next launch does not ask again.
        GMUActivity again = launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());

        // Clearing the flag asks again, and declining with PRIVACY_RESULT_EXITAPP finishes the
        // activity.
        SharedPreferencesManager.setPreferenceValue(PrivacyManager.PRIVACYFLAG, false);
        GMUActivity declined = launch().get();
        shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivity(), PrivacyManager.PRIVACY_RESULT_EXITAPP, null);
        assertTrue(declined.isFinishing());
    }

    @Test
    public void privacyPageAnswersWithItsButtons() {
        PrivacyPageActivity page = Robolectric.buildActivity(PrivacyPageActivity.class, privacyIntent()).setup().get();
        // Child 1 of the content's first child is the button row; its second button accepts.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) page.getmLayout().getContent().getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
