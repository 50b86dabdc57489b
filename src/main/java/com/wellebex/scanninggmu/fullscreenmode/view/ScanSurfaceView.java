package com.wellebex.scanninggmu.fullscreenmode.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.wellebex.scanninggmu.DecodeFormatManager;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.callback.OnScanCallback;
import com.wellebex.scanninggmu.fullscreenmode.camera.CameraManager;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * The full-screen scan view: the camera preview with its scan line; frames are decoded on a worker
 * thread (several QR codes at once, or one barcode), and the codes found are marked on the view.
 */
public class ScanSurfaceView extends FrameLayout implements SurfaceHolder.Callback {

    private final ResizeAbleSurfaceView surfaceView;
    private final MutiViewfinderView viewfinderView;
    private final ScanResultPointView resultPointView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private CameraManager cameraManager;
    private GMUScanConfig scanConfig;
    private OnScanCallback onScanCallback;
    private boolean hasSurface;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    public ScanSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.scanning_gmu_surface_view, this);
        surfaceView = (ResizeAbleSurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (MutiViewfinderView) findViewById(R.id.viewfinder_view);
        resultPointView = (ScanResultPointView) findViewById(R.id.result_point_view);
        resultPointView.setOnResultPointClickListener(new ScanResultPointView.OnResultPointClickListener() {
            @Override
            public void onPointClick(String result) {
                // The tapped point's text becomes the result, with no bitmap.
                onScanCallback.onScanSuccess(result, null);
            }

            @Override
            public void onCancel() {
                // Cancelling the choice goes back to scanning.
                hideResultPointView();
                restartScan();
            }
        });
    }

    /**
     * Must be called before onResume(), which uses the camera manager created here.
     */
    public void init(Activity activity) {
        this.activity = activity;
        cameraManager = new CameraManager();
    }

    public void setOnScanCallback(OnScanCallback onScanCallback) {
        this.onScanCallback = onScanCallback;
    }

    public void setScanConfig(GMUScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        viewfinderView.setScanConfig(scanConfig);
        resultPointView.setScanConfig(scanConfig);
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void onResume() {
        SurfaceHolder holder = surfaceView.getHolder();
        // If the surface outlived the pause the camera reopens now; otherwise surfaceCreated opens
        // it.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    public void onPause() {
        // Quitting drops any frame still queued for decoding; initCamera makes a new thread when
        // the camera reopens.
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
        }
        cameraManager.stopPreview();
        cameraManager.closeDriver();
    }

    public void onDestroy() {
        viewfinderView.destroyView();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps the camera to one open per surface until surfaceDestroyed clears it.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for surfaceCreated.
        hasSurface = false;
    }

    /**
     * Without the camera permission it waits: the page asks for it and resumes this view once granted.
     */
    private void initCamera(SurfaceHolder holder) {
        // An open camera is left alone, so repeated calls start no second decode thread.
        if (cameraManager.isOpen()
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraManager.openDriver(holder);
        } catch (Exception e) {
            // onScanCallback must be set before the camera opens, as failures are reported through
            // it.
            onScanCallback.onFail("初始化相机失败");
            return;
        }
        // A fresh decode thread for each opened camera; onPause quits it.
        decodeThread = new HandlerThread("scan-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
        cameraManager.startPreview();
        // Decoding runs one frame at a time: each frame without a code asks for the next, so at
        // most one frame is in flight.
        cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
    }

    /**
     * On the decode thread; results go to the main thread, a frame without a code asks for the next one.
     */
    private void decode(byte[] data, int width, int height) {
        final Result[] results = decodeFrame(data, width, height);
        // The luminance source is rotated to portrait, so the sizes swap: a 1920x1080 frame
        // decodes as 1080 wide and 1920 high.
        final int frameWidth = height;
        final int frameHeight = width;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (results == null) {
                    // Asked from the main thread; requestPreviewFrame does nothing once the
                    // preview has stopped, which ends the loop.
                    cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
                } else {
                    handleResults(results, frameWidth, frameHeight);
                }
            }
        });
    }

    private Result[] decodeFrame(byte[] data, int width, int height) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(cameraManager.buildLuminanceSource(data, width, height)));
        try {
            // Barcode mode reads one-dimensional formats only; every other mode reads QR codes
            // only.
            if (GMUScanConfig.TYPE_BAR.equals(scanConfig.getScanType())) {
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                hints.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormatManager.ONE_D_FORMATS);
                return new Result[]{new MultiFormatReader().decode(bitmap, hints)};
            }
            if (scanConfig.isSupportMultiQRCode()) {
                // decodeMultiple throws NotFoundException when it finds nothing, so results is
                // never empty.
                return new QRCodeMultiReader().decodeMultiple(bitmap);
            }
            return new Result[]{new QRCodeMultiReader().decode(bitmap)};
        } catch (ReaderException e) {
            return null;
        }
    }

    private void handleResults(Result[] results, int frameWidth, int frameHeight) {
        // The preview stops before reporting, so no more frames are requested while the result is
        // shown.
        cameraManager.stopPreview();
        viewfinderView.cleanCanvas();
        onScanCallback.onStopScan();
        if (scanConfig.isShowResultPoint()) {
            resultPointView.showResult(results, frameWidth, frameHeight);
        }
        // with several codes the user picks one on the result point view
        if (results.length == 1 || !scanConfig.isShowResultPoint()) {
            // Without the point view the first code is taken even when several were found.
            onScanCallback.onScanSuccess(results[0].getText(), null);
        }
    }

    public boolean isResultPointViewShow() {
        // hide() leaves the view INVISIBLE, so VISIBLE means results are on screen.
        return resultPointView.getVisibility() == VISIBLE;
    }

    public void hideResultPointView() {
        resultPointView.hide();
    }

    /**
     * With the camera closed the camera calls do nothing, but the scan line is redrawn and the
     * restart still reported.
     */
    public void restartScan() {
        viewfinderView.drawViewfinder();
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        onScanCallback.onRestartScan();
    }
}
