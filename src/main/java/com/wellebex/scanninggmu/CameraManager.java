package com.wellebex.scanninggmu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.IOException;

/**
 * The camera of the classic scanner (one per process): it opens the back camera in portrait,
 * hands preview frames and auto-focus results to a Handler, and keeps the framing rectangle
 * (in screen coordinates) that ScanningGMUActivity computes.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private Camera camera;
	private Rect framingRect;
	private Point screenResolution;
	private Point cameraResolution;
	private boolean previewing;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/** Frames arrive landscape; width and height go along as arg1 and arg2. */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				// The request is one-shot: the handler is cleared after one frame, so every frame
				// needs a new requestPreviewFrame. The size sent is the landscape preview size.
				previewHandler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// Delivery waits 1500 ms, which spaces out the focus loop. obj is the Boolean
				// success.
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), 1500L);
				autoFocusHandler = null;
			}
		}
	};

	private CameraManager() {
	}

	/**
	 * Sets the framing rectangle, in screen coordinates.
	 */
	public static void init(Context context, int left, int top, int width, int height) {
		// Only one instance is kept, but each call replaces its rectangle and screen size.
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		// The rectangle is built from left/top/width/height, e.g. (100, 200, 400, 400) gives right
		// 500 and bottom 600.
		cameraManager.framingRect = new Rect(left, top, left + width, top + height);
		cameraManager.screenResolution = GmuUtils.getScreenSize(context);
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back camera");
			}
			camera.setPreviewDisplay(holder);
			// Only the display is rotated for portrait. Frames stay landscape and DecodeHandler
			// rotates them.
			camera.setDisplayOrientation(90);
			Camera.Size size = camera.getParameters().getPreviewSize();
			cameraResolution = new Point(size.width, size.height);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// This is reset so startPreview works again after a reopen.
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// The one-shot callback and both handlers are cleared, so no frame or focus result
			// reaches a handler after the stop.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as a message with this what.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		// Requests are ignored unless the preview is running.
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			try {
				// autoFocus can throw. The handler is then cleared, no auto_focus message comes,
				// and the focus loop stops.
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				autoFocusHandler = null;
			}
		}
	}

	public Rect getFramingRect() {
		return framingRect;
	}

	/**
	 * @param data a portrait frame (already rotated), width x height
	 * @return the part of the frame under the framing rectangle
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Screen coordinates are scaled to the frame with integer division. E.g. with a screen
		// 1080 wide and a frame 480 wide, left 270 becomes 120.
		Rect rect = new Rect(framingRect.left * width / screenResolution.x, framingRect.top * height / screenResolution.y,
				framingRect.right * width / screenResolution.x, framingRect.bottom * height / screenResolution.y);
		// The rectangle is clipped so the crop never reaches past the frame data.
		rect.intersect(0, 0, width, height);
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
