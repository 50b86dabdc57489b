/*
 * Scores a head shake by comparing the current frame's left-minus-right value with every buffered
 * frame, after stability checks. featureVerify returns -10603 when the current pitch or roll
 * reaches 15, and -1 when area, center, or pitch/roll change from the newest buffered frame is out
 * of bounds. Otherwise it returns the largest difference divided by a difficulty-dependent step.
 * saveInfoQuality buffers only frames whose left and right values are both 0.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

public class HeadShake extends Verification {
    public static final String TAG = "HeadShake";
    public final float RANGE_SIZE = 0.30f;
    public final int RANGE_LOCATION_EASY = 20;
    public final int RANGE_LOCATION_HARD = 10;
    public final int RANGE_TOWARDS = 15;
    /**
     * Divisors applied to the left/right difference; the larger HARD value needs more turning for
     * the same score.
     */
    public final float SHAKE_EASY = 120;
    public final float SHAKE_HARD = 150;

    public HeadShake(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult,5);
    }

    /**
     * 获取摇头动作分数，取当前帧与缓存帧差值的最大值
     */
    private int getShakeScore(ActionDifficult actionDifficult, LinkedList<FrameInfo> queueFrames, FrameInfo nowFrame) {
        int maxScore = 0;
        // Left minus right, so turning either way moves this value away from a buffered zero.
        int nowScore = nowFrame.getHeadLeft() - nowFrame.getHeadRight();
        float shakeRange = getLimit(actionDifficult);
        for (int i = 0, size = queueFrames.size(); i < size; i++) {
            // On EASY, a difference of 12000 gives 12000/120 = 100, then 100 / 10 = 10. Reaching
            // 100 needs about 120000 on EASY and 150000 on HARD.
            int maybeMax = (Math.round((Math.abs(nowScore - (queueFrames.get(i).getHeadLeft() - queueFrames.get(i).getHeadRight()))) / shakeRange)) / 10;
            if (maybeMax > maxScore) {
                maxScore = maybeMax;
            }
        }
        Log.d(TAG, "当前帧分数：" + maxScore);
        return maxScore;
    }

    private float getSizeRange() {
        return RANGE_SIZE;
    }

    private float getLimit(ActionDifficult actionDifficult) {
        // Every difficulty except EASY uses SHAKE_HARD, unlike getLocationRange, which falls back
        // to 0.
        return actionDifficult == ActionDifficult.EASY ? SHAKE_EASY : SHAKE_HARD;
    }

    /**
     * 获取位置范围，取值为 {@link HeadShake#RANGE_LOCATION_EASY} 或 {@link HeadShake#RANGE_LOCATION_HARD}
     */
    private int getLocationRange(ActionDifficult actionDifficult) {
        switch (actionDifficult) {
            case EASY:
                return RANGE_LOCATION_EASY;
            case HARD:
                return RANGE_LOCATION_HARD;
        }
        // Other difficulties give 0, and the location check then always fails.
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
        // The horizontal shift may reach twice the range (40 on EASY, 20 on HARD), while the
        // vertical shift is held to the range itself.
        boolean match = Math.abs((lastRect.left + lastRect.width() / 2) - (nowRect.left + nowRect.width() / 2)) < locationRange * 2
                && Math.abs((lastRect.top + lastRect.height() / 2) - (nowRect.top + nowRect.height() / 2)) < locationRange;
        if (!match) {
            Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs((lastRect.left + lastRect.width() / 2) - (nowRect.left + nowRect.width() / 2))
                    + " | 中心Y偏移" + Math.abs((lastRect.top + lastRect.height() / 2) - (nowRect.top + nowRect.height() / 2)));
        }
        return match;
    }

    /**
     * 判断脸是否可进入对比，保护人脸大小不偏差超过 {@link HeadShake#getSizeRange()}
     */
    private boolean sizeCompare(Rect lastRect, Rect nowRect) {
        if (nowRect.width() == 0 || nowRect.height() == 0) {
            Log.d(TAG, "sizeCompare fail: width or height 为0");
            return false;
        }
        // For example, a last area of 10000 against a current area of 8100 gives about 1.23, a
        // change of 0.23, within 0.30.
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
        // Yaw is left out here, because shaking changes it by design.
        boolean match = Math.abs(nowFrame.getPitch()) < towardsRange
                && Math.abs(nowFrame.getRoll()) < towardsRange;
        if (!match) {
            Log.d(TAG, "toward fail: " +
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
        // Yaw change is not compared, matching toward, which also omits yaw.
        boolean match = Math.abs(lastFrame.getPitch() - nowFrame.getPitch()) < towardsRange
                && Math.abs(lastFrame.getRoll() - nowFrame.getRoll()) < towardsRange;
        if (!match) {
            Log.d(TAG, "towardCompare fail: " +
                    "垂直变化" + Math.abs(lastFrame.getPitch() - nowFrame.getPitch()) + " | " +
                    "倾斜变化" + Math.abs(lastFrame.getRoll() - nowFrame.getRoll()));
        }
        return match;
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> queueFrames, FrameInfo nowFrame) {
        Log.d("Verify", "HeadShake featureVerify start");
        if (!toward(nowFrame)) {
            return -10603;
        }
        // getLast needs a non-empty queue, or it throws NoSuchElementException.
        Rect lastRect = queueFrames.getLast().getFaceRect();
        Rect nowRect = nowFrame.getFaceRect();
        if (sizeCompare(lastRect, nowRect)
                && locationCompare(actionDifficult, lastRect, nowRect)
                && towardCompare(queueFrames.getLast(), nowFrame)) {
            return getShakeScore(actionDifficult, queueFrames, nowFrame);
        }
        return -1;
    }

    @Override
    public int getDTScore() {
        // Replaces the base class's value with 99000 for this action.
        return 99000;
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        return super.saveInfoQuality(frameInfo)
                && ((frameInfo.getHeadLeft() == 0))
                && ((frameInfo.getHeadRight() == 0));
    }
}
