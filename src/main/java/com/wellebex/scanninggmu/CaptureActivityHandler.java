package com.wellebex.scanninggmu;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * Runs the scan on the main thread: it starts the preview, asks the camera for frames, hands them to
 * the decode thread and reports decoded results to ScanningGMUActivity.
 */
public final class CaptureActivityHandler extends Handler {

	private final ScanningGMUActivity activity;
	final DecodeThread decodeThread;
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * @param decodeFormats empty for every format
	 */
	CaptureActivityHandler(ScanningGMUActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, this, decodeFormats, characterSet);
		decodeThread.start();
		// The state starts as SUCCESS because restartPreviewAndDecode acts only from SUCCESS.
		state = State.SUCCESS;
		// The preview must run first, since CameraManager ignores frame and focus requests without
		// it.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			// keeps focusing while scanning
			if (state == State.PREVIEW) {
				// Focusing only continues in PREVIEW, so after success or quit the loop ends.
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
		} else if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			// SUCCESS stops the focus loop. Scanning resumes only through restart_preview.
			state = State.SUCCESS;
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == R.id.decode_failed) {
			// decode as fast as possible: ask for the next frame
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		} else if (message.what == R.id.decode_local_failed) {
			// A failed local decode leaves the state unchanged.
			activity.decodeLocalFail();
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		// The preview is stopped first so no new frame goes to the decode thread.
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			// join waits until the decode thread ends, so anything it posted is already queued
			// before the removals below.
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
		// no queued result may reach the activity now
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// Acting only from SUCCESS stops a repeated restart from requesting frames and focus
		// twice.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}
}
