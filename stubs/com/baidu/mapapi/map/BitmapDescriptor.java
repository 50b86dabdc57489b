package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's marker image. The page passes none (null: the map's own marker).
 */
public class BitmapDescriptor {
}
