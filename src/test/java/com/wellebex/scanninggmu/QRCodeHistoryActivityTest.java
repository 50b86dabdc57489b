package com.wellebex.scanninggmu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.wellebex.gmubase.manager.GmuManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHistoryActivityTest {

    /**
     * Position 0 holds no code: the newest code is read at position 1, and the adapter count is
     * always two more than the number of codes.
     */
    private static String row(ListView list, int position) {
        return ((QRCodeResultActivity.ScanCodeCollect) list.getItemAtPosition(position)).value;
    }

    private static QRCodeHistoryActivity open() {
        return Robolectric.buildActivity(QRCodeHistoryActivity.class,
                new Intent().putExtra("bundle_key_gmu_config", GmuManager.getInstance().parseGmuConfig("gmu://barcode"))).setup().get();
    }

    /** Drags the list by dy pixels, one move per frame. */
    private static void drag(ListView list, float dy) {
        // Every event shares one timestamp; only the y position changes between them.
        long now = SystemClock.uptimeMillis();
        // A pull down starts near the top (50 to 450) and a pull up starts lower (400 to 0), so
        // both stay on the list.
        float y = dy > 0 ? 50 : 400;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Four moves of dy/4 (100 px for dy = 400), each followed by a 20 ms frame, so the list
        // sees a gradual drag.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y + dy * i / 4, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void listsCodesNewestFirstOpensAndDeletesThemAndPagesByTen() {
        // a finger on the screen, not a keyboard, moves this list
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ScanningGMUActivity.DBHelper db = ScanningGMUActivity.DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // A fresh database has no rows, so the empty view shows.
        assertEquals(View.VISIBLE, open().findViewById(R.id.empty).getVisibility());
        db.insertData("code0", 1, "");
        assertEquals(View.GONE, open().findViewById(R.id.empty).getVisibility());
        for (int i = 1; i <= 20; i++) {
            db.insertData("code" + i, 1, "");
        }
        QRCodeHistoryActivity history = open();
        ListView list = history.findViewById(R.id.refresh_list);
        // Codes 0 to 20 make 21 rows, listed newest first, so code20 is at the top.
        assertEquals("code20", row(list, 1));

        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("code20", shadowOf(history).getNextStartedActivity().getStringExtra("scan_bar_code_result"));

        list.getChildAt(1).findViewById(R.id.CanDeleteRefreshLvSwipeItemTrashLL).performClick();
        assertEquals("code19", row(list, 1));
        // 21 codes minus the deleted one leaves 20.
        assertEquals(20, list.getAdapter().getCount() - 2);

        // After a pull from the top, ten codes remain and code9 comes first.
        drag(list, 400);
        assertEquals("code9", row(list, 1));
        assertEquals(10, list.getAdapter().getCount() - 2);
        // The list is moved to its last row first, so the upward pull starts at the end.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        drag(list, -400);
        assertEquals("code19", row(list, 1));
    }
}
