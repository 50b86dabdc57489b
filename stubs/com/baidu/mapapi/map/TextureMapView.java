package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK's map view (the real one draws map tiles with a native GL renderer). A plain
 * view whose BaiduMap keeps the map state it is given; it draws no map.
 */
public class TextureMapView extends View {

    private final BaiduMap mMap = new BaiduMap();

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    /**
     * The plain view has no zoom controls to show or hide.
     */
    public void showZoomControls(boolean show) {
    }

    /**
     * No renderer to resume.
     */
    public void onResume() {
    }
}
