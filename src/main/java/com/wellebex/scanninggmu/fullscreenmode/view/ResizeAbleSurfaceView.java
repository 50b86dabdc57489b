/*
 * A SurfaceView that can be pinned to a chosen size: once resize has stored both dimensions,
 * measuring reports exactly those values and ignores the parent's measure specs; before that it
 * measures like a plain SurfaceView.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 可改变长宽的surfaceview
 *
 */
public class ResizeAbleSurfaceView extends SurfaceView {

    /**
     * -1 means no size was requested; onMeasure uses the stored size only when both fields differ
     * from -1.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    public ResizeAbleSurfaceView(Context context) {
        super(context);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (-1 != mWidth && -1 != mHeight)
            setMeasuredDimension(mWidth, mHeight);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * to change origin Size
     *
     * @param width  wanted width
     * @param height wanted height
     */
    public void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // setFixedSize sets the surface buffer size, while requestLayout makes onMeasure run again
        // with the new fields.
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }
}
