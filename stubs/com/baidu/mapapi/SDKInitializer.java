package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's initializer (the real SDK is not to be had here and loads a native map
 * engine). The stand-in map needs no engine, so there is nothing to load.
 */
public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
