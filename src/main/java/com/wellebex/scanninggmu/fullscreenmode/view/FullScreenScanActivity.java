/*
 * Runs the full-screen scan page. It builds a GMUScanConfig from the page's input parameters,
 * hands it to the camera surface view and the action menu, and turns their callbacks into one
 * result. A decoded string, from the camera or from an album image decoded on a worker thread, is
 * sent to the static IScanningGMUCallback through finishSuccess, and a failure goes through
 * finishFailed; a cancel reports nothing. Every exit ends in finishFinal, which turns the torch
 * off and pops the page through HybridCore's page manager. The callback and config are static,
 * shared by every instance, so the callback must be set before the page opens.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.scanninggmu.IScanningGMUCallback;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.callback.LightSensorCallback;
import com.wellebex.scanninggmu.fullscreenmode.callback.OnScanCallback;
import com.wellebex.scanninggmu.fullscreenmode.manager.LightSensorManager;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;
import com.wellebex.scanninggmu.fullscreenmode.utils.ImageUtils;
import com.wellebex.scanninggmu.fullscreenmode.utils.ZXingUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FullScreenScanActivity extends PageBaseActivity {
	private static final String TAG = FullScreenScanActivity.class.getSimpleName();

	/**
	 * Request codes let onActivityResult and onRequestPermissionsResult tell the album pick and
	 * the two permission requests apart.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 10010;
	private static final int REQUEST_CODE_PERMISSION_CAMERA = 10011;
	private static final int REQUEST_CODE_PERMISSION_STORAGE = 10012;

	private Context context;
	/**
	 * Bound to the main looper; it carries the delayed success finish, and onDestroy clears it so
	 * a pending finish never runs on a destroyed page.
	 */
	private Handler UIHandler = new Handler(Looper.getMainLooper());
	private ScanSurfaceView scanSurfaceView;
	private ScanActionMenuView mActionMenuView;

	private View fakeStatusBar;

	/**
	 * Static, so the last initIntent wins; onActivityResult and onBackPressed read it.
	 */
	private static GMUScanConfig gmuScanConfig;
	private LightSensorManager lightSensorManager;
	/**
	 * Mirrors the torch state; openLight and closeLight check it, so repeated calls do nothing.
	 */
	private boolean is_light_on = false;
	/**
	 * When null, success and failure still close the page but report the result to nobody.
	 */
	private static IScanningGMUCallback mScanningGMUCallback;

	public static void setScanningResultCallback(IScanningGMUCallback callback){
		mScanningGMUCallback = callback;
	}

	private static WeakReference<FullScreenScanActivity> sActivityRef;

	@Override
	protected void onSetContentView(Context context, ViewGroup layoutView) {
		// Order matters. initView must run before initIntent, which pushes the config into the
		// views it finds. initIntent must run before initLightSenor, which reads the config and
		// skips the sensor when it is null.
		View.inflate(context, R.layout.scanning_gmu_full_activity, mLayout.getContent());
		sActivityRef = new WeakReference<>(this);
		this.context = context;
		initView();
		initIntent();
		initLightSenor();
		initPermission();
	}

	@Override
	protected void onInitPage() {
		getHeader().setVisibility(View.GONE);
		getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
	}

	private void initLightSenor() {
		// The sensor runs only when the torch control is shown. In light the button is hidden
		// unless the torch is on, so a lit torch keeps its off switch; in the dark the button is
		// shown.
		if (gmuScanConfig != null && gmuScanConfig.isShowLightController()){
			lightSensorManager = LightSensorManager.getInstance();
			lightSensorManager.setLightSensorCallback(new LightSensorCallback() {
				@Override
				public void checkLight() {
					if (!is_light_on){
						hideLightBtn();
					}
				}

				@Override
				public void checkDark() {
					showLightBtn();
				}
			});
			lightSensorManager.start(this);
		}
	}

	private void initPermission() {
		// Runtime permission checks exist from API 23; below that the camera permission is granted
		// at install. The request is asynchronous and its answer arrives in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23){
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.CAMERA},REQUEST_CODE_PERMISSION_CAMERA);
				return;
			}
		}
	}

	private void initView() {
		fakeStatusBar = findViewById(R.id.fakeStatusBar);
		scanSurfaceView = (ScanSurfaceView) findViewById(R.id.scan_surface_view);
		scanSurfaceView.init(this);
		scanSurfaceView.setOnScanCallback(new OnScanCallback() {
			@Override
			public void onScanSuccess(final String resultTxt, Bitmap bitmap) {
				// The page finishes 200 ms after a successful scan; removeCallbacksAndMessages in
				// onDestroy drops that finish if the page is already gone.
				UIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishSuccess(resultTxt);
					}
				}, 200);
			}

			@Override
			public void onStopScan() {
				// The action menu is hidden while scanning is stopped and shown again when
				// scanning restarts.
				mActionMenuView.setVisibility(View.GONE);
			}

			@Override
			public void onRestartScan() {
				mActionMenuView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFail(String cause) {
				finishFailed(cause);
			}
		});
		mActionMenuView = (ScanActionMenuView) findViewById(R.id.action_menu_view);
		mActionMenuView.setOnScanActionMenuListener(new ScanActionMenuView.OnScanActionMenuListener() {
			@Override
			public void onBack() {
				finishFinal();
			}

			@Override
			public void onLight() {
				// Turning the torch off also hides the button; the light sensor's checkDark brings
				// it back.
				if (is_light_on) {
					closeLight();
					hideLightBtn();
				} else {
					openLight();
				}
			}

			@Override
			public void onPhoto() {
				getImageFromAlbum();
			}
		});
	}

	private void openLight() {
		if (!is_light_on){
			is_light_on = true;
			scanSurfaceView.getCameraManager().openLight();
			mActionMenuView.openLight();
		}
	}

	private void closeLight(){
		if (is_light_on){
			is_light_on = false;
			scanSurfaceView.getCameraManager().offLight();
			mActionMenuView.closeLight();
		}
	}

	private void showLightBtn(){
		if (!mActionMenuView.isScanLightBtVisible()){
			mActionMenuView.showLightBtn();
		}
	}
	private void hideLightBtn(){
		if (mActionMenuView.isScanLightBtVisible()){
			mActionMenuView.hideLightBtn();
		}
	}

	private void setScanTip(String tip) {
		mActionMenuView.setScanTip(tip);
	}

	private void initIntent() {
		String scanType, scanTip, torchOpenTips, torchCloseTips, multiCodeTips;
		int mutliCodeTagImage, singleCodeTagImage;
		boolean isShowTorch, isShowPhotoButton;
		// optString gives "" for a missing key, so the isEmpty checks keep the builder defaults.
		// optInt defaults to -1, and the > 0 checks keep the default drawables for missing, zero
		// or negative ids. For example, {"scanType":"barcode"} changes only the scan type, with
		// torch and album still shown.
		JSONObject param = getGMUConfig().getInputParams();
		scanType = param.optString("scanType");
		scanTip = param.optString("scanTip");
		isShowTorch = param.optBoolean("isShowTorch", true);
		torchOpenTips = param.optString("torchOpenTips");
		torchCloseTips = param.optString("torchCloseTips");
		isShowPhotoButton = param.optBoolean("isShowPhotoButton", true);
		mutliCodeTagImage = param.optInt("mutliCodeTagImage", -1);
		singleCodeTagImage = param.optInt("singleCodeTagImage", -1);
		multiCodeTips = param.optString("mutliCodeTips");
		GMUScanConfig.Builder builder = new GMUScanConfig.Builder();
		if (!TextUtils.isEmpty(scanType)) {
			builder.setScanType(scanType);
		}
		if (!TextUtils.isEmpty(scanTip)) {
			builder.setScanHintText(scanTip);
		}
		builder.isShowLightController(isShowTorch);
		if (!TextUtils.isEmpty(torchOpenTips)) {
			builder.setTorchOpenTips(torchOpenTips);
		}
		if (!TextUtils.isEmpty(torchCloseTips)) {
			builder.setTorchCloseTips(torchCloseTips);
		}
		builder.isShowPhotoAlbum(isShowPhotoButton);
		if (mutliCodeTagImage > 0) {
			builder.setResultMultiPointImage(mutliCodeTagImage);
		}
		if (singleCodeTagImage > 0) {
			builder.setResultSignlePointImage(singleCodeTagImage);
		}
		if (!TextUtils.isEmpty(multiCodeTips)) {
			builder.setScanResultHintText(multiCodeTips);
		}

		// The built config is stored statically, then given to both views so they render the same
		// settings.
		gmuScanConfig = builder.builder();
		scanSurfaceView.setScanConfig(gmuScanConfig);
		mActionMenuView.setScanConfig(gmuScanConfig);

	}

	/**
	 * 打开相册
	 */
	public void getImageFromAlbum() {
		// Without permission this only requests it and returns; a grant reaches
		// onRequestPermissionsResult, which calls this method again.
		if (checkStoragePermission()) {
			Intent openAlbumIntent = new Intent();
			openAlbumIntent.setAction(Intent.ACTION_PICK);
			openAlbumIntent.setType("image/*");
			startActivityForResult(openAlbumIntent, REQUEST_CODE_PICK_IMAGE);
		}
	}

	private boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			// Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested
			// together.
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
				return false;
			}
		}
		return true;
	}


	/**
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        页面返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or any other request code, is ignored and scanning continues.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			// The path is resolved on the main thread and decoding runs on a new thread. The
			// result is posted back with runOnUiThread because the toast and the finish must run
			// on the UI thread.
			final String picturePath = ImageUtils.getImageAbsolutePath(context, data.getData());
			//异步调用-解析二维码
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String decodeQRCodeFromBitmap = ZXingUtils.syncDecodeQRCode(picturePath);
					//UI线程回调
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty decode shows the toast that matches the scan type and
							// leaves the page open; any other scan type shows nothing.
							if (TextUtils.isEmpty(decodeQRCodeFromBitmap)) {
								if (GMUScanConfig.TYPE_QR.equals(gmuScanConfig.getScanType())) {
									Toast.makeText(FullScreenScanActivity.this, "未发现二维码", Toast.LENGTH_SHORT).show();
								}
								if (GMUScanConfig.TYPE_BAR.equals(gmuScanConfig.getScanType())) {
									Toast.makeText(FullScreenScanActivity.this, "未发现条形码", Toast.LENGTH_SHORT).show();
								}
							} else {
								finishSuccess(decodeQRCodeFromBitmap);
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (scanSurfaceView != null) {
			scanSurfaceView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scanSurfaceView != null) {
			scanSurfaceView.onPause();
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the surface view and the light sensor and drops pending handler work before the
		// base class tears the page down.
		if (scanSurfaceView != null) {
			scanSurfaceView.onDestroy();
		}
		if (lightSensorManager != null){
			lightSensorManager.stop();
		}
		UIHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		// With result points on screen, back returns to live scanning and restores the hint text
		// instead of leaving the page.
		if (scanSurfaceView != null && scanSurfaceView.isResultPointViewShow()) {
			scanSurfaceView.hideResultPointView();
			//重新调用预览和解码
			scanSurfaceView.restartScan();
			mActionMenuView.setScanTip(gmuScanConfig.getScanHintText());
			return;
		}
		finishCancle();
	}

	private void finishFailed(String cause) {
		if (mScanningGMUCallback != null) {
			mScanningGMUCallback.scanResultCallback(cause);
			//这里finish当前activity并且返回回调给GMU
			finishFinal();
		} else {
			//这里finish当前activity
			finishFinal();
		}
	}

	/**
	 * Both branches only close the page; a cancel never calls the callback.
	 */
	private void finishCancle() {
		if (mScanningGMUCallback != null) {
			finishFinal();
		} else {
			finishFinal();
		}
	}

	private void finishSuccess(String result) {
		if (mScanningGMUCallback != null) {
			mScanningGMUCallback.scanResultCallback(result);
			//这里finish当前activity并且返回回调给GMU
			finishFinal();
		} else {
			//这里finish当前activity
			finishFinal();
		}
	}

	/**
	 * Clears the static weak reference and turns the torch off; closeLight does nothing when it is
	 * already off. The page is then popped through the HybridCore page manager, not by finish().
	 */
	private void finishFinal(){
		sActivityRef = null;
		closeLight();
		HybridCore.getInstance().getPageManager().back();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_CAMERA:
				// A grant calls onResume again so the preview starts with the new permission; a
				// denial (or a cancelled request, with no results) reports the failure and closes.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.onResume();

				} else {
					Toast.makeText(context, "初始化相机失败,相机权限被拒绝", Toast.LENGTH_SHORT).show();
					finishFailed("初始化相机失败,相机权限被拒绝");
				}

				break;
			case REQUEST_CODE_PERMISSION_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					getImageFromAlbum();
				}else{
					Toast.makeText(context, "打开相册失败,读写权限被拒绝", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

}
