package com.wellebex.scanninggmu;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes camera frames and picked images.
 */
final class DecodeThread extends Thread {

	private final ScanningGMUActivity activity;
	private final Handler resultHandler;
	private final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(ScanningGMUActivity activity, Handler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		this.resultHandler = resultHandler;
		// With null or empty formats no hint is set, and every format is tried.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
	}

	Handler getHandler() {
		try {
			// This blocks until run() has made the handler. An interrupt can return null.
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler is created after Looper.prepare on this thread, so its messages run here.
		handler = new DecodeHandler(activity, resultHandler, hints);
		handlerInitLatch.countDown();
		// The loop runs until DecodeHandler receives R.id.quit.
		Looper.loop();
	}
}
