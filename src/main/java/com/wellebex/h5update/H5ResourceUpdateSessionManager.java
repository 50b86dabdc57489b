/*
 * Tracks H5 resource update sessions per widget ID and resolves request URLs to files in the
 * sandbox data directory. Sessions sit in a static map and blacklisted widget IDs in a static
 * list. IDs whose session has been created go into a set guarded by lock.
 * startH5ResourceUpdateTask starts a session on a worker thread when the widget has no session, is
 * not blacklisted and the network is up. verifyURLMatch then asks that session for a local file,
 * or, when offline, looks the URL path up under data/<widgetID>. Static helpers copy, move and
 * delete directory trees, and copyTo3w moves staged webTemp content into data.
 */
package com.wellebex.h5update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.h5update.H5ResourceUpdateSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>描述：h5资源更新管理器，主要负责创建h5资源更新session及在线离线url匹配</p>
 */
public class H5ResourceUpdateSessionManager {

	/**
	 * Created lazily by getInstance, which also sets urlMatchedHostString during that first call.
	 */
	private static H5ResourceUpdateSessionManager instance = null;

	//【识别url的主机头中自带的host相关字段】
	public static String urlMatchedHostString = "lightyy.com";
	//【保存离线包匹配类】
	private static HashMap<String , H5ResourceUpdateSession> H5ResourceUpdateSessionHashMap = new HashMap<String, H5ResourceUpdateSession>();

	//【黑名单集合，永久不再触及的组件】
	private static ArrayList<String> inValidateWidgetsArrayList = new ArrayList<String>(1);

	private String TAG = "H5ResourceUpdateSessionManager";

	/**
	 * Guards processedH5ResourceUpdateWidgetID; the worker thread in startH5ResourceUpdateTask
	 * holds it while calling methods that take it again, which works because Java monitors are
	 * reentrant.
	 */
	private Object lock = new Object();
	/**
	 * Widget IDs that already have a session from getNewH5ResourceUpdateSession; an ID leaves the
	 * set only through deleteProcessedH5ResourceUpdateWidgetID or deleteAllInfobyWidgetID.
	 */
	private Set<String> processedH5ResourceUpdateWidgetID = new HashSet<String>();

	/**
	 * Each widget's resources live in a subdirectory named by its widget ID;
	 * deleteAllInfobyWidgetID deletes that subdirectory.
	 */
	private String ResourceDirectory = GmuUtils.getSandBoxPathNoSlash() + "/data";

	private H5ResourceUpdateSessionManager() {
	}

	/**
	 * Synchronized so that only one instance is created. On that first call the host suffix is
	 * read once: an empty one sets the built-in default, and a leading dot is dropped, so ".s"
	 * becomes "s".
	 */
	public static synchronized H5ResourceUpdateSessionManager getInstance(){
		if(instance == null) {
			instance = new H5ResourceUpdateSessionManager();

			//获取本地host后缀  保存在urlMatchedHostString
			String h5HostSuffix = LightRequestHelper.getInstance().getH5HostSuffix();
			if (TextUtils.isEmpty(h5HostSuffix)) {
				urlMatchedHostString = "lightyy.com";
			} else {
				if (h5HostSuffix.startsWith(".")) {
					urlMatchedHostString = h5HostSuffix.substring(1);
				} else {
					urlMatchedHostString = h5HostSuffix;
				}
			}
		}
		return instance;
	}

