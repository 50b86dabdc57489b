/*
 * Collects app and device identity, signs requests with a server-issued token and uploads launch
 * times and crash logs on one background HandlerThread. getInstance keeps a single instance;
 * uploadLogFile() queues a general sync that fills the identity and signing fields, posts stored
 * launch times and uploads crash logs left on disk, while uploadLogFile(JSONObject) queues one
 * crash to save and send at once. Both paths call uploadFileWithToken and sendPostWithToken, which
 * fetch and cache a token through getToken on first use. The identity fields are set only by the
 * general sync, so it has to run before signed requests carry real values.
 */
package com.wellebex.logcollector.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.logcollector.LogCollector;
import com.wellebex.logcollector.R;
import com.wellebex.logcollector.capture.CrashHandler;
import com.wellebex.logcollector.capture.LogFileStorage;
import com.wellebex.logcollector.utils.CollectorParams;
import com.wellebex.logcollector.utils.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogManager {
	
	private final static String TAG = UploadLogManager.class.getName();
	private static UploadLogManager sInstance;
	private Context mContext;
	/**
	 * Looper of mHandlerThread; getLooper blocks until the thread has prepared its looper, and the
	 * constructor starts that thread.
	 */
	private volatile Looper mLooper;
	/**
	 * Static and shared by all callers; every message runs on mHandlerThread, so the uploads and
	 * field writes done in handleMessage run one at a time.
	 */
	private static volatile MyLogColloctorHandler mHandler;
	private HandlerThread mHandlerThread;
	private volatile boolean isRunning = false;
	/**
	 * Filled by the general-sync branch of handleMessage; userData and userDataApi are prefixes a
	 * timestamp is appended to before signing, and lightToken holds the decrypted token cached by
	 * getToken.
	 */
	private String AppID, AppVersion, BuildNo, Model, FWVersion, Platform, AppName, UDID,
		SysInfo, mBrand, userData, userDataApi, appKey, lightToken;
	/**
	 * Marks a single-crash message; any other what value, such as the 0 from a plain
	 * obtainMessage(), selects the general sync.
	 */
	private static final int TYPE_UPLOAD_ONE_FILE=2000;
	private static final String URL_API_TOKEN = "/api/token";
	private static final String URL_APPLOG_FILE_UPLOAD = "/cs/v1/applog/file/upload/txt";
	private static final String URL_APPLOG_SAVE_APPLAUNCH_INFO = "/cs/v1/applog/save_applaunch_info";
	private static final String URL_APPLOG_SAVE_APPLOG_INFO = "/cs/v1/applog/save_applog_info";
	/**
	 * Launch-info payload built during a general sync; its startTime key is overwritten for each
	 * pending start time before posting.
	 */
	private JSONObject jsonObject;
	
	private UploadLogManager(Context context){
		// Keeping the application context stops the singleton from holding on to an Activity.
		mContext = context.getApplicationContext();
		mHandlerThread = new HandlerThread(TAG + ":HandlerThread");
		// Started here so its Looper exists before any upload method asks for it.
		mHandlerThread.start();
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance; later calls ignore their
	 * Context argument.
	 */
	public static synchronized UploadLogManager getInstance(Context c){
		if(sInstance == null){
			sInstance = new UploadLogManager(c);
		}
		return sInstance;		
	}
	
	/**
	 * 上传本地日志文件
	 */
	public void uploadLogFile(){
		mLooper = mHandlerThread.getLooper();
		mHandler = new MyLogColloctorHandler(mLooper);
		if(mHandlerThread != null && !isRunning){
			// obtainMessage() with no arguments has what 0, which handleMessage routes to the
			// general sync.
			mHandler.sendMessage(mHandler.obtainMessage());
			isRunning = false;
		}
	}
	
	/**
	 * 立即上传一条文件日志
	 * @param jsonObject 日志内容
	 */
	public void uploadLogFile(JSONObject jsonObject){
		if(mHandlerThread == null){
			mHandlerThread = new HandlerThread(TAG + ":HandlerThread");
			mHandlerThread.start();
		}
		mLooper = mHandlerThread.getLooper();
		if(mHandler == null){
			mHandler = new MyLogColloctorHandler(mLooper);
		}
		// The crash data travels as msg.obj and is handled on the background thread, not on the
		// caller's.
		mHandler.sendMessage(mHandler.obtainMessage(TYPE_UPLOAD_ONE_FILE, jsonObject));
	}
	
	/**
	 * 上传单个文件
	 * @param filePath 文件路径
	 * @return 正反JSONObject，失败则为null
	 * @throws JSONException
	 */
	public JSONObject uploadFileWithToken(Context context, String filePath, String serverUrl, String subUrl)
    		throws JSONException {
		JSONObject result = null;
		JSONObject tempParams;
		Map<String, String> requestPropertyMap;
    	// With no cached token one is requested first; if that still yields none, no upload is
    	// made and null is returned.
    	if(TextUtils.isEmpty(lightToken)){
    		getToken(serverUrl);
    		if(!TextUtils.isEmpty(lightToken)){
    			tempParams = new JSONObject();
    			tempParams.put("appId", AppID);
    			tempParams.put("appVersion", AppVersion);
    			tempParams.put("udid", UDID);
    			tempParams.put("platform", "android");
    			tempParams.put("timestamp", Utility.getTimeStamp());
    			requestPropertyMap = new HashMap<String, String>();
    			// The header value is "sign " followed by Utility.sign over userDataApi plus this
    			// timestamp, keyed by the token.
    			requestPropertyMap.put("Authorization", String.format("sign %s", Utility.sign(userDataApi
    					+ tempParams.optString("timestamp"), lightToken)));
    			result = HttpManager.upload(context, filePath,requestPropertyMap, serverUrl + subUrl);
    		}
    	} else {
    		tempParams = new JSONObject();
			tempParams.put("appId", AppID);
			tempParams.put("appVersion", AppVersion);
			tempParams.put("udid", UDID);
			tempParams.put("platform", "android");
			tempParams.put("timestamp", Utility.getTimeStamp());
			requestPropertyMap = new HashMap<String, String>();
			requestPropertyMap.put("Authorization", String.format("sign %s",
					Utility.sign(userDataApi + tempParams.optString("timestamp"), lightToken)));
			result = HttpManager.upload(context, filePath, requestPropertyMap, serverUrl + subUrl);
    	}
    	return result;
    }
	
	/**
	 * 上传数据到服务器
	 * @param mContext Activity上下文
	 * @param serverUrl 请求服务器地址字符串
	 * @param params 请求参数
	 * @return 正反JSONObject，失败则为null
	 * @throws JSONException
	 */
	public JSONObject sendPostWithToken(Context mContext, String serverUrl, String subUrl,
			final JSONObject params, Handler handler) throws JSONException  {
		JSONObject result = null;
		JSONObject tempParams;
		Map<String, String> requestPropertyMap;
		if(TextUtils.isEmpty(lightToken)){
			getToken(serverUrl);
			if(!TextUtils.isEmpty(lightToken)){
				// Copying params through its JSON text lets the identity fields be added without
				// changing the caller's object; same-named keys in params are overwritten.
				tempParams = new JSONObject(params.toString());
				tempParams.put("appId", AppID);
				tempParams.put("appVersion", AppVersion);
				tempParams.put("udid", UDID);
				tempParams.put("platform", "android");
				tempParams.put("timestamp", Utility.getTimeStamp());
				requestPropertyMap = new HashMap<String, String>();
				requestPropertyMap.put("Authorization", String.format("sign %s", Utility.sign(userDataApi + tempParams.optString("timestamp"), lightToken)));
				result = HttpManager.sendPost(mContext, serverUrl + subUrl, requestPropertyMap, tempParams, null);
			}
		} else {
			tempParams = new JSONObject(params.toString());
			tempParams.put("appId", AppID);
			tempParams.put("appVersion", AppVersion);
			tempParams.put("udid", UDID);
			tempParams.put("platform", "android");
			tempParams.put("timestamp", Utility.getTimeStamp());
			requestPropertyMap = new HashMap<String, String>();
			requestPropertyMap.put("Authorization", String.format("sign %s", Utility.sign(userDataApi + tempParams.optString("timestamp"), lightToken)));
			result = HttpManager.sendPost(mContext, serverUrl + subUrl, requestPropertyMap, tempParams, null);
		}
		return result;
	}
	
	/**
	 * 请求Token
	 * @throws JSONException
	 */
	private void getToken(String serverUrl) throws JSONException {
		JSONObject reqParam = new JSONObject(); 
        reqParam.put("appId", AppID);
        reqParam.put("appVersion", AppVersion);
        reqParam.put("udid", UDID);
        reqParam.put("platform", "android");
    	reqParam.put("timestamp", Utility.getTimeStamp());
    	
        Map<String,String> requestPropertyMap = new HashMap<String,String>();
        // Unlike later requests, the token request is signed with appKey over userData, whose
        // prefix also contains platform=android.
        requestPropertyMap.put("Authorization", String.format("sign %s", Utility.sign(userData + reqParam.optString("timestamp"), appKey)));
        
        JSONObject tokenResult = HttpManager.sendPost(mContext, serverUrl + URL_API_TOKEN, 
        		requestPropertyMap, reqParam, null);
        // A missing response or one without data leaves lightToken as it was, so callers that
        // still see an empty token skip their request.
        if(tokenResult != null && tokenResult.has("data")){
        	String cipherttoken = tokenResult.optJSONObject("data").optString("token");
        	// 解密密钥取appKey前16位，不足16位时以'0'补齐
        	String password = "0000000000000000";
            int lenth = appKey.length();
            if(lenth >= 16){
            	password = appKey.substring(0, 16);
            }else{
            	// For a 10-character appKey this keeps all 10 and appends the last 6 padding
            	// characters, giving a 16-character key.
            	password = appKey + password.substring(lenth);
            }
            Log.d("UploadLogManager", "getToken,length="+password.length());
            // The decrypted token is cached in lightToken and reused by every later signed request
            // of this instance.
            lightToken = Utility.decrypt(cipherttoken, password);
            Log.d("UploadLogManager", "getToken token received");
        }
    }
	
	/**
	 * Runs every queued message on mHandlerThread: a TYPE_UPLOAD_ONE_FILE message saves and
	 * uploads one crash, anything else performs the full sync.
	 */
	private final class MyLogColloctorHandler extends Handler{
		
		public MyLogColloctorHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg){
			if(msg.what == TYPE_UPLOAD_ONE_FILE){
				if(msg.obj != null && msg.obj instanceof JSONObject){
					final JSONObject jsonObject = (JSONObject) msg.obj;
					// 发生了崩溃, 保存崩溃信息到SD卡和本地
					String crashType = jsonObject.optString("crashType", ""),
							crashTime = jsonObject.optString("crashTime", ""),
							error = jsonObject.optString("error", "");
					JSONObject crashInfo = CrashHandler.getInstance(mContext).fomatCrashInfo(
							crashType, crashTime);
					// Both the internal record and the error text must be saved, and the network
					// must be up, before anything is sent; otherwise the upload is skipped.
					boolean logResult = LogFileStorage.getInstance(mContext).saveLogFile2Internal(crashTime, crashInfo);
					boolean handleResult = LogFileStorage.getInstance(mContext).saveLogFile(crashTime, error);
					// 发生异常,立即同步设备日志到服务器	
					if (handleResult && logResult && Utility.isNetworkConnected(mContext)) {
						// For crashTime "123" both files are named last_crash_123, with .txt and
						// .log extensions, under the app's files/logs directory.
						String fileName = "last_crash_" + crashTime;
						File txtFile = new File(mContext.getFilesDir().getAbsolutePath() + "/logs/" + fileName + ".txt");
						File logFile = new File(mContext.getFilesDir().getAbsolutePath() + "/logs/" + fileName + ".log");
						try {
							JSONObject result = uploadFileWithToken(mContext, txtFile.getAbsolutePath(), 
									mContext.getResources().getString(R.string.applogColloctor), URL_APPLOG_FILE_UPLOAD);
							// optInt defaults to -1, so a response without err_no counts as a
							// failure and the files are kept.
							if (result != null && result.optInt("err_no", -1) == 0) {
								String logContent = LogFileStorage.getInstance(mContext).fileRead(logFile.getAbsolutePath());
								JSONObject crashInfoNew = new JSONObject(logContent);
								// The data value returned by the file upload is stored as
								// crashFile, tying the info record to the uploaded text file.
								crashInfoNew.put("crashFile", result.getString("data"));
								Log.d("crashFile", result.toString());
								JSONObject logResultNew = sendPostWithToken(mContext, 
										mContext.getResources().getString(R.string.applogColloctor),
										URL_APPLOG_SAVE_APPLOG_INFO, crashInfoNew, null);
								if (logResultNew != null && logResultNew.optInt("err_no", -1) == 0) {
									// Files are deleted only after both the file upload and the
									// info post succeed.
									LogFileStorage.getInstance(mContext).deleteUploadLogFile(logFile.getAbsolutePath());
									LogFileStorage.getInstance(mContext).deleteUploadLogFile(txtFile.getAbsolutePath());
								}
							}
						} catch (Exception e) {
							Log.e("UploadLogManager", String.valueOf(e.getMessage()), e);
						}
					}
				}
			}else{
				// General sync: first gather the identity values that the signing strings and
				// payloads below depend on.
				AppID = mContext.getPackageName();
				AppVersion = Utility.getVersionName(mContext);
				BuildNo = Utility.getVersionCode(mContext);	
				Model = Utility.getSystemModel();
				mBrand = Utility.getBrand();
				Platform = "android";
				SysInfo = Utility.getSystemVersion();
				appKey = Utility.getAppKey(mContext);
				try {
					UDID = CollectorParams.getHSUDID(mContext).getString("UDID");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				AppName = Utility.getAppName(mContext);
				try {
					// The version is read by reflection from a public static field; get ignores
					// its argument for static fields, and any failure sets an empty string.
					Class clazz = Class.forName("com.wellebex.gmubase.manager.ModuleVersion");
					Field field = clazz.getField("version");
					FWVersion = (String) field.get(clazz);
				} catch (ClassNotFoundException e1) {
					FWVersion = "";
					e1.printStackTrace();
				} catch (Exception e) {
					FWVersion = "";
					e.printStackTrace();
				}
				
				// Values registered in LogCollector's map take precedence over the ones read from
				// the device.
				if(LogCollector.getMap().containsKey("UDID")){
					UDID = (String)LogCollector.getMap().get("UDID");
	            }
				if(LogCollector.getMap().containsKey("FWVersion")){
	                FWVersion = (String)LogCollector.getMap().get("FWVersion");
	            }
					
				
				jsonObject = new JSONObject();
				try {
					jsonObject.put("buildNo", Integer.parseInt(BuildNo));
					jsonObject.put("appName", AppName);
					jsonObject.put("model", Model);
					jsonObject.put("sysInfo", SysInfo);
					jsonObject.put("fwVersion", FWVersion);
				
					// Both prefixes end in timestamp= so that appending a timestamp gives the
					// exact string that is signed.
					userData = "appId="+AppID+"&appVersion="+AppVersion+"&udid="+UDID+"&platform=android&timestamp=";
		            userDataApi = "appId="+AppID+"&appVersion="+AppVersion+"&udid="+UDID+"&timestamp=";
		            
		            SharedPreferences sp = mContext.getSharedPreferences("gmu", Context.MODE_PRIVATE);
		            // The set from getStringSet is copied because Android does not allow modifying
		            // the returned instance; the copy is edited and written back.
		            Set<String> tempStartTime = new HashSet<String>(sp.getStringSet("tempStartTime", new HashSet<String>()));
		            for(Iterator<String> it = tempStartTime.iterator(); it.hasNext();){
		            	String startTime = it.next();
		            	jsonObject.put("startTime", startTime);
		            	// 发送到云点的时候必需带上Authorization的头
		            	JSONObject appLaunchResult = sendPostWithToken(mContext, 
		            			mContext.getResources().getString(R.string.applogColloctor),
		            			URL_APPLOG_SAVE_APPLAUNCH_INFO, jsonObject, null);

		            	// Each acknowledged start time is removed; the first failure stops the
		            	// loop so it and all untried times stay stored. In iteration order a, b,
		            	// c, if a succeeds and b fails, b and c remain.
		            	if(appLaunchResult !=null  && appLaunchResult.optInt("err_no", -1) == 0){
		            		it.remove();
	            		}else{
	            			break;
	            		}
		            }
		            
		            // Written back even after a failure, so times already sent are not posted
		            // again.
		            SharedPreferences.Editor editor = sp.edit();
		            editor.putStringSet("tempStartTime", tempStartTime);
		            editor.apply();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            

				// 上传之前发生崩溃的日志
				try {
					// Only .log files are listed; each one is paired with the .txt file of the
					// same base name.
					if (LogFileStorage.getInstance(mContext).FileList(
					        mContext.getFilesDir().getAbsolutePath() + "/logs/", "log") != null) {
	
						int size = LogFileStorage.getInstance(mContext).FileList(
						        mContext.getFilesDir().getAbsolutePath() + "/logs/", "log").size();
						ArrayList<String> fileNames = LogFileStorage.getInstance(mContext).FileList(
						        mContext.getFilesDir().getAbsolutePath() + "/logs/", "log");
						for (int i = 0; i < size; i++) {
							String filename = fileNames.get(i);
							// last_crash_123.log becomes last_crash_123.txt, and the text file is
							// what gets uploaded first.
							filename =filename.substring(0,filename.lastIndexOf("."))+".txt";
							String filecontent = null;
							// A .log without its .txt partner is skipped and left on disk.
							boolean flag = (LogFileStorage.getInstance(mContext).getLogFile(filename)) == null;
							if (flag) {
								// 日志文件不存在
								isRunning = false;
								continue;
							}
							JSONObject result = uploadFileWithToken(mContext, filename, 
									mContext.getResources().getString(R.string.applogColloctor), URL_APPLOG_FILE_UPLOAD);
							if (result != null && result.optInt("err_no", -1) == 0) {
								// 更新上传状态到服务器
								filecontent = LogFileStorage.getInstance(mContext).fileRead(fileNames.get(i));
								JSONObject obj = new JSONObject(filecontent);
								obj.put("crashFile", result.getString("data"));
								Log.d("crashFile", result.toString());
								JSONObject logResult = sendPostWithToken(mContext, 
										mContext.getResources().getString(R.string.applogColloctor),
										URL_APPLOG_SAVE_APPLOG_INFO, obj, null);
								if (logResult != null && logResult.optInt("err_no", -1) == 0) {
									// 上传成功，删除本地日志文件
									LogFileStorage.getInstance(mContext).deleteUploadLogFile(filename);
									LogFileStorage.getInstance(mContext).deleteUploadLogFile(fileNames.get(i));
								}
							} else{
								// A failed file upload ends the whole pass, leaving this and all
								// later files for the next sync; the finally block still runs.
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					// Runs on every exit path, including the early return above and any caught
					// exception.
					isRunning = false;
				}
			}
		}
		
	}
	
}
