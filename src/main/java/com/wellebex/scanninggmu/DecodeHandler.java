package com.wellebex.scanninggmu;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

/**
 * Decodes on the decode thread: camera frames (R.id.decode), a picked image (R.id.decode_withoutrec;
 * when it holds no code the user is asked to crop it) and a cropped image (R.id.decode_local_withcrop).
 */
final class DecodeHandler extends Handler {

	private final ScanningGMUActivity activity;
	private final Handler resultHandler;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	DecodeHandler(ScanningGMUActivity activity, Handler resultHandler, Hashtable<DecodeHintType, Object> hints) {
		this.activity = activity;
		this.resultHandler = resultHandler;
		multiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			// arg1 and arg2 are the landscape width and height set by CameraManager.
			decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.decode_withoutrec || message.what == R.id.decode_local_withcrop) {
			// "cropuri" comes from the message data and is null unless the sender set it.
			decodeBitmap((Bitmap) message.obj, message.what, message.getData().getString("cropuri"));
		} else if (message.what == R.id.quit) {
			// Ending the looper returns DecodeThread.run, so quitSynchronously's join can finish.
			Looper.myLooper().quit();
		}
	}

	/**
	 * @param data a landscape frame, width x height; it is turned to portrait, as the preview shows it
	 */
	private void decodeFrame(byte[] data, int width, int height) {
		// Only the first width*height bytes, the luminance plane, are used, and they are turned
		// 90° clockwise. E.g. with width 4 and height 2, pixel (3,1) goes to index 3*2+2-1-1 = 6.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		// Width and height swap because the rotated frame is portrait.
		Result result = decode(CameraManager.get().buildLuminanceSource(rotated, height, width));
		if (result != null) {
			Message.obtain(resultHandler, R.id.decode_succeeded, result).sendToTarget();
		} else {
			Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
		}
	}

	private void decodeBitmap(Bitmap bitmap, int what, final String cropUri) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The whole bitmap is decoded, and the framing rectangle is not applied.
		Result result = decode(new RGBLuminanceSource(width, height, pixels));
		if (result != null) {
			Message.obtain(resultHandler, R.id.decode_succeeded, result).sendToTarget();
		} else if (what == R.id.decode_withoutrec && cropUri != null) {
			// cropPhoto runs on the result handler's thread, not on the decode thread.
			resultHandler.post(new Runnable() {
				public void run() {
					activity.cropPhoto(Uri.parse(cropUri));
				}
			});
		} else {
			Message.obtain(resultHandler, R.id.decode_local_failed).sendToTarget();
		}
	}

	private Result decode(LuminanceSource source) {
		try {
			return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			return null;
		} finally {
			// The reader is reset after every attempt so no state carries over to the next image.
			multiFormatReader.reset();
		}
	}
}
