/*
 * Keeps one widget's H5 resource directory in step with a server manifest and maps request URLs to
 * files inside it. startH5ResourceUpdateTask indexes the local files and then fetches the manifest
 * on a worker thread. The reply reaches H5ManifestFileDownloadHandler, which parses it, compares
 * each listed src and md5 with the local directory, and starts the zip download when anything must
 * be added. The zip callback posts to H5ResourcesZipFileDownloadHandler, which removes stale
 * files, unpacks the archive, reindexes and quits the Looper. Both handlers run on the Looper of
 * the thread that builds the session, and the manifest fields and file lists are shared state
 * filled in that order.
 */
package com.wellebex.servicegmu.h5update;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;
import com.wellebex.servicegmu.LightServiceManager;
import com.wellebex.servicegmu.bean.DownLoadBean;
import com.wellebex.webresourcespace.WebResourceSpaceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指定widgetID的H5单一组件资源更新会话
 */
public class H5ResourceUpdateSession {

	private String TAG = "H5ResourceUpdateSession";
	
	/**
	 * widgetID标识符
	 */
	private String widgetID = "";
	
	/**
	 * 服务器返回的H5manifest文件的URL
	 */
	private String H5ManifestURL = null;

	/**
	 * H5manifest.json文件中的版本号字段
	 */
	private String h5ManifestTagVersion  = "";
	
	/**
	 * H5manifest.json文件中的instId字段
	 */
	private String h5ManifestTagInstId  = "";
	
	/**
	 * H5manifest.json文件中的时间戳字段
	 */
	private String h5ManifestTagTimestamp  = "";
	
	/**
	 * 保存H5整体资源的文件名
	 */
	private String H5ResourceZipFileName = "h5res.zip";

	/**
	 * 标识H5资源压缩包或者H5ManifestJson文件下载完成
	 */
	private int fileDownloadFinished = 0;
	
	/**
	 * H5整体资源更新临时存放路径
	 */
	private String H5ResourceTempDirectory = GmuUtils.getSandBoxPathNoSlash()+"/webTemp/"+widgetID;
	
	/**
	 * H5整体资源目录
	 */
	private String H5ResourceDirectory = GmuUtils.getSandBoxPathNoSlash()+"/data/"+widgetID;
	
	/**
	 * H5整体资源压缩包的下载URL
	 */
	private String H5ResourceURL;
	
	/**
	 * 执行H5静态资源包下载请求的下载对象实例
	 */
	private DownLoadBean h5DownLoadBean;
	
	/**
	 * 存放服务器返回的H5资源文件清单映射
	 */
	private HashMap<String,String>  SrcAndMD5FromServerHashMap = new HashMap<String,String>();
	
	/**
	 * 本地H5资源文件路径集合
	 */
	private ArrayList<String> localH5FilesPathArrayList = new ArrayList<String>();
	
	
	/**
	 * 本地H5资源文件集合
	 */
	private ArrayList<File> localH5FilesArrayList = new ArrayList<File>();

	/**
	 * 需要向H5整体资源目录中添加的文件相对路径
	 */
	private ArrayList<String> needAddFilesArrayList = new ArrayList<String>();
	
	/**
	 * 本次组件更新过程中需要从本地H5整体资源目录删除的文件清单
	 */
	private ArrayList<File> needDeleteFilesArrayList = new ArrayList<File>();

	
	/**
	 * Field initializers ran while widgetID was still the empty string, so both paths are rebuilt
	 * here; id w1 gives <sandbox>/webTemp/w1 for the zip and <sandbox>/data/w1 for the live files.
	 * The two handler fields are also created during construction, and a no-argument Handler needs
	 * a Looper on the current thread, so the session must be constructed on such a thread.
	 */
	public H5ResourceUpdateSession(String id){
		this.widgetID = id;
		H5ResourceTempDirectory = GmuUtils.getSandBoxPathNoSlash()+"/webTemp/"+widgetID;
		H5ResourceDirectory = GmuUtils.getSandBoxPathNoSlash()+"/data/"+widgetID;
	}
	
