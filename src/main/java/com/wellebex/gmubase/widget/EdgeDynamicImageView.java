package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * 拖拽球的图片：圆角可设置；吸附到某一边时，靠边一侧的两个角变直角
 */
public class EdgeDynamicImageView extends ImageView {

    /**
     * Kept so setCorners can reapply it; setting it rounds all four corners again.
     */
    private float mCornerRadius;
    /** 左上、右上、右下、左下四个角的圆角半径 */
    private final float[] mRadii = new float[8];
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public EdgeDynamicImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        animReset();
    }

    public void animReset() {
        setCorners(true, true, true, true);
    }

    public void animLeft() {
        // Snapped to the left edge: the two left corners become square.
        setCorners(false, true, true, false);
    }

    public void animRight() {
        setCorners(true, false, false, true);
    }

    public void animTop() {
        // Snapped to the top edge: the two top corners become square.
        setCorners(false, false, true, true);
    }

    public void animBottom() {
        setCorners(true, true, false, false);
    }

    private void setCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        boolean[] round = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < round.length; i++) {
            // Each corner takes an x and y radius, e.g. i = 2 (bottom right) fills mRadii[4] and
            // mRadii[5].
            mRadii[2 * i] = mRadii[2 * i + 1] = round[i] ? mCornerRadius : 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt every draw because the view size can change.
        mClipPath.reset();
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        // save/restore keeps the clip from affecting anything drawn after this view.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
