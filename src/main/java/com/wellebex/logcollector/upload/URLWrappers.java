/*
 * Wraps a URL parsed from a string and turns it into a configured HttpURLConnection. The
 * constructor parses once and keeps the result in url, leaving it null when parsing fails.
 * openConnection opens a connection from that URL and applies only the settings passed as non-null
 * or non-empty, so null arguments keep the connection's defaults. When no user agent is given but
 * a default is requested, it builds one from device model, OS release, device id and screen size.
 */
package com.wellebex.logcollector.upload;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.wellebex.logcollector.utils.CollectorParams;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class URLWrappers{
	
	public URL url;

	public URLWrappers(String url){
		try{
			// A malformed string leaves url null, which makes openConnection return null instead
			// of throwing.
			this.url = new URL(url);
		}
		catch (MalformedURLException e){
			e.printStackTrace();
		}
	}
	
	public URL getURL(){
		return url;
	}
	
	public HttpURLConnection openConnection(Context mContext, String requestMethod, Integer connectTimeout,
            Integer readTimeout, Map<String, String> requestPropertyMap, String UA, boolean isUseDefaultUA,
            Boolean isUseCaches, Boolean doOutput, Boolean doInput){
    	HttpURLConnection httpURLConnection = null;
    	try {
            if (url!= null) {
                // URL.openConnection only creates the connection object; nothing is sent until the
                // caller connects or uses its streams, so the setters below still take effect.
                httpURLConnection = (HttpURLConnection) url.openConnection();
                if(!TextUtils.isEmpty(requestMethod)){
                	httpURLConnection.setRequestMethod(requestMethod);
                }
                if(connectTimeout != null){
                	httpURLConnection.setConnectTimeout(connectTimeout);
				}
                if(readTimeout != null){
                	httpURLConnection.setReadTimeout(readTimeout);
                }
                if(requestPropertyMap != null && requestPropertyMap.size()>0){
                	for (Iterator<Map.Entry<String, String>> iterator = requestPropertyMap
                			.entrySet().iterator(); iterator.hasNext();) {
                		Map.Entry<String, String> item=iterator.next();
                		httpURLConnection.setRequestProperty(item.getKey(), item.getValue());
                	}
                }
                // A non-empty UA wins; the built default is used only when UA is empty and
                // isUseDefaultUA is true, otherwise no User-Agent header is set here.
                if(!TextUtils.isEmpty(UA)){
                	httpURLConnection.setRequestProperty("User-Agent", UA);
                }else if(isUseDefaultUA){
                    StringBuffer ua = new StringBuffer();
                    ua.append("dev/"+ Build.MODEL);
                    ua.append(" sys/android");
                    ua.append(" sysv/" + Build.VERSION.RELEASE);
                    ua.append(" fwv/1.0.0");
		            	// A failure reading the device id only drops the did part; the rest of the
		            	// agent string is still sent.
		            	try {
		            		ua.append(" did/" + CollectorParams.getHSUDID(mContext).getString("UDID"));
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	}
                    try{
                        WindowManager wm = (WindowManager) (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics dm = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(dm);
                        // For a 1080 by 1920 display this appends " rt/1080*1920".
                        ua.append(" rt/"+dm.widthPixels+"*"+dm.heightPixels);
                    }catch(Exception e){
                    	e.printStackTrace();
                    }
                    ua.append(" (LightOS/Native)");
                    httpURLConnection.setRequestProperty("User-Agent", ua.toString());
                }
                if (isUseCaches != null) {
                	httpURLConnection.setUseCaches(isUseCaches);
                }
                if (doOutput != null) {
                	httpURLConnection.setDoOutput(doOutput);
                }
                if (doInput != null) {
                	httpURLConnection.setDoInput(doInput);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while configuring discards the half-set connection, so callers only have
            // to check for null.
            httpURLConnection = null;
        }
    	return httpURLConnection;
    }

}
