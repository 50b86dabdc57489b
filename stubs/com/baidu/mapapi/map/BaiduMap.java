package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's map controller (the real one drives a native renderer). It keeps the
 * state it is given: map type, map status (centre, zoom, overlook), the my-location layer's settings,
 * whether it is on, and the my-location data. Changes apply at once, without animation.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private int mMapType = MAP_TYPE_NORMAL;
    private MapStatus mMapStatus = new MapStatus(null, Float.NaN, 0);
    private MyLocationConfiguration mLocationConfiguration;
    private boolean mMyLocationEnabled;
    private MyLocationData mLocationData;

    BaiduMap() {
    }

    public void setMapType(int mapType) {
        mMapType = mapType;
    }

    public int getMapType() {
        return mMapType;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mMapStatus = update.status.applyTo(mMapStatus);
    }

    public MapStatus getMapStatus() {
        return mMapStatus;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        mLocationConfiguration = configuration;
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return mLocationConfiguration;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        mLocationData = data;
    }

    public MyLocationData getLocationData() {
        return mLocationData;
    }
}
