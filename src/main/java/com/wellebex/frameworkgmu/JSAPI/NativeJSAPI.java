package com.wellebex.frameworkgmu.JSAPI;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridApplication;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;
import com.wellebex.webgmu.WebGMUFragment;
import com.wellebex.webgmu.WebImageClickManager;
import com.wellebex.webresourcespace.WebResourceSpaceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NativeJSAPI implements WebImageClickManager.ValidInterface {
	private static IPluginCallback mPluginCallback = null;

	public static void setPluginCallback(IPluginCallback pluginCallback) {
		mPluginCallback = pluginCallback;
	}

	private Uri SMS_INBOX = Uri.parse("content://sms/");
	private JSONObject imgJsonObj;

	/**
	 * 查看当前网络状态
	 * 
	 * @param args
	 */
	public void getNetworkStatus(JSONObject args) {
		try {

			FragmentActivity activity = PageManager.getInstance()
					.getCurrentActivity();
			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			String result;
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				if ("WIFI".equalsIgnoreCase(activeNetInfo.getTypeName())) {
					result = "WIFI";
				} else {
					result = "WWAN";
				}
			} else {
				result = "noNetwork";
			}
			if (mPluginCallback != null) {
				JSONObject values = new JSONObject();
				values.put("result", result);
				mPluginCallback.sendSuccessInfoJavascript(values);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10004", "API内部错误:"
								+ e.getMessage());
			}
		}
	}

	/**
	 * 获取当前手机内短信
	 * 
	 * @param args
	 */
	public void getSMSMessage(JSONObject args){
	    Activity activity = PageManager.getInstance().getCurrentActivity();  
        ContentResolver cr = activity.getContentResolver();  
        String[] projection = new String[] {"_id", "address", "person", "body", "date","type", "read" };  
        Cursor cur = cr.query(SMS_INBOX, projection, null, null, "date desc");  
        if (cur != null) {  
            List<Map<String,String>> messages = new ArrayList<Map<String,String>>();
            while (cur.moveToNext()) {  
                String number = cur.getString(cur.getColumnIndex("address"));//手机号  
                String name = cur.getString(cur.getColumnIndex("person"));//联系人  
                long date=cur.getLong(cur.getColumnIndex("date"));
                String read=cur.getString(cur.getColumnIndex("read"));
                String type=cur.getString(cur.getColumnIndex("type"));
                String body = cur.getString(cur.getColumnIndex("body"));//短信内容  
                //把短信加入map中
                Map<String,String> info = new HashMap<String,String>();
                info.put("address",number);
                info.put("person",name);
                info.put("date", "" + date);
                info.put("read",read);
                info.put("type",type);
                info.put("body",body);
                messages.add(info);
            }  
            cur.close();
            mPluginCallback.sendSuccessInfoJavascript(new JSONArray(messages));
        }  
    }
	
	/**
	 * 设置横屏或竖屏
	 * @param data
	 */
	public void setScreenOrientation(final JSONObject data){
		if(data == null || !data.has("screenOrientation")){
			if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null,
                        "10001",
                        "缺少必要的参数:[screenOrientation]");
            }
			return;
		}
		try {
			if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
			HybridCore mHybridCore = HybridCore.getInstance();
			final Object currentPage = mHybridCore.getPageManager().getCurrentPage();
			if (currentPage instanceof PageBaseFragment) {
				// 将下面要执行的事情加入到主线程的消息队列中去
				String orientation = data.optString("screenOrientation", "portrait");
				if(orientation.equals("landscape_right")){
					new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						PageBaseFragment page = (PageBaseFragment) currentPage;
						if(!page.isPhoneOrientationEventListenerValid()){
							((PageBaseActivity)page.getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							page.screenOrientationFromJSAPI = "landscape_right";
						}
					}
					});
				}else if(orientation.equals("landscape_left")){
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							PageBaseFragment page = (PageBaseFragment) currentPage;
							if(!page.isPhoneOrientationEventListenerValid()){
								((PageBaseActivity)page.getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
								page.screenOrientationFromJSAPI = "landscape_left";
							}
						}
					});
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							PageBaseFragment page = (PageBaseFragment) currentPage;
							if(!page.isPhoneOrientationEventListenerValid()){
								((PageBaseActivity)page.getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								page.screenOrientationFromJSAPI = "portrait";
							}
						}
						});
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null,
                        "10004",
                        "API内部错误:"
                                + e.getMessage());
            }
			return;
		}
	}
	
	/**
	 * 设置支持的横竖屏方向
	 * @param data
	 */
	public void setSupportScreenOrientation(JSONObject data){
		if(data == null || !data.has("supportScreenOrientation")){
			if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null,
                        "10001",
                        "缺少必要的参数:[supportScreenOrientation]");
            }
			return;
		}
		if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
		if (data != null) {
			JSONArray orientations = data.optJSONArray("supportScreenOrientation");
			if (orientations != null) {
				final JSONArray _orientations = orientations;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Object page = PageManager.getInstance().getCurrentPage();
						if (page instanceof PageBaseFragment) {
							PageBaseFragment pageBase = (PageBaseFragment) page;
							pageBase.setSupportScreenOrientationList(_orientations);
						}
					}
				});
			}
		}
	}

	/**
	 * 应用的版本信息
	 * 
	 * @param args
	 */
	public void version(JSONObject args) {
		

		try {
			Context activity = HybridApplication.getInstance().getPageManager()
					.getCurrentActivity();
			String version = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
			JSONObject versionObj = new JSONObject();
			versionObj.put("version", version);
			versionObj.put("appId", AppConfig.getAppId());
			mPluginCallback.sendSuccessInfoJavascript(versionObj);
		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}

	/**
	 * 获取当前设备的系统信息
	 * 
	 * @param args
	 */
	public void getSystemInfo(JSONObject args) {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			Context activity = HybridApplication.getInstance().getPageManager()
					.getCurrentActivity();
			String model = Build.MODEL;// 设备型号
			json.put("model", model);
			float pixelRatio = activity.getResources().getDisplayMetrics().density;// 设备像素比
			json.put("pixelRatio", pixelRatio);
			WindowManager wm = (WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int windowWidth = size.x;
			int windowHeight = size.y;
			json.put("windowWidth", windowWidth);
			json.put("windowHeight", windowHeight);
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					activity.getPackageName(), 0);
			String version = packageInfo.versionName;// 应用的版本
			json.put("version", version);
			String systemVersion = Build.VERSION.RELEASE; // 操作系统版本
			json.put("systemVersion", systemVersion);
			json.put("platform", "Android");// 客户端平台
			String filePath;
			// 判断是否存在SD 卡
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				filePath = Environment.getExternalStorageDirectory().toString()
						+ File.separator + ".com.wellebex.status.txt";// 获取根目录

			} else {
				filePath = Environment.getDownloadCacheDirectory().toString()
						+ File.separator + ".com.wellebex.status.txt";// 获取根目录
			}
			if (TextUtils.isEmpty(Settings.System.getString(
					activity.getContentResolver(),
					"com.wellebex.status.GUID"))
					&& TextUtils.isEmpty(readFileContentStr(filePath))) {
				String guidStr = "";
				// 从UDID的生成逻辑拿到UDID
				guidStr = AppConfig.getDeviceID();
				json.put("UDID", guidStr);
			} else if (TextUtils.isEmpty(Settings.System.getString(
					activity.getContentResolver(),
					"com.wellebex.status.GUID"))) {
				// 系统设置中没有UDID时，从status.txt中读取
				result = readFileContentStr(filePath);
				JSONObject jsonUDID = new JSONObject(result);
				json.put("UDID", jsonUDID.getString("udid"));
			} else {
				String UDIDKey = Settings.System.getString(
						activity.getContentResolver(),
						"com.wellebex.status.GUID");
				json.put("UDID", UDIDKey);
			}
			mPluginCallback.sendSuccessInfoJavascript(json);
		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}
	
	/**
	 * 获取设备的UDID
	 * 
	 * @param args
	 */
	public void getUDID(JSONObject args) {
		String result;
		final Activity activity = HybridApplication.getInstance()
				.getPageManager().getCurrentActivity();

		try {
			JSONObject json = new JSONObject();
			String filePath;
			// 判断是否存在SD 卡
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				filePath = Environment.getExternalStorageDirectory().toString()
						+ File.separator + ".com.wellebex.status.txt";// 获取根目录

			} else {
				filePath = Environment.getDownloadCacheDirectory().toString()
						+ File.separator + ".com.wellebex.status.txt";// 获取根目录
			}
			
			if (TextUtils.isEmpty(Settings.System.getString(
					activity.getContentResolver(),
					"com.wellebex.status.GUID"))
					&& TextUtils.isEmpty(readFileContentStr(filePath))) {
				String guidStr = "";
				// 从UDID的生成逻辑拿到UDID
				guidStr = AppConfig.getDeviceID();
				json.put("UDID", guidStr);
			} else if (TextUtils.isEmpty(Settings.System.getString(
					activity.getContentResolver(),
					"com.wellebex.status.GUID"))) {
				// 系统设置中没有UDID时，从status.txt中读取
				result = readFileContentStr(filePath);
				JSONObject jsonUDID = new JSONObject(result);
				json.put("UDID", jsonUDID.getString("udid"));
			} else {
				String UDIDKey = Settings.System.getString(activity.getContentResolver(), "com.wellebex.status.GUID");
				json.put("UDID", UDIDKey);
			}
			mPluginCallback.sendSuccessInfoJavascript(json);
		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004",
					"API内部错误:" + e.getMessage());
		}
	}

	// 读取状态txt文件的内容，读取失败时返回null
	public static String readFileContentStr(String path) {
		String str = "";
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String temp = "";
			while ((temp = bufferedReader.readLine()) != null) {
				str += temp;
			}
			bufferedReader.close();
		} catch (IOException e) {
			str = null;
		}
		return str;
	}

	/**
	 * 应用返回
	 * 
	 * @param params
	 */
	public void back(final JSONObject params) {

		try {
			// 将下面要执行的事情加入到主线程的消息队列中去
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					int number = 0;
					if (params != null && params.has("number")) {
						number = params.optInt("number", 0);
						if (number <= 0) {
							// call fail
							if (mPluginCallback != null) {
								mPluginCallback
										.sendFailInfoJavascript(
												null,
												"10002",
												"参数格式不正确:number必须为字符串或整数类型的数字");
							}
							return;
						}
					}
					// call success
					mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
					Object page = PageManager.getInstance().getCurrentPage();
					if (page instanceof WebGMUFragment) {
						WebGMUFragment pageBaseFragment = (WebGMUFragment) page;
						WebView webView = pageBaseFragment.getWebView();

						if (webView != null) {
							if (params != null && params.has("number")) {// 当前页面是个web页面并且需要返回N页
								if (webView.canGoBack()) {
									int webBackNumber = params.optInt("number", 0);
									if (webView.canGoBackOrForward(-webBackNumber)) {
										webView.goBackOrForward(-webBackNumber);
										return;
									} else {
										while (!webView
												.canGoBackOrForward(-webBackNumber)) {
											webBackNumber--;
										}
										// web历史不够的部分由原生页面继续返回
										number -= webBackNumber;
									}
									webView.goBackOrForward(-webBackNumber);
								}
							} else {// 当前页面是个web页面，但是不需要返回N页
								if (webView.canGoBack()) {
									webView.goBack();
									return;
								}
							}
						}
					}
					HybridCore mHybridCore = HybridCore.getInstance();
					PageManager mPageManager = mHybridCore.getPageManager();
					if (params != null && params.has("number")) {// 需要返回N页
						HybridCore.getInstance().getPageManager()
								.backForward(number);
					} else {
						mPageManager.back();
					}
				}
			});
		} catch (
		Exception e)
		{
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}

	/**
	 * 关闭应用
	 * 
	 * @param args
	 */
	public void close(JSONObject args) {
		try {
			mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
			// call success
			// 将下面要执行的事情加入到主线程的消息队列中去
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					PageManager mPageManager = PageManager.getInstance();
					mPageManager.back();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}

	/**
	 * tab 切换
	 * 
	 * @param params
	 */
	public void switchTab(final JSONObject params) {
		if(params == null || !params.has("index")){
			if(mPluginCallback != null){
				mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[index]");
			}
			return;
		}
		String index = params.optString("index");
		if("".equals(index) || " ".equals(index)){
			if(mPluginCallback != null){
				mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[index]不能为空或空格");
			}
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				try {
					int index = params.getInt("index");
					FragmentActivity  activity = PageManager.getInstance().getCurrentActivity();
					if(activity instanceof GMUActivity){
						((GMUActivity)activity).switchTab(index);
					}else{
						AppConfig.setConfig("switchTabIndex", ""+index);
					}					
					// call success
					mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
				} catch (JSONException e) {
					e.printStackTrace();
					mPluginCallback.sendFailInfoJavascript(null,
							"10004", "API内部错误:"
									+ e.getMessage());
				}

			}
		});

	}

	/**
	 * 数据交换的write接口
	 * 
	 * @param data
	 */
	public void writeData(JSONObject data) {
		Object json = null;
		try {
			// 获取多个参数
			if (data != null && data.has("multi_param")) {
				JSONArray dataArray = data.optJSONArray("multi_param");
				if (dataArray != null && dataArray.length() > 0) {
					JSONArray callbackArray = new JSONArray();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.optJSONObject(i);
						json = writeDataHelper(item, true);
						System.out.println("xxx-" + json);
						if (json instanceof JSONObject) {
							callbackArray.put(json);
						}
					}
					if (mPluginCallback != null) {
						mPluginCallback.sendSuccessInfoJavascript(callbackArray);
					}
				}
			}

			// 获取单个参数
			else {
				json = writeDataHelper(data, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}

	@SuppressWarnings("static-access")
	public Object writeDataHelper(JSONObject data, boolean multiMode)
			throws JSONException {
		if (multiMode == false && (data == null || !data.has("key") || !data.has("value"))
				&& mPluginCallback != null) {
			mPluginCallback.sendFailInfoJavascript(null,
					"10001",
					"缺少必要的参数:");
			return new JSONObject();
		}
		// 单个参数结果
		JSONObject jsonResult = new JSONObject();
		// 取数据
		String key = data.optString("key", "");
		Object value = data.opt("value");
		String scope = data.optString("scope", "");
		String domain = "file";
	    if (data.has("domain")) {
	    	domain = data.getString("domain");
	    }

		if (TextUtils.isEmpty(key.trim()) || value == null) {
			if (multiMode == false) {
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10002",
							"参数格式不正确:[key]不能为空");
				}
				return jsonResult;
			}
			JSONObject error = new JSONObject();
			error.put("error_code", "10002");
			error.put("error_no", "10002");
			error.put("error_info", "参数格式不正确");
			error.put("error_extinfo", "参数格式不正确:[key]不能为空");
			jsonResult.put("info", error);
		} else {
			if (!TextUtils.isEmpty(scope)) {// 单独成对处理
				key = key + "_" + scope;
			}

			if ("memory".equalsIgnoreCase(domain)) { //存内存
				HybridApplication.getInstance().writeMemoryConfig(key, value.toString());
			}else {
				HybridApplication.getInstance().writeConfig(key, value.toString());
			}
		}
		// call success
		if (multiMode == false) {
			JSONObject result = new JSONObject();
			result.put("result", "success");
			if (mPluginCallback != null) {
				mPluginCallback.sendSuccessInfoJavascript(result);
			}
		} else {
			JSONObject multiJson = new JSONObject();

			if (!jsonResult.has("info")) {

				multiJson.put("data", jsonResult);

				jsonResult.put("result", "success");
			}

		 if (jsonResult.has("info")) {
				multiJson = jsonResult;

			}

			return multiJson;
		}
		return jsonResult;
	}

	/**
	 * 数据交换的read接口
	 * 
	 * @param data
	 */
	public void readData(JSONObject data) {
		Object jsonResult = null;
		try {
			if (data != null && data.has("multi_param")) {
				JSONArray dataArray = data.optJSONArray("multi_param");
				if (dataArray != null && dataArray.length() > 0) {
					JSONArray callbackArray = new JSONArray();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.optJSONObject(i);
						jsonResult = readDataHelper(item, true);
						if (jsonResult != null
								&& jsonResult instanceof JSONObject) {
							callbackArray.put(jsonResult);
						}
					}
					if (mPluginCallback != null) {
						mPluginCallback.sendSuccessInfoJavascript(callbackArray);
					}
					return;
				} else {
					if (mPluginCallback != null) {
						mPluginCallback.sendFailInfoJavascript(null,
								"10002",
								"参数格式不正确:[multi_param]");
					}
					return;
				}
			}
			jsonResult = readDataHelper(data, false);
		} catch (Exception e) {
			e.printStackTrace();
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10004", "API内部错误:"
								+ e.getMessage());
			}
		}
	}

	public Object readDataHelper(JSONObject data, boolean multiMode)
			throws JSONException {
		JSONObject jsonResult = null;// 单个参数结果
		if (multiMode == false && (data == null || !data.has("key"))
				&& mPluginCallback != null) {
			// 单参数模式
			mPluginCallback.sendFailInfoJavascript(null,
					"10001",
					"缺少必要的参数:");
			return new JSONObject();
		}
		// 初始化结果对象
		jsonResult = new JSONObject();
		// 获取参数
		String key = data.optString("key", "");
		String scope = data.optString("scope", "");
		String lKey = key;
		String domain = "file";
	    if (data.has("domain")) {
	    	domain = data.getString("domain");
	    }
		if (!TextUtils.isEmpty(scope)) {
			lKey = key + "_" + scope;
		}
		// 空判断
		if (TextUtils.isEmpty(key.trim())) {
			if (multiMode == false) {
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10002",
							"参数格式不正确:[key]不能为空");
				}
				return null;
			}
			JSONObject error = new JSONObject();
			error.put("error_code", "10002");
			error.put("error_no", "10002");
			error.put("error_info", "参数格式不正确");
			error.put("error_extinfo", "参数格式不正确:[key]不能为空");
			jsonResult.put("info", error);
		}

		// 获取配置
		String value = null;
		if ("memory".equalsIgnoreCase(domain)) { //读内存
			value = HybridApplication.getInstance().readMemoryConfig(lKey);
		}else{//读硬盘
			value = HybridApplication.getInstance().readConfig(lKey);
		}
		if (value == null) {
		
			if (multiMode == false) {
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10003",
							"没有找到符合条件的数据:[key:"
									+ lKey + "]");
				}
				return null;
			}
			JSONObject error = new JSONObject();
			error.put("error_code", "10004");
			error.put("error_no", "10004");
			error.put("error_info", "API内部处理失败");
			error.put("error_extinfo", "API内部错误:回调对象为空!");
			jsonResult.put("info", error);
		}

		// call success
		JSONObject result = new JSONObject();
		if (multiMode == false) {
			Object json = new JSONTokener(value).nextValue();
			JSONObject jsonObject = new JSONObject();
			if (json instanceof JSONObject) {
				jsonObject.put("result", json);
			} else {
				jsonObject.put("result", value);
			}
			if (mPluginCallback != null) {
				mPluginCallback.sendSuccessInfoJavascript(jsonObject);
			}

		} else {
			if (!jsonResult.has("info")) {
				Object json = new JSONTokener(value).nextValue();
				if (json instanceof JSONObject) {
					result.put("result", json);
				} else {
					result.put("result", value);
				}

				JSONObject multiJson = new JSONObject();
				multiJson.put("data", result);
				return multiJson;
			}
		}
		return jsonResult;
	}

	/**
	 * 数据交换的delete接口
	 * 
	 * @param data
	 */
	public void deleteData(JSONObject data) {
		Object json = null;
		try {
			if (data != null && data.has("multi_param")) {
				JSONArray dataArray = data.optJSONArray("multi_param");
				if (dataArray != null && dataArray.length() > 0) {
					JSONArray callbackArray = new JSONArray();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.optJSONObject(i);
						// 多参数移入处理
						json = deleteDataHelper(item, true);
						System.out.println("xxx-" + json);
						if (json instanceof JSONObject) {
							callbackArray.put(json);
						}
					}
					if (mPluginCallback != null) {
						mPluginCallback.sendSuccessInfoJavascript(callbackArray);
					}
				}
			} else {
				// 移出单个处理
				json = deleteDataHelper(data, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}

	@SuppressWarnings("static-access")
	public Object deleteDataHelper(JSONObject data, boolean multiMode)
			throws JSONException {
		// 单个参数结果
		JSONObject jsonResult = new JSONObject();
		if (data == null || !data.has("key")) {
			if (multiMode == false) {
				if (mPluginCallback != null) {
					// call fail
					mPluginCallback.sendFailInfoJavascript(null,
							"10001",
							"缺少必要的参数:[key]");
				}

				return false;
			}
			JSONObject error = new JSONObject();
			error.put("error_code", "10001");
			error.put("error_no", "10001");
			error.put("error_info", "缺少必要的参数");
			error.put("error_extinfo", "缺少必要的参数:[key]");

			jsonResult.put("info", error);
			return jsonResult;
		}
		String key = data.optString("key", "");
        String scope = data.optString("scope", "");
        String domain = "file";
        if (data.has("domain")) {
        	domain = data.getString("domain");
        }
        if (TextUtils.isEmpty(key)) {
            // call fail
            if (multiMode == false) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null,
                            "10002",
                            "参数格式不正确:[key]不能为空");
                }
                return false;
            }
            else {
                JSONObject error = new JSONObject();
                error.put("error_code", "10002");
                error.put("error_no", "10002");
                error.put("error_info", "参数格式不正确");
                error.put("error_extinfo", "参数格式不正确:[key]不能为空");
                jsonResult.put("info", error);
            }
        }
        else {
            if (!TextUtils.isEmpty(scope)) {//单独成对处理
                key = key + "_" + scope;
            }
        
        	if ("memory".equalsIgnoreCase(domain)) { //删内存
        		HybridApplication.getInstance().deleteMemoryConfig(key);
        	}else{
        		HybridApplication.getInstance().deleteConfig(key);
        	}
        	
        }
        // call success
        if (multiMode == false) {
            JSONObject result = new JSONObject();
            result.put("result", "success");
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(result);
            }
            return jsonResult;
        }
        else {
            if (!jsonResult.has("info")) {
                JSONObject multiJson = new JSONObject();
                multiJson.put("data", jsonResult);

                jsonResult.put("result", "success");

                return multiJson;
            }
            return jsonResult;
        }
	}

	/**
	 * 获取剪切板内容
	 * 
	 * @param args
	 */
	public void getClipBoardContent(JSONObject args) {
		JSONObject result = null;
		String content = "";
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) HybridApplication
				.getInstance().getPageManager().getCurrentActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clipData = cmb.getPrimaryClip();
		ClipDescription clipDes = cmb.getPrimaryClipDescription();

		try {
			result = new JSONObject();
			if (clipData == null || clipData.getItemCount() == 0) {
				content = "";
			} else {
				ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);
				if (clipDes.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					content = item.getText() != null ? item.getText()
							.toString() : "";
				} else if (clipDes
						.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					content = "";
				} else {
					content = "";
				}
			}
			result.put("type", "text");
			result.put("result", content);
			mPluginCallback.sendSuccessInfoJavascript(result);
		} catch (JSONException e) {
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 向剪切板写入内容
	 * 
	 * @param args
	 */
	public void setClipBoardContent(JSONObject args) {

		if(args == null || !args.has("value")){
			mPluginCallback.sendFailInfoJavascript(null,
					"10001",
					"缺少必要的参数:[value]");
			return;
		}
		try {
			String value = args.optString("value").trim();
			if (TextUtils.isEmpty(value)) {
				// call fail
				mPluginCallback.sendFailInfoJavascript(null,
						"10002",
						"参数格式不正确:[value]不能为空或者空格!");
			} else {
				ClipboardManager myClipboard = (ClipboardManager) HybridApplication
						.getInstance().getPageManager().getCurrentActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData myClip = ClipData.newPlainText("text", value);
				myClipboard.setPrimaryClip(myClip);
				mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}

	/**
	 * 获取url请求内容
	 * 
	 * @param data
	 */
	public void fetchURL(JSONObject data) {
		try {
			if (!data.has("url")) {
				// call fail
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10001",
							"缺少必要的参数:[url]");
				}
				return;
			}
			String url = data.getString("url");
			if (TextUtils.isEmpty(url.trim())) {
				// call fail
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10002",
							"参数格式不正确:[url]不能为空");
				}
				return;
			}

			new UrlFetchTask().execute(url);
		} catch (JSONException e) {
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 异步获取url请求内容，结果通过handler回调
	 */
	private class UrlFetchTask extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				Message msg = handler.obtainMessage();
				// 协议验证
				if (!url.getProtocol().equalsIgnoreCase("http")
						&& !url.getProtocol().equalsIgnoreCase("https")) {
					msg.what = 10001;
					handler.sendMessage(msg);
					return 0;
				}
				// read data
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestProperty("User-Agent", "(LightOS/Native)");
				int responseCode = connection.getResponseCode();
				if (responseCode != 200) {
					// call fail
					msg.what = 10002;
					msg.obj = responseCode;
					handler.sendMessage(msg);
					return 0;
				}
				InputStream stream = connection.getInputStream();
				ByteArrayOutputStream byteArrOutPutStream = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int len = 0;
				while (true) {
					try {
						len = stream.read(bytes);
					} catch (IOException e) {
						e.printStackTrace();
						len = 0;
					}
					if (len <= 0) {
						break;
					}
					byteArrOutPutStream.write(bytes, 0, len);
				}
				try {
					JSONObject result = new JSONObject();
					result.put("MIMEType", connection.getContentType());
					result.put("result", byteArrOutPutStream.toString());
					msg.what = 10003;
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					msg.what = 10004;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
					e.printStackTrace();
				}

			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 10004;
				msg.obj = e.getMessage();
				handler.sendMessage(msg);
				e.printStackTrace();
			}
			return null;
		}

		protected void reportProgress(String... values) {
			super.onProgressUpdate(values);
		}

		protected void postResult(Integer result) {
			super.onPostExecute(result);
		}

		protected void handleCancelled(Integer result) {
			super.onCancelled(result);
		}

		@Override
		protected void onProgressUpdate(String... params) {
			reportProgress(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			postResult(result);
		}

		@Override
		protected void onCancelled(Integer result) {
			handleCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	public void imageAction(JSONObject pData) {
		if (pData == null || !pData.has("image")) {
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10001",
						"缺少必要的参数:[image]");
			}
			return;
		}
		String data = pData.optString("image").trim();
		if (TextUtils.isEmpty(data)) {
			if (mPluginCallback != null) {
				mPluginCallback
						.sendFailInfoJavascript(null,
								"10002",
								"参数格式不正确:[image]不能为空或空格!");
			}
			return;
		}
		this.imgJsonObj = pData;
		WebImageClickManager.setValidInterface(this);
		WebImageClickManager.validUrl(data);

	}

	// 处理url请求任务发回的结果
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (mPluginCallback == null) {
				return;
			}

			if (msg.what == 10001) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10002",
						"参数格式不正确:[url]不是有效的http/https地址!");
			} else if (msg.what == 10002) {
				int responseCode = (Integer) msg.obj;
				mPluginCallback.sendFailInfoJavascript(null,
						"10004",
						"API内部错误:连接问题,服务器返回:" + responseCode);
			} else if (msg.what == 10004) {
				String error = (String) msg.obj;
				mPluginCallback.sendFailInfoJavascript(null,
						"10004",
						"API内部错误:" + error);
			} else if (msg.what == 10003) {
				JSONObject json = (JSONObject) msg.obj;
				mPluginCallback.sendSuccessInfoJavascript(json);
			}
		}
	};

	@Override
	public void getResult(Bitmap bitmap) {
		if (bitmap == null) {
			if (mPluginCallback != null) {
				mPluginCallback
						.sendFailInfoJavascript(null,
								"10004",
								"image传递的base64值有误或远程图片不对");
			}
		} else {
			try {
				WebImageClickManager.ImageClick(imgJsonObj);
			} catch (Exception e) {
				e.printStackTrace();
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10004",
							"API内部错误:"
									+ e.getMessage());
				}
				return;
			}
			if (mPluginCallback != null) {
				mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
			}
		}

	}

	/**
	 * 红点显示与隐藏
	 * 
	 * @param args
	 */
	public void badge(JSONObject args) {
		FragmentActivity mActivity = HybridApplication.getInstance().getPageManager().getCurrentActivity();
		try {
			
			if (args.has("badgeId") && args.has("type")) 
			{
				if (args.getString("type").equals("show")) 
				{// 显示红点
					AppConfig.setConfig("showbadgetype", "show");
					AppConfig.setConfig("showbadge", args.getString("badgeId"));
					AppConfig.setConfig(
							"showbadge"
									+ args.getString("badgeId").substring(
											args.getString("badgeId").lastIndexOf("_") + 1), args.getString("badgeId"));
					Intent intent = new Intent();
					intent.setAction("change.navi.redpoint");
					LocalBroadcastManager.getInstance(mActivity)
					.sendBroadcast(intent);
				} else 
				{//不显示红点
					AppConfig.setConfig("showbadgetype", "hiden");
					AppConfig.setConfig("showbadge", args.getString("badgeId"));
					AppConfig.setConfig(
							"showbadge"
									+ args.getString("badgeId").substring(
											args.getString("badgeId").lastIndexOf("_") + 1),
							"hiden" + args.getString("badgeId"));
					Intent intent = new Intent();
					intent.setAction("change.navi.redpoint");
					LocalBroadcastManager.getInstance(mActivity)
					.sendBroadcast(intent);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送广播接口
	 * 
	 * @param args
	 */
	public void sendContentBroadcast(JSONObject args) {

		try {
			if (mPluginCallback != null) {
				mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);

			}

			String content = "";
			String action = "";
			if (args != null) {
				content = args.optString("content", "");
				action = args.optString("action", "");
			}

			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra("content", content);
			FragmentActivity activity = (FragmentActivity) PageManager
					.getInstance().getCurrentActivity();
			activity.sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示返回按钮，调用showBackButtonOnCurrentActivity，可以当前Activity头部出现返回按钮
	 * 
	 * @param data
	 */
	public void showBackButtonOnCurrentActivity(JSONObject data) {
		FragmentActivity mActivity = PageManager.getInstance().getCurrentActivity();
		if(mActivity instanceof PageBaseActivity){
			PageBaseActivity activity = (PageBaseActivity) mActivity;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					activity.getHeader().getBackBtn().setVisibility(View.VISIBLE);
				}
			});
        }
	}

	/**
	 * 本地存储，模块清除接口
	 * 
	 * @param args
	 */
	public void clearWidget(JSONObject args) {
		try {
			if (args != null && args.has("widgetID")) {
				String widgetID = args.optString("widgetID", "");
				if (TextUtils.isEmpty(widgetID.trim()) && mPluginCallback != null) {
					mPluginCallback
							.sendFailInfoJavascript(
									null,
									"10002",
									"参数格式不正确:[widgetID不能为空]");
				} else {
					H5ResourceUpdateSessionManager.getInstance()
							.deleteAllInfobyWidgetID(widgetID);
					if (mPluginCallback != null) {
						mPluginCallback
								.sendSuccessInfoJavascript((JSONObject) null);
					}
				}

			} else {
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10001",
							"缺少必要的参数:[widgetID]");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10004",
						"API内部错误:" + e.getMessage());
			}

		}
	}

	/**
	 * widget本地缓存空间设置接口
	 * 
	 * @param args
	 */
	@Deprecated
	public void setMaxCacheSize(JSONObject args) {
		try {
			if (args != null && args.has("maxCacheSize")) {
				long maxCacheSize = args.optLong("maxCacheSize", -1);
				if (maxCacheSize < 0) {
					if (mPluginCallback != null) {
						mPluginCallback
								.sendFailInfoJavascript(
										null,
										"10001",
										"缺少必要的参数:[maxCacheSize]参数格式不正确");
					}
				} else {

					WebResourceSpaceManager.getInstance()
							.spaceUnitConvert2Byte(maxCacheSize);
					WebResourceSpaceManager.getInstance()
							.widgetMaxCacheSpaceJudge(true);
					if (mPluginCallback != null) {
						mPluginCallback
								.sendSuccessInfoJavascript((JSONObject) null);
					}

				}

			} else {
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10001",
							"缺少必要的参数:[maxCacheSize]参数不存在");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10004",
						"API内部错误:" + e.getMessage());
			}

		}
	}

	/**
	 * 获取性能数据
	 * 
	 * @param args
	 */
	public void getPerformanceInfo(JSONObject args) {

		// 将下面要执行的事情加入到主线程的消息队列中去
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String values = AppConfig
						.getRuntimeConfig("web_perfor");
				if (!TextUtils.isEmpty(values)) {
					try {
						JSONObject json = new JSONObject(values);
						if (mPluginCallback != null) {
							mPluginCallback.sendSuccessInfoJavascript(json);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

	}

	/**
	 * 应用多语言支持设置
	 * 
	 * @param params
	 */
	public void setMutipleLanguages(final JSONObject params) {
			
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		
				@Override
				public void run() {
					if (params != null) {
						String language = "";
						String languageDesc = "";
						String setGMUPath = "";
						boolean isReload = false;

						if (params.has("language")) {
							language = params.optString("language");
						}

						if (TextUtils.isEmpty(language)) {
							// call fail
							if (mPluginCallback != null) {
								mPluginCallback.sendFailInfoJavascript(null,
										"10001",
										"缺少必要的参数:[language]");
							}
							return;
						} else {
							//通过language得到改变后的GMU文件语言路径
							//zh-Hans,zh-Hant,en,ja、system
							if (language.equals("system")) {// 跟随系统语言
								String desLocale = Locale.getDefault().toString();
								// 中文区分简体和繁体
								if (desLocale.toUpperCase().contains("ZH")) {
									if (desLocale.toUpperCase().contains("HANS")) {
										languageDesc = "zh-Hans";
									}else{
										//地区为CN时返回简体中文
										if (Locale.getDefault().getCountry().toUpperCase()
												.contains("CN")) {
											languageDesc = "zh-Hans";
										} else {
											languageDesc = "zh-Hant";
										}
									}
								} else {
									//语言代码中带有#时，在语言后拼接#后面的脚本部分，否则直接取语言
									int scriptSeparator = desLocale.indexOf("#");
									if (scriptSeparator != -1) {
										languageDesc = Locale.getDefault().getLanguage()+
							                    "-"+
												desLocale.substring(scriptSeparator+1);
										}else{
											languageDesc = Locale.getDefault().getLanguage();
									}
								}
								setGMUPath = "gmu-"+languageDesc;

							} else if (language.equals("default")) {// 加载默认语言，默认语言为gmu
								setGMUPath = "gmu";
							} else if (language.equals("zh-Hans") || language.equals("zh-Hant")
									|| language.equals("ja")|| language.equals("en")) {
									setGMUPath = "gmu-"+language;
							} else {
								// call fail
								if (mPluginCallback != null) {
									mPluginCallback.sendFailInfoJavascript(null,
											"10002",
											"参数格式不正确:[" + language + "]" + "解析失败");
								}
								return;
							}
							LogUtils.d("native","setGMUPath=" + setGMUPath);
							isReload = GmuManager.getInstance().reloadGMU(setGMUPath);
							if (null!=mPluginCallback) {
								if (isReload) {//重新加载成功后的回调
									
									mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
								}else{
									mPluginCallback.sendFailInfoJavascript(null,
											"10004",
											"API内部错误:加载gmu文件失败!");
								}
							}
							
							
						}

					} else {// 对象为null
						// call fail
						if (mPluginCallback != null) {
							mPluginCallback.sendFailInfoJavascript(null,
									"10001",
									"缺少必要的参数:[language]");
						}
						return;
					}
				}
			
			});
		
	}
	
	/**
	 * 获取手机定位开启状态
	 * @param args
	 */
	public void getLocationStatus(JSONObject args) {
		boolean locationServiceEnable = false;
		Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
		//判断是否开启定位
		if(Build.VERSION.SDK_INT>=19){
            /*
             * 4.4以上通过定位模式判断
             */
            int locationMode = 0;
            try {
            	locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            locationServiceEnable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }else{
            String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationServiceEnable = !TextUtils.isEmpty(locationProviders);
        }
		try {
			JSONObject json = new JSONObject();

			if (locationServiceEnable) {
				json.put("authorizationStatus", 3);

				if (mPluginCallback != null) {
					mPluginCallback.sendSuccessInfoJavascript(json);
				}
			} else {
				json.put("authorizationStatus", 2);
				if (mPluginCallback != null) {
					mPluginCallback.sendSuccessInfoJavascript(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null,
						"10004",
						"API内部错误:" + e.getMessage());
			}
		}
	}

	/**
	 * 给tabbar上的item添加角标
	 * @param args
	 */
	public void setTabBarBadge(JSONObject args) {
		FragmentActivity mActivity = HybridApplication.getInstance().getPageManager().getCurrentActivity();
		try {

			if (args != null && args.has("index")) {
				if (args.isNull("index")) 
				{
					// call fail
					if (mPluginCallback != null) 
					{
						mPluginCallback.sendFailInfoJavascript(null,
								"10002",
								"参数格式不正确:[index]");
					}
					return;
				} else {
					//判断index类型
					if (args.get("index")instanceof Integer) {
						//判断tabbar个数
						int len = getTabLength();
						int tabbarIndex = args.optInt("index");
						if (tabbarIndex >= len) {
							if (mPluginCallback != null) 
							{
								mPluginCallback.sendFailInfoJavascript(null,
										"10002",
										"参数格式不正确:[index]必须在tab个数范围内");
							}
							return;
						}
						//判断type字段存在并且类型是int型
						int tabbarType = 0;
						if (args.has("type")) {
							if (args.isNull("type")) 
							{
								// call fail
								if (mPluginCallback != null) 
								{
									mPluginCallback.sendFailInfoJavascript(null,
											"10002",
											"参数格式不正确:[type]");
								}
								return;
							} 
							else 
							{
								if (args.get("type") instanceof Integer) 
								{
									tabbarType = args.optInt("type");
									
								} 
								else 
								{
									// call fail
									if (mPluginCallback != null) 
									{
										mPluginCallback.sendFailInfoJavascript(null,
												"10002",
												"参数格式不正确:[type]");
									}
									return;
								}
							}
						}
						
						if (tabbarType == 1) 
						{//带提示语句的角标
							if (args.has("value")) 
							{
								if (args.isNull("value")) 
								{//移除角标
									Intent intent = new Intent();
									intent.putExtra("tabIndex", tabbarIndex);
									intent.setAction("com.wellebex.remove_tabbarBadge");
									LocalBroadcastManager.getInstance(mActivity)
									.sendBroadcast(intent);
									
									if (mPluginCallback != null) {
										mPluginCallback
												.sendSuccessInfoJavascript((JSONObject) null);
									}
									
								}else if(args.get("value")instanceof String)
								{
									
									String tabbarString = args.optString("value");
									if ("".equals(tabbarString)) {
										Intent intent = new Intent();
										intent.putExtra("tabIndex", tabbarIndex);
										intent.setAction("com.wellebex.remove_tabbarBadge");
										LocalBroadcastManager.getInstance(mActivity)
												.sendBroadcast(intent);

										if (mPluginCallback != null) {
											mPluginCallback
													.sendSuccessInfoJavascript((JSONObject) null);
										}

									} else {
										Intent intent = new Intent();
										intent.putExtra("tabIndex", tabbarIndex);
										intent.putExtra("bageValue", tabbarString);
										intent.setAction("com.wellebex.add_tabbarBadge");
										LocalBroadcastManager.getInstance(mActivity)
												.sendBroadcast(intent);

										if (mPluginCallback != null) {
											mPluginCallback
													.sendSuccessInfoJavascript((JSONObject) null);
										}

									}
									
								}
								else
								{//格式出错
									if (mPluginCallback != null) {
										mPluginCallback.sendFailInfoJavascript(null,
												"10002",
												"参数格式不正确:[value]");
									}
								}
								
							} 
							else 
							{
								//缺少参数 value
								if (mPluginCallback != null) 
								{
									mPluginCallback.sendFailInfoJavascript(null,
											"10001",
											"缺少必要的参数:[value]");
								}
								
							}

						} else if (tabbarType == 0) 
						{//不带提示语句的角标
							if (args.has("value")) {
								if (args.isNull("value")) {//移除角标
									Intent intent = new Intent();
									intent.putExtra("tabIndex", tabbarIndex);
									intent.setAction("com.wellebex.remove_tabbarBadge");
									LocalBroadcastManager.getInstance(mActivity)
											.sendBroadcast(intent);

									if (mPluginCallback != null) {
										mPluginCallback
												.sendSuccessInfoJavascript((JSONObject) null);
									}

								} else if(args.get("value")instanceof String) {
									if ("".equals(args.optString("value"))) {
										Intent intent = new Intent();
										intent.putExtra("tabIndex", tabbarIndex);
										intent.setAction("com.wellebex.remove_tabbarBadge");
										LocalBroadcastManager.getInstance(mActivity)
												.sendBroadcast(intent);

										if (mPluginCallback != null) {
											mPluginCallback
													.sendSuccessInfoJavascript((JSONObject) null);
										}

									} else {
										Intent intent = new Intent();
										intent.putExtra("tabIndex", tabbarIndex);
										intent.setAction("com.wellebex.add_tabbarBadge");
										LocalBroadcastManager.getInstance(mActivity)
												.sendBroadcast(intent);

										if (mPluginCallback != null) {
											mPluginCallback
													.sendSuccessInfoJavascript((JSONObject) null);
										}

									}
								}else{
									if (mPluginCallback != null) {
										mPluginCallback.sendFailInfoJavascript(null,
												"10002",
												"参数格式不正确:[value]");
									}
									
								}
								
							} else {
								Intent intent = new Intent();
								intent.putExtra("tabIndex", tabbarIndex);
								intent.setAction("com.wellebex.add_tabbarBadge");
								LocalBroadcastManager.getInstance(mActivity)
										.sendBroadcast(intent);
								if (mPluginCallback != null) {
									mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
								}

							}

						} 
					} 
					else 
					{
						// call fail
						if (mPluginCallback != null) {
							mPluginCallback.sendFailInfoJavascript(null,
									"10002",
									"参数格式不正确:[index]");
						}
						return;
					}

				}
			}
			else 
			{
				// call fail
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null,
							"10001",
							"缺少必要的参数:[index]");
				}
				return;
			}

		} catch (JSONException e) {
			// call fail
			mPluginCallback.sendFailInfoJavascript(null,
					"10004", "API内部错误:"
							+ e.getMessage());
		}
	}
	
	/**
	 * 获取app中所配置的tab个数
	 * 
	 * @return
	 */
	private int getTabLength() {
		int count = -1;
		JSONObject loadFileJson = GmuManager.getInstance().loadGmuConfig(
				"main");
		JSONArray menusArray = null;
		if (loadFileJson != null && loadFileJson.has("homepage")) {
			JSONObject homePageObject = loadFileJson
					.optJSONObject("homepage");
			String ActionNav = homePageObject
					.optString("action");
			if (ActionNav.contains("menu_tab")) {
				JSONObject tab = GmuManager.getInstance().loadGmuConfig(
						"menu_tab");
				if(tab == null){
					return -1;
				}
				// 获取tab的配置信息JSONarray
				if (!tab.has("pages")) {
					return -1;
				}
				if (!tab.has("pages")) {
					return -1;
				}
				try {
					JSONArray pagesArray = tab
							.getJSONArray("pages");
					int pageslength = pagesArray.length();
					for (int i = 0; i < pageslength; i++) {
						JSONObject object = pagesArray.optJSONObject(i);
						String userName = (String) object.getString(
								"pageid").toString();
						if(userName.equals("homepage")){
							JSONObject configJsonObject = object
									.getJSONObject("config");
							menusArray = configJsonObject
									.getJSONArray("tab");
							break;
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				menusArray = loadFileJson
						.getJSONArray("menus");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (menusArray != null) {
			count = menusArray.length();
		}
		return count;
	}


}
