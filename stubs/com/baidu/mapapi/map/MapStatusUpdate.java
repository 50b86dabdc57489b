package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's change of map state, made by MapStatusUpdateFactory.
 */
public final class MapStatusUpdate {

    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
