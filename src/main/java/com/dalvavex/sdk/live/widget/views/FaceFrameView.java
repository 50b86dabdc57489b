/*
 * Draws a face-capture frame when no image drawable is set: a circle two thirds of the smaller
 * side, black masking outside it, a caption near its top and a ring split into equal step
 * segments. Callers set the step count with setMaxStep, move through steps with
 * setCurrentStepIndex, fill the current segment with setProgress or setProgressWithAnimation, and
 * switch the ring glow between blue and red with updatePass.
 */
package com.dalvavex.sdk.live.widget.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.dalvavex.sdk.live.widget.R;

/**
 * 脸型框
 */
public class FaceFrameView extends AppCompatImageView {

    /**
     * 圆的直径
     */
    private int diameter;

    /**
     * 文字描述
     */
    private String actionName;

    /**
     * 弧度间隔角度
     */
    private final int cut = 5;

    /**
     * 进度条的背景颜色
     */
    private final int PROGRESSBAR_BG_COLOR = Color.parseColor("#c3c3c3");

    /**
     * 进度条的颜色
     */
    private final int PROGRESSBAR_COLOR = Color.parseColor("#006cff");

    /**
     * 总共有多少步
     */
    private int maxStep = 1;

    /**
     * 每个运动单位弧度
     */
    private int stepAngle = 360;

    /**
     * 当前步是哪一步
     */
    private int currentStepIndex = 0;

    /**
     * 当前步的执行进度
     */
    private int progress = 0;

    private boolean isPass = true;

    public FaceFrameView(Context context) {
        super(context);
    }

    public FaceFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With an image drawable set, only the superclass image is drawn.
        if(getDrawable() == null){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            float left = getWidth()/2 - diameter/2;
            float top = getHeight()/2 - diameter/2;
            RectF rectF = new RectF(left, top, getWidth()/2+diameter/2, getHeight()/2+diameter/2);

            paint.setColor(Color.parseColor("#B2000000"));//设置画笔颜色
            paint.setStyle(Paint.Style.FILL);
            // Angles run clockwise from three o'clock, so starting at -138 with a 96 degree sweep
            // gives a cap centred on twelve o'clock, behind the caption.
            canvas.drawArc(rectF, -138, 96, false, paint);//弧形的背景

            if(!TextUtils.isEmpty(actionName)){
                paint.setColor(Color.WHITE);
                paint.setTextSize(diameter/15);
                paint.setTextAlign(Paint.Align.CENTER);

                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float offY = (fontMetrics.bottom - fontMetrics.top)/2 - fontMetrics.bottom;
                float y = getHeight()/2 - diameter/2 + diameter/11 + offY;
                canvas.drawText(actionName,getWidth()/2,y, paint);
            }

            paint.setStyle(Paint.Style.STROKE);//设置为空心
            paint.setStrokeWidth(diameter*2);
            paint.setColor(getResources().getColor(R.color.jy_black));
            // A ring of width 2d at radius 1.5d - 1 reaches inward to radius 0.5d - 1, one pixel
            // inside the circle, so it blacks out everything outside it.
            canvas.drawCircle(getWidth()/2, getHeight()/2, diameter + diameter/2 - 1, paint);

            paint.setStyle(Paint.Style.STROKE);//设置为空心
            paint.setStrokeWidth(diameter/4);
            paint.setColor(getResources().getColor(R.color.jy_black));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            paint.setColor(PROGRESSBAR_BG_COLOR);
            paint.setStrokeWidth(10);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The shadow stays on the paint, so the step arcs drawn next also glow blue while
            // passing and red otherwise.
            paint.setShadowLayer(20, 0, 0, isPass ? PROGRESSBAR_COLOR : Color.RED);
            canvas.drawCircle(getWidth()/2, getHeight()/2, diameter/2, paint);

            paint.setColor(PROGRESSBAR_COLOR);
            if(currentStepIndex > 0){
                for (int i = 0; i < currentStepIndex; i++) {
                    // Arcs start at 90, the bottom of the circle; each finished step fills its
                    // slice minus cut degrees, leaving a gap. With 3 steps, step 0 covers 90 to
                    // 205.
                    canvas.drawArc(rectF, stepAngle * i + 90, stepAngle - cut, false, paint);
                }
            }
            // progress is a percentage of the step: with stepAngle 120, index 1 and progress 50
            // the arc starts at 210 and sweeps 55; progress 0 gives -5, clamped to nothing.
            canvas.drawArc(rectF, currentStepIndex * stepAngle + 90, Math.max(0, stepAngle * progress / 100 - cut), false, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        diameter = Math.min(w, h)*2/3;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
        postInvalidate();
    }

    public void setMaxStep(int maxStep) {
        // At least one step; integer division can leave a remainder, e.g. 7 steps give 51 degrees
        // each, 357 in all. No redraw happens here.
        this.maxStep = Math.max(maxStep, 1);
        this.stepAngle = 360/this.maxStep;
    }

    public void setCurrentStepIndex(int index){
        // Capped using the current maxStep, so setMaxStep must come first; each new step starts
        // from progress 0.
        this.currentStepIndex = Math.min(maxStep - 1, index);
        this.progress = 0;
        postInvalidate();
    }

    public void setProgressWithAnimation(int progress){
        if(this.progress == progress) return;
        // ObjectAnimator drives the "progress" property through setProgress(int), so each frame
        // stores the value and redraws, moving linearly from the current value over 350 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress);
        animator.setDuration(350);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void setProgress(int progress){
        this.progress = progress;
        postInvalidate();
    }

    public void updatePass(boolean isPass){
        this.isPass = isPass;
        postInvalidate();
    }
}
