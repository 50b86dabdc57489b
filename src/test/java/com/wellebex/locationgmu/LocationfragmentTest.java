package com.wellebex.locationgmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RadioButton;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.PageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationfragmentTest {

    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private Application app;
    private GMUActivity activity;
    private Locationfragment page;
    private BaiduMap map;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Added before any page opens, so getDefaultSensor finds an orientation sensor for the
        // page to listen to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** Opens gmu://location as the app does and returns its map. */
    private BaiduMap open() {
        // 0 means openGmu succeeded. It only starts an intent, which is then built into a
        // GMUActivity by hand.
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://location"));
        Intent started = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(GMUActivity.class, started).setup().get();
        // The page attaches from posted work and is current only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        page = (Locationfragment) PageManager.getInstance().getCurrentPage();
        map = ((TextureMapView) page.findViewById(R.id.mtexturemap)).getMap();
        return map;
    }

    private void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The clock moves one second before each fix is stamped, so successive fixes carry
        // distinct, increasing times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerPermissions(int coarse, int fine) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The page asks for coarse, then fine, in one request.
        assertArrayEquals(new String[]{COARSE, FINE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{coarse, fine});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    private void orientation(float azimuth) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{azimuth, 0, 0}).build());
    }

    @Test
    public void openingShowsTheMapAndTheButtonsSwitchItsMode() {
        open();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(LocationMode.NORMAL, map.getLocationConfiguration().locationMode);
        assertTrue(((RadioButton) page.findViewById(R.id.buttonNom)).isChecked());

        click(R.id.buttonFoll);
        assertEquals(LocationMode.FOLLOWING, map.getLocationConfiguration().locationMode);
        assertTrue(((RadioButton) page.findViewById(R.id.buttonFoll)).isChecked());
        assertFalse(((RadioButton) page.findViewById(R.id.buttonNom)).isChecked());
        assertEquals(0f, map.getMapStatus().overlook, 0f);
        click(R.id.buttonCpmpass);
        assertEquals(LocationMode.COMPASS, map.getLocationConfiguration().locationMode);
        click(R.id.buttonNom);
        assertEquals(LocationMode.NORMAL, map.getLocationConfiguration().locationMode);
    }

    @Test
    public void grantedPermissionStartsLocatingAndTheFirstFixCentresTheMap() {
        open();
        fix(30.1, 120.2, 5);
        // A fix before any permission answer reaches no location data.
        assertNull(map.getLocationData());

        // The app permissions must be granted as well as the request answered before fixes arrive.
        shadowOf(app).grantPermissions(COARSE, FINE);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        fix(30.1, 120.2, 5);
        MapStatus status = map.getMapStatus();
        assertEquals(30.1, status.target.latitude, 0);
        assertEquals(120.2, status.target.longitude, 0);
        // The first fix centres the map on itself at zoom 18.
        assertEquals(18f, status.zoom, 0);
        assertEquals(5f, map.getLocationData().accuracy, 0);

        click(R.id.buttonFoll);
        fix(30.3, 120.4, 8);
        MyLocationData moved = map.getLocationData();
        assertEquals(30.3, moved.latitude, 0);
        assertEquals(120.4, moved.longitude, 0);
        // Later fixes move the marker but leave the centre and zoom of the first fix.
        assertEquals(30.1, map.getMapStatus().target.latitude, 0);
        assertEquals(18f, map.getMapStatus().zoom, 0);
    }

    @Test
    public void theOrientationSensorTurnsTheMarkerAtTheLastFix() {
        shadowOf(app).grantPermissions(COARSE, FINE);
        open();
        // With permissions already held, opening makes no request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        orientation(45.7f);
        // 45.7 shows as 45: the direction is cut to whole degrees, not rounded. With no fix yet,
        // the position stays 0.
        assertEquals(45f, map.getLocationData().direction, 0);
        assertEquals(0.0, map.getLocationData().latitude, 0);

        fix(30.1, 120.2, 5);
        assertEquals(45f, map.getLocationData().direction, 0);
        MyLocationData before = map.getLocationData();
        orientation(46.5f);
        // At 46.5 the same data object is kept; at 90 new data replaces it at the last fix's
        // position.
        assertSame(before, map.getLocationData());
        orientation(90f);
        assertEquals(90f, map.getLocationData().direction, 0);
        assertEquals(30.1, map.getLocationData().latitude, 0);
    }

    @Test
    public void aRefusedPermissionSaysSoAndOnlyTheLocateButtonStartsLocating() {
        open();
        // Coarse granted but fine denied still counts as refused.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("获取定位权限失败！", ShadowToast.getTextOfLatestToast());
        fix(30.1, 120.2, 5);
        assertNull(map.getLocationData());

        shadowOf(app).grantPermissions(COARSE, FINE);
        // After a refusal only this button starts locating, and it needs the permissions granted
        // meanwhile.
        click(R.id.buttonLoca);
        fix(30.1, 120.2, 5);
        assertEquals(30.1, map.getLocationData().latitude, 0);
    }
}
