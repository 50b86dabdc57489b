package com.dalvavex.sdk.live.verify;

import static com.dalvavex.sdk.live.enums.ActionDifficult.EASY;
import static com.dalvavex.sdk.live.enums.ActionDifficult.HARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.dalvavex.sdk.live.enums.ActionType;
import com.jyface.so.struct.FrameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Frames made here stand for what the face SDK reports: face rectangle, pose in degrees, action
 * values from 0 (not done) to 100000 (fully done). A score of 100 is a finished action.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    /**
     * A 100 x 100 face. The pixel shifts and growth below are measured from it.
     */
    private static final Rect FACE = new Rect(100, 100, 200, 200);

    private static FrameInfo frame(Rect face, float yaw, float pitch, float roll,
                                   int eye, int mouth, int up, int down, int left, int right) {
        return new FrameInfo(face, yaw, pitch, roll, eye, mouth, up, down, left, right);
    }

    private static FrameInfo pose(float yaw, float pitch, float roll) {
        return frame(FACE, yaw, pitch, roll, 0, 0, 0, 0, 0, 0);
    }

    /**
     * A frontal pose with every action at 0, used as the earlier frame each check compares
     * against.
     */
    private static final FrameInfo NEUTRAL = pose(0, 0, 0);

    private static LinkedList<FrameInfo> queue(FrameInfo... frames) {
        return new LinkedList<>(Arrays.asList(frames));
    }

    @Test
    public void eyeCloseScoresTheEyesClosingOnASteadyFrontalFace() {
        EyeClose eye = new EyeClose(EASY);
        // The score is the action value over 1000: 100000 gives 100 and 30000 gives 30.
        assertEquals(100, eye.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, 0, 0, 100000, 0, 0, 0, 0, 0)));
        assertEquals(30, eye.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, 0, 0, 30000, 0, 0, 0, 0, 0)));
        // the face must look ahead whichever way it turns
        assertEquals(-10603, eye.featureVerify(EASY, queue(NEUTRAL), frame(FACE, -40, 0, 0, 100000, 0, 0, 0, 0, 0)));
        assertEquals(-10603, eye.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, 0, 20, 100000, 0, 0, 0, 0, 0)));
        // moved 12 px (EASY allows under 10) or grown by 41 % in area (30 % allowed): not scored
        Rect moved = new Rect(112, 100, 212, 200);
        assertEquals(-1, eye.featureVerify(EASY, queue(NEUTRAL), frame(moved, 0, 0, 0, 100000, 0, 0, 0, 0, 0)));
        Rect grown = new Rect(85, 85, 215, 215);
        assertEquals(-1, eye.featureVerify(EASY, queue(NEUTRAL), frame(grown, 0, 0, 0, 100000, 0, 0, 0, 0, 0)));
        // An empty rectangle, as when no face is found, is rejected the same way.
        assertEquals(-1, eye.featureVerify(EASY, queue(NEUTRAL), frame(new Rect(), 0, 0, 0, 100000, 0, 0, 0, 0, 0)));

        // Only a frame with a face and no action done passes as a quality frame.
        assertTrue(eye.saveInfoQuality(NEUTRAL));
        assertFalse(eye.saveInfoQuality(frame(FACE, 0, 0, 0, 100000, 0, 0, 0, 0, 0)));
        assertFalse(eye.saveInfoQuality(frame(new Rect(), 0, 0, 0, 0, 0, 0, 0, 0, 0)));
    }

    @Test
    public void mouthOpenScoresTheMouthAndAllowsTheHeadToTilt() {
        MouthOpen mouth = new MouthOpen(HARD);
        // With the head tilted to pitch 25 the mouth still scores. Pitch -35 gives the pose error.
        assertEquals(100, mouth.featureVerify(HARD, queue(NEUTRAL), frame(FACE, 0, 25, 0, 0, 100000, 0, 0, 0, 0)));
        assertEquals(-10603, mouth.featureVerify(HARD, queue(NEUTRAL), frame(FACE, 0, -35, 0, 0, 100000, 0, 0, 0, 0)));
        assertFalse(mouth.saveInfoQuality(frame(FACE, 0, 0, 0, 0, 100000, 0, 0, 0, 0)));
    }

    @Test
    public void headNodCountsEitherWayOnEasyAndOnlyDownOnHard() {
        HeadNod nod = new HeadNod(EASY);
        FrameInfo up = frame(FACE, 0, 40, 0, 0, 0, 100000, 0, 0, 0);
        FrameInfo down = frame(FACE, 0, -40, 0, 0, 0, 0, 100000, 0, 0);
        assertEquals(100, nod.featureVerify(EASY, queue(NEUTRAL), up));
        // On HARD an upward nod scores 0, and only the downward nod counts.
        assertEquals(0, nod.featureVerify(HARD, queue(NEUTRAL), up));
        assertEquals(100, nod.featureVerify(HARD, queue(NEUTRAL), down));
        assertEquals(-10603, nod.featureVerify(EASY, queue(NEUTRAL), frame(FACE, -20, 0, 0, 0, 0, 0, 100000, 0, 0)));
        assertEquals(99000, nod.getDTScore());
    }

    @Test
    public void headShakeNeedsALargerSwingOnHard() {
        HeadShake shake = new HeadShake(EASY);
        FrameInfo left = frame(FACE, 40, 0, 0, 0, 0, 0, 0, 100000, 0);
        FrameInfo right = frame(FACE, -40, 0, 0, 0, 0, 0, 0, 0, 100000);
        // side to side: a change of 200000 in left minus right
        assertEquals(166, shake.featureVerify(EASY, queue(left), right));
        // The score can pass 100. The same change of 100000 scores 83 on EASY but only 66 on HARD.
        assertEquals(83, shake.featureVerify(EASY, queue(NEUTRAL), left));
        assertEquals(66, shake.featureVerify(HARD, queue(NEUTRAL), left));
        // the face may drift sideways twice as far as up or down (EASY: 40 and 20 px)
        assertEquals(166, shake.featureVerify(EASY, queue(left), frame(new Rect(130, 100, 230, 200), 0, 0, 0, 0, 0, 0, 0, 0, 100000)));
        assertEquals(-1, shake.featureVerify(EASY, queue(left), frame(new Rect(100, 130, 200, 230), 0, 0, 0, 0, 0, 0, 0, 0, 100000)));
        assertEquals(-10603, shake.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, -20, 0, 0, 0, 0, 0, 100000, 0)));
    }

    @Test
    public void allTypeReportsAnotherActionDoneInsteadOfTheTarget() {
        AllType mouth = new AllType(EASY, ActionType.MOUTH);
        FrameInfo nodded = frame(FACE, 0, 30, 0, 0, 0, 100000, 0, 0, 0);
        // The target is MOUTH, but the frame shows a finished nod, so -10618 comes back instead of
        // a score.
        assertEquals(-10618, mouth.featureVerify(EASY, queue(NEUTRAL), nodded));
        assertEquals(100, mouth.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, 0, 0, 0, 100000, 0, 0, 0, 0)));
        // a pose error of the target comes back as -1
        assertEquals(-1, mouth.featureVerify(EASY, queue(NEUTRAL), pose(20, 0, 0)));
        // As with MouthOpen, a frame with the mouth open is not a quality frame.
        assertFalse(mouth.saveInfoQuality(frame(FACE, 0, 0, 0, 0, 100000, 0, 0, 0, 0)));

        // closing the eyes is no other action, whatever the target
        AllType shake = new AllType(EASY, ActionType.SHAKE);
        assertEquals(0, shake.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, 0, 0, 100000, 0, 0, 0, 0, 0)));
        AllType eye = new AllType(EASY, ActionType.EYE);
        assertEquals(100, eye.featureVerify(EASY, queue(NEUTRAL), frame(FACE, 0, 0, 0, 100000, 0, 0, 0, 0, 0)));
    }
}