	/**
	 * H5单一静态资源组件更新流程的启动函数
	 */
	public void startH5ResourceUpdateTask(){

		// Removes the temp directory, if present, before a new zip is downloaded into it.
		File tempDir = new File(H5ResourceTempDirectory);
		if (tempDir.exists()) {
			tempDir.delete();
		}
		// Indexing runs first and on the calling thread, so matchURLResouceWithLocalH5Resources
		// can answer from the current files while the network steps are pending.
		startUpdateLocalH5FilesPathTask();
		//启动流程中首先进行H5ManifestFile文件的下载
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request runs off the calling thread; its result arrives as a message to
				// H5ManifestFileDownloadHandler, whose handleMessage runs on the constructing
				// thread's Looper.
				downLoadFileFromServer(LightRequestHelper.getApiFlowManifest(),widgetID,H5ManifestFileDownloadHandler);
			}
		}).start();
	}
	
	/**
	 * 启动更新本地资源文件路径集合的任务
	 */
	private void startUpdateLocalH5FilesPathTask(){
		/**
		 * 每次更新前先清空集合，再重新收集H5整体目录中的文件路径
		 */
		localH5FilesPathArrayList.clear();
		updateLocalH5FilesPathArrayList(H5ResourceDirectory);
	}
	
	/**
	 * 从服务器获取H5ManifestFile文件内容
	 * @param apiFlow 请求的接口
	 * @param id 组件ID
	 * @param handler 获取成功后接收数据的Handler
	 */

	public void downLoadFileFromServer(String apiFlow, String id, final Handler handler) {

		try {
		    // The widget ID is sent as the "id" parameter to whichever flow API the caller passes
		    // in.
		    JSONObject param = new JSONObject();
		    param.put("id", id);
		    LightRequestHelper.getInstance().requestGet(LightRequestHelper.SERVER_FLAG_FLOW_GW, apiFlow, param,
		            new IGMUServiceCallback() {
		    	
		    	@Override
		    	public void onResult(JSONObject response) {
		    		
		    		// optInt returns 0 for a missing key, so a response without "error_no" still
		    		// counts as success if it has "data"; msg.what is set to fileDownloadFinished,
		    		// the value both handlers test.
		    		if (handler != null && response != null && response.optInt("error_no") == 0 && response.has("data")) {
						Message msg = handler.obtainMessage();
						msg.obj = response.optJSONObject("data");
						msg.what = fileDownloadFinished;
						handler.sendMessage(msg);
					}else{
						// On a null, failed or data-less response no message is posted, so the
						// handler chain never starts; the widget ID goes to
						// deleteProcessedH5ResourceUpdateWidgetID instead.
						H5ResourceUpdateSessionManager.getInstance().deleteProcessedH5ResourceUpdateWidgetID(id);
					}
		    	}
		    });
		    

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * H5ManifestFile文件内容下载处理
	 */
	private Handler H5ManifestFileDownloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// fileDownloadFinished is never changed in this class, so it stays 0 and any message
			// with what equal to 0 is treated as the manifest result.
			if (msg.what == fileDownloadFinished) {

				LogUtils.d(TAG," H5ManifestFile下载完成");

				if (msg.obj==null||!(msg.obj instanceof JSONObject)) {
					return;
				}

				JSONObject obj = (JSONObject)msg.obj;
				boolean parseSuccess = parseH5ManifestJSONFile(obj);
				// A manifest without a non-empty files array marks the widget as not supporting
				// per-file updates: its live directory is removed, the ID is blacklisted in the
				// manager, and the Looper is quit so the session ends.
				if (!parseSuccess) {
					LogUtils.d(TAG," 组件ID "+widgetID+" 不支持流式更新，其对应的H5ResourceUpdateSession没有被加入到H5ResourceUpdateSessionManager中");
					LogUtils.d(TAG," 组件ID "+widgetID+" 不支持流式更新，如果存在其正式资源目录，将被删除");
					File sessionDir = new File(H5ResourceDirectory);
					if (sessionDir.exists()) {
						LogUtils.d(TAG," 组件ID "+widgetID+" 不支持流式更新,删除其整体目录正式文件");
						deleteAllFiles(sessionDir);
						// deleteAllFiles empties the tree first because File.delete cannot remove
						// a non-empty directory.
						sessionDir.delete();
					}
					H5ResourceUpdateSessionManager.getInstance().addInvalidateWidgetIDtoBlackName(widgetID);
					quitLooper();
					return;
				}
				
				/**
				 * 解析完H5ManifestFile文件数据之后，就需要分析服务器H5单一组件资源和本地整体资源目录中的文件关系
				 * 看需要从服务器更新哪些文件
				 */
				analysizeFileBetweenServerAndLocal();
				
				/**
				 * needAddFilesArrayList不为空，说明组件H5多文件资源有更新
				 * needAddFilesArrayList为空，说明组件H5多文件资源和服务器保持一致
				 */
				if (needAddFilesArrayList!=null&&needAddFilesArrayList.size()>0) {
					
					// The zip is fetched only when at least one file must be added, again on a
					// worker thread; the reply reaches H5ResourcesZipFileDownloadHandler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							getH5ResourcesZipFileFromServer(H5ResourcesZipFileDownloadHandler);
						}
					}).start();
				}
			}
		}
	};
	
	/**
	 * 解析H5ManifestFile.json文件
	 * @param h5ResourceJson H5ManifestFile.json文件的json文本对象
	 */
	public boolean parseH5ManifestJSONFile(JSONObject h5ResourceJson){
		// Fills the manifest fields, builds h5DownLoadBean from "url", and copies each files entry
		// into SrcAndMD5FromServerHashMap keyed by src, a repeated src overwriting the earlier
		// md5. A true result only comes when "files" is a non-empty array, and only then is the
		// session registered with H5ResourceUpdateSessionManager; null input returns false.
		JSONArray filesJSONArray = null;
		boolean result = false;
		try {
			
			if (h5ResourceJson!=null) {
			
				if (h5ResourceJson.has("timestamp")) {
					h5ManifestTagTimestamp = h5ResourceJson.optString("timestamp");
				}
				
				if (h5ResourceJson.has("instId")) {
					h5ManifestTagInstId = h5ResourceJson.optString("instId");
				}
				
				if (h5ResourceJson.has("version")) {
					h5ManifestTagVersion = h5ResourceJson.optString("version");
				}
				
				if (h5ResourceJson.has("url")) {
					H5ResourceURL = h5ResourceJson.optString("url");
					
					//构建下载对象实例
					h5DownLoadBean = new DownLoadBean();
					h5DownLoadBean.setRealUrl(H5ResourceURL);

					try {
						URL realURL = new URL(H5ResourceURL);
					} catch (Exception e) {
						e.printStackTrace();

					}
					
				}
				
				LogUtils.d(TAG, "H5ResourceUpdateURL=="+H5ResourceURL);
				
				if (h5ResourceJson.has("files")) {
					
					filesJSONArray = h5ResourceJson.optJSONArray("files");
					// An empty list returns false, so the caller treats the widget exactly like
					// one whose manifest has no files key.
					if (filesJSONArray.length()==0) {
						return result;
					}
					
				}else{
					return result;
				}
				
				result = true;
				for (int i = 0; i < filesJSONArray.length(); i++) {
					JSONObject objInfo=filesJSONArray.getJSONObject(i);  
					LogUtils.d(TAG, "src="+objInfo.optString("src")+"     md5="+objInfo.optString("md5"));
					// For example {"src":"js/app.js","md5":"abc"} maps js/app.js to abc; src keys
					// are paths relative to the widget's resource directory.
					SrcAndMD5FromServerHashMap.put(objInfo.optString("src"), objInfo.optString("md5"));
				}

				//走到这里，就证明H5manifest.json文件是支持单一组件更新
				H5ResourceUpdateSessionManager.getInstance().addH5ResourceUpdateSession(this.widgetID, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 服务器和客户端H5资源文件的比较分析	
	 */
	public void analysizeFileBetweenServerAndLocal(){
		
		// Fills needAddFilesArrayList with manifest keys to download and needDeleteFilesArrayList
		// with local files to remove. Without a resource directory every key is added; otherwise
		// each key is compared with its local file by MD5, and local files that no key matches are
		// marked for deletion.
		try {
			File singleH5ResourceDic = new File(H5ResourceDirectory);
			if (!singleH5ResourceDic.exists()) {
			
				if (SrcAndMD5FromServerHashMap.size()>0) {
					
					Iterator iter = SrcAndMD5FromServerHashMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						String keyItem = (String) entry.getKey();
						if (!needAddFilesArrayList.contains(keyItem)) {
							needAddFilesArrayList.add(keyItem);
							LogUtils.d(TAG, "H5资源整体目录正式文件第一次被创建   "+keyItem+"这个文件是需要新加的");
						}
					}
				}
			}else{
				
				getLocalH5FilesArrayList(H5ResourceDirectory);
				
				if (SrcAndMD5FromServerHashMap.size()>0) {
					
					Iterator iter = SrcAndMD5FromServerHashMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						String keyItem = (String) entry.getKey();
						String valueItem = (String) entry.getValue();
						File localFileNameAsServer = new File(H5ResourceDirectory+"/"+keyItem);
						// Keys that canonicalise outside the resource directory, such as ../x, are
						// skipped, so they are neither requested nor deleted.
						if (!isInsideDirectory(singleH5ResourceDic, localFileNameAsServer)) {
							LogUtils.e(TAG, keyItem+" is outside the resource directory");
							continue;
						}
						if (!localFileNameAsServer.exists()) {
							if (!needAddFilesArrayList.contains(keyItem)) {
								needAddFilesArrayList.add(keyItem);
								LogUtils.d(TAG, localFileNameAsServer.getName()+"这个文件是需要新加的");
							}
						}else{
							
							// A differing MD5 puts the key in both lists: the old copy is deleted
							// before unzipping and the server is asked for a fresh one.
							String fileMD5 = MD5Utils.getInstance().getFileMD5String(localFileNameAsServer);
							if (!fileMD5.equals(valueItem)) {
								LogUtils.d(TAG, localFileNameAsServer.getName()+"这个文件是需要被替换的，因为md5不同  "+"原md5="+fileMD5+"   服务器给的md5="+valueItem);
								if (!needAddFilesArrayList.contains(keyItem)) {
									needAddFilesArrayList.add(keyItem);
								}
								
								if (!needDeleteFilesArrayList.contains(localFileNameAsServer)) {
									needDeleteFilesArrayList.add(localFileNameAsServer);
								}
								
							}else{
								LogUtils.d(TAG, localFileNameAsServer.getName()+"这个文件的本地MD5码和服务器给的MD5码是一致的  "+"md5="+fileMD5);
							}
						}
					}
				}
				
				if (localH5FilesArrayList.size()>0) {
					for (int i = 0; i < localH5FilesArrayList.size(); i++) {
						File localH5FileItem = localH5FilesArrayList.get(i);
						String localH5FilePath = localH5FileItem.getCanonicalPath();
						//服务器清单为空时不删除本地文件
						boolean isNeededToDelete = SrcAndMD5FromServerHashMap.size()>0;
						Iterator iter = SrcAndMD5FromServerHashMap.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							String keyItem = (String) entry.getKey();
							// Plain suffix test: /sb/data/w1/js/app.js ends with js/app.js and is
							// kept, and a key app.js would keep that same file.
							if (localH5FilePath.endsWith(keyItem)) {
								isNeededToDelete = false;
								break;
							}
						}
						
						if (isNeededToDelete) {
							if (!needDeleteFilesArrayList.contains(localH5FileItem)) {
								needDeleteFilesArrayList.add(localH5FileItem);
							}
						}
						
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 递归收集指定目录下的本地H5资源文件
	 * @param fileDirPath 查找路径
	 */
	public void getLocalH5FilesArrayList(String fileDirPath){
		// Walks the tree depth-first and appends each regular file, never a directory, to
		// localH5FilesArrayList; subdirectories are revisited through their canonical path.
		File localFileDir = new File(fileDirPath);
		if (localFileDir.exists()) {
			File[] files = localFileDir.listFiles();
			if (files.length==0) {
				LogUtils.d(TAG, "H5资源整体目录正式文件是空的!");
				return;
			}
			
			try {
				for (File file : files) {
					if (file.isDirectory()) {
						LogUtils.d(TAG,"当前本地文件夹:"+file.getCanonicalPath());
						getLocalH5FilesArrayList(file.getCanonicalPath());
					}else{
						LogUtils.d(TAG,"当前本地文件:"+file.getCanonicalPath());
						localH5FilesArrayList.add(file);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}else{
			LogUtils.d(TAG, "H5资源整体目录正式文件不存在!");
		}
	}
	
	
	/**
	 * H5静态资源包zip压缩文件下载处理
	 */
	private Handler H5ResourcesZipFileDownloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == fileDownloadFinished) {

				LogUtils.d(TAG, "H5资源压缩文件下载成功");
				LogUtils.d(TAG, "开始解压缩H5资源压缩文件到H5资源整体目录");
				// The old copies of changed files and the files the server no longer lists are
				// removed first; the archive then puts the new files into the formal resource
				// directory.
				deleteNeedDeletedFiles();
				int unZippedFileCount = unZipH5ResourcesZipFile(H5ResourceDirectory);

				//更新本地资源文件路径全集
				startUpdateLocalH5FilesPathTask();
				// Runs after the reindex, so the widget's new files are in place before its access
				// time is refreshed and widgetMaxCacheSpaceJudge(true) checks the cache size.
				WebResourceSpaceManager.getInstance().updateWidgeIDAccessTime(widgetID);
				LogUtils.d("WebResourceSpaceManager", "widgetID="+widgetID+"的压缩包下载解压完成，判断缓存空间大小");
				WebResourceSpaceManager.getInstance().widgetMaxCacheSpaceJudge(true);
				// Quitting last ends the session; the thread behind this Looper handles no further
				// messages.
				quitLooper();

			}
		}
	};
	
	/**
	 * 下载更新H5整体资源包文件
	 * @param handler
	 */
	public void getH5ResourcesZipFileFromServer(final Handler handler){
		// The request body lists only needAddFilesArrayList, so the server is asked for a zip
		// holding just the new or changed files, saved in the temp directory as h5res.zip.
		JSONObject resUpdateFilesAndInfoReqJson = buildH5ResourcesUpdateFiles();
		LightServiceManager.getInstance().downloadPlatformPackage(LightRequestHelper.SERVER_FLAG_FLOW_GW, h5DownLoadBean, H5ResourceTempDirectory+"/"+H5ResourceZipFileName, resUpdateFilesAndInfoReqJson, new IGMUServiceCallback() {
			
			@Override
			public void onResult(JSONObject resultJson) {
				
				// Success here means "err_no" is present and 0, since a missing key defaults to
				// -1; otherwise nothing is posted and the zip handler does not run.
				if (resultJson != null&&resultJson.optInt("err_no",-1)==0){
					if (handler!=null) {
						Message msg = handler.obtainMessage();
						msg.what = fileDownloadFinished;
						handler.sendMessage(msg);
					}
				}
			}
		});
		
	}
	
	
	/**
	 * 解压缩H5资源压缩文件到指定位置
	 * @param directory 目标文件夹
	 */
	public int unZipH5ResourcesZipFile(String directory) {

		// Returns how many regular files were written; directory entries are not counted, and 0
		// comes back when the zip is absent or reading fails before any file is written.
		int resultFilesCount = 0;
		try {


			File h5ResourceZipFile = new File(H5ResourceTempDirectory+"/"+H5ResourceZipFileName);

			if (h5ResourceZipFile.exists()) {

				File h5ResourcesRootDic = new File(directory);
				if (!h5ResourcesRootDic.exists()) {
					h5ResourcesRootDic.mkdirs();
				}

				FileInputStream fis = new FileInputStream(h5ResourceZipFile);
				ZipInputStream zips = new ZipInputStream(fis);
				ZipEntry zipEntry = null;
				File file = null;
				File fileParentPath = null;
				byte[] b = new byte[1024];

				while ((zipEntry = zips.getNextEntry()) != null) {

					String zipEntryName = zipEntry.getName();

					// Entry names are joined to the target exactly as stored: with target
					// /sb/data/w1, an entry ../w10/a.js resolves to /sb/data/w10/a.js, fails the
					// prefix test below and is skipped.
					file = new File(directory + "/" + zipEntryName);

					// 跳过解析后位于目标目录之外的条目，防止写出目标目录
					if (!isInsideDirectory(h5ResourcesRootDic, file)) {
						LogUtils.e(TAG, "unsecurity zipfile!");
						continue;
					}
					// Parent directories are created on demand because a zip may list a file
					// before, or without, an entry for its directory.
					fileParentPath = new File(file.getParentFile().getPath());

					if (zipEntry.isDirectory()) {
						if (!file.exists()) {
							file.mkdirs();
						}
						zips.closeEntry();
					} else {
						if (!fileParentPath.exists()) {
							fileParentPath.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(file);
						int len;
						// Copies the entry in 1024-byte chunks; read returns -1 at the end of the
						// current entry, not of the whole archive.
						while ((len = zips.read(b)) != -1) {
							fos.write(b, 0, len);
						}
						zips.closeEntry();
						fos.close();
						resultFilesCount++;
					}
				}
				fis.close();
				zips.close();
				//删除临时目录中的压缩文件
				h5ResourceZipFile.delete();
				LogUtils.d(TAG, "H5资源压缩文件解压缩成功!"+"------"+"共解压出"+resultFilesCount+"个文件");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultFilesCount;

	}
	

	
	/**
	 * 删除本地需要删除的文件
	 */
	private void deleteNeedDeletedFiles(){
		// Files already gone are skipped, and the path index is rebuilt afterwards so URL lookups
		// no longer return deleted files.
		if (needDeleteFilesArrayList.size()>0) {
			for (int i = 0; i < needDeleteFilesArrayList.size(); i++) {
				File needDel = needDeleteFilesArrayList.get(i);
				if (needDel.exists()) {
					needDel.delete();
					LogUtils.d(TAG, needDel.getName()+"本地H5资源文件删除成功!");
				}
			}
			startUpdateLocalH5FilesPathTask();
		}
	}
	
	/**
	 * 构建H5整体资源更新时发送给服务器端的JSON对象
	 * @return
	 */
	private JSONObject buildH5ResourcesUpdateFiles(){
		// Produces {"id","timestamp","instId","version","files":[{"src":...}]}, with one files
		// object per entry of needAddFilesArrayList in list order. The array is attached before it
		// is filled; put keeps the same JSONArray instance, so the later entries appear in the
		// output.
		JSONObject H5ResourcesUpdateJSON = new JSONObject();
		JSONArray H5ResourcesUpdateFilesJSONArray = null;
		try {
			
			H5ResourcesUpdateJSON.put("id",widgetID);
			H5ResourcesUpdateJSON.put("timestamp", h5ManifestTagTimestamp);
			H5ResourcesUpdateJSON.put("instId", h5ManifestTagInstId);
			H5ResourcesUpdateJSON.put("version", h5ManifestTagVersion);
			
			H5ResourcesUpdateFilesJSONArray = new JSONArray();
			H5ResourcesUpdateJSON.put("files", H5ResourcesUpdateFilesJSONArray);
			
			if (needAddFilesArrayList.size()>0) {
				for (int i = 0; i < needAddFilesArrayList.size(); i++) {
					String keyStr = needAddFilesArrayList.get(i);
					JSONObject needAddObj = new JSONObject();
					needAddObj.put("src", keyStr);
					H5ResourcesUpdateFilesJSONArray.put(needAddObj);
				}
			}
			
			LogUtils.d(TAG, "向服务器下载H5资源压缩包时的文件列表:"+H5ResourcesUpdateJSON.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return H5ResourcesUpdateJSON;
	}
	

	
	/**
	 * 更新本地资源文件路径集合
	 * @param fileDirPath 查找路径
	 */
	public void updateLocalH5FilesPathArrayList(String fileDirPath){
		
	// Stores each file's canonical path with H5ResourceDirectory removed, so /sb/data/w1/css/a.css
	// becomes /css/a.css; the top-level call comes from startUpdateLocalH5FilesPathTask, which
	// clears the list first.
	File localFileDir = new File(fileDirPath);
	
		if (localFileDir.exists()) {
			File[] files = localFileDir.listFiles();
			if (files.length==0) {
				LogUtils.d(TAG, "进入url匹配检查准备程序-----H5资源整体目录正式文件是空的!");
				return;
			}
			
			try {
				for (File file : files) {
					if (file.isDirectory()) {
						LogUtils.d(TAG,"进入url匹配检查准备程序-----当前本地文件夹路径:"+file.getCanonicalPath());
						updateLocalH5FilesPathArrayList(file.getCanonicalPath());
					}else{
						LogUtils.d(TAG,"进入url匹配检查准备程序-----当前本地文件路径:"+file.getCanonicalPath());
						localH5FilesPathArrayList.add(file.getCanonicalPath().replace(H5ResourceDirectory, ""));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}else{
			LogUtils.d(TAG, "H5资源整体目录正式文件不存在!");
		}
	}
	
	/**
	 * 该方法的作用：
	 * 匹配url与已存在的本地文件，看url是否已经在整体目录中存在，如果不存在则返回空字符串
	 * 如果存在则返回已本地资源匹配的地址
	 * @param url
	 * @return
	 */
	public String matchURLResouceWithLocalH5Resources(String url){
		String returnMatchURL = "";
		
		LogUtils.d(TAG, "本地H5资源文件路径集合："+localH5FilesPathArrayList.toString());
		
		for (int i = 0; i < localH5FilesPathArrayList.size(); i++) {
			if (url.endsWith(localH5FilesPathArrayList.get(i))) {
				LogUtils.d(TAG, "匹配到与url相同的文件地址： url:"+url+"  被匹配到的地址:"+localH5FilesPathArrayList.get(i));
				
				String matchingRelativePath = localH5FilesPathArrayList.get(i);
				LogUtils.d(TAG, "返回的匹配地址全路径："+H5ResourceDirectory+matchingRelativePath);
				returnMatchURL = H5ResourceDirectory+matchingRelativePath;
				break;
			}
		}
		
		if(TextUtils.isEmpty(returnMatchURL)){
			LogUtils.d(TAG, "未找到任何与"+url+"匹配的本地文件地址");
		}
		
		return returnMatchURL;
	}
	
	/**
	 * 结束相应widgetID的静态资源更新过程
	 */
	public void quitLooper(){
		// Both handlers were built on the same thread, so quitting this Looper stops message
		// handling for the whole session, and messages still queued are dropped.
		if (H5ManifestFileDownloadHandler!=null) {
			LogUtils.d(TAG, "结束处理H5资源更新工作，关闭widgetID="+widgetID+"线程的Looper");
			H5ManifestFileDownloadHandler.getLooper().quit();
		}
	}

	/**
	 * 判断目标文件规范化后是否位于指定目录之内
	 */
	private boolean isInsideDirectory(File baseDir, File target) throws IOException {
		// Canonical paths resolve .. and symbolic links; appending the separator keeps
		// /sb/data/w10 from counting as inside /sb/data/w1.
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * 删除指定目录下的所有文件
	 */
	private void deleteAllFiles(File dir) {
		// Depth-first: children are removed before their directory. For a regular file listFiles
		// returns null, so the recursive call does nothing and the file is then deleted directly.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteAllFiles(file);
					try {
						file.delete();
					} catch (Exception e) {
					}
				} else {
					if (file.exists()) {
						deleteAllFiles(file);
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
}
