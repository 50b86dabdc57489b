/*
 * Callback contract for location results: POI lists, the current coordinates with radius, nearby
 * circle-search POIs, and failure.
 */
package com.wellebex.locationgmu;

import com.baidu.mapapi.search.poi.PoiResult;

import java.util.Map;

public interface LocationCallBack {
    void getPoiInfoList(Map latLng, boolean isNetWork);
    void getCurrentLatLng(double latitude, double longitude, float Radius);
    void getNearByCirclePoi(PoiResult result, Map latLng);
    void locatedFail();
}
