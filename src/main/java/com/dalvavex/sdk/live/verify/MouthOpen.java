/*
 * Scores a mouth-open action by comparing the current frame's mouth value with every buffered
 * frame, once the face is steady. featureVerify returns -10603 when the current orientation is out
 * of bounds. It returns -1 when area, center or angles differ too much from the newest buffered
 * frame; otherwise it returns the largest scaled mouth difference. saveInfoQuality buffers only
 * frames whose mouth value is 0.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

public class MouthOpen extends Verification {
    public static final String TAG = "MouthOpen";
    public final float RANGE_SIZE = 0.3f;
    public final int RANGE_LOCATION_EASY = 15;
    /**
     * Center-offset limits for EASY and HARD, applied equally to X and Y.
     */
    public final int RANGE_LOCATION_HARD = 10;
    public final int RANGE_TOWARDS = 15;

    public MouthOpen(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult, 5);
    }

    /**
     * 获取张嘴动作分数，取当前帧与缓存帧差值的最大值
     */
    private int getMouthOpenScore(LinkedList<FrameInfo> queueFrames, FrameInfo nowFrame) {
        int nowScore = nowFrame.getMouth();
        int maxMouth = 0;
        for (int i = 0, size = queueFrames.size(); i < size; i++) {
            // Absolute difference divided by 100, rounded, then integer-divided by 10. For
            // example, 45000 gives 450, then 45; a difference under 950 gives 0.
            int maybeMax = (Math.round((Math.abs(nowScore - queueFrames.get(i).getMouth())) / 100f)) / 10;
            if (maybeMax > maxMouth) {
                maxMouth = maybeMax;
            }
        }
        Log.d(TAG, "当前帧分数：" + maxMouth);
        return maxMouth;
    }

    private float getSizeRange() {
        return RANGE_SIZE;
    }

    /**
     * 获取位置范围，取值为 {@link MouthOpen#RANGE_LOCATION_EASY} 或 {@link MouthOpen#RANGE_LOCATION_HARD}
     */
    private int getLocationRange(ActionDifficult actionDifficult) {
        switch (actionDifficult) {
            case EASY:
                return RANGE_LOCATION_EASY;
            case HARD:
                return RANGE_LOCATION_HARD;
        }
        // Any difficulty other than EASY or HARD yields 0, so the location check then always
        // fails.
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
        // Both the X and Y center shifts must be strictly under the same range, for example 15 on
        // EASY.
        boolean match = Math.abs((lastRect.left + lastRect.width() / 2) - (nowRect.left + nowRect.width() / 2)) < locationRange
                && Math.abs((lastRect.top + lastRect.height() / 2) - (nowRect.top + nowRect.height() / 2)) < locationRange;
        if (!match) {
            Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs((lastRect.left + lastRect.width() / 2) - (nowRect.left + nowRect.width() / 2))
                    + " | 中心Y偏移" + Math.abs((lastRect.top + lastRect.height() / 2) - (nowRect.top + nowRect.height() / 2)));
        }
        return match;
    }

    /**
     * 判断脸是否可进入对比，保护人脸大小不偏差超过 {@link MouthOpen#getSizeRange()}
     */
    private boolean sizeCompare(Rect lastRect, Rect nowRect) {
        // A zero current width or height fails before the area ratio is computed, avoiding
        // division by zero.
        if (nowRect.width() == 0 || nowRect.height() == 0) {
            Log.d(TAG, "sizeCompare fail: width or height 为0");
            return false;
        }
        // For example, last 100x100 against current 90x90 gives 10000/8100 ≈ 1.23, a change of
        // about 0.23, within 0.30.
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
        // The pitch limit is doubled to 30 here, while yaw and roll stay at 15.
        boolean match = Math.abs(nowFrame.getYaw()) < towardsRange
                && Math.abs(nowFrame.getPitch()) < (towardsRange * 2)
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
        // Pitch change may reach 30 while yaw and roll changes stay under 15, matching the limits
        // in toward.
        boolean match = Math.abs(lastFrame.getYaw() - nowFrame.getYaw()) < towardsRange
                && Math.abs(lastFrame.getPitch() - nowFrame.getPitch()) < (towardsRange * 2)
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
        Log.d("Verify", "MouthOpen featureVerify start");
        if (!toward(nowFrame)) {
            Log.d("Verify", "MouthOpen featureVerify toward fail");
            return -10603;
        }
        // getLast throws NoSuchElementException if the queue is empty. The checks run in the order
        // size, location, angles, and the first failure gives -1.
        Rect lastRect = queueFrames.getLast().getFaceRect();
        Rect nowRect = nowFrame.getFaceRect();
        if (sizeCompare(lastRect, nowRect)
                && locationCompare(actionDifficult, lastRect, nowRect)
                && towardCompare(queueFrames.getLast(), nowFrame)) {
            return getMouthOpenScore(queueFrames, nowFrame);
        }
        return -1;
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        // Only frames with mouth value exactly 0 are buffered, so later scores measure change from
        // zero.
        return super.saveInfoQuality(frameInfo)
                && ((frameInfo.getMouth() == 0));
    }
}
