/*
 * Maps an H5 resource URL to a file inside a downloaded offline package, or to a fallback address.
 * The URL has no scheme, and its domain is the text before the first "/". Package details come
 * from CurrentOfflineWidgetMap, keyed by domain. Each value is a JSON string with h5AppId,
 * version, failbackUrl, url and network. The map is loaded from preferences when getInstance first
 * builds the singleton, which overwrites the static field. Packages live at
 * <files>/stream/<widgetID>/<version>/.
 */
package com.wellebex.offlinepackmanager;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridApplication;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MIMEHelper;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class H5OfflinePackManager {
	
	private static final String tag = "jyj";
	
	private static H5OfflinePackManager mInstance = null;
	/**
	 * Computed once when the class loads, from the application context. HybridApplication must be
	 * set up before this class is first used.
	 */
	private static final String StreamDirectory = HybridApplication.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/stream";
	private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
	
	/*布局数据中可视域名与插件包名映射map
	 *String:visualDomain可视域名,数字口令形式的插件包标识
	 *String:在线获取到的离线详情数据
	 * */
	public static Map<String, String> CurrentOfflineWidgetMap = new HashMap();
	
	private H5OfflinePackManager(){
		//从SharedPreference中获取离线插件详情的jsonobject对象实例，并转换成map
		String strMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP);
		
		// The saved text uses "^" between entries and "'" between key and value, as written by
		// transMapToString.
		CurrentOfflineWidgetMap = (Map) transStringToMap(strMap);
		
		if(CurrentOfflineWidgetMap == null){
			CurrentOfflineWidgetMap = new HashMap();
		}
	}
	
	public static H5OfflinePackManager getInstance(){
		if(mInstance == null){
			mInstance = new H5OfflinePackManager();
		}
		
		return mInstance;
	}

	public Map<String, String> getCurrentOfflineWidgetMap() {
		return CurrentOfflineWidgetMap;
	}

	public static void setCurrentOfflineWidgetMap(
			Map<String, String> currentOfflineWidgetMap) {
		CurrentOfflineWidgetMap = currentOfflineWidgetMap;
	}
	
	/**
	 * The url must contain "/". Otherwise indexOf returns -1 and substring throws.
	 */
	public boolean checkVisualDomain(String url){
		String domain = url.substring(0 , url.indexOf("/"));
		if(CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(domain)) {
			return true;
		}
	    return false;	
	}
	
	/**
	 * @function 用于获取离线包资源文件对应的url，得到的是一个list，0位置为依据情况而选择“useLocal”或者“download”的方式
	 * "useLocal"：存在对应离线包文件
	 * "download"：不存在对应的离线包文件
	 * @param url -->全url
	 * @return -->获取到的实际的要加载的url，如果list.get(0)的值是“useLocal”，list.get(1)将是本地url
	 */
	public List<Object> getMatchedUrlFromLocalFiles(String url) {
		// Example: for "w1.host/css/a.css?v=2", the domain is "w1.host", detectedURL is
		// "/css/a.css" and params is "?v=2". Any exception, including one from a malformed URL or
		// package folder, is caught at the end and makes the method return null.
		List<Object> list = null;
		try {
			String domain = getDomain(url);
			// 解析出域名后面的资源地址（请求参数已判断处理）
			String detectedURL = detectWebResourceURL(url, domain);
			// 请求参数
			int index = url.lastIndexOf(detectedURL)+detectedURL.length();
			String params = url.substring(index, url.length());
			// 开始匹配，先判断是否使用替补域名，如果有替补域名，则进入，如果没有则说明不符合离线插件处理规则，进入下一步
			if (CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(domain)) {
				// 获取可视域名对应的json串
				JSONObject widgetData = new JSONObject(CurrentOfflineWidgetMap
						.get(domain));
				
				String widgetID = "";
				String version = "";
				String failbackUrl = "";
				String zipUrl = "";
				String network = "";
				
				if (widgetData != null) {
					widgetID = widgetData.optString("h5AppId", "");
					version = widgetData.optString("version", "");
					failbackUrl = widgetData.optString("failbackUrl", "");
					zipUrl = widgetData.optString("url", "");
					network = widgetData.optString("network", "");
				}

				// If any of these three values is empty, the request cannot be matched, so the
				// caller gets null and loads the page normally.
				if (TextUtils.isEmpty(widgetID) || TextUtils.isEmpty(version) || TextUtils.isEmpty(detectedURL)) {// 数据错误
					return null;
				}
				// 找到插件下载里面对应的文件
				File file = new File(StreamDirectory + File.separator + widgetID
						+ File.separator + version + File.separator + detectedURL);
				
				if (file.exists()) {
					String MimeType = MIMEHelper.getInstance().getMimeType(
							detectedURL);

					list = new ArrayList(2);
					list.add("useLocal");
					list.add("file://"
							+ StreamDirectory + File.separator
							+ widgetID + File.separator + version + detectedURL + params);
					LogUtils.d(tag, "此wigetID=" + widgetID + "version=" + version
							+ " 对应的缓存文件存在，直接使用缓存文件"+"\n  标记:useLocal, detectedURL="
							+ detectedURL + ",  MimeType=" + MimeType);
				} else {// 本地缓存文件不存在

					//需要将替补域名和url组装到一起并进行填充替换
					list = new ArrayList(3);
					list.add("download");
					
					String failbackDomain = failbackUrl.substring(0,failbackUrl.lastIndexOf("/index.html"));
					list.add(failbackDomain + detectedURL + params);

					// 允许在指定网络下自动下载更新
					if (GmuManager.getInstance().getOfflineUpdateManager() != null
							&& ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridApplication.getInstance().getContext().getApplicationContext()))) {

						// A download of the package zip starts in the background only if an update
						// manager exists. The network setting must also be "wifi,wwan", or the
						// device must be on Wi-Fi right now. The fallback URL is returned either
						// way.
						GmuManager.getInstance().getOfflineUpdateManager()
								.applyStreamPack(zipUrl, version, widgetID);
					}

					LogUtils.d(tag, "此wigetID=" + widgetID + "version=" + version
							+ "detectedURL=" + detectedURL + "对应缓存文件不存在 "
							+ "返回failbackUrl=" + failbackUrl);
				}
			} else {// 不存在不需要替换并使用离线插件的url，需要进一步判断文件下载的文件插件中有没有

				// widgetid是域名“.”之前的内容
				String dis = domain;
				// For a domain with no mapping, the widget ID is the part before the first ".",
				// for example "w1" from "w1.host". A domain without "." throws here, and the
				// method returns null.
				String widgetID = dis.substring(0, dis.indexOf("."));

				// 查找这个域名下的里面匹配的widgetid
				File fileTemp = new File(StreamDirectory + "/" + widgetID);
				// 如果不存在这个单位文件夹的话，直接返回webview加载
				if (!fileTemp.exists() || !fileTemp.isDirectory() || fileTemp.listFiles() == null || fileTemp.listFiles().length <= 0) {
					return null;
				} else {

					// Only subfolders count as versions. If the folder holds only files, fileList
					// is empty, fileList[0] throws, and the method returns null.
					File[] fileList = fileTemp.listFiles(new FileFilter() {//筛选出文件类型的目录

						@Override
						public boolean accept(File pathname) {
							return pathname.isDirectory();
						}
					});

					// 找他下面最后最大的文件夹版本
					String version = fileList[0].getName();

					for (File fileT : fileList) {
						// The loop keeps whichever name BaseTool.compareVersion ranks higher, so
						// the newest installed version is used. If the resource is missing from
						// it, list stays null.
						if (BaseTool.compareVersion(fileT.getName(), version) == 1) {
							version = fileT.getName();
						}
					}

					File file = new File(StreamDirectory + File.separator + widgetID + File.separator + version + File.separator + detectedURL);
					if (file.exists()) {
						String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);

						list = new ArrayList(2);
						list.add("useLocal");
						list.add("file://"+  StreamDirectory + File.separator + widgetID +File.separator + version + detectedURL + params);
						
						LogUtils.d(tag, "此wigetID=" + widgetID + "version=" + version
								+ " 对应的缓存文件存在，直接使用缓存文件"+"\n  标记:useLocal, detectedURL="
								+ detectedURL + ",  MimeType=" + MimeType);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}

		return list;
	}
	
	public String getDomain(String url){
		return (TextUtils.isEmpty(url)) ? "" : url.substring(0, url.indexOf("/"));
	}

	/*
	 * 调用split，以urldomain们来分割url，可以避免在域名之前有分割符号的可能
	 * 再去掉uri后面的所带的请求参数
	 */
	public String detectWebResourceURL(String url, String domain) {
		String result = null;
		if (TextUtils.isEmpty(url)) {
			return result;
		}
		LogUtils.d(tag, "对原始url="+url+"进行探测");
		int splitIndex = 0;
		if (url.contains("?") || url.contains("#")) {
			int firstHtmlTagPosition = url.indexOf("?");
			int secondHtmlTagPosition = url.indexOf("#");
			if (firstHtmlTagPosition != -1 && secondHtmlTagPosition != -1) {
				splitIndex = (firstHtmlTagPosition > secondHtmlTagPosition) ? secondHtmlTagPosition
						: firstHtmlTagPosition;
			} else if (firstHtmlTagPosition != -1) {
				splitIndex = firstHtmlTagPosition;
			} else if (secondHtmlTagPosition != -1) {
				splitIndex = secondHtmlTagPosition;
			}
			url = url.substring(0, splitIndex);
		}
		result = url.split(domain)[1];
		LogUtils.d(tag, "对原始url探测后得到的探测url="+result);

		return result;
	}
	
	/**
	 * Writes entries as key'value joined by "^", with a null value written as empty.
	 * transStringToMap reads this format back.
	 */
	public static String transMapToString(Map map){
        Map.Entry entry;
        StringBuffer sb = new StringBuffer();
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            entry = (Map.Entry)iterator.next();
            sb.append(entry.getKey().toString()).append("'").append(null == entry.getValue()?"":entry.getValue().toString()).append (iterator.hasNext() ? "^" : "");
        }
        return sb.toString();
    }
	
    /**
     * StringTokenizer skips empty tokens, and a key without "'" is stored with a null value. For
     * example "k1'v1^k2" gives {k1=v1, k2=null}.
     */
    public static  Map transStringToMap(String mapString){
        Map map = new HashMap();
        StringTokenizer items;
        for(StringTokenizer entrys = new StringTokenizer(mapString, "^"); entrys.hasMoreTokens(); map.put(items.nextToken(), items.hasMoreTokens() ? ((Object) (items.nextToken())) : null))
            items = new StringTokenizer(entrys.nextToken(), "'");
        return map;
    }
    
    /**
     * Compares dot-separated numeric parts one by one. A version that is longer only counts as
     * newer if one of its extra parts is non-zero. For example "1.10" against "1.9" gives 1, and
     * "1.2" against "1.2.0" gives 0. A non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {

 			if (version1.equals(version2)) {
 				return 0;
 			}

 			String[] version1Array = version1.split("\\.");
 			String[] version2Array = version2.split("\\.");

 			int index = 0;
 			int minLen = Math.min(version1Array.length, version2Array.length);
 			int diff = 0;

 			while (index < minLen
 					&& (diff = Integer.parseInt(version1Array[index])
 							- Integer.parseInt(version2Array[index])) == 0) {
 				index++;
 			}
     
 			if (diff == 0) {
 				for (int i = index; i < version1Array.length; i++) {
 					if (Integer.parseInt(version1Array[i]) > 0) {
 						return 1;
 					}
 				}

 				for (int i = index; i < version2Array.length; i++) {
 					if (Integer.parseInt(version2Array[i]) > 0) {
 						return -1;
 					}
 				}

 				return 0;
 			} else {
 				return diff > 0 ? 1 : -1;
 			}
    }

	/**
	 * Joins the elements with commas and no spaces. An empty list gives "", and a null list gives
	 * null.
	 */
	public static String listToString(List<String> list) {
		if (list == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String string : list) {
			if (first) {
				first = false;
			} else {
				result.append(",");
			}
			result.append(string);
		}
		return result.toString();
	}
}