	/**
	 *
	 * 判断 h5 静默升级任务是否正在处理当前widgetid
	 * @param widgetID
	 */
	public boolean isProcessedH5ResourceUpdateWidgetID(String widgetID) {
		synchronized (lock) {
			if (processedH5ResourceUpdateWidgetID.contains(widgetID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * h5 静默升级任务移除当前widgetid
	 * @param widgetID
	 */
	public void deleteProcessedH5ResourceUpdateWidgetID(String widgetID) {
		synchronized (lock){
			if(processedH5ResourceUpdateWidgetID.contains(widgetID))
				processedH5ResourceUpdateWidgetID.remove(widgetID);
		}
	}

	/**
	 *
	 * 新建H5ResourceUpdateSession
	 * @param widgetID
	 * @return
	 */
	public H5ResourceUpdateSession getNewH5ResourceUpdateSession(String widgetID){
		synchronized (lock){
			// The session is only created and marked as processed here; it reaches the session map
			// only if addH5ResourceUpdateSession is called for it.
			H5ResourceUpdateSession session = new H5ResourceUpdateSession(widgetID);
			processedH5ResourceUpdateWidgetID.add(widgetID);
			return session;
		}
	}
	
	/**
	 * 
	 * 添加H5ResourceUpdateSession
	 * @param widgetID
	 * @param session
	 */
	public synchronized void addH5ResourceUpdateSession(String widgetID , H5ResourceUpdateSession session){
		// The first session added for a widget ID is kept and later ones are ignored, so a
		// replacement needs removeH5ResourceUpdateSessionByWidgetID first.
		if(!H5ResourceUpdateSessionHashMap.containsKey(widgetID)){
			LogUtils.d(TAG , "组件ID " + widgetID + " 所对应的H5ResourceUpdateSession被加入管理");
			H5ResourceUpdateSessionHashMap.put(widgetID, session);
		}else{
			LogUtils.d(TAG , "组件ID " + widgetID + " 所对应的H5ResourceUpdateSession已经被加入了管理，无需重新加入");
		}
	}
	
	/**
	 * 
	 * 删除与该widgetID对应的所有资源
	 * @param widgetID
	 */
	public synchronized void deleteAllInfobyWidgetID(String widgetID){
		
		// A null or empty ID returns at once, which also keeps the delete below from targeting the
		// data directory itself.
		if(TextUtils.isEmpty(widgetID))return ;
		
		// Holds this object's monitor and lock together, so it excludes the synchronized methods
		// and the processed-set methods at the same time.
		synchronized (lock) {
			if(H5ResourceUpdateSessionHashMap.containsKey(widgetID))H5ResourceUpdateSessionHashMap.remove(widgetID);
			if(processedH5ResourceUpdateWidgetID.contains(widgetID))processedH5ResourceUpdateWidgetID.remove(widgetID);
			// ArrayList.remove(Object) drops only the first matching entry.
			if(inValidateWidgetsArrayList.contains(widgetID))inValidateWidgetsArrayList.remove(widgetID);
				
			// Deletes data/<widgetID> and its content; if that fails, the error is printed and the
			// in-memory entries above stay removed.
			try{deleteFile(ResourceDirectory + File.separator + widgetID);}catch(Exception e){e.printStackTrace();}
			
		}
		
	}

	/****************************************************************
	* 方法名称：copyTo3w
	* 功能描述：h5初始化启动层直接拷贝的位置信息为webTemp 3w底层3w配置的为data
	* 返回值： void 返回类型
	****************************************************************/
	public static void copyTo3w() {
		String path = GmuUtils.getSandBoxPathNoSlash()+"/webTemp";
		String topath = GmuUtils.getSandBoxPathNoSlash()+"/data";
		try {
			File oldFile = new File(path);
			File targetFile = new File(topath);
			if (oldFile.exists()) { // 文件存在时
				// 文件夹数组
				String[] fileList = oldFile.list();
				// Nothing happens unless webTemp exists and lists at least one entry.
				if (0 < fileList.length) {
					
					// Each top-level entry of webTemp first replaces the entry with the same name
					// in data, so old files inside a replaced folder do not survive; entries found
					// only in data are kept.
					if(targetFile.exists()){
						for (int j = 0; j < fileList.length; j++) {
							String temp = fileList[j];
							deleteFile(topath+File.separator+temp);
						}
					}
					copyDir(path, topath);
					// webTemp is deleted only after copyDir returns; an IOException skips this
					// step and leaves webTemp in place.
					deleteFile(path);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the children first because File.delete removes only an empty directory; a path that
	 * does not exist is ignored.
	 */
	private static void deleteFile(String filePath){
		
		File rfile = new File(filePath);
		
		if(rfile.exists()){
			
			deleteAllFiles(rfile);
			rfile.delete();
			
		}
		
	}
	
	/**
	 * 
	 * 拷贝文件夹，path下的所有文件拷贝到topath
	 * @param path
	 * @param topath
	 * @throws IOException
	 */
	public static void copyDir(String path, String topath) throws IOException {
		// 获取源文件夹当前下的文件或目录
		String[] file = (new File(path)).list();
		File temp = null;
		// mkdir creates only the last path level, so the parent of topath must already exist; the
		// recursion creates nested levels one at a time.
		File fileTemp = new File(topath);
		// 如果文件夹不存在 则建立新文件夹
		if (!fileTemp.exists()) {
			(new File(topath)).mkdir();
		}
		
		for (int i = 0; i < file.length; i++) {
			temp = new File(path + File.separator + file[i]);

			if (temp.isDirectory()) { // 如果是子文件夹
				copyDir(path + File.separator + file[i], topath
						+ File.separator + file[i]);
			} else if (new File(path + File.separator + file[i]).isFile()) { 	// 如果是文件
				copyFile(path + File.separator + file[i], topath
						+ File.separator + file[i]);
			}
		}
	}

	/**
	 * 
	 * 拷贝文件，从源文件到目标文件
	 * @param oldPath
	 * @param newPath
	 * @throws IOException
	 */
	public static void copyFile(String oldPath, String newPath)
			throws IOException {
		File oldFile = new File(oldPath);
		File file = new File(newPath);
		FileInputStream in = new FileInputStream(oldFile);
		// Opening the target truncates any existing file, so a copy overwrites what was there.
		FileOutputStream out = new FileOutputStream(file);

		// 8 * 256 * 1024 = 2,097,152 bytes, a 2 MiB buffer; only the count returned by each read
		// is written.
		byte[] buffer = new byte[8 * 256 * 1024];
		int line = 0;
		while ((line = in.read(buffer)) != -1) {
			out.write(buffer, 0, line);
		}
		in.close();
		out.close();
	}

	/**
	 * 
	 * 文件移动
	 * @param oldPath
	 * @param newPath
	 * @return
	 */
	public boolean moveFile(String oldPath, String newPath) {
		// Moves a regular file into the directory newPath and keeps its name, creating that
		// directory if it is missing; a missing source or a directory source returns false and
		// changes nothing.
		File oldFile = new File(oldPath);
		File file = new File(oldPath);
		if (oldFile.exists() && oldFile.isFile()) {
			File file2 = new File(newPath);
			if (!file2.exists()) {
				// 表示文件夹不存在
				file2.mkdirs();
			}
		} else {
			return false;
		}

		// renameTo returns false instead of throwing when the move cannot be done.
		return file.renameTo(new File(newPath + File.separator
				+ file.getName()));
	}

	/**
	 * 
	 * 文件夹移动
	 * @param oldPath
	 * @param newPath
	 * @return
	 */
	public boolean moveDirectory(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		File file2 = new File(newPath);
		if (oldFile.exists() && oldFile.isDirectory()) {
			if (!file2.exists()) {
				file2.mkdirs();
			}
		} else {
			return false;
		}

		// 获取文件夹下的所有文件
		File[] files = oldFile.listFiles();
		// Files go straight into newPath and each subfolder into newPath/<its name>; the results
		// of these nested moves are not checked.
		for (File file : files) {
			if (file.isFile()) { // 移动文件
				moveFile(file.getAbsolutePath(), file2.getAbsolutePath());
			} else if (file.isDirectory()) { // 移动文件夹
				moveDirectory(
						file.getAbsolutePath(),
						file2.getAbsolutePath() + File.separator
								+ file.getName());
			}
		}
		// File.delete succeeds only on an empty directory, so this returns false if any entry
		// could not be moved out.
		return oldFile.delete(); // 删除目录
	}

	/**
	 * 
	 * 删除文件夹下所有文件
	 * @param root
	 */
	private static void deleteAllFiles(File root) {
		// listFiles returns null for a plain file or an unreadable directory, which ends the
		// recursion.
		File files[] = root.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) { // 判断是否存在
						// Called on a file, this recursion returns at once because listFiles
						// yields null.
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
	}

	/**
	 * 
	 * 判断url是否与本地离线文件匹配
	 * @param widgetID
	 * @param url
	 * @return	匹配的离线文件在内存中的地址	
	 */
	public String verifyURLMatch(String widgetID, String url){
		
		LogUtils.d(TAG, "程序阶段：通过H5ResourceUpdateSessionManager 验证url匹配性");
		
		// A registered session answers for its widget; without one, a file path can come back only
		// when the device is offline, and online requests get "".
		H5ResourceUpdateSession session = H5ResourceUpdateSessionHashMap.get(widgetID);
		if(session != null){
			LogUtils.d(TAG, "H5ResourceUpdateSessionManager中存在widget="+widgetID+"对应的session");
			return session.matchURLResouceWithLocalH5Resources(url);
		}else {

			//无对应session且无网络时，单独从本地文件匹配
			if (!isNetWorkConntected()) {
				// Returns null when the widget's directory is missing, and the check below turns
				// that into "".
				String filePath = getMatchedUrlFromLoaclFilesWhenDisconnectionNetWork(widgetID,url);
				if (!TextUtils.isEmpty(filePath)) {
					return filePath;
				}
				return "";
			}

			LogUtils.d(TAG, "组件ID "+ widgetID + "  没有对应的H5ResourceUpdateSession存在");
			return "";
		}
	}

	/**
	 *
	 * 移除某个组件ID所对应的H5ResourceUpdateSession
	 * @param widgetID
	 */
	public synchronized void removeH5ResourceUpdateSessionByWidgetID(String widgetID){

		if (H5ResourceUpdateSessionHashMap.containsKey(widgetID)) {
			LogUtils.d(TAG, "H5ResourceUpdateSessionManager 移除了组件ID "+ widgetID + "对应的H5ResourceUpdateSession");
			H5ResourceUpdateSessionHashMap.remove(widgetID);
		}else {
			LogUtils.d(TAG, "H5ResourceUpdateSessionManager 没有组件ID "+ widgetID + "对应的H5ResourceUpdateSession，无需移除");
		}

	}

	/**
	 *
	 * 移除管理器中的所有的H5ResourceUpdateSession模块
	 */
	public void removeAllH5ResourceUpdateSessions(){
		H5ResourceUpdateSessionHashMap.clear();
	}

	/**
	 * 
	 * 获取管理器中H5ResourceUpdateSession的个数
	 * @return
	 */
	public int getH5ResourceUpdateSessionCount(){
		return H5ResourceUpdateSessionHashMap.size();
	}

	/**
	 *
	 * 判断管理器中是否存在该widgetId对应的session，或该widgetId是否在黑名单中
	 * @param widgetId
	 * @return 是否存在该session或在黑名单中
	 */
	public boolean isCorrespondingSessionInSessionManager(String widgetId) {
		
		// startH5ResourceUpdateTask uses this as its skip test: a registered session and a
		// blacklisted ID both count.
		if (H5ResourceUpdateSessionHashMap.containsKey(widgetId) ||
				isInBlackNames(widgetId)){
			return true;
		}
		return false;
	}

	/**
	 *
	 * 将widgetID加入黑名单，之后不再检测
	 * @param widgetID
	 */
	public synchronized void addInvalidateWidgetIDtoBlackName(String widgetID) {

		// Adds without a duplicate check, so the list keeps every addition.
		inValidateWidgetsArrayList.add(widgetID);
	}

	/**
	 *
	 * 判断某个widgetID是否在黑名单中
	 * @param widgetID
	 */
	public boolean isInBlackNames(String widgetID){

		if (inValidateWidgetsArrayList.contains(widgetID)){
			return true;
		}
		return false;
	}

	private void deleteSameDir(){

	}

	/**
	 * 
	 * 获取url主机头中的组件ID信息
	 * @param uriString
	 * @return
	 */
	public String getWidgetIDFromMatchedURI(String uriString){

		try{
			// URI.create throws IllegalArgumentException on bad syntax, and the catch turns that
			// into null.
			URI uri = URI.create(uriString);
			if(uri == null)return null;

			String widgetID = uri.getHost();
			if(!TextUtils.isEmpty(widgetID)){
				// Example with suffix s: host w1.s gives w1, while app.w1.s and w1.t give null. A
				// host equal to s itself passes and is returned unchanged, because it contains no
				// ".s" to remove.
				if (widgetID.endsWith(urlMatchedHostString) && !widgetID.startsWith("app.")){
					widgetID = widgetID.replace("." + urlMatchedHostString, "");
					LogUtils.d(TAG, "uri的host字段匹配目标字符串，提取到的widgetID="+widgetID);
					return widgetID;
				}
			}
			LogUtils.d(TAG, "uri的host字段不匹配目标字符串");
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(TAG, "uri地址非法，无法解析!");
			return null;
		}
	}

	/**
	 *
	 *	无离线网络状态下的网址匹配
	 * @param widgetID  组件id
	 * @param url	请求的url
	 * @return 请求url 匹配到资源在内存中的相对地址
     */
	public String getMatchedUrlFromLoaclFilesWhenDisconnectionNetWork(String widgetID, String url) {

			//匹配url跟本地文件路径
			String widgetIDDirPath = GmuUtils.getSandBoxPathNoSlash() + "/data" + "/" + widgetID;
			if (!new File(widgetIDDirPath).exists()) return null;
			ArrayList<String> arrayList = new ArrayList<String>();
			getLocalH5FilesPathArrayListWhenDisconnectionNetWork(widgetIDDirPath, arrayList);
			return matchURLResouceWithLocalH5ResourcesWhenDisconnectionNetWork(url, arrayList, widgetIDDirPath);
	}

	/**
	 *
	 * 程序位于无网络状态下的，遍历本地h5资源的所有文件地址，并存于arrayList中，为后期进行匹配做准备
	 * @param widgetIDDirPath  组件路径
	 * @param arrayList  存放本地H5资源完整路径的合集
     */

	public void getLocalH5FilesPathArrayListWhenDisconnectionNetWork(String widgetIDDirPath ,ArrayList<String> arrayList){

		File f = new File(widgetIDDirPath);
		if(!f.exists()){
			LogUtils.d(TAG, "H5资源整体目录正式文件不存在!");
		}else{

			//放置本地H5资源文件路径
			File [] arr = f.listFiles();
			if (arr.length==0){
				LogUtils.d(TAG, "进入url匹配检查准备程序-----H5资源整体目录正式文件是空的!");
			}
			for (File e:arr) {
				if (e.isDirectory()) {
					LogUtils.d(TAG, "进入url匹配检查准备程序-----当前本地文件夹路径:"+e.getAbsolutePath());
					getLocalH5FilesPathArrayListWhenDisconnectionNetWork(e.getAbsolutePath(),arrayList);
				}else{
					LogUtils.d(TAG, "进入url匹配检查准备程序-----当前本地文件路径:"+e.getAbsolutePath());
					// Stores paths relative to the widget directory, for example /a/b.html, by
					// removing widgetIDDirPath from the absolute path.
					arrayList.add(e.getAbsolutePath().replace(widgetIDDirPath, ""));
				}
			}
		}
	}

	/**
	 *
	 * 分析某一个url在本地是否有对应的资源，如果存在则获取到其对应的本地绝对地址
	 * @param urlPath  网络请求的url网址
	 * @param arrayList  所有本地文件的相对地址合集
	 * @param widgetIDDirPath  组件路径
	 * @return 与urlMatch相匹配的资源文件绝对路径
     */
	public String matchURLResouceWithLocalH5ResourcesWhenDisconnectionNetWork(String urlPath ,ArrayList<String> arrayList
			,String widgetIDDirPath){

		String localH5ResourceAbsolutePath="";
		// arrayList is only logged; the match depends only on whether a file exists at the joined
		// path.
		LogUtils.d(TAG, "本地H5资源文件路径集合："+arrayList.toString());
		String subPara = "";
		// With a query or fragment, everything after the first ".html" goes into subPara and is
		// appended to the result again; a URL with ? or # but no ".html" keeps its query inside
		// the path.
		if(urlPath.contains("?") || urlPath.contains("#")){
			int i = urlPath.indexOf(".html");
			if(i != -1){
				subPara = urlPath.substring(i+5, urlPath.length());
				urlPath = urlPath.split("\\.html")[0]+".html";
			}
		}
		String relativePathURI = urlPath.split(H5ResourceUpdateSessionManager.urlMatchedHostString)[1];

			if(new File(widgetIDDirPath+relativePathURI).exists()){
				if (TextUtils.isEmpty(subPara)){
					localH5ResourceAbsolutePath = widgetIDDirPath + relativePathURI;
				}else {
					localH5ResourceAbsolutePath = widgetIDDirPath + relativePathURI + subPara;
				}
			}

		if(TextUtils.isEmpty(localH5ResourceAbsolutePath))LogUtils.d(TAG , "未找到任何与"+relativePathURI+"匹配的本地文件地址");
		return localH5ResourceAbsolutePath;
	}

	/**
	 *
	 * 判断网络是否连通
	 * @return
     */
	public static boolean isNetWorkConntected(){

		// Counts as connected only when there is an active network and it reports itself
		// available; null network info means offline.
		ConnectivityManager cm = (ConnectivityManager)HybridCore.getInstance().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if(networkInfo != null){
			return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 *
	 * 从本地文件中查找请求url匹配到的资源路径，未找到时返回空字符串
	 *
	 * @param widgetID
	 * @param urlMatch
	 */
	public String getMatchedUrlFromLoaclFiles(String widgetID, String urlMatch) {
        //本地资源查找 请求url 匹配到的资源绝对路径
        String urlpath = getMatchedUrlFromLoaclFilesWhenDisconnectionNetWork(widgetID, urlMatch);
        // Turns the null returned for a missing widget directory into "".
        if (!TextUtils.isEmpty(urlpath)){
            return urlpath;
        }

        return "";
	}

	/**
	 * 开启h5资源更新任务
	 * @param widgetID
     */
	public void startH5ResourceUpdateTask(String widgetID) {

		// 后台静默升级整体资源信息加载
		if(!H5ResourceUpdateSessionManager.getInstance().isCorrespondingSessionInSessionManager(widgetID) && isNetWorkConntected()) {
            // Copied into a final local so that the anonymous Runnable can capture it.
            final String id = widgetID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker thread, so a second call that raced past the
                    // first check does not start a duplicate session.
                    // Gives the thread its own looper for the session task. loop() blocks
                    // until that looper is quit, so the thread stays alive until then.
                    Looper.prepare();
                    H5ResourceUpdateSessionManager manager = H5ResourceUpdateSessionManager.getInstance();
                    H5ResourceUpdateSession session = null;
                    // Holding lock makes the check and getNewH5ResourceUpdateSession a single
                    // step; both of them take the same monitor again.
                    synchronized (manager.lock) {
                        if (!manager.isProcessedH5ResourceUpdateWidgetID(id)) {
                            session = manager.getNewH5ResourceUpdateSession(id);
                        }
                    }
                    if (session != null) {
                        session.startH5ResourceUpdateTask();
                        // Reached only when a session was created; otherwise the thread returns
                        // without looping.
                        Looper.loop();
                    }
                }
            }).start();
		}
	}
}
