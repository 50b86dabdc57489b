package com.dalvavex.sdk.live.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvavex.sdk.live.verify.AllType;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.dalvavex.sdk.live.widget.views.EyeView;
import com.dalvavex.sdk.live.widget.views.FaceFrameView;
import com.dalvavex.sdk.live.widget.views.MouthView;
import com.dalvavex.sdk.live.widget.views.NodView;
import com.dalvavex.sdk.live.widget.views.ShakeView;
import com.jyface.so.JYManager;
import com.jyface.so.struct.FrameInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 活体检测页面：依次校验actionArray中的动作，全部通过时返回结果1，"data"为人脸照片(JPEG)；
 * 人脸SDK未授权、打不开相机或超时返回0。
 * 参数：actionArray(ArrayList&lt;Action&gt;)、timeout(秒)、showTip(显示动作提示动画)、openVoice(动作开始时提示音)
 */
public class LiveActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private ArrayList<Action> mActions;
    private boolean mShowTip;
    private ToneGenerator mToneGenerator;
    /**
     * Starts at -1 so the first nextAction() moves to action 0.
     */
    private int mStep = -1;
    private AllType mVerify;
    /**
     * Holds only the current action's baseline frames, at most mVerify.frameCount of them.
     */
    private final LinkedList<FrameInfo> mQueueFrames = new LinkedList<>();
    /**
     * The last preview buffer that passed saveInfoQuality; encoded as JPEG when every action
     * passes.
     */
    private byte[] mFaceFrame;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private FaceFrameView mFaceFrameView;
    private FrameLayout mTipLayout;
    private final Handler mHandler = new Handler();
    /**
     * One timeout covers the whole sequence, not each action.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishWithResult(0);
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActions = (ArrayList<Action>) getIntent().getSerializableExtra("actionArray");
        mShowTip = getIntent().getBooleanExtra("showTip", false);
        // 人脸SDK的授权(JYManager.initialize)未通过时不检测
        if (!JYManager.isAuthorized() || mActions == null || mActions.isEmpty()) {
            finishWithResult(0);
            return;
        }
        if (getIntent().getBooleanExtra("openVoice", false)) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        setContentView(R.layout.jy_live_activity);
        mFaceFrameView = findViewById(R.id.jy_face_frame);
        mTipLayout = findViewById(R.id.jy_tip_layout);
        ((SurfaceView) findViewById(R.id.jy_camera_preview)).getHolder().addCallback(this);
        mFaceFrameView.setMaxStep(mActions.size());
        nextAction();
        // Seconds, default 10. The long literal keeps 10 × 1000L = 10000 ms from overflowing int
        // for large values.
        mHandler.postDelayed(mTimeoutRunnable, getIntent().getIntExtra("timeout", 10) * 1000L);
    }

    private void nextAction() {
        mStep++;
        // Reaching the list size means every action passed.
        if (mStep == mActions.size()) {
            finishWithResult(1);
            return;
        }
        Action action = mActions.get(mStep);
        mVerify = new AllType(action.getActionDifficult(), action.getActionType());
        // Frames cached for the previous action must not become this action's baseline.
        mQueueFrames.clear();
        View tipView;
        int name;
        switch (action.getActionType()) {
            case EYE:
                tipView = new EyeView(this);
                name = R.string.jy_action_eye;
                break;
            case MOUTH:
                tipView = new MouthView(this);
                name = R.string.jy_action_mouth;
                break;
            case NOD:
                tipView = new NodView(this);
                name = R.string.jy_action_nod;
                break;
            default:
                tipView = new ShakeView(this);
                name = R.string.jy_action_shake;
                break;
        }
        mFaceFrameView.setCurrentStepIndex(mStep);
        mFaceFrameView.setActionName(getString(name));
        mTipLayout.removeAllViews();
        if (mShowTip) {
            mTipLayout.addView(tipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ((AnimationDrawable) tipView.getBackground()).start();
        }
        if (mToneGenerator != null) {
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FrameInfo frame = JYManager.detect(data, mPreviewSize.width, mPreviewSize.height);
        // Frames can still arrive after the last action passes and before finish; they are
        // ignored.
        if (frame == null || mStep >= mActions.size()) {
            return;
        }
        // The first qualifying frame only seeds the queue; scoring starts from the second.
        if (!mQueueFrames.isEmpty()) {
            int score = mVerify.featureVerify(mVerify.actionDifficult, mQueueFrames, frame);
            // A negative score is an error code and shows as not passing.
            mFaceFrameView.updatePass(score >= 0);
            // The threshold comes from AllType's currentVerify. With the default 100000, a score
            // of 100 passes.
            if (score * 1000 >= mVerify.currentVerify.getDTScore()) {
                nextAction();
                return;
            }
            // Error codes are clamped so the progress never goes below 0.
            mFaceFrameView.setProgressWithAnimation(Math.max(0, score));
        }
        // 合格的帧作为比较的基准缓存，最近一帧作为人脸照片
        if (mVerify.saveInfoQuality(frame)) {
            mQueueFrames.add(frame);
            if (mQueueFrames.size() > mVerify.frameCount) {
                mQueueFrames.removeFirst();
            }
            mFaceFrame = data;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Falls back to camera 0 when there is no front camera; if there are several, the last
            // front one wins.
            int cameraId = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
            mCamera = Camera.open(cameraId);
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // Rotates only the on-screen preview; the bytes passed to detect keep the sensor
            // orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            finishWithResult(0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared first so no frame arrives after the camera is released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void finishWithResult(int resultCode) {
        // Removed so the timeout cannot fire again once finishing has started.
        mHandler.removeCallbacks(mTimeoutRunnable);
        Intent data = new Intent();
        if (resultCode == 1) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Assumes the preview format stays at the Camera default, NV21.
            new YuvImage(mFaceFrame, ImageFormat.NV21, mPreviewSize.width, mPreviewSize.height, null)
                    .compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 90, jpeg);
            data.putExtra("data", jpeg.toByteArray());
        }
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        releaseCamera();
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }
        super.onDestroy();
    }
}
