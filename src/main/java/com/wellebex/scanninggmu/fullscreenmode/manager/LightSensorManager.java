package com.wellebex.scanninggmu.fullscreenmode.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.wellebex.scanninggmu.fullscreenmode.callback.LightSensorCallback;

/**
 * Listens to the light sensor (when the device has one) and reports dark or light.
 */
public class LightSensorManager implements SensorEventListener {

    /** Readings at or below this many lux count as dark */
    private static final float DARK_LUX = 45.0f;

    private static LightSensorManager instance;
    private SensorManager sensorManager;
    private LightSensorCallback lightSensorCallback;

    public static LightSensorManager getInstance() {
        if (instance == null) {
            instance = new LightSensorManager();
        }
        return instance;
    }

    public void setLightSensorCallback(LightSensorCallback callback) {
        lightSensorCallback = callback;
    }

    public void start(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Devices without a light sensor get no readings and so no callbacks.
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Nulling the manager makes a second stop() harmless.
            sensorManager = null;
        }
        // The callback is dropped too, so it must be set again after stop() before the next
        // start().
        lightSensorCallback = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (lightSensorCallback != null) {
            // values[0] of a light sensor event is the ambient light in lux.
            if (event.values[0] <= DARK_LUX) {
                lightSensorCallback.checkDark();
            } else {
                lightSensorCallback.checkLight();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
