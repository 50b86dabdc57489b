package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's factory of map state changes.
 */
public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
