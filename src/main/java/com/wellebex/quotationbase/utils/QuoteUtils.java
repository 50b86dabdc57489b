/*
 * Serves the quote screens with static helpers: it turns K-line and real-time snapshots into the
 * JSON kept in a local database and back, stores the quote refresh interval in shared preferences,
 * builds the info-detail page URL and bottom-menu text views, parses market filters from GMU
 * config, and runs the level-2 permission check. The static initializer runs on first use of the
 * class. It needs HybridCore's context, loads a raw properties resource into sConfigItems and
 * derives the public settings from it and from string resources. For the level-2 check,
 * level2UserAuth stores the activity, widget and stock in static fields and posts a request to the
 * handler that initLevel2Handler built, so initLevel2Handler must run first. When the reply
 * arrives, level2CheckAuthResultDo reads those fields.
 */
package com.wellebex.quotationbase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.HttpManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.message.utils.HSBlowfish;
import com.wellebex.quotationbase.R;
import com.wellebex.quotationbase.RealtimeFactory;
import com.wellebex.quotationbase.datacenter.ConnectionManager;
import com.wellebex.quotationbase.datacenter.OpenAPIManager;
import com.wellebex.quotewidget.item.Realtime;
import com.wellebex.quotewidget.item.Stock;
import com.wellebex.quotewidget.kline.StockKline;
import com.wellebex.quotewidget.utils.QWFormatUtils;
import com.wellebex.quotewidget.viewmodel.RealtimeViewModel;
import com.wellebex.quotewidget.widget.QiiLevel2Widget;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行情公共的一些常量/配置/方法的管理类。
 * 
 */
public class QuoteUtils {
	/**
	 * Key looked up in sConfigItems by the static initializer to set LIST_ITEM_NUM.
	 */
	public static final String KEY_LIST_ITEM_NUM = "list_item_num"; //每页显示的条数
	/**
	 * Filled once by the static initializer from the raw properties resource, with each value
	 * re-decoded as UTF-8.
	 */
	public static final HashMap<String, String> sConfigItems = new HashMap<String, String>();

	/**
	 * Interval in seconds, either -1 or at least 5 once setRefreshTime has run; the refresh
	 * getters also use it as their default.
	 */
	private static int REFRESH_INTERVAL = 5;

	public static String QII_PIC_SHOW_MODEL_CONFIG;
	public static String Package_Switch;
	public static String Test_Switch;
	public static String QII_INFO_PATH_QUERY;
	public static String QII_INFO_PATH_NEWS;
	public static String QII_INFO_PATH_V3;
	/**
	 * Taken from the list_item_num property; falls back to 5 when that property is missing or not
	 * a number.
	 */
	public static int LIST_ITEM_NUM;

	/**
	 * 将K线数据写入数据库（json的key和K线存入的表字段保持一致）
	 * @param stockKlineItemList
	 * @param period
	 */
	public static JSONObject generateKlineJSONObjectForDB(List<StockKline.Item> stockKlineItemList, int period){
		// Produces {"data":{"kline":[...],"period":period}}, the shape generateKlineFromDB parses;
		// each item's keys match the table columns. On JSONException an empty object is returned
		// instead.
		JSONObject data;
		try {
			JSONArray klineJSONArray = new JSONArray();
			// One JSON object per K-line item in list order; an empty list gives an empty kline
			// array.
			for(StockKline.Item e : stockKlineItemList){
				JSONObject singleKlineJSONObject = new JSONObject();
				singleKlineJSONObject.put("date", e.getDate());
				singleKlineJSONObject.put("min_time", e.getTime());
				singleKlineJSONObject.put("open_px", e.getOpenPrice());
				singleKlineJSONObject.put("high_px", e.getHighPrice());
				singleKlineJSONObject.put("low_px", e.getLowPrice());
				singleKlineJSONObject.put("close_px", e.getClosePrice());
				singleKlineJSONObject.put("settlement", e.getSettlement());
				singleKlineJSONObject.put("business_balance", e.getMoney());
				singleKlineJSONObject.put("business_amount", e.getVolume());
				klineJSONArray.put(singleKlineJSONObject);
			}
			JSONObject kline = new JSONObject();
			kline.put("kline", klineJSONArray);
			kline.put("period", period);
			data = new JSONObject();
			data.put("data", kline);
		} catch(JSONException e) {
			e.printStackTrace();
			data = new JSONObject();
		}
		return data;
	}

