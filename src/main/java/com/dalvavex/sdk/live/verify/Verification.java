package com.dalvavex.sdk.live.verify;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

/**
 * 动作校验：把当前帧与缓存帧比较，给出动作分数
 */
public abstract class Verification {

    public final ActionDifficult actionDifficult;

    /**
     * 缓存多少帧用于比较
     */
    public final int frameCount;

    /**
     * frameCount caps the frame queue LiveActivity keeps; beyond it the oldest frame is dropped.
     */
    public Verification(ActionDifficult actionDifficult, int frameCount) {
        this.actionDifficult = actionDifficult;
        this.frameCount = frameCount;
    }

    /**
     * @return 动作分数(0到100，帧数值变化的千分之一)；负数为错误码：-1 脸移动过大，-10603 朝向不正，
     *         -10618 做了其他动作
     */
    public abstract int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> queueList, FrameInfo nowFrame);

    /**
     * 达标分数：动作完成所需的帧数值变化
     */
    public int getDTScore() {
        // Compared against score × 1000, so this default needs a score of 100: 100 × 1000 =
        // 100000.
        return 100000;
    }

    /**
     * 帧是否可缓存作比较的基准：需找到人脸
     */
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        return frameInfo.getFaceRect() != null && !frameInfo.getFaceRect().isEmpty();
    }
}
