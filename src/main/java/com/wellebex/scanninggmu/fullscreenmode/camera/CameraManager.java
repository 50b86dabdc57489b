package com.wellebex.scanninggmu.fullscreenmode.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.wellebex.scanninggmu.fullscreenmode.camera.open.CameraFacing;

import java.io.IOException;

/**
 * The camera of the full-screen scanner: the back camera in portrait, whole frames for decoding,
 * and the torch.
 */
public class CameraManager {

    /**
     * All state is guarded by this object's lock; the preview callback takes the same lock.
     */
    private Camera camera;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;
    private Handler previewHandler;
    private int previewMessage;

    /** Hands one frame to the handler that asked for it */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arrive on the camera's callback thread, so the handler is read under the lock
            // that requestPreviewFrame writes it under.
            synchronized (CameraManager.this) {
                if (previewHandler != null) {
                    previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
                    // One frame per request: the handler gets nothing more until
                    // requestPreviewFrame is called again.
                    previewHandler = null;
                }
            }
        }
    };

    /**
     * Opens the first camera facing back.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // Opening twice is a no-op.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            // CameraFacing's order is that of CameraInfo.facing: BACK 0, FRONT 1
            if (CameraFacing.values()[info.facing] == CameraFacing.BACK) {
                camera = Camera.open(i);
            }
        }
        if (camera == null) {
            throw new IOException("no back camera");
        }
        camera.setPreviewDisplay(holder);
        // Only the display turns to portrait; frames still arrive in landscape, which
        // buildLuminanceSource rotates.
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears the pending one-shot callback and handler so no frame of this preview reaches
            // the decoder after stopping.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    /**
     * The next frame goes to the handler: what, arg1 = width, arg2 = height, obj = the landscape YUV data.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public synchronized void openLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void offLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * @return the whole frame, turned to portrait as the preview shows it
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Only the first width * height bytes, the luminance, are copied.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rotates 90° clockwise: source (x, y) goes to row x, column height-1-y. With
                // width 4, height 3, pixel (0,0) lands at index 2.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Width and height swap for the portrait image; the crop is the whole frame, not mirrored.
        return new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
    }
}
