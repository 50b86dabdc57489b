package com.wellebex.scanninggmu;

import static com.wellebex.scanninggmu.ScanTestSupport.await;
import static com.wellebex.scanninggmu.ScanTestSupport.camera;
import static com.wellebex.scanninggmu.ScanTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.scanninggmu.fullscreenmode.HLFullScreenScanningViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanningGMUActivityTest {

    private Activity from;

    @Before
    public void setUp() {
        // The permission is granted before the scanner starts, so the scanner does not ask for it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the beep's sound file, as the media player would find it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The launching activity. Its started activities are cleared so that the next one is the
        // scanner.
        from = Robolectric.buildActivity(GMUActivity.class).setup().get();
        shadowOf(from).clearNextStartedActivities();
    }

    private ScanningGMUActivity scanner() {
        // Builds the scanner from the intent the host actually started.
        return Robolectric.buildActivity(ScanningGMUActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aCodeInACameraFrameGoesToTheCallbackAndTheHistory() throws Exception {
        List<String> results = new ArrayList<>();
        HLFullScreenScanningViewController host = HLFullScreenScanningViewController.getInstance();
        // Not full screen, so startScan opens ScanningGMUActivity instead of the full-screen
        // screen.
        host.setFullScreen(false);
        host.setScanningResultCallback(results::add);
        host.startScan(from);
        ScanningGMUActivity scanner = scanner();
        // The preview surface is reported before the camera is read from CameraManager.
        ScanTestSupport.surfaceCreated((SurfaceView) scanner.findViewById(R.id.scanninggmu_preview_view));

        Camera camera = camera(CameraManager.get());
        // A blank frame first, with no code in it.
        shadowOf(camera).invokePreviewCallback(frame());
        // frames keep coming: the blank one failed, the next asked for holds the code
        byte[] code = frame("https://example.com/?q=1");
        // The frame is fed again on every round, because each decode asks for one new frame.
        await(() -> {
            shadowOf(camera).invokePreviewCallback(code);
            return !results.isEmpty();
        });

        // The callback receives the text exactly once.
        assertEquals("[https://example.com/?q=1]", results.toString());
        assertTrue(scanner.isFinishing());
        Cursor rows = ScanningGMUActivity.DBHelper.getInstance(scanner).fetchAllData();
        assertTrue(rows.moveToFirst());
        // Column 1 holds the code. Column 2 is 1, like insertData's second argument in the history
        // test.
        assertEquals("https://example.com/?q=1", rows.getString(1));
        assertEquals(1, rows.getInt(2));
    }

    @Test
    public void anAlbumImageOpensTheResultScreenWithoutACallback() throws Exception {
        // The callback is static and is cleared here, so the decoded album code goes to the result
        // screen.
        ScanningGMUActivity.setScanningResultCallback(null);
        GmuManager.getInstance().openGmu(from, "gmu://barcode", null, null);
        ScanningGMUActivity scanner = scanner();
        // The header's right button opens the history.
        scanner.getHeader().getRightBtn1().performClick();
        assertEquals(QRCodeHistoryActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());

        // a picture without a code is offered for cropping
        scanner.findViewById(R.id.textalbum).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ScanTestSupport.png(null))));
        // Decoding happens off the main thread, so the test waits for the started activity.
        await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertEquals("com.android.camera.action.CROP", shadowOf(scanner).getNextStartedActivity().getAction());

        // The same pick intent is answered again, this time with a picture that holds a code.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ScanTestSupport.png("album code"))));
        await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent result = shadowOf(scanner).getNextStartedActivity();
        assertEquals(QRCodeResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("album code", result.getStringExtra("scan_bar_code_result"));
    }
}