	/**
	 * 从数据库中取出K线数据使用的方法（返回K线数据对象）
	 * @param content
	 * @return
	 */
	public static StockKline.Data generateKlineFromDB(String content){
		// Reverses generateKlineJSONObjectForDB: every key of every stored item is handed to
		// StaticConstantAndMethodUtils.fillValueToStockKlineItem along with its string value.
		// Invalid JSON or a missing data, kline or period entry yields an empty StockKline.Data.
		StockKline.Data data;
		try{
			data = new StockKline.Data();
			ArrayList<StockKline.Item> list = new ArrayList<StockKline.Item>();
			JSONObject dataJSONObject = new JSONObject(content).getJSONObject("data");
			JSONArray klineJSONArray = dataJSONObject.getJSONArray("kline");
			int period = dataJSONObject.getInt("period");
			for(int i = 0; i < klineJSONArray.length(); i++){
				JSONObject singleKlineJSONObject = klineJSONArray.getJSONObject(i);
				StockKline.Item stockKlineItem = new StockKline.Item();
				Iterator<String> iterator = singleKlineJSONObject.keys();
				while(iterator.hasNext()){
					String key = iterator.next();
					// getString turns stored numbers into their string form, so the fill helper
					// always gets text.
					String value = singleKlineJSONObject.getString(key);
					try{
						// Errors on a single key are swallowed, so an unknown or malformed field
						// leaves only that attribute unset and the item is still added.
						StaticConstantAndMethodUtils.fillValueToStockKlineItem(key, value, stockKlineItem);
					}catch(Exception e){
					}
				}
				list.add(stockKlineItem);
			}
			data.setKlineDatas(list);
			data.setPeroid(period);
		}catch(Exception e){
			e.printStackTrace();
			data = new StockKline.Data();
		}
		return data;
	}

