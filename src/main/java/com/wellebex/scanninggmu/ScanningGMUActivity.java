/*
 * Runs a camera barcode scanner page. onInitPage sizes and places the scan rectangle from input
 * parameters, the "scanning" config or defaults. onResume waits for the preview surface, and when
 * the surface is created the page checks camera permission before opening the camera and starting
 * a CaptureActivityHandler. Decoded results arrive in handleDecode, which beeps, vibrates, stores
 * the text in the SQLite history kept by DBHelper and posts it to mHandler, which either hands it
 * to the static IScanningGMUCallback and closes or opens QRCodeResultActivity. Images picked from
 * the gallery or a crop are read, downsampled and sent as a Bitmap to the decode thread's handler
 * instead, and onPause tears down the handler and camera driver so the next resume rebuilds them.
 */
package com.wellebex.scanninggmu;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.scanninggmu.JSAPI.LightJSAPI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public class ScanningGMUActivity extends PageBaseActivity implements
		SurfaceHolder.Callback {
	
	/**
	 * Passed as the goto_page extra when opening the result page.
	 */
	private static final String TAG = ScanningGMUActivity.class.getName();

	/**
	 * Vibration length in milliseconds for each decode result or local decode failure.
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Left and right channel volume for the beep player, on MediaPlayer's 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	
	/**
	 * Request code for the gallery picker; onActivityResult decodes the picked image directly.
	 */
	public static final int REQUEST_CODE_CHOOSE_IMAGE = 111;

	/**
	 * Request code for the crop started by cropPhoto; the result is read back from
	 * getPhotoCropPath.
	 */
	public static final int REQUEST_CODE_CROP = 333;
	
	/**
	 * False only when started from JS without navigationbarisShow; onInitPage sets it before
	 * calling setScanningRect, which uses it to add the hidden header's height to the layout
	 * margin.
	 */
	private boolean navigationbarisShow=true;

	/**
	 * Set at the start of onResume and onPause; surfaceCreated ignores calls while it is true.
	 */
	private boolean ispaused=false;
	
	/**
	 * Static, so one callback is shared by all instances and outlives the activity; onInitPage
	 * replaces it when a callback is registered under getGMUName(), and mHandler uses it to choose
	 * between returning the result and showing the result page.
	 */
	private static IScanningGMUCallback mScanningGMUCallback;
	
	private  LinearLayout scanLL;
	private  ImageView scanningBackbutton;
	private  LinearLayout mBottomMenu;
	private  GmuConfig mGmuConfig;
	
	/**
	 * Registers the receiver of scan text; with none set, results open QRCodeResultActivity
	 * instead.
	 */
	public static void setScanningResultCallback(IScanningGMUCallback callback){
		mScanningGMUCallback = callback;
	}

	/**
	 * Compares the package manager's answer with 0, the PERMISSION_GRANTED value.
	 */
	private boolean checkCameraPermission(){
		boolean isPermission =
				(getApplication().getPackageManager().checkPermission("android.permission.CAMERA", getApplication().getPackageName()) == 0);
		return isPermission;
	}

	private void startPermissionsActivity() {
	}

	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; lets onResume open the camera at once when
	 * the surface survived a pause.
	 */
	private boolean hasSurface;
	/**
	 * Cached by getDecodeFormats; an empty vector is rebuilt on the next call.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	/**
	 * Created by initCamera or getBmpAndDecode and nulled in onPause; null means no decoding is
	 * running.
	 */
	private CaptureActivityHandler handler;

	/**
	 * Last bitmap decoded from a picked image; recycled on the next decode result, on local
	 * failure and on back.
	 */
	private Bitmap bitmap;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public void onSetContentView(Context context, ViewGroup viewGroup) {
		View.inflate(context, R.layout.scanning_gmu_activity, mLayout.getContent());
		scanLL=(LinearLayout) findViewById(R.id.scanLL);
	}

	@Override
	public void onInitPage() {
		// Three layouts: started from JS with the bar hidden (the default), started from JS with
		// the bar shown and an optional title, or started natively with a history button on the
		// right.
		if (mInputParam.has(LightJSAPI.JSON_KEY_START_FROM_JS) && !mInputParam.optBoolean("navigationbarisShow",false)) {
			getHeader().setVisibility(View.GONE);
			getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
			navigationbarisShow=false;
		} else if (mInputParam.has(LightJSAPI.JSON_KEY_START_FROM_JS)&& mInputParam.optBoolean("navigationbarisShow",false)) {
			getHeader().setVisibility(View.VISIBLE);
			getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(mInputParam.optString("title", ""))){
				getHeader().setTitle(mInputParam.optString("title", ""));
			}
			navigationbarisShow=true;
		}else{
			getHeader().getRightBtn1().setVisibility(View.VISIBLE);
			getHeader().getRightBtn1().setText("历史");
		}

		// 初始化传参数
		if (mInputParam != null) {
			// A callback registered for this component's name replaces whatever
			// setScanningResultCallback stored.
			Object cb = GmuManager.getInstance().getGMUCallback(getGMUName());
			if (cb != null) {
				if (cb instanceof IScanningGMUCallback) {
					mScanningGMUCallback = (IScanningGMUCallback) cb;
				}
			}
		}

		JSONObject configData = GmuManager.getInstance().loadGmuConfig("scanning");
		// optDouble without a default yields NaN for missing keys, so input parameters win if any
		// one of the three is present; a missing sideLength then becomes 0.75 in setScanningRect
		// and missing offsets become 0.5. Only the config values are range-checked below.
		if(mInputParam != null && (!Double.isNaN(mInputParam.optDouble("sideLength")) || !Double.isNaN(mInputParam.optDouble("offsetX")) || !Double.isNaN(mInputParam.optDouble("offsetY")))){
			double offsetX = mInputParam.optDouble("offsetX", 0.5);
			double offsetY = mInputParam.optDouble("offsetY", 0.5);
			double sideLength = mInputParam.optDouble("sideLength");
			setScanningRect(sideLength, offsetX, offsetY);
		}else if (configData != null && configData.has("config") && (!Double.isNaN(configData.optJSONObject("config").optDouble("sideLength")) || !Double.isNaN(configData.optJSONObject("config").optDouble("offsetX")) || !Double.isNaN(configData.optJSONObject("config").optDouble("offsetY")))) {
			double offsetX = configData.optJSONObject("config").optDouble("offsetX", 0.5);
			double offsetY = configData.optJSONObject("config").optDouble("offsetY", 0.5);
			double sideLength = configData.optJSONObject("config").optDouble("sideLength");
			// Out-of-range config logs and finishes; finish only schedules the close, so the
			// rectangle is still set from these values.
			if (sideLength <= 0 || sideLength > 1 || offsetX < 0 || offsetX > 1 || offsetY < 0 || offsetY > 1) {
				try {
					throw new Exception("Invalid parameter");
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			setScanningRect(sideLength, offsetX, offsetY);
		} else {
			// Default: a square 75% of the shorter screen side, centered horizontally.
			double offsetX = 0.5;
			double offsetY = 0.5;
			double sideLength = 0.75;
			setScanningRect(sideLength, offsetX, offsetY);
		}

		viewfinderView = (ViewfinderView) findViewById(R.id.scanninggmu_viewfinder_view);

		scanningBackbutton=(ImageView)findViewById(R.id.scanningBackbutton);
		hasSurface = false;
		// Poked on each decode and shut down in onDestroy.
		inactivityTimer = new InactivityTimer(this);
	}

	/**
	 * Turns fractions into pixels: the square side is sideLength times the shorter screen side,
	 * offsetX splits the free width and offsetY^1.5 splits the free height under the hint text, so
	 * 0.5 sits above center. Example on 1080x1920 with a 60 px status bar, 44 dp = 132 px and an
	 * 80 px hint block: side 810, left (1080-810)*0.5 = 135, usable height 1920-60-132 = 1728, top
	 * (1728-810-80)*0.5*0.707 = 296.
	 */
	public void setScanningRect(double sideLength,double offsetX,double offsetY){
		if (Double.isNaN(sideLength)) {
			sideLength = 0.75;// 默认值
		}
		Point offsetPoint = GmuUtils.getScreenSize(this);
		int imageWidth = (int) (sideLength * Math
				.min(offsetPoint.x, offsetPoint.y));
		int hintTopMarginDP = 10;
		int headbarHeight;
		if (navigationbarisShow) {
			headbarHeight = 0;
		} else {
			headbarHeight = GmuUtils.dip2px(this, 44f);
		}
		// 计算真实的高度
		TextView textLab = (TextView) findViewById(R.id.text_hint);
		textLab.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int lebHeight = textLab.getMeasuredHeight();
		int textOffset = lebHeight
				+ GmuUtils.dip2px(this, hintTopMarginDP);
		int screenWidth = offsetPoint.x;
		int screenHeight = offsetPoint.y - getStatusHeight()
				- GmuUtils.dip2px(this, 44f);
		int leftOffset = (int) ((screenWidth - imageWidth) * offsetX);
		int topOffset = (int) ((screenHeight - imageWidth - textOffset)
				* offsetY * Math.sqrt(offsetY)) + headbarHeight;
		// CameraManager gets screen coordinates, so the status bar and 44 dp bar are added back
		// and headbarHeight taken off; the camera rectangle thus ignores header visibility, while
		// the layout margin moves down by headbarHeight when the header is hidden.
		CameraManager.init(this, leftOffset, topOffset + getStatusHeight()
				+ GmuUtils.dip2px(this, 44f) - headbarHeight, imageWidth,
				imageWidth);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scanLL
				.getLayoutParams();
		// The right margin mirrors the left so the overlay width equals the scan side; 135 on each
		// side in the example above.
		lp.setMargins(leftOffset, topOffset, screenWidth - imageWidth - leftOffset, 0);
		scanLL.setLayoutParams(lp);
	}
	/**
	 * Reads the system status_bar_height dimension id through reflection; any failure returns 0,
	 * which leaves the status bar out of the height and offset calculations.
	 */
	private int getStatusHeight() {

		int statusHeight = 0;
		try {
			Class<?> localClass = Class.forName("com.android.internal.R$dimen");
			Object localObject = localClass.newInstance();
			int i5 = Integer.parseInt(localClass.getField("status_bar_height")
					.get(localObject).toString());
			statusHeight = getResources().getDimensionPixelSize(i5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}
	@Override
	public void onRight1ButtonClicked(View v) {
		// Opens the scan history with the same extras; in the JS-with-bar case onResume replaces
		// this button's listener with the album picker.
		Intent intent;
		Bundle bundle = getIntent().getExtras();
		intent = new Intent();
		intent.setClass(this, QRCodeHistoryActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	public void onResume() {
		ispaused=false;
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.scanninggmu_preview_view);
		final TextView phtotalbumTextBtn = (TextView) findViewById(R.id.textalbum);

		// With the header shown from JS, the album button moves into the header's right button.
		if ((mInputParam.has(LightJSAPI.JSON_KEY_START_FROM_JS)) && mInputParam.optBoolean("navigationbarisShow", false)) {
			phtotalbumTextBtn.setVisibility(View.GONE);
			getHeader().getRightBtn1().setVisibility(View.VISIBLE);
			getHeader().getRightBtn1().setText("相册");
			getHeader().getRightBtn1().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
				}
			});	
		}
		
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// ispaused was just cleared above, so this reduces to whether the surface survived the
		// pause.
		if (hasSurface && !ispaused) {
			// The activity was paused but not stopped, so the surface still exists.
			// Therefore surfaceCreated() won't be called, so init the camera here
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Read by initCamera when it builds the handler; album decoding without a camera handler
		// uses GB2312 instead.
		characterSet = "utf-8";

		// 设置声音
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Beep only in normal ringer mode; vibration stays on regardless.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

		// pick image from sd card
		phtotalbumTextBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
			}
		});
		// Without the header there is no back control, so the overlay back button takes over and
		// pops the page through the page manager.
		if(getHeader().getVisibility() == View.GONE && scanningBackbutton != null){
			scanningBackbutton.setVisibility(View.VISIBLE);
			scanningBackbutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					HybridCore.getInstance().getPageManager().back();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// Marked before teardown so a surfaceCreated arriving while paused is ignored.
		ispaused=true;
		super.onPause();
		if (handler != null) {
			// Stops decoding and drops the handler so initCamera builds a new one on resume; the
			// driver is closed only after the decode thread has quit.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * If the driver fails to open, shows a permission hint and returns without a handler, so
	 * nothing is decoded until the next attempt.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Toast.makeText(this, "无法获取摄像头数据，请检查是否已经打开摄像头权限", Toast.LENGTH_LONG).show();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			Toast.makeText(this, "无法获取摄像头数据，请检查是否已经打开摄像头权限", Toast.LENGTH_LONG).show();
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, getDecodeFormats(),
					characterSet);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceCreated(final SurfaceHolder holder) {
		// Runs at most once per surface lifetime and never while paused; surfaceDestroyed clears
		// hasSurface.
		if (hasSurface || ispaused) {
			return;
		}
		hasSurface = true;

		// Missing permission asks for camera and external storage through PermissionsHelper;
		// granting opens the camera with the same holder, refusing closes the page.
		if (!checkCameraPermission()) {
			String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
			PermissionsHelper.checkPermission(this, permissions, new PermissionCallBack() {
				@Override
				public void onSucessed(Bundle bundle) {
					//权限拥有
					initCamera(holder);
				}

				@Override
				public void onFailed(Bundle bundle) {
					Toast.makeText(ScanningGMUActivity.this, "获取相机权限失败,退出扫码组件!", Toast.LENGTH_LONG).show();
					finish();
				}
			});
		} else {
			initCamera(holder);
		}
	}

	
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}
	// 有字节段时，取结果文本中第一个 '\0' 之前的部分
	String getScanText(Result rawResult) {
		if (rawResult == null) {
			return null;
		}
		if (rawResult.getResultMetadata()==null) return  null;
		if (rawResult.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)==null) return null;
		ArrayList<byte[]> list=(ArrayList<byte[]>) rawResult.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
		if(list==null || list.size()==0)
		{
			return null;
		}
		byte[] bytes =rawResult.getText().getBytes();
		int length = 0;
		while (length < bytes.length) {
			if (bytes[length] == '\0') {
				break;
			}
			length++;
		}
		String resultString =new String(bytes, 0, length);
		LogUtils.d("",resultString);
		return  resultString;
	}

	/**
	 * The text shown or returned is the NUL-trimmed text when available, but the history stores
	 * the full raw text with type 1 and an empty label.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		if (bitmap != null) {
			bitmap.recycle();
		}
		// 256 is the only code mHandler reacts to; posting defers the callback or page start to a
		// later main-loop turn.
		Message msg = new Message();
		msg.what = 256;

		String tmpstring = getScanText(rawResult);

		if (TextUtils.isEmpty(tmpstring)) {
			msg.obj = rawResult.getText();
		}else{
			msg.obj = tmpstring;
		}

		mHandler.sendMessage(msg);

		DBHelper dbHelper = DBHelper.getInstance(this);
		// insertData skips values already stored with the same type, so rescanning the same code
		// adds no row.
		dbHelper.insertData(rawResult.getText(), 1, "");
	}

	/**
	 * Used when a picked image is too large or yields no bitmap; gives the same beep and
	 * vibration, then closes the page.
	 */
	public void decodeLocalFail() {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		if (bitmap != null) {
			bitmap.recycle();
		}
		
		finish();
	}
	/**
	 * With a callback, returns the text and closes; without one, opens the result page with the
	 * original extras and keeps this page open.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 256) {
				if(mScanningGMUCallback != null){
					mScanningGMUCallback.scanResultCallback((String) msg.obj);
					finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(ScanningGMUActivity.this, QRCodeResultActivity.class);
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("goto_page", TAG);
					intent.putExtra("scan_bar_code_result", (String) msg.obj);
					intent.putExtra("scan_bar_code_label", "");
					startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Rewinds after each play so the next start() plays the beep from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Builds the player once per activity and only when beeping is allowed; a failed load leaves
	 * it null, which playBeepSoundAndVibrate checks.
	 */
	private void initBeepSound() {

		if (playBeep && mediaPlayer == null) {
			// play on the music stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// MediaPlayer leaves closing the descriptor to the caller, which may do so once
				// setDataSource has returned.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also announces an empty launch result through a local broadcast before the default
		// back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent("com.wellebex.lanuchzxing");
			if (bitmap != null) {
				bitmap.recycle();
			}
			intent.putExtra("launchresult", "");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		// Cancelled pickers and crops are ignored.
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_CHOOSE_IMAGE)) {
			if (data != null) {
				uri = data.getData();
				getBmpAndDecode(uri, R.id.decode_withoutrec);
			}
		} else if ((requestCode == REQUEST_CODE_CROP) && (resultCode == RESULT_OK)) {
			if (data != null) {
				uri = Uri.parse(getPhotoCropPath());
				getBmpAndDecode(uri, R.id.decode_local_withcrop);
			}
		}
	}

	/**
	 * Reads the whole image into memory in 1 KB chunks, measures it with a bounds-only decode,
	 * then decodes with a sample size aimed at 800 px sides and 640,000 pixels. Any exception,
	 * including a failed open, is swallowed and nothing is decoded; an empty stream also does
	 * nothing.
	 */
	private void getBmpAndDecode(Uri imageUri, int whatArg) {
		ContentResolver resolver = getContentResolver();
		try {
			InputStream sourceStream = resolver.openInputStream(imageUri);
			byte[] readBuffer = new byte[1024];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int count = sourceStream.read(readBuffer);
			while (count != -1) {
				outputStream.write(readBuffer, 0, count);
				count = sourceStream.read(readBuffer);
			}
			byte[] pictureData = outputStream.toByteArray();
			outputStream.close();
			sourceStream.close();
			if ((pictureData != null) && (pictureData.length > 0)) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(pictureData, 0,
						pictureData.length, opts);

				int sampleSize = computeSampleSize(opts, 800, 800 * 800);
				opts.inSampleSize = sampleSize;
				opts.inJustDecodeBounds = false;
				opts.inInputShareable = true;
				opts.inPurgeable = true;
				try {
					bitmap = BitmapFactory.decodeByteArray(pictureData, 0,
							pictureData.length, opts);
				} catch (Exception e) {
				}
				// When the camera never started there is no handler, so one is made here to reach
				// its decode thread, with GB2312 as its character set.
				if (handler == null) {
					String codeStr = "GB2312";
					handler = new CaptureActivityHandler(this,
							getDecodeFormats(), codeStr);
				}
				// Only bitmaps of at most 800*800 pixels go to the decode thread, tagged with
				// whatArg and the source uri under cropuri; a null or larger bitmap ends the page
				// through decodeLocalFail.
				if ((bitmap != null)
						&& (bitmap.getWidth() * bitmap.getHeight() <= 800 * 800)) {
					Message message = handler.decodeThread.getHandler()
							.obtainMessage();
					message.what = whatArg;
					Bundle bundle = new Bundle();
					bundle.putString("cropuri", imageUri.toString());
					message.setData(bundle);
					message.obj = bitmap;
					message.sendToTarget();
				} else {
					Toast.makeText(this, "您选取的图片过大，无法正常解码", Toast.LENGTH_LONG).show();
					decodeLocalFail();
				}
			}
		} catch (Exception localException) {
		}
	}

	 /**
	  * Starts the system crop action on the given image, writing to a file named from the current
	  * time so each crop gets its own path; the result comes back through onActivityResult under
	  * REQUEST_CODE_CROP. Above API 23 the output file is created first and passed as a file Uri.
	  */
	 public void cropPhoto(Uri photoUri) {
		cropPhotoname = "cropphoto" + System.currentTimeMillis() + ".fng";
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(photoUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 9998);
		cropIntent.putExtra("aspectY", 9999);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("scaleUpIfNeeded", true); 
		cropIntent.putExtra("return-data", false);
		int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT > 23) {
			File tempFile = null;
			try {
				tempFile = createImageCropFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempFile));
		} else {
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.parse(getPhotoCropPath()));
		}
		cropIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(cropIntent, REQUEST_CODE_CROP);
	}

	private File createImageCropFile() throws IOException {

		File f = null;
		String mCurrentPhotoPath = getPhotoCropPath();
		int index = mCurrentPhotoPath.indexOf(("file://"));
		if (index > -1) { // file://
			mCurrentPhotoPath = mCurrentPhotoPath.substring(index
					+ ("file://").length());
		}

		f = new File(mCurrentPhotoPath);
		f.createNewFile();
		return f;
	}

	/**
	 * Set by cropPhoto; getPhotoCropPath and the crop result depend on it, so cropPhoto must run
	 * before a crop result is read.
	 */
	private String cropPhotoname = "";

	public String getPhotoCropPath() {
		return "file://" + Environment.getExternalStorageDirectory()
				+ File.separator + cropPhotoname;
	}

	/**
	 * Rounds the initial size up to a power of two when it is 8 or less and to a multiple of 8
	 * above that. Example for a 3000x2000 image with 800 and 640,000: initial 4 (see below),
	 * rounded 4, giving 750x500 = 375,000 pixels, under the 800*800 limit in getBmpAndDecode. An
	 * initial 10 would round to 16.
	 */
	public int computeSampleSize(final BitmapFactory.Options options,
			final int minSideLength, final int maxNumOfPixels) {
		final int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that brings the pixel count under maxNumOfPixels, and
	 * upperBound the largest that keeps both sides at least minSideLength; -1 disables either
	 * limit. For 3000x2000: lower = ceil(sqrt(6,000,000/640,000)) = ceil(3.06) = 4, upper =
	 * min(floor(3.75), floor(2.5)) = 2; they don't overlap, so 4 is returned. When they overlap
	 * and minSideLength is set, upperBound wins.
	 */
	private int computeInitialSampleSize(final BitmapFactory.Options options,
			final int minSideLength, final int maxNumOfPixels) {

		final double w = options.outWidth;
		final double h = options.outHeight;
		final int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		final int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}

	}

	/**
	 * The input parameter type takes precedence over the config's type: "qrcode" selects QR and
	 * Data Matrix, "barcode" selects one-dimensional formats; any other value leaves the vector
	 * empty, so it is rebuilt on every call.
	 */
	private Vector<BarcodeFormat> getDecodeFormats() {
		if (decodeFormats == null || decodeFormats.isEmpty()) {

			decodeFormats = new Vector<BarcodeFormat>();
			JSONObject configData = GmuManager.getInstance().loadGmuConfig(
					"scanning");
			String type = "";
			try {
				if (mInputParam != null && mInputParam.has("type")) {
					type = mInputParam.optString("type", "");
				} else if (configData != null
						&& configData.has("config")
						&& configData.optJSONObject("config")
								.has("type")) {
					type = configData.optJSONObject("config")
							.optString("type", "");
				}
			} catch (Exception e) {
			}
			if ("qrcode".equals(type)) {
				decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
				decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
			} else if ("barcode".equals(type)) {
				decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
			}
		}
		return decodeFormats;
	}

	/**
	 * Process-wide singleton over the qr_code database, which keeps scan history in table qii_db
	 * with columns _id, value, qr_type, qr_label and an automatic timestamp. The first getInstance
	 * with a non-null context opens it; later calls return the same instance and ignore their
	 * context.
	 */
	public static class DBHelper {

		private static DBHelper instance;

		private SQLiteOpenHelper mSqlOpenHelper;

		private Context mContext;

		private SQLiteDatabase mSQLiteDatabase = null;

		/** 创建数据表的SQL字符串 */
		static final String CREATETABLESTR = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s  TEXT, %s TEXT , %s TEXT DEFAULT '' ,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP )";

		/** 数据库表名 */
		static final String DBTABLE = "qii_db";

		static final String DATABASE_NAME = "qr_code";

		/**
		 * checkDb compares the stored version against this and rebuilds the table when the stored
		 * one is lower.
		 */
		static final int DB_VERSION = 100;

		static final String KEY_KEY = "_id";

		static final String KEY_VALUE = "value";

		static final String KEY_TYPE = "qr_type";

		static final String KEY_LABEL = "qr_label";

		private DBHelper(Context ctx) {
			mContext = ctx;
		}

		public static DBHelper getInstance(Context ctx) {

			// A null context before the first open returns null.
			if (instance == null && ctx != null) {
				instance = new DBHelper(ctx);
				instance.open();
			}

			return instance;
		}

		/**
		 * Opens for writing and runs checkDb at once, so an older schema is migrated before any
		 * query.
		 */
		public void open() throws SQLException {
			mSqlOpenHelper = new QiiSQLHelper(mContext);
			mSQLiteDatabase = mSqlOpenHelper.getWritableDatabase();
			mSQLiteDatabase.setLocale(Locale.CHINESE);
			checkDb();
		}

		/**
		 * 检查数据库
		 */
		public void checkDb() {
			if (mSQLiteDatabase.getVersion() < DB_VERSION) {
				mSqlOpenHelper.onUpgrade(mSQLiteDatabase,
						mSQLiteDatabase.getVersion(), DB_VERSION);
			}
		}

		public void close() {
			mSqlOpenHelper.close();
		}

		/**
		 * Returns the label of the first row matching the value and type, after the same
		 * NUL-to-space and trim cleanup insertData applies, so lookups match stored values; empty
		 * input, no match or an error give an empty string. The type is concatenated into the
		 * selection while the value is bound as an argument.
		 */
		public String getRowId(String qrcode,int type){

			String qrCodeLabel = "";
			if(TextUtils.isEmpty(qrcode)){
				return qrCodeLabel;
			}
			try {
				qrcode=qrcode.replace('\0', ' ');
				qrcode=qrcode.trim();
				final String  QUERY_OP=KEY_VALUE+"=?"+" AND "+KEY_TYPE+"="+type;
				Cursor cursor = mSQLiteDatabase.query(true,  DBTABLE,
						new String[] { KEY_LABEL },
						QUERY_OP, new String[] { qrcode },
						null, null, null, null);
				if ((cursor != null) && (cursor.getCount()>0)) {
					cursor.moveToFirst();
					qrCodeLabel = cursor.getString(0);
					cursor.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return qrCodeLabel;
		}
		/**
		 * Returns the new row id, or 0 for empty input, an existing value of the same type, or an
		 * error; a failed insert returns SQLite's -1.
		 */
		public long insertData(String value,int type,String label) {

			if(TextUtils.isEmpty(value)){
				return 0;
			}
			try {
				value=value.replace('\0', ' ');
				value=value.trim();
				final String  QUERY_OP=KEY_VALUE+"=?"+" AND "+KEY_TYPE+"="+type;
				Cursor cursor = mSQLiteDatabase.query(true, DBTABLE,
						new String[] { KEY_KEY, KEY_VALUE, KEY_TYPE },
						QUERY_OP, new String[] { value },
						null, null, null, null);
				if ((cursor == null) || (cursor.getCount() <= 0)) {
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_VALUE, value);
					initialValues.put(KEY_TYPE, type);
					initialValues.put(KEY_LABEL, label);
					return mSQLiteDatabase.insert(DBTABLE, KEY_KEY, initialValues);

				} else {
					cursor.moveToFirst();
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			return 0;
		}

		/**
		 * True when a row with that _id was removed.
		 */
		public boolean deleteData(int index) {
			return mSQLiteDatabase.delete(DBTABLE, KEY_KEY + "=" + index, null) > 0;
		}

		public boolean deleteAllData(){
			return mSQLiteDatabase.delete(DBTABLE, null, null) > 0;
		}

		/**
		 * Newest first by _id; the caller closes the cursor.
		 */
		public Cursor fetchAllData() {
			return mSQLiteDatabase.query(DBTABLE, new String[] { KEY_KEY, KEY_VALUE,
					KEY_TYPE, KEY_LABEL }, null, null, null, null, KEY_KEY
					+ " DESC ");
		}

		/**
		 * Positioned on the first row, if any.
		 */
		public Cursor fetchData(int type) throws SQLException {
			final String QUERY_OP = KEY_TYPE + "=" + type;
			Cursor mCursor = mSQLiteDatabase.query(true, DBTABLE, new String[] { KEY_KEY, KEY_VALUE,
					KEY_TYPE, KEY_LABEL }, QUERY_OP, null, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}

		/**
		 * Overwrites _id, value and qr_type of the row whose _id equals index.
		 */
		public boolean updateData(String index, String value, String field) {
			ContentValues args = new ContentValues();
			args.put(KEY_KEY, index);
			args.put(KEY_VALUE, value);
			args.put(KEY_TYPE, field);
			return mSQLiteDatabase.update(DBTABLE, args, KEY_KEY + "=" + index, null) > 0;
		}

		/**
		 * Value column of the first row with that type, or null when there is none.
		 */
		public String getContent(int type) {
			Cursor c = fetchData(type);
			String str = null;
			if (c.moveToFirst()) {
				str = c.getString(1);
			}
			c.close();
			return str;
		}

		public SQLiteDatabase getDataBase() {
			return mSQLiteDatabase;
		}

		public static final class QiiSQLHelper extends SQLiteOpenHelper {

			public QiiSQLHelper(Context ctx) {
				super(ctx, DATABASE_NAME, null, DB_VERSION);
			}

			public void onCreate(SQLiteDatabase db) {
				String createTableStr = String.format(CREATETABLESTR, DBTABLE, KEY_KEY,
						KEY_VALUE, KEY_TYPE, KEY_LABEL);
				db.execSQL(createTableStr);
				db.setVersion(DB_VERSION);
			}

			/**
			 * Migrates by copying value, type and label of every row into memory, dropping and
			 * recreating the table, then reinserting in one transaction; a table without qr_label
			 * takes the value as label. Reinserted rows get new ids and fresh timestamps.
			 */
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				ArrayList<String[]> dbList = new ArrayList<String[]>();
				Cursor cursor = db.query(DBTABLE,null,
						null, null, null, null, null);
				if( cursor != null ){
					if( cursor.getCount() > 0 ){
						cursor.moveToFirst();
						while( !cursor.isAfterLast() ){
							String[] values = new String[3];
							values[0] = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
							values[1] = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
							int labelIndex = cursor.getColumnIndex(KEY_LABEL);
							if( -1 != labelIndex ){
								values[2] = cursor.getString(labelIndex);
							}else{
								values[2] = values[0] ;
							}
							dbList.add(values);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}

				db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
				onCreate(db);
				if( !dbList.isEmpty() ){
					db.beginTransaction();
					for(String[] values:dbList){
						ContentValues initialValues = new ContentValues();
						initialValues.put(KEY_VALUE, values[0]);
						initialValues.put(KEY_TYPE, values[1]);
						initialValues.put(KEY_LABEL, values[2]);
						db.insert(DBTABLE, KEY_KEY, initialValues);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
		}

	}

	/**
	 * Name used to look up this component's registered callback in onInitPage.
	 */
	public static String getGMUName() {
		return "barcode";
	}


}
