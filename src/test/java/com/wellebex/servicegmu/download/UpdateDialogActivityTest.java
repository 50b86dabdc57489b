package com.wellebex.servicegmu.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.OnlineUpdateNotificationHelper;
import com.wellebex.servicegmu.R;
import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogActivityTest {

    @Test
    public void ignoringForSomeDaysKeepsTheTimeUntilWhichNotToAsk() {
        TestPage page = TestPage.open("gmu://web");
        final int[] ignored = {0};
        // 3 is the number of days shown in the check box text and added to the stored time.
        OnlineUpdateNotificationHelper.confirmDialog(page.activity, 3, "发现新版本", "更新介绍：\nfixes", "立即更新", null,
                "暂不更新", (dialog, which) -> ignored[0]++);
        // confirmDialog starts UpdateDialogActivity, and the intent it started is used to build
        // that activity.
        UpdateDialogActivity activity = Robolectric.buildActivity(UpdateDialogActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        CheckBox notAgain = activity.findViewById(R.id.cb_isShow);
        assertEquals(View.VISIBLE, notAgain.getVisibility());
        assertEquals("3天内不再提示", notAgain.getText().toString());

        notAgain.setChecked(true);
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.ignoreUpdate).performClick();
        long until = SharedPreferencesManager.getLongPreferenceSaveValue("live_notify_time");
        // With the box checked, live_notify_time holds the click time plus 3 days, or 259,200,000
        // ms. The two bounds bracket the click.
        assertTrue(until >= before + 3 * 24 * 3600 * 1000L && until <= System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        // Ignoring still runs the negative listener once and closes the dialog.
        assertEquals(1, ignored[0]);
        assertTrue(activity.isFinishing());
    }
}