	/**
	 * 将实时行情数据写入数据库（json的key和Realtime的setting方法中的字段名称保持一致，均为英文）
	 * @param fieldsNameList
	 * @param currentStockRealtime
	 * @param codeAndMarketType
	 */
	public static JSONObject generateRealtimeJSONObjectForDB(ArrayList<String> fieldsNameList, Realtime currentStockRealtime, String codeAndMarketType){
		// Output shape is {"data":{"snapshot":{"fields":[names],codeAndMarketType:[values]}}},
		// with the values array in the same order and length as fields, which
		// generateRealtimeFromDB depends on. On JSONException or ExceptionInInitializerError an
		// empty object is returned.
		JSONObject finalValue;
		try {
			JSONObject snapshotJSONObject = new JSONObject();

			// begin of init fields attribute
			JSONArray fieldsJSONArray = new JSONArray();
			for (String element : fieldsNameList) {
				fieldsJSONArray.put(element);
			}
			snapshotJSONObject.put("fields",fieldsJSONArray);
			// end of init fields attribute
			Stock stock = null;
			// The Stock built from the realtime's code and code type drives price formatting for
			// flags 1 and 2.
			if(currentStockRealtime != null){
				stock = new Stock(currentStockRealtime.getCode(), currentStockRealtime.getCodeType());
			}

			// begin of init value attribute
			JSONArray valueJSONArray = new JSONArray();
			// Exactly one value is added per field name in every branch, including failures, so
			// index i of values always belongs to field i; a null realtime gives all empty
			// strings.
			for (int j = 0; j < fieldsJSONArray.length(); j++) {
				if(currentStockRealtime != null){
					try{
						String methodNameWithFlag = StaticConstantAndMethodUtils.filedNameToMethodNameHashMap.get(fieldsJSONArray.getString(j));
						// The mapping value has the form getter#flag, so a value like name#1
						// yields the method name and flag 1; a field absent from the map fails
						// here and lands in the generic catch as "".
						String methodName = methodNameWithFlag.split("#")[0];
						String flag = methodNameWithFlag.split("#")[1];
						Method method = currentStockRealtime.getClass().getMethod(methodName);
						method.setAccessible(true);
						// Flag 0 stores the getter result's toString, or JSON null when the getter
						// returns null.
						if(flag.equals("0")){
							Object o = method.invoke(currentStockRealtime);
							String fileValue = null;
							if(o != null){
								fileValue = o.toString();
							}
							valueJSONArray.put(fileValue);
						}else if(flag.equals("1")){
							String o = null;
							o = method.invoke(currentStockRealtime).toString();
							// Flag 1 keeps "--" and values already scaled with 亿 or 万 as they are;
							// other values are parsed as floats and formatted with the stock's
							// price precision.
							if(o.equals("--")){
								valueJSONArray.put(o);
							}else if(o.contains("亿")||o.contains("万")){
								valueJSONArray.put(o);
							}else{
								// For example "12.3" becomes 12.3f here and is then written as the
								// string QWFormatUtils.formatPrice returns for this stock.
								float temp = Float.parseFloat(o);
								String fileValue = QWFormatUtils.formatPrice(stock,temp);
								valueJSONArray.put(fileValue);
							}
						}else if(flag.equals("2")){
							// Flag 2 flattens a price/volume list into one string of triples, each
							// followed by a comma, e.g. two items give "p1,v1,c1,p2,v2,c2," with
							// formatted prices; an empty list gives "".
							ArrayList<Realtime.PriceVolumeItem> list = (ArrayList<Realtime.PriceVolumeItem>) method.invoke(currentStockRealtime);
							String value = "";
							for(Realtime.PriceVolumeItem priceVolumeItem : list){
								JSONObject item = new JSONObject();
								item.put("price", QWFormatUtils.formatPrice(stock,priceVolumeItem.price));
								item.put("count", priceVolumeItem.volume);
								value += QWFormatUtils.formatPrice(stock,priceVolumeItem.price)+",";
								value += priceVolumeItem.volume+",";
								value += priceVolumeItem.entrustCount+",";
							}
							valueJSONArray.put(value);
						}else{
							valueJSONArray.put("");
						}
					}catch (NoSuchMethodException e) {
						LogUtils.d("Realtime.java", "The specified method is non-existent");
						e.printStackTrace();
						// An empty string keeps the values array aligned with fields when the
						// mapped getter does not exist.
						valueJSONArray.put("");
					}catch (Exception e) {
						valueJSONArray.put("");
					}
				}else{
					valueJSONArray.put("");
				}
			}
			// end of init value attribute

			snapshotJSONObject.put(codeAndMarketType,valueJSONArray);

			JSONObject dataJSONObject = new JSONObject();
			dataJSONObject.put("snapshot",snapshotJSONObject);

			finalValue = new JSONObject();
			finalValue.put("data",dataJSONObject);
		} catch (JSONException | ExceptionInInitializerError e) {
			finalValue = new JSONObject();
		}
		return finalValue;
	}
	
