package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the Baidu location SDK's location fix, made from an Android Location.
 */
public class BDLocation {

    private final Location mLocation;

    BDLocation(Location location) {
        mLocation = location;
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    /**
     * @return accuracy radius in metres
     */
    public float getRadius() {
        return mLocation.getAccuracy();
    }
}
