package com.wellebex.scanninggmu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.util.ArrayList;

/**
 * 展示二维码
 */
public class QRCodeResultActivity extends PageBaseActivity {
	public static final String TAG = QRCodeResultActivity.class.getName();

	private GmuConfig mGmuConfig;

	/** 二维码或条形码的值 */
	private String mScanBarCodeTv;
	// 扫描结果的显示
	private TextView mScanBarCodeShowTV;
	// 分析扫描被结果按钮button
	private TextView mAnalyzeCodeButton;
	// label 内容
	private TextView mLabelTV;
	// 二维码为连接的时候，打开连接
	private TextView mOpenLink;
	// 添加or删除连接
	private Button mAddDeleteLink;

	/**
	 * Created once by showInputDialog and reused on later opens; cancel dismisses it, save leaves
	 * it showing.
	 */
	protected Dialog mPopupWindow;
	protected EditText mLabelInputEt;
	protected View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null) {
				handleClick(v);
			}
		}
	};

	/**
	 * Hands each message to mHandlerMessageDo on the looper of the thread that built the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mHandlerMessageDo(msg);
		}
	};

	private TextView codeProvider;
	private TextView path;
	private TextView extraInfo;
	private AlertDialog mAnalyzePopupWindow;

	/**
	 * 处理点击事件
	 * 
	 * @param v
	 */
	protected void handleClick(View v) {
		int id = v.getId();
		if (id == R.id.qii_qr_code_open_link) {
			openLink();
		} else if (id == R.id.qii_qr_code_add_link) {
			showInputDialog();
		} else if (id == R.id.qii_qr_code_save) {// 确定
			// Save: an empty scanned value stores nothing and shows no toast; otherwise the row is
			// inserted with 0 as the second argument and the typed label, or the value itself when
			// the label is blank, so saving abc with no label stores label abc.
			String mLabel = mLabelInputEt.getText().toString();
			if (TextUtils.isEmpty(mScanBarCodeTv)) {
				return;
			} else {
				if (!TextUtils.isEmpty(mLabel)) {// 输入了label
					ScanningGMUActivity.DBHelper.getInstance(this).insertData(mScanBarCodeTv, 0, mLabel);
				} else {
					//没有输入Label内容，则将扫描内容作为label
					ScanningGMUActivity.DBHelper.getInstance(this).insertData(mScanBarCodeTv, 0, mScanBarCodeTv);
				}
			}
			GmuUtils.showToast(getApplication(), "收藏成功！");
		} else if (id == R.id.qii_qr_code_cancel) {
			// Cancel re-runs doInit so the label and the add button's state reflect any save made
			// while the dialog was open.
			mPopupWindow.dismiss();
			doInit();
		}
	}
	/**
	 * 显示分析结果
	 */
	private PopupWindow popupWindow;
	private void showAnalyzeResultPopupWindow() {
		View viewPopup = View.inflate(this, R.layout.scananalyze_result, null);
		
		String path="";
		String scanContent=mScanBarCodeTv;
		int urlIndex=scanContent.indexOf(":");
		int schIndex=returnPosition(scanContent,2);
		int endIndex=returnPosition(scanContent,3);
		String code="";
		if(endIndex!=-1){
			code=scanContent.substring(schIndex+1,endIndex);
			path=scanContent.substring(endIndex,mScanBarCodeTv.length());
		}else{
			int s=scanContent.indexOf("?");
			endIndex=(s!=-1?s:mScanBarCodeTv.length());
			code=scanContent.substring(schIndex+1,endIndex);
		}
		
		TextView codeProvider = (TextView) viewPopup.findViewById(R.id.codeProvider);
		TextView pathView = (TextView) viewPopup.findViewById(R.id.path);
		TextView analyzeHideButton = (TextView) viewPopup.findViewById(R.id.analyzeHideButton);
		LinearLayout extraContainer = (LinearLayout) viewPopup.findViewById(R.id.extraContainer);
		ScrollView extraContainerScrollView=(ScrollView)viewPopup.findViewById(R.id.extraContainerScrollView);
		ImageView extraContainerScrollViewtopLine=(ImageView)viewPopup.findViewById(R.id.extraContainerScrollViewtopLine);
		LinearLayout extraInfoLayout=(LinearLayout)viewPopup.findViewById(R.id.extraInfoLayout);
		 
		codeProvider.setText(code);
		pathView.setText(path);
		ArrayList<String> keys=new ArrayList<String>();
		ArrayList<String> values=new ArrayList<String>();
		
		String code2=mScanBarCodeTv;
		// Query parameters are split on '&' and then at the first '='; a pair without a value shows
		// an empty one.
		if(code2.contains("?")){
			int l=code2.indexOf("?");
			String str=code2.substring(l+1, code2.length());
			//如果有&符号
			if(str.contains("&")){
				String str2[]=str.split("&");
				
				for(String s:str2){
					String str3[]=s.split("=", 2);
					keys.add(str3[0]);
					values.add(str3.length > 1 ? str3[1] : "");
				}
			}else{
				//如果没有&符号
				String str3[]=str.split("=", 2);
				keys.add(str3[0]);
				values.add(str3.length > 1 ? str3[1] : "");
			}
			
			// Each pair becomes one inflated key and value row; x=1&y gives row x with 1 and row y
			// with an empty value.
			for(int i=0;i<keys.size();i++){
				View viewExtraItem = View.inflate(this,R.layout.scanninggmu_result_item, null);
				TextView key= (TextView) viewExtraItem.findViewById(R.id.key);
				TextView value= (TextView) viewExtraItem.findViewById(R.id.value);
				key.setText(keys.get(i));
				value.setText(values.get(i));
				extraContainer.addView(viewExtraItem);
			}
		}
		
		// 关闭分析结果界面
		analyzeHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		viewPopup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Full screen width and 336dp high, shown at the bottom; the analyze button only supplies
		// the window token for showAtLocation.
		popupWindow = new PopupWindow(viewPopup,getWindowManager().getDefaultDisplay().getWidth(),GmuUtils.dip2px(this,336));
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.popupAnimation);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());// 不设置,外部touch事件无响应
        popupWindow.showAtLocation(mAnalyzeCodeButton, Gravity.BOTTOM, 0, 0);
	}
	private void openLink() {
		String url = mScanBarCodeTv;
		// The scanned value is appended as it stands to the startPage parameter and opened through
		// GmuManager.
		GmuManager.getInstance().openGmu(QRCodeResultActivity.this,"gmu://web?startPage=" + url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSetContentView(Context context, ViewGroup group) {
		View.inflate(context, R.layout.qr_code_result_activity, mLayout.getContent());
	}

	@Override
	public void onInitPage() {
		getHeader().setTitle("扫描结果");
		loadView();
		doInit();
	}

	private void loadView() {
		mScanBarCodeShowTV = (TextView) findViewById(R.id.ScanBarCodeShowTV02);
		mAnalyzeCodeButton = (TextView) findViewById(R.id.analyzeCode);
		mOpenLink = (TextView) this.findViewById(R.id.qii_qr_code_open_link);
		mOpenLink.setOnClickListener(mClickListener);
		mAddDeleteLink = (Button) this.findViewById(R.id.qii_qr_code_add_link);
		mAddDeleteLink.setOnClickListener(mClickListener);

		mLabelTV = (TextView) findViewById(R.id.qii_qr_code_label);
		mAnalyzeCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAnalyzeResultPopupWindow();
			}
		});

	}

	private void doInit() {
		// If reading the extra throws, the exception is printed and mScanBarCodeTv keeps its
		// previous value; an empty value leaves the views untouched.
		try {
			mScanBarCodeTv = getIntent().getStringExtra("scan_bar_code_result");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 扫描内容不为空，扫描的结果显示在这里
		if (!TextUtils.isEmpty(mScanBarCodeTv)) {
			mScanBarCodeShowTV.setText(mScanBarCodeTv);
			if (mScanBarCodeTv.startsWith("http://") || mScanBarCodeTv.startsWith("https://")) {
				mOpenLink.setVisibility(View.VISIBLE);
				mAnalyzeCodeButton.setVisibility(View.VISIBLE);
			} else {
				mOpenLink.setVisibility(View.GONE);
				mAnalyzeCodeButton.setVisibility(View.GONE);
			}

			// A non-empty label means the value is already stored, so the add button is disabled
			// and the label shown.
			String mLabel = ScanningGMUActivity.DBHelper.getInstance(this).getRowId(mScanBarCodeTv, 0);
			mAddDeleteLink.setEnabled(TextUtils.isEmpty(mLabel));
			mLabelTV.setText(mLabel);

			String mRowId = mScanBarCodeTv;
		}
	}
	/**
	 * 返回字符'/'在字符串中第count次出现时的索引值，没有则返回-1。
	 * 
	 * @param temp
	 * @param count
	 */
	private int returnPosition(String temp, int count) {
		int temp2 = 0;
		char[] chars = temp.toCharArray();
		for (int i = 0; i < temp.length(); i++) {
			if ('/' == chars[i])
				temp2 += 1;
			if (temp2 == count)
				return i;
		}
		return -1;
	}

	protected void mHandlerMessageDo(Message msg) {
		// Values 258 to 261 expect a String in obj and show it as a toast; 262 refreshes the
		// screen through doInit; others are ignored.
		switch (msg.what) {
		case 258:
		case 259:
		case 260:
		case 261:
			GmuUtils.showToast(getApplication(), (String) msg.obj);
			break;
		case 262:
			doInit();
			break;
		default:
			break;
		}
	}

	protected void mOnClickListenerDo(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	protected void showInputDialog() {
		// Built only on the first call, and the input is cleared only then, so text typed earlier
		// is still there when the dialog reopens; touches outside do not close it.
		if (null == mPopupWindow) {
			final View popupView = View.inflate(this, R.layout.scanninggmu_qr_code_confirm_dlg, null);
			popupView.findViewById(R.id.qii_qr_code_save).setOnClickListener(mClickListener);
			popupView.findViewById(R.id.qii_qr_code_cancel).setOnClickListener(mClickListener);
			mLabelInputEt = (EditText) popupView.findViewById(R.id.qii_qr_code_input);
			mLabelInputEt.setText("");
			mPopupWindow = new Dialog(this);
			mPopupWindow.setTitle("收藏扫描结果");
			mPopupWindow.setCanceledOnTouchOutside(false);
			mPopupWindow.setContentView(popupView);
			mPopupWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});

		}
		mPopupWindow.show();
		mLabelInputEt.requestFocus();
	}

	/**
	 * Plain holder for one history row, filled from the value, _id and qr_label columns by
	 * QRCodeHistoryActivity and read back when an entry is opened.
	 */
	public static class ScanCodeCollect {
		public String lable;
		public String id;
		public String value;
	}
}