	/**
	 * 从数据库中取出实时行情数据使用的方法（返回实时数据对象）
	 * @param codeAndType
	 * @param content
	 * @return
	 */
	public static Realtime generateRealtimeFromDB(String codeAndType, String content){
		// RealtimeFactory picks the Realtime type from codeAndType, and the code is the part
		// before the first dot, so "CODE.TYPE" sets code "CODE". Any parse failure returns a plain
		// new Realtime.
		Realtime realtime;
		try {
			realtime = RealtimeFactory.getRealtime(codeAndType);
			realtime.setCode(codeAndType.split("\\.")[0]);
			JSONObject dataJSONObject = new JSONObject(content).getJSONObject("data");
			JSONObject snapshotSONObject = dataJSONObject.getJSONObject("snapshot");
			JSONArray fieldsNameJSONArray = snapshotSONObject.getJSONArray("fields");
			JSONArray fieldsValueJSONArray = null; //值数组存放在"fields"以外的代码键下
			// The values array sits under whatever key is not "fields"; if several such keys exist
			// the last one iterated wins, while generateRealtimeJSONObjectForDB writes exactly
			// one.
			Iterator<String> iterator = snapshotSONObject.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if(!key.equals("fields")){
					fieldsValueJSONArray = snapshotSONObject.getJSONArray(key);
				}
			}
			if(fieldsNameJSONArray != null && fieldsValueJSONArray != null){
				for(int i = 0; i < fieldsNameJSONArray.length(); i++){	
					try{
						// Names and values are paired by index and the raw stored value is passed
						// through; a failing field is skipped and the rest are still applied.
						StaticConstantAndMethodUtils.fillValueToRealtime(realtime, fieldsNameJSONArray.getString(i), fieldsValueJSONArray.get(i));
					}catch(Exception e){
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			realtime = new Realtime();
		}
		return realtime;
	}
	
	/**
	 * 刷新时间
	 * 
	 * @param second
	 *            ,刷新时间单位：秒
	 */
	public static void setRefreshTime(int second) {
		// The interval is clamped and saved under both the Wi-Fi and mobile keys, so both networks
		// get the same value: -7 becomes -1, 3 becomes 5 and 10 stays 10. apply() writes
		// asynchronously while REFRESH_INTERVAL is updated immediately.
		Context mContext = HybridCore.getInstance().getContext();
		final SharedPreferences preference = mContext.getSharedPreferences(
				"pref_user_info", 0);
		final SharedPreferences.Editor editor = preference.edit();
		if (second <= -1) {
			REFRESH_INTERVAL = -1;
		} else if (second < 5 && second >= 0) {
			REFRESH_INTERVAL = 5;
		} else {
			REFRESH_INTERVAL = second;
		}
		editor.putString("qii_settings_quote_refresh_time_gsm", REFRESH_INTERVAL
				+ "");
		editor.putString("qii_settings_quote_refresh_time_wifi", REFRESH_INTERVAL
				+ "");
		editor.apply();
	}

	/**
	 * Reads the Wi-Fi key when NetworkManager reports Wi-Fi and the mobile key otherwise. A
	 * missing key falls back to REFRESH_INTERVAL, and 5 is used only if the stored string is
	 * empty.
	 */
	public static int getRefreshTime() {
		int res = 5;
		Context mContext = HybridCore.getInstance().getContext();
		final SharedPreferences preference = mContext.getSharedPreferences(
				"pref_user_info", 0);
		if (NetworkManager.getInstance().isWiFiConnected()) {
			String value = preference.getString("qii_settings_quote_refresh_time_wifi",
					REFRESH_INTERVAL + "");
			if (!TextUtils.isEmpty(value)) {
				res = Integer.valueOf(value);
			}
		} else {
			String value = preference.getString("qii_settings_quote_refresh_time_gsm",
					REFRESH_INTERVAL + "");
			if (!TextUtils.isEmpty(value)) {
				res = Integer.valueOf(value);
			}
		}
		return res;
	}

	/**
	 * Returns the Wi-Fi interval at index 0 and the mobile interval at index 1. If an exception
	 * occurs, entries not yet read keep REFRESH_INTERVAL.
	 */
	public static int[] getTypeRefreshTime() {
		int[] res = new int[] { REFRESH_INTERVAL, REFRESH_INTERVAL };
		try {
			Context mContext = HybridCore.getInstance().getContext();
			final SharedPreferences preference = mContext.getSharedPreferences(
					"pref_user_info", Context.MODE_PRIVATE);
			String value = preference.getString(
					"qii_settings_quote_refresh_time_wifi", REFRESH_INTERVAL + "");
			if (!TextUtils.isEmpty(value)) {
				res[0] = Integer.valueOf(value);
			}
			value = preference.getString("qii_settings_quote_refresh_time_gsm",
					REFRESH_INTERVAL + "");
			if (!TextUtils.isEmpty(value)) {
				res[1] = Integer.valueOf(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 资讯列表在某只股票下的打开动作
	 * 
	 * @param act
	 * @param data
	 */
	public static void loadInfoListDetailsData(Activity act, QiiInfoListDetails data, boolean isStock) {
		String url;
		if (data != null) {
			if (isStock) {
				url = "file://"
						+ act.getFilesDir().getAbsoluteFile()
						+ "/data/stockInfo.html?"
						+ "function_id=" + data.getFuncNo()
						+ "&page_count=" + data.getPageCount()
						+ "&token="
						+ OpenAPIManager.getToken(ConnectionManager.AC_AUTHORIZATION)
						+ "&page_no=" + data.getPageNo()
						+ "&prod_code=" + data.getStockCode()
						+ "&type=" + data.getType()
						+ "&start_id=" + "0"
						+ "&id=" + data.getId();	
			} else {
				url = "file://"
						+ act.getFilesDir().getAbsoluteFile()
						+ "/data/stockInfo.html?"
						+ "function_id=" + data.getFuncNo()
						+ "&page_count=" + data.getPageCount()
						+ "&token="
						+ OpenAPIManager.getToken(ConnectionManager.AC_AUTHORIZATION)
						+ "&page_no=" + data.getPageNo() + "&start_id="
						+ "0" + "&id=" + data.getId();
			}
			// title sets the page title, startPage the URL to load, and disableHTMLTitle keeps the
			// HTML document's own title from replacing it.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("title", "资讯详情");
				jsonObject.put("startPage", url);
				jsonObject.put("disableHTMLTitle", true);
				GmuManager.getInstance().openGmu(act,
						"gmu://web", jsonObject, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 生成底部图标的方法
	 * @param c
	 * @param type
	 * @param title
	 * @param action
	 * @param bottomBtnOnClickListener
	 */
	public static TextView getBottomMenuTv(Context c, String type, String title, String action, android.view.View.OnClickListener bottomBtnOnClickListener) {
		// The type decides the color, tag and view id; the tag is what the shared click listener
		// can read, which is the action for "custom" and the type name for the other two. Any
		// other type gets a text view with default color and no tag or id.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		TextView sTv = new TextView(c);
		if ("custom".equals(type)) {
			sTv.setTextColor(Color.WHITE);
			sTv.setTag(action);
			sTv.setId(R.id.StockDetailsBottmMenu_Custom);
			// This margin is raw pixels, unlike the comment padding, which goes through dip2px.
			lp.leftMargin = 30;
		} else if ("comment".equals(type)) {
			sTv.setTextColor(Color.parseColor("#bbbbbb"));
			sTv.setCompoundDrawablePadding(GmuUtils.dip2px(c, 12));
			sTv.setTag("comment");
			sTv.setId(R.id.StockDetailsBottmMenu_Comment);
			// Overrides the CENTER gravity set above for this type only.
			lp.gravity = Gravity.CENTER_VERTICAL;
		} else if ("addMyStock".equals(type)) {
			sTv.setTextColor(Color.WHITE);
			sTv.setTag("addMyStock");
			sTv.setId(R.id.StockDetailsBottmMenu_AddMyStock);
		}
		sTv.setText(title);
		sTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		sTv.setOnClickListener(bottomBtnOnClickListener);
		sTv.setLayoutParams(lp);
		return sTv;
	}

	/**
	 * 排行的一级，二级，三级，模块的区分。
	 *
	 */
	public static enum ScrollTableBusinessType {
		Rank, Block, MyStock
	}

	/**
	 * 刷新的上下拉区分
	 *
	 */
	public static enum ScrollTableRefreshMode {
		Up, Down, None
	}

	/**
	 * 判断二档登录
	 * @param act
	 * @return 1:显示登录按钮 2:不显示登录按钮
	 */
	public static int checkLevelLogin(Activity act){
		//二档级别未登录不显示，显示连接二档按钮；登录显示二档数据
		boolean isLogin = AppConfig.checkLoginAuth(act);
		// Returns 2 when AppConfig reports a logged-in user and 1 otherwise; the initial 0 is
		// never returned.
		int level2Status = 0;
		if(isLogin){
			level2Status = 2;
		}else{
			level2Status = 1;
		}
		return level2Status;
	}

	/**
	 * 二档权限检测界面的handler
	 */
	private static Handler level2Handler;
	/**
	 * The Handler is created with the no-argument constructor, so it is bound to the Looper of the
	 * thread that calls this method. Every HttpManager.MessageObj reply first dismisses the
	 * progress dialog. what 1024 carries a server response and 1025 a network error text under
	 * "RequestNetworkException".
	 */
	public static void initLevel2Handler(){
		level2Handler =  new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg != null && msg.obj instanceof HttpManager.MessageObj){
					QIINotificationHelper.dismissProgressDialog();
					HttpManager.MessageObj messageObj = (HttpManager.MessageObj)msg.obj;
					JSONObject retObj = new JSONObject();
					// getMessageData fills the given object with the reply; when it returns null
					// nothing further happens.
					retObj = messageObj.getMessageData(retObj);
					if(retObj != null){
						String funcId = "";
						switch (msg.what) {
							case 1024:
								funcId = messageObj.getmFuncID();
								try {
									// A server error_no takes precedence: its error_info is shown
									// as a toast and the data is ignored.
									if(retObj.has("error_no")){
										GmuUtils.showToast(level2Act, retObj.getString("error_info"));
									}else {
										if(funcId.equals("150001")){//二级权限检测
											if(retObj.has("data")){
												retObj = (JSONObject)retObj.get("data");
												// A missing result_no stays 0, which
												// level2CheckAuthResultDo treats like -1 and shows
												// widget state 3.
												int resultNo = 0;
												if(retObj != null){
													if(retObj.has("result_no")){
														resultNo = retObj.getInt("result_no");
													}
													//按检测结果更新二档界面
													level2CheckAuthResultDo(resultNo, retObj);
												}
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case 1025:
								try {
									QIINotificationHelper.showMessage(
                                            level2Act, (String)retObj.get("RequestNetworkException"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
						}
					}
				}
			}
		};
	}

	/**
	 * Set by level2UserAuth and read when the reply arrives; a newer call replaces these before an
	 * older reply is handled.
	 */
	private static QiiLevel2Widget mLevel2View;
	private static Stock stock_;
	private static Activity level2Act;

	/**
	 * 二级权限验证
	 * @param act 当前activity
	 * @param level2View
	 * @param stock
	 */
	public static void level2UserAuth(Activity act, QiiLevel2Widget level2View, Stock stock){
		// These are stored before the request is posted so that the handler callback, which
		// receives only the reply, can reach them.
		mLevel2View = level2View;
		stock_ = stock;
		level2Act = act;
		String level2_user;
		level2_user = AppConfig.getHsid();

		// 向服务器发送请求接口
		JSONObject jo = new JSONObject();

		try {
			// The first 16 characters of LEVEL2_SECRET form the HSBlowfish key; the user id bytes
			// are encrypted and Base64-encoded into level2_user, and src carries the app id. If
			// this throws, the request is still sent with whatever was put so far.
			String secretKey = ConnectionManager.LEVEL2_SECRET.substring(0, 16);
			HSBlowfish crypt = new HSBlowfish(secretKey);
			//对用户ID字节加密
			byte[] userCryptData = crypt.encode(level2_user.getBytes());
			//BASE64字节加密-》转换成字符串
			String userCryptDatae64 = Base64Utils.encode(userCryptData);
			//设置二级用户ID到请求参数
			jo.put("level2_user",userCryptDatae64);
			jo.put("src", AppConfig.getAppId());
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Asynchronous post of function 150001; the reply is delivered to level2Handler, which
		// dispatches on what and function id.
		HttpManager.asyncPost(act,
				"level2_user_check_150001",
				"150001", jo,
				level2Handler, null);
	}
	/**
	 * Maps result_no to the widget: 0, -1, 3, 4 and 5 show state 3; 1 means usable; 2 means
	 * expired and shows state 4 with the end date; other codes change nothing.
	 */
	private static void level2CheckAuthResultDo(int resultNo, JSONObject retObj)
			throws JSONException {
		int remainingDays;
		switch (resultNo) {
			case 0:
			case -1:
				mLevel2View.changeLevel2WidgetShow(3, "");
				break;
			case 1:// 是否可以正常使用
				remainingDays = 0;
				String endDate = "";
				if (retObj.has("remaining_days")) {
					// remaining_days must be stored as an integer for this cast.
					remainingDays = (Integer) retObj.get("remaining_days");
				}
				if(retObj.has("end_date")){
					String tmp = (String) retObj.get("end_date");
					try{
						// An eight-character value abcdefgh becomes abcd-ef-gh; a shorter string
						// throws here and is shown unchanged.
						endDate = tmp.substring(0, 4)+"-"+tmp.substring(4, 6)+"-"+tmp.substring(6, 8);
					}catch(Exception e){
						endDate = tmp;
					}
				}
				// Only the >= 7 test decides, e.g. 7 remaining days shows data while 6, or a
				// missing value (0), calls remainingDaysNotification with the end date.
				if(remainingDays > 0 && remainingDays >= 7){
					if(mLevel2View != null && mLevel2View.getVisibility() == View.VISIBLE){
						if (level2Act!= null && level2Act instanceof IHybridPage){
							final Class<?> clazz = level2Act.getClass();
							Method method = null;
							try {
								method = clazz.getMethod("getGMUName");
								// invoke with a null receiver calls getGMUName as a static method
								// of the activity's class; data is shown only when it returns
								// "stock_detail".
								String gmuName = (String) method.invoke(null);
								if("stock_detail".equals(gmuName)){
									//判断当前行情界面可见性并更新行情信息
									mLevel2View.showLevel2Data(stock_);
								}
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				}else{
					mLevel2View.remainingDaysNotification(level2Act, stock_, endDate);
				}
				break;
			case 2:// 过期
				String endDate_ = "";
				if(retObj.has("end_date")){
					String tmp = (String) retObj.get("end_date");
					try{
						// Same eight-character date reformatting as the usable branch, with the
						// same fallback to the raw text.
						endDate_ = tmp.substring(0, 4)+"-"+tmp.substring(4, 6)+"-"+tmp.substring(6, 8);
					}catch(Exception e){
						endDate_ = tmp;
					}
				}
				mLevel2View.changeLevel2WidgetShow(4, endDate_);
				break;
			case 3:
			case 4:
			case 5:
				mLevel2View.changeLevel2WidgetShow(3, "");
				break;
			default:
				break;
		}
	}




	/**
	 * @category 获取行情首页的"群深沪"等的key及相应的value
	 * @param pConfig
	 * @return filterList 行情"群深沪"等动态的key及相应的value
	 */

	public static ArrayList<HashMap<String, String>> getMarketFilterParser(GmuConfig pConfig) {
		// Each filter object becomes a map with its title and its markets joined by commas, e.g.
		// ["a","b","c"] gives "a,b,c". A null config or no filters array gives null, and an
		// exception returns the maps added so far.
		ArrayList<HashMap<String, String>> filterList  = null;
				try {
			if (pConfig != null) {
				JSONArray filtersJA = pConfig.getConfig().optJSONArray("filters");
				if(filtersJA != null){
					filterList = new ArrayList<HashMap<String,String>>(filtersJA.length());
					for (int k = 0; k < filtersJA.length(); k++) {
						HashMap<String,String> filterMap  = new HashMap<String,String>();
						JSONObject filterJb = filtersJA.getJSONObject(k);
						String title = filterJb.getString("title");
						filterMap.put("title", title);
						String tempMarket = "";
						JSONArray marketJa = filterJb.getJSONArray("markets");
						if(marketJa != null){
							int size = marketJa.length();
							for (int j = 0; j < size; j++) {
								// The comma is omitted after the last market so the joined string
								// has no trailing separator.
								if (j != size - 1) {
									tempMarket += marketJa.getString(j) + ",";
								} else {
									tempMarket += marketJa.getString(j);
								}
							}
							filterMap.put("markets", tempMarket);
						}
						filterList.add(filterMap);
					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return filterList;
	}

	/**
	 * 获取JSON参数 filters
	 * @param pConfig
	 * @return
	 */
	public static String[] getMarketFilterParserToArray(GmuConfig pConfig) {
		// Unlike getMarketFilterParser, this reads filters as a flat array and takes each element
		// with getString. A missing filters entry makes getJSONArray throw, which is caught, and
		// null is returned.
		String[] filters = null;
		JSONArray filtersJA = null;
		try {
			if (pConfig != null) {
				if(pConfig.getConfig() != null){
					filtersJA =  pConfig.getConfig().getJSONArray("filters");
				}
				if(filtersJA != null){
					int len = filtersJA.length();
					filters = new String[len];
					for(int k=0; k<len; k++){
						filters[k] = filtersJA.getString(k);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return filters;
	}
	/**
	 * 对RealtimeViewModel进行市场类型过滤（主要供详情股票分类用）
	 *
	 * @param marketFilter
	 *            个股行情的全局配置文件中的market
	 * @param rankLists
	 *            当前需要过滤的所有的个股列表
	 * @return */

	public static ArrayList<RealtimeViewModel> filterMarketWithRealtimeViewModels(
			String marketFilter, ArrayList<RealtimeViewModel> rankLists) {
		// An empty filter returns the same list instance passed in, not a copy. Otherwise an item
		// is kept when its market type occurs inside the filter or starts with it, e.g. filter
		// "A,B" keeps type "B", and filter "A" keeps type "AX".
		ArrayList<RealtimeViewModel> tempModeList = new ArrayList<RealtimeViewModel>();
		if (!TextUtils.isEmpty(marketFilter)) {
			int sSize =  rankLists.size();
			for (int k = 0; k < sSize; k++) {
				RealtimeViewModel realtimeViewModel = rankLists.get(k);
				String stockType = realtimeViewModel.getStock().getMarketType();
				boolean isNeedAdd = (!TextUtils.isEmpty(marketFilter)
						&& !TextUtils.isEmpty(stockType) && (marketFilter.contains(stockType) || stockType
						.startsWith(marketFilter)));
				if (isNeedAdd) {
					tempModeList.add(realtimeViewModel);
				}
			}
		} else {
			tempModeList = rankLists;
		}
		return tempModeList;
	}
	/**
	 * 当前行情返动态回市场的类型
	 *
	 * @param type
	 * @return */
	public static String getProdctType(int type) {
		// Codes 8 and 10 to 13 map to a market flag; 9 and every other value give an empty string.
		String flag = "";
		switch (type) {
			case 8://US
				flag = "US";
				break;
			case 9:
				flag = "";
				break;
			case 10://HK
				flag = "HK";
				break;
			case 11://期货
				flag = "FUTURE";
				break;
			case 12://DEBT
				flag = "DEBT";
				break;
			case 13://FUND
				flag = "FUND";
				break;
		}
		return flag;
	}

	static {
		// Runs once on first use of the class and needs HybridCore's context to reach resources.
		// If loading fails, the properties stay empty, every config value is null and
		// LIST_ITEM_NUM falls back to 5.
		InputStream is = null;
		Context context = HybridCore.getInstance().getContext();
		Resources r = context.getResources();
		Properties p = new Properties();
		try {
			is = r.openRawResource(R.raw.hlqb_server_config);
			p.load(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = null;
			}
		}
		Enumeration<Object> keyEnum = p.keys();
		while (keyEnum.hasMoreElements()) {

			Object key = keyEnum.nextElement();
			String value;
			try {
				// Properties.load(InputStream) reads bytes as ISO-8859-1, so re-encoding to those
				// bytes and decoding as UTF-8 recovers UTF-8 text written in the resource.
				value = new String(p.getProperty(key.toString().trim()).getBytes("ISO8859-1"), "UTF-8");
				sConfigItems.put(key.toString(), value);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		QII_PIC_SHOW_MODEL_CONFIG = sConfigItems.get("pic_show_model_config");

		Package_Switch = sConfigItems.get("packageSwitch");
		Test_Switch = sConfigItems.get("testSwitch");
		if(!TextUtils.isEmpty(Package_Switch)){
			if("false".equals(Package_Switch)){
			}else{
			}
		}
		//资讯服务路径
		QII_INFO_PATH_QUERY = r.getString(R.string.hlqb_info_server_path_query);
		QII_INFO_PATH_NEWS =  r.getString(R.string.hlqb_info_server_path_news);
		QII_INFO_PATH_V3 =  r.getString(R.string.hlqb_info_server_path_version3);
		//每页显示的条数
		try{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing key also ends in the default 5.
			LIST_ITEM_NUM = Integer.parseInt(sConfigItems.get(KEY_LIST_ITEM_NUM));
		}catch (NumberFormatException e){
			LIST_ITEM_NUM = 5;
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when qii_kline_mode is missing or empty; a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int getKlineMode(){
		int mode = 0;
		String modeStr = AppConfig.getConfig("qii_kline_mode");
		if(!TextUtils.isEmpty(modeStr)){
			mode = Integer.parseInt(modeStr);
		}
		return mode;
	}
}
