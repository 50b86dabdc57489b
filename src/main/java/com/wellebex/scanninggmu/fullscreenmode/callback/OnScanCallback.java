package com.wellebex.scanninggmu.fullscreenmode.callback;

import android.graphics.Bitmap;

/**
 * What the full-screen scan view reports to its page.
 */
public interface OnScanCallback {

    /**
     * The scan view passes null for bitmap.
     */
    void onScanSuccess(String resultTxt, Bitmap bitmap);

    void onStopScan();

    void onRestartScan();

    void onFail(String cause);
}
