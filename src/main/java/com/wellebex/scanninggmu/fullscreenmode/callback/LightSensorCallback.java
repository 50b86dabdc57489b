package com.wellebex.scanninggmu.fullscreenmode.callback;

/**
 * Ambient light readings: bright enough, or dark (the torch may help).
 */
public interface LightSensorCallback {

    /**
     * checkLight: reading above the dark threshold; checkDark: at or below it.
     */
    void checkLight();

    void checkDark();
}
