package com.wellebex.scanninggmu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.ResultPoint;

/**
 * Sized to the camera framing rectangle; draws a scanning line that moves
 * down through the frame.
 */
public final class ViewfinderView extends View {

	private Rect frame;
	private final Paint paint;
	private static final long ANIMATION_DELAY = 100L;
	private int pos = 5;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		paint = new Paint();
		paint.setColor(Color.parseColor("#51D3F5"));
	}

	@Override
	public void onDraw(Canvas canvas) {

		// The first draw only copies the framing rect into the layout params and asks the parent
		// to re-layout; nothing is painted until a later pass, because the view size is not yet
		// the frame size.
		if (frame == null) {
			Rect frames = CameraManager.get().getFramingRect();

			frame = frames;
			if (frame != null) {
				// Assumes the parent is a LinearLayout; any other parent type throws
				// ClassCastException here.
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getLayoutParams();
				param.width = frame.right - frame.left;
				param.height = frame.bottom - frame.top;
				setLayoutParams(param);
				if (getParent() != null) {
					getParent().requestLayout();
				}
			}
			return;
		}
		int scrollx = getScrollX();
		int scrolly = getScrollY();

		// Keeps the line at least 5 px inside the top and bottom edges; once pos passes height - 5
		// it wraps back to 5. For a 300 px frame the line steps 5, 15, ... 295, then restarts at
		// 5.
		if (pos < 5 || pos > frame.bottom - frame.top - 5)
			pos = 5;

		Rect lineRect = new Rect();
		lineRect.left = scrollx;
		lineRect.top = scrolly + pos;
		lineRect.right = scrollx + frame.right - frame.left;
		lineRect.bottom = scrolly + pos;

		canvas.drawLine(lineRect.left, lineRect.top, lineRect.right,
				lineRect.bottom, paint);
		pos += 10;
		

		// Request another update at the animation interval.
		postInvalidateDelayed(ANIMATION_DELAY, 0, 0, frame.right - frame.left,
				frame.bottom - frame.top);

	}

	/**
	 * Forces an exact size equal to the framing rect when one exists; otherwise the parent's specs
	 * pass through unchanged.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Rect frames = CameraManager.get().getFramingRect();

		frame = frames;
		if (frame!=null){
			widthMeasureSpec=MeasureSpec.makeMeasureSpec(frame.right - frame.left, MeasureSpec.EXACTLY);
			heightMeasureSpec=MeasureSpec.makeMeasureSpec(frame.bottom - frame.top, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	public void drawViewfinder() {
		invalidate();
	}

	/**
	 * Redraws the view; the barcode image itself is not drawn.
	 * 
	 * @param barcode
	 *            An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {

	}

}
