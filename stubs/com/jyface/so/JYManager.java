/*
 * Stand-in for JYManager of the native JY face-detection SDK (com.jyface.so), which cannot be had.
 * initialize is the SDK's licence check: this stand-in has no licence server and always refuses it,
 * so the SDK is never authorized. It has no face detector either: detect finds no face.
 */
package com.jyface.so;

import android.content.Context;

import com.jyface.so.struct.FrameInfo;

public class JYManager {

    private static final String TAG = "JYManager";

    private static boolean sAuthorized;

    /**
     * Checks the licence of the face SDK. Always refused here.
     */
    public static void initialize(Context context, String license) {
        sAuthorized = false;
        Log.d(TAG, "license refused");
    }

    /**
     * @return whether the last initialize accepted the licence
     */
    public static boolean isAuthorized() {
        return sAuthorized;
    }

    /**
     * Finds the face in one NV21 camera frame.
     *
     * @return the face with its pose and action values, or null when no face is found
     */
    public static FrameInfo detect(byte[] nv21, int width, int height) {
        return null;
    }
}
