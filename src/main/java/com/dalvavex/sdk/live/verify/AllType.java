/*
 * Runs a target liveness action check alongside the other head and mouth checks, so a frame counts
 * only toward the requested action. The constructor picks the target Verification into
 * currentVerify and fills otherVerify with the remaining checks. featureVerify and saveInfoQuality
 * then defer to the target, and the other checks are consulted only to reject a frame where a
 * different action completed first.
 */
package com.dalvavex.sdk.live.verify;

import android.support.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.ArrayList;
import java.util.LinkedList;

public class AllType extends Verification {

    /**
     * Holds the nod, shake and mouth checks that are not the target; an eye-close check is never
     * added here.
     */
    public ArrayList<Verification> otherVerify = new ArrayList<>();
    public Verification currentVerify;

    public AllType(@NonNull ActionDifficult actionDifficult, ActionType targetType) {
        super(actionDifficult, 5);
        if (targetType == ActionType.EYE) {
            currentVerify = new EyeClose(actionDifficult);
        }
        if (targetType == ActionType.NOD) {
            currentVerify = new HeadNod(actionDifficult);
        } else {
            otherVerify.add(new HeadNod(actionDifficult));
        }
        if (targetType == ActionType.SHAKE) {
            currentVerify = new HeadShake(actionDifficult);
        } else {
            otherVerify.add(new HeadShake(actionDifficult));
        }
        if (targetType == ActionType.MOUTH) {
            currentVerify = new MouthOpen(actionDifficult);
        } else {
            otherVerify.add(new MouthOpen(actionDifficult));
        }
    }

    /**
     * 当前动作未完成而其他动作已完成时返回错误码
     */
    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> queueList, FrameInfo nowFrame) {
        int currentScore = currentVerify.featureVerify(actionDifficult, queueList, nowFrame);
        for (int i = 0, size = otherVerify.size(); i < size; i++) {
            Verification verification = otherVerify.get(i);
            int otherScore = verification.featureVerify(actionDifficult, queueList, nowFrame);
            Log.d("Verify", "other featureVerify:" + otherScore);
            // Returns at the first other check that reaches 100 while the target is still below
            // 100. For example, target 40 and shake 100 give -10618, and later checks are not
            // scored.
            if (currentScore < 100 && otherScore >= 100) {
                return -10618;
            }
        }
        // Folds negative codes below -1, such as -10603, into -1, while scores of 0 and up pass
        // through unchanged.
        return Math.max(-1, currentScore);
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        return currentVerify.saveInfoQuality(frameInfo);
    }
}
