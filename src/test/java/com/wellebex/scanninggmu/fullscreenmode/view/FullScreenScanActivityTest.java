package com.wellebex.scanninggmu.fullscreenmode.view;

import static com.wellebex.scanninggmu.ScanTestSupport.await;
import static com.wellebex.scanninggmu.ScanTestSupport.camera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.ScanTestSupport;
import com.wellebex.scanninggmu.fullscreenmode.HLFullScreenScanningViewController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenScanActivityTest {

    /**
     * Filled by the static callback that setUp installs. JUnit makes a new list for each test.
     */
    private final List<String> results = new ArrayList<>();
    private Activity from;
    private Sensor light;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front. The permission test revokes the camera one
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera 0 is given back-facing info for the scanner to find.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A light sensor is registered so the torch test can send readings to the scanner's
        // listener.
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        from = Robolectric.buildActivity(GMUActivity.class).setup().get();
        shadowOf(from).clearNextStartedActivities();
        FullScreenScanActivity.setScanningResultCallback(results::add);
    }

    private FullScreenScanActivity scanner() {
        // The surface is reported only after setup, because the scanner's views exist only from
        // then on.
        FullScreenScanActivity scanner = Robolectric.buildActivity(FullScreenScanActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ScanTestSupport.surfaceCreated((SurfaceView) scanner.findViewById(R.id.preview_view));
        return scanner;
    }

    private static Camera camera(Activity scanner) throws Exception {
        // In full-screen mode the camera manager belongs to ScanSurfaceView.
        return ScanTestSupport.camera(((ScanSurfaceView) scanner.findViewById(R.id.scan_surface_view)).getCameraManager());
    }

    @Test
    public void hostOptionsReachTheScreenAndACameraCodeGoesToTheCallback() throws Exception {
        HLFullScreenScanningViewController host = HLFullScreenScanningViewController.getInstance();
        // Full screen, the tip and the photo button are set on the host before startScan, and the
        // screen then shows them.
        host.setFullScreen(true);
        host.setScanTip("对准二维码");
        host.setShowPhotoButton(false);
        host.startScan(from);
        FullScreenScanActivity scanner = scanner();
        assertEquals("对准二维码", ((TextView) scanner.findViewById(R.id.txt_scan_tip)).getText().toString());
        assertEquals(View.GONE, scanner.findViewById(R.id.btn_photo).getVisibility());

        Camera camera = camera(scanner);
        byte[] code = ScanTestSupport.frame("full screen");
        await(() -> {
            shadowOf(camera).invokePreviewCallback(code);
            return !results.isEmpty();
        });
        assertEquals("[full screen]", results.toString());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void severalCodesAreMarkedAndTheTappedOneIsTaken() throws Exception {
        // The key "mutliCodeTips" is spelt as the screen reads it. Its value is shown when several
        // codes are found.
        GmuManager.getInstance().openGmu(from, "gmu://fullscreenbarcode", new JSONObject().put("mutliCodeTips", "点一个"), null);
        FullScreenScanActivity scanner = scanner();
        Camera camera = camera(scanner);
        // Two codes side by side in one frame.
        byte[] codes = ScanTestSupport.frame("left", "right");
        View points = scanner.findViewById(R.id.result_point_view);
        ViewGroup marks = scanner.findViewById(R.id.fl_result_point_root);
        await(() -> {
            shadowOf(camera).invokePreviewCallback(codes);
            // The result point view turns visible when several codes are marked.
            return points.getVisibility() == View.VISIBLE;
        });
        // One tappable mark for each code.
        assertEquals(2, marks.getChildCount());
        assertEquals("点一个", ((TextView) scanner.findViewById(R.id.scan_result_tip)).getText().toString());
        // The action menu is hidden while the marks are shown.
        assertEquals(View.GONE, scanner.findViewById(R.id.action_menu_view).getVisibility());

        // back leaves the marks and scans again
        scanner.onBackPressed();
        assertEquals(View.INVISIBLE, points.getVisibility());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.action_menu_view).getVisibility());
        await(() -> {
            shadowOf(camera).invokePreviewCallback(codes);
            return points.getVisibility() == View.VISIBLE;
        });
        // Either text is accepted, because the order of the marks is not pinned to their order in
        // the frame.
        marks.getChildAt(1).performClick();
        await(() -> !results.isEmpty());
        assertTrue(results.toString(), results.get(0).equals("left") || results.get(0).equals("right"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theTorchFollowsTheLightSensorAndItsButtonAndBackLeaves() throws Exception {
        GmuManager.getInstance().openGmu(from, "gmu://fullscreenbarcode");
        FullScreenScanActivity scanner = scanner();
        View torch = scanner.findViewById(R.id.btn_scan_light);
        SensorManager sensors = (SensorManager) scanner.getSystemService(Context.SENSOR_SERVICE);
        // A dim reading of 5 shows the torch button.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{5f}).build());
        assertEquals(View.VISIBLE, torch.getVisibility());

        torch.performClick();
        // Tapping turns the torch on and changes the button label.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scanner).getParameters().getFlashMode());
        assertEquals("轻触关闭", ((TextView) scanner.findViewById(R.id.tv_scan_light)).getText().toString());
        // While the torch is on, a bright reading of 500 leaves the button visible, so it can be
        // turned off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{500f}).build());
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        // Once the torch is off in bright light, the button hides.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(scanner).getParameters().getFlashMode());
        assertEquals(View.INVISIBLE, torch.getVisibility());

        scanner.findViewById(R.id.img_back).performClick();
        assertTrue(scanner.isFinishing());
        // Leaving with back never calls the callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void anAlbumImageIsDecoded() throws Exception {
        GmuManager.getInstance().openGmu(from, "gmu://fullscreenbarcode");
        FullScreenScanActivity scanner = scanner();
        scanner.findViewById(R.id.btn_photo).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();

        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ScanTestSupport.png(null))));
        // An image with no code gives a toast, and the screen stays open for another try.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("未发现二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ScanTestSupport.png("from the album"))));
        await(() -> !results.isEmpty());
        assertEquals("[from the album]", results.toString());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aCancelledCameraPermissionRequestClosesTheScreen() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        GmuManager.getInstance().openGmu(from, "gmu://fullscreenbarcode");
        FullScreenScanActivity scanner = scanner();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // Empty permission and result arrays stand for a cancelled request, which closes the
        // screen.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(scanner.isFinishing());
    }
}
