/*
 * Turns a batch of stored entities into two payload strings, one for ordinary events and one for
 * crashes, and records the batch's comma-joined ids. toEventsV2 walks the list and passes each
 * entity's JSON text through composeArgu with the key list for its type. It then trims trailing
 * separators and puts a static header and the wrapped consumer id in front of each section that
 * had an entity of its type. The ids and type flags live in instance maps cleared at the start of
 * each call, so getIdMap reflects only the latest conversion on the shared singleton.
 */
package com.dorvalia.countly;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUtil {
	
	private static final String TAG = "NetworksCountly";
	
	private static String reg = "^.*[(\\\\)|(,)|(;)|(|)].*$";
	
	/**
	 * The holder class is loaded only on the first getInstance call, so the single instance is
	 * created lazily.
	 */
	private static class SingleHolder {
		private static DataUtil INSTANCE = new DataUtil();
	}
	
	public static DataUtil getInstance() {
		return SingleHolder.INSTANCE;
	}
	
    /**
     * Records which entity types appeared in the current batch; it only decides which sections get
     * a header.
     */
    private Map<String, String> eventTypeMap = new HashMap<String, String>();
    /**
     * Maps "ids" to the ids of the last converted batch and is returned as is, so the next call
     * replaces it.
     */
    private Map<String, String> idMap = new HashMap<String, String>();

	protected void DebugLog(String TAG,String msg){
		if(CountlyInfo.isDebug)
			Log.d(TAG,msg);
	}

	/**
     * event转换为接口格式
     */
    public String[] toEventsV2(List<StoreEntity> list) {
    	
    	// Clearing first keeps ids and type flags from an earlier batch out of this one.
    	idMap.clear();
    	eventTypeMap.clear();
    	
        String eventStr = "";
        String crashStr = "";
        String ids = "";
        for (StoreEntity event:list) {
            // Every entity's id is listed, even when its event is null or its type is neither 0
            // nor 1. For example, ids 3 and 7 give "3,7," and this is trimmed below to "3,7".
            ids += event.getId()+",";
            int countlyType = event.getCountlyType();
            if (event.getEvent() != null) {
                if (countlyType == 0) {
                	eventTypeMap.put("eventType", "0");
                    eventStr += composeArgu(CountlyInfo.EVENT_LIST, event.getEvent());
                }else if(countlyType == 1){
                	eventTypeMap.put("crashType", "1");
                    crashStr +=composeArgu(CountlyInfo.CRASH_LIST, event.getEvent());
                }
            }
        }

        // Drops the final ";" so records are separated but not terminated.
        if (!TextUtils.isEmpty(eventStr) && eventStr.endsWith(";")) {
            eventStr = eventStr.substring(0, eventStr.length() - 1);
        }
        if(!TextUtils.isEmpty(crashStr) && crashStr.endsWith(";")){
        	crashStr = crashStr.substring(0,crashStr.length() - 1);
        }

        if (ids.endsWith(",")) {
        	ids = ids.substring(0,ids.length()-1);
        }
        idMap.put("ids", ids);
        
        if(eventTypeMap != null && eventTypeMap.size() > 0){
        	if(eventTypeMap.get("eventType") != null && eventTypeMap.get("eventType").equals("0")){
        		DebugLog(TAG, "EVENT eventStr : "+eventStr);
        		eventStr = CountlyInfo.STATIC_EVENT_INFO+ToolUtil.stringWrapper(CountlyInfo.consumerId) + ",|"+eventStr;
        	}
        	
        	if(eventTypeMap.get("crashType") != null && eventTypeMap.get("crashType").equals("1")){
        		DebugLog(TAG, "CRASH eventStr : "+crashStr);
        		crashStr = CountlyInfo.STATIC_CRASH_INFO+ToolUtil.stringWrapper(CountlyInfo.consumerId) + ",|"+crashStr;
        	}
        }
        // Index 0 is the event payload and index 1 the crash payload; an empty list yields two
        // empty strings.
        return new String[]{eventStr,crashStr};
    }
    
    public Map<String, String> getIdMap() {
		return idMap;
	}

	/**
	 * Builds one record by appending, for each key in order, the value formatted by its JSON type
	 * followed by ",", then ends the record with ";".
	 */
	private String composeArgu(String[] keys, String event) {
        String argu = "";
        try {
            JSONObject json = new JSONObject(event);
            int size = keys.length;
            for (int i = 0; i < size; i++) {
                String key = keys[i];
                Object ovalue = json.opt(key);
                if (ovalue == null) {
                	// Of the missing keys, only these four get a 0; any other missing key adds
                	// nothing but its comma.
                	if ("time".equalsIgnoreCase(key) || "age".equalsIgnoreCase(key) || "duration".equalsIgnoreCase(key)
    						|| "BuildNo".equalsIgnoreCase(key)) {
    					argu += 0;
    				}
                }else if (ovalue instanceof Integer) {
                    argu += json.optInt(key);
                } else if (ovalue instanceof Long) {
                	argu += json.optLong(key);
                } else if (ovalue instanceof JSONObject || ovalue instanceof JSONArray) {
                    argu += ToolUtil.stringWrapper(json.optString(key), true);
                } else {
                    argu += ToolUtil.stringWrapper(json.optString(key));
                }

                if (i != size)
                    argu += ",";
            }
            argu += ";";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return argu;
    }
    
}
