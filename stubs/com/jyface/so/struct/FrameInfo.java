/*
 * Stand-in for FrameInfo of the native JY face-detection SDK (com.jyface.so), which cannot be had:
 * the face found in one camera frame, its pose in degrees and its action values (0 = not done,
 * up to 100000 = fully done).
 */
package com.jyface.so.struct;

import android.graphics.Rect;

public class FrameInfo {

    private final Rect faceRect;
    private final float yaw;
    private final float pitch;
    private final float roll;
    private final int eyeClose;
    private final int mouth;
    private final int headUp;
    private final int headDown;
    private final int headLeft;
    private final int headRight;

    public FrameInfo(Rect faceRect, float yaw, float pitch, float roll, int eyeClose, int mouth,
                     int headUp, int headDown, int headLeft, int headRight) {
        this.faceRect = faceRect;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.eyeClose = eyeClose;
        this.mouth = mouth;
        this.headUp = headUp;
        this.headDown = headDown;
        this.headLeft = headLeft;
        this.headRight = headRight;
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public int getEyeClose() {
        return eyeClose;
    }

    public int getMouth() {
        return mouth;
    }

    public int getHeadUp() {
        return headUp;
    }

    public int getHeadDown() {
        return headDown;
    }

    public int getHeadLeft() {
        return headLeft;
    }

    public int getHeadRight() {
        return headRight;
    }
}
