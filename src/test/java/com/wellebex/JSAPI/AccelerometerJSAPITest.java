package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerJSAPITest {

    @Test
    public void readingsFlowToSubscribersUntilStopped() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager device = shadowOf(sensors);
        // The sensor must exist before onChange is called, or no listener gets registered.
        device.addSensor(accelerometer);
        TestPage page = TestPage.open("gmu://web");

        TestPage.Answer subscribed = page.call("accelerometer", "onChange", "{}");
        // keep marks the callback as staying alive for later readings.
        assertTrue(subscribed.keep);
        String callbackId = subscribed.json().getString("callbackId");
        assertEquals(1, device.getListeners().size());

        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{10f, 0f, -10f}).build());
        // Readings reach the page only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        TestPage.Answer reading = page.last();
        // Values are reported divided by 10 with the sign flipped: 10 gives -1.0 and -10 gives
        // 1.0.
        assertEquals(-1.0, reading.json().getDouble("x"), 1e-6);
        assertEquals(1.0, reading.json().getDouble("z"), 1e-6);
        assertTrue(reading.keep);

        // An unknown callbackId is refused with 10003.
        assertEquals("10003", page.call("accelerometer", "offChange", "{\"callbackId\":\"nope\"}").errorNo());
        page.call("accelerometer", "offChange", "{\"callbackId\":\"" + callbackId + "\"}");
        page.call("accelerometer", "stop", "{}");
        // After offChange and stop, no listener is left on the sensor.
        assertTrue(device.getListeners().isEmpty());
    }
}
