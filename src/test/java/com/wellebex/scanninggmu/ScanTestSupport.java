package com.wellebex.scanninggmu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The camera and the pictures the scanner tests show it. */
public final class ScanTestSupport {

    /** A landscape 640x480 NV21 preview frame (the camera's default size) with QR codes of these texts side by side in the middle. */
    public static byte[] frame(String... texts) throws Exception {
        // An NV21 buffer holds 640*480 luminance bytes followed by half as many chroma bytes:
        // 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The whole buffer is set to white. Codes are drawn only into the luminance plane.
        java.util.Arrays.fill(frame, (byte) 0xff);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 160, 160);
            // Code i is centred at (i+1)/(n+1) of the width. One text gives left 240; two give
            // lefts 133 and 346.
            int left = (i + 1) * 640 / (texts.length + 1) - 80;
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 160; x++) {
                    // Rows 160 to 319 of the 480 rows, which is the vertical middle.
                    frame[(160 + y) * 640 + left + x] = code.get(x, y) ? 0 : (byte) 0xff;
                }
            }
        }
        return frame;
    }

    /** A PNG file of a QR code of text (white when text is null); needs native graphics. */
    public static File png(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The white fill makes a null text give an image with no code.
        bitmap.eraseColor(0xffffffff);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    bitmap.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
        }
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The surface of the view comes up, as the window would make it. */
    public static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Each registered callback is called directly, in place of the window.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera a camera manager opened. */
    public static Camera camera(Object cameraManager) throws Exception {
        // Reads the private field "camera". This throws NoSuchFieldException if the class has no
        // such field.
        Field camera = cameraManager.getClass().getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(cameraManager);
    }

    /** Runs the main looper until the decode thread's answer has arrived. */
    public static void await(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 10 ms idling plus 10 ms sleeping, about 10 s. The sleep gives the
        // decode thread time to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
