/*
 * Scores an eye-close action by comparing the current frame's eye value with every buffered frame,
 * but only while the face holds still. featureVerify rejects a turned face with -10603. It then
 * requires the face to match the newest buffered frame in area, center and angles, returning -1 if
 * any of these differs; otherwise it returns the largest scaled difference. saveInfoQuality
 * decides which frames may enter the buffer.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

public class EyeClose extends Verification {
    public static final String TAG = "EyeClose";
    public final float RANGE_SIZE = 0.30f;
    /**
     * Center-offset limits for EASY and HARD, in the units of the face Rect; HARD demands a
     * steadier face.
     */
    public final int RANGE_LOCATION_EASY = 10;
    public final int RANGE_LOCATION_HARD = 5;
    /**
     * Bound for yaw, pitch and roll, used both as an absolute limit on the current frame and as
     * the limit on change from the newest buffered frame.
     */
    public final int RANGE_TOWARDS = 15;

    public EyeClose(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult, 5);
    }

    /**
     * 获取眨眼动作分数，取当前帧与缓存帧差值的最大值
     */
    private int getEyeCloseScore(LinkedList<FrameInfo> queueFrames, FrameInfo nowFrame) {
        int nowScore = nowFrame.getEyeClose();
        int maxEyeClose = 0;
        for (int i = 0, size = queueFrames.size(); i < size; i++) {
            // Divides the absolute difference by 100, rounds, then integer-divides by 10. A
            // difference of 60000 gives 600 then 60, and 1490 gives 15 then 1. An empty queue
            // leaves the score at 0.
            int maybeMax = (Math.round((Math.abs(nowScore - queueFrames.get(i).getEyeClose())) / 100f)) / 10;
            if (maybeMax > maxEyeClose) {
                maxEyeClose = maybeMax;
            }
        }
        Log.d(TAG, "当前帧分数：" + nowScore);
        return maxEyeClose;
    }

    private float getSizeRange() {
        return RANGE_SIZE;
    }

    /**
     * 获取位置范围，取值为 {@link EyeClose#RANGE_LOCATION_EASY} 或 {@link EyeClose#RANGE_LOCATION_HARD}
     */
    private int getLocationRange(ActionDifficult actionDifficult) {
        switch (actionDifficult) {
            case EASY:
                return RANGE_LOCATION_EASY;
            case HARD:
                return RANGE_LOCATION_HARD;
        }
        // Any difficulty other than EASY or HARD yields 0, and because an absolute offset is never
        // below 0, the location check then always fails.
        return 0;
    }

    private int getTowardsRange() {
        return RANGE_TOWARDS;
    }

    /**
     * 判断脸是否可进入对比，保护人脸位置不偏差超过设置值
     */
    private boolean locationCompare(ActionDifficult actionDifficult, Rect lastRect, Rect nowRect) {
        int locationRange = getLocationRange(actionDifficult);
        // Centers use integer halves of width and height, and both the X and Y shifts must be
        // strictly under the range, for example 10 on EASY.
        boolean match = Math.abs((lastRect.left + lastRect.width() / 2) - (nowRect.left + nowRect.width() / 2)) < locationRange
                && Math.abs((lastRect.top + lastRect.height() / 2) - (nowRect.top + nowRect.height() / 2)) < locationRange;
        if (!match) {
            Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs((lastRect.left + lastRect.width() / 2) - (nowRect.left + nowRect.width() / 2))
                    + " | 中心Y偏移" + Math.abs((lastRect.top + lastRect.height() / 2) - (nowRect.top + nowRect.height() / 2)));
        }
        return match;
    }

    /**
     * 判断脸是否可进入对比，保护人脸大小不偏差超过 {@link EyeClose#getSizeRange()}
     */
    private boolean sizeCompare(Rect lastRect, Rect nowRect) {
        // Rejecting a zero current width or height first also keeps the area ratio below from
        // dividing by zero.
        if (nowRect.width() == 0 || nowRect.height() == 0) {
            Log.d(TAG, "sizeCompare fail: width or height 为0");
            return false;
        }
        // Compares last area over current area: 100x100 against 90x90 gives 10000/8100 ≈ 1.23, a
        // change of about 0.23, which is within 0.30.
        boolean match = Math.abs(1 - (lastRect.width() * lastRect.height() * 1f) / (nowRect.width() * nowRect.height())) <= getSizeRange();
        if (!match) {
            Log.d(TAG, "sizeCompare fail: size变化=" + Math.abs(1 - (lastRect.width() * lastRect.height() * 1f) / (nowRect.width() * nowRect.height())));
        }
        return match;
    }

    /**
     * 复杂场景的判断，这里判断帧是否朝向正常
     */
    private boolean toward(FrameInfo nowFrame) {
        int towardsRange = getTowardsRange();
        boolean match = Math.abs(nowFrame.getYaw()) < towardsRange
                && Math.abs(nowFrame.getPitch()) < towardsRange
                && Math.abs(nowFrame.getRoll()) < towardsRange;
        if (!match) {
            Log.d(TAG, "toward fail: " +
                    "水平倾斜" + nowFrame.getYaw() + " | " +
                    "垂直倾斜" + nowFrame.getPitch() + " | " +
                    "倾斜倾斜" + nowFrame.getRoll());
        }
        return match;
    }

    /**
     * 比较当前帧和缓存帧的朝向区别
     */
    private boolean towardCompare(FrameInfo lastFrame, FrameInfo nowFrame) {
        int towardsRange = getTowardsRange();
        boolean match = Math.abs(lastFrame.getYaw() - nowFrame.getYaw()) < towardsRange
                && Math.abs(lastFrame.getPitch() - nowFrame.getPitch()) < towardsRange
                && Math.abs(lastFrame.getRoll() - nowFrame.getRoll()) < towardsRange;
        if (!match) {
            Log.d(TAG, "towardCompare fail: " +
                    "水平变化" + Math.abs(lastFrame.getYaw() - nowFrame.getYaw()) + " | " +
                    "垂直变化" + Math.abs(lastFrame.getPitch() - nowFrame.getPitch()) + " | " +
                    "倾斜变化" + Math.abs(lastFrame.getRoll() - nowFrame.getRoll()));
        }
        return match;
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> queueFrames, FrameInfo nowFrame) {
        if (!toward(nowFrame)) {
            return -10603;
        }
        // getLast needs a non-empty queue and throws NoSuchElementException otherwise. The checks
        // run in the order size, location, angles, and stop at the first failure.
        Rect lastRect = queueFrames.getLast().getFaceRect();
        Rect nowRect = nowFrame.getFaceRect();
        if (sizeCompare(lastRect, nowRect)
                && locationCompare(actionDifficult, lastRect, nowRect)
                && towardCompare(queueFrames.getLast(), nowFrame)) {
            return getEyeCloseScore(queueFrames, nowFrame);
        }
        return -1;
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        // Only frames whose eye value is exactly 0 are admitted, so every buffered frame is a zero
        // baseline that later differences are measured from.
        return super.saveInfoQuality(frameInfo)
                && ((frameInfo.getEyeClose() == 0));
    }

}
