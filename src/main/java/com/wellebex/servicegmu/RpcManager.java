/*
 * Holds a shared OkHttp client and the gateway settings (app id, secret, base URL, host) in static
 * fields, and turns paths and JSON parameters into signed HTTP calls whose results reach callers
 * through callbacks. initClient or getInstance must run first: initConfig fills the static
 * settings from the in-memory gateway map or saved preferences, and the client gets a custom DNS
 * resolver and an IP-switching interceptor. Request helpers build a RequestCall through the
 * builder factories, set timeouts and send it; the execute variants retry after socket timeouts,
 * turn refused responses into JSON error text and post results through the Platform executor. The
 * rpc* interface methods report outcomes, including a null URL or no network, as a JSONObject to a
 * LightRequestCallback, while the signing helpers append a nonce, version, timestamp, app key and
 * signature to the query string.
 */
package com.wellebex.servicegmu;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.ModuleVersion;
import com.wellebex.gmubase.network.GwBean;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncodingUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.rpc.builder.GetBuilder;
import com.wellebex.servicegmu.rpc.builder.HeadBuilder;
import com.wellebex.servicegmu.rpc.builder.OtherRequestBuilder;
import com.wellebex.servicegmu.rpc.builder.PostFileBuilder;
import com.wellebex.servicegmu.rpc.builder.PostFormBuilder;
import com.wellebex.servicegmu.rpc.builder.PostStreamBuilder;
import com.wellebex.servicegmu.rpc.builder.PostStringBuilder;
import com.wellebex.servicegmu.rpc.callback.Callback;
import com.wellebex.servicegmu.rpc.callback.DownLoadCallback;
import com.wellebex.servicegmu.rpc.callback.HttpDownLoadCallback;
import com.wellebex.servicegmu.rpc.callback.StringCallback;
import com.wellebex.servicegmu.rpc.dns.DnsManager;
import com.wellebex.servicegmu.rpc.dns.HttpDns;
import com.wellebex.servicegmu.rpc.dns.IpModel;
import com.wellebex.servicegmu.rpc.intercepter.RetryAndChangeIpIntercepter;
import com.wellebex.servicegmu.rpc.net.networktype.NetworkStateReceiver;
import com.wellebex.servicegmu.rpc.request.RequestCall;
import com.wellebex.servicegmu.rpc.utils.Platform;
import com.wellebex.servicegmu.rpc.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is kept in mInstance and replaced by each initClient call, while the gateway
 * settings are static and shared by all the static helpers, so those helpers read them whether or
 * not an instance exists.
 */
public class RpcManager implements IRpcMananger {

    /**
     * Timeout in milliseconds for connect and read on the client built by initClient; it is also
     * used, cast to int, for the sync token request and the rpc* calls, and multiplied by six,
     * giving 30000 ms, for uploads.
     */
    public static final long DEFAULT_MILLISECONDS = 5000;

    /**
     * Volatile so the double-checked lock in getInstance sees a fully built instance; initClient
     * writes it without taking the lock.
     */
    private static volatile RpcManager mInstance;
    /**
     * Client that every built request runs on; cancelTag walks this client's dispatcher, so calls
     * on any other client are not reached.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Supplies the executor that sendFailResultCallback and sendSuccessResultCallback post to, so
     * callback methods run there and not on the OkHttp thread that produced the result.
     */
    private Platform mPlatform;

    /**
     * Gateway settings shared by every static helper. AppId falls back to the package name;
     * AppSecret and LightBaseUrl come from the gateway bean or preferences, and the URL builders
     * throw while either of those two is empty.
     */
    public static String AppId = "";
    public static String AppSecret = "";
    public static String AppKey = "";
    public static String LightBaseUrl = "";
    public static String LightBaseHost = "";
    /**
     * Set to LightBaseUrl plus API_HTTP_DNS whenever a base URL is known; LightBaseHost is that
     * URL's host with any port removed.
     */
    public static String LightIpBaseUrl = "";
    /**
     * Makes initConfig read the settings once; resetConfig clears it to force a reread, and
     * updateConfig ignores it.
     */
    private static boolean mInit = false;
    private static final String API_HTTP_DNS = "/gs/mgw.htm";

    /**
     * A null client is replaced by a default OkHttpClient, so mOkHttpClient is not null after
     * construction.
     */
    public RpcManager(OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            mOkHttpClient = new OkHttpClient();
        } else {
            mOkHttpClient = okHttpClient;
        }
        mPlatform = Platform.get();
    }

    /**
     * Loads the settings first so requests built right after it see them, then builds a client
     * with the HttpDns resolver, connection-failure retry, 5000 ms connect and read timeouts and
     * RetryAndChangeIpIntercepter. Each call builds a new client and replaces mInstance, so calls
     * already running keep the old client, and NetworkStateReceiver.register is called each time.
     */
    public static RpcManager initClient(Context context) {

        initConfig(context);

       OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
       clientBuilder.dns(new HttpDns());
        OkHttpClient client = clientBuilder
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .addInterceptor(new RetryAndChangeIpIntercepter())
                .build();
        mInstance = new RpcManager(client);

        // 初始化网络状态
        NetworkManager.CreateInstance(context);
        // The rpc* methods and the URL builders ask NetworkManager.getInstance() whether the
        // network is connected, so NetworkManager has to be created here before the first request
        // goes out.
        NetworkStateReceiver.register(context);

        return mInstance;
    }

    /**
     * Runs only while mInit is false. It prefers the in-memory "mgw" gateway bean, falls back to
     * the saved map only when that gives no server, and derives the DNS and host values from
     * whatever base URL results. mInit is set even when no URL was found, so later calls do
     * nothing until resetConfig clears it.
     */
    public static void initConfig(Context context) {
        if (!mInit) {
            // An AppId that is already set is kept; the package name is used only when it is
            // empty.
            AppId = TextUtils.isEmpty(AppId) ? context.getPackageName() : AppId;
            GwBean bean = LightRequestHelper.gwBeanMap.get("mgw");
            if (bean != null) {
                AppSecret = bean.getAppsecret();
                LightBaseUrl = bean.getServer();
            }

            // If the in-memory "mgw" entry gives no server, the map stored under
            // "light_gwserver_map" is checked, and its "mgw" entry is read from the parsed map.
            if(TextUtils.isEmpty(LightBaseUrl)) {
            	String localConf = SharedPreferencesManager.getStringPreferenceSaveValue("light_gwserver_map");
                Map<String, GwBean> savedMap = null;
                if(!TextUtils.isEmpty(localConf)) {
                    // Gson parses the saved JSON into a map keyed by gateway name; an empty saved
                    // value leaves savedMap null, which skips the lookup below.
                    savedMap = new Gson().fromJson(localConf, new TypeToken<Map<String, GwBean>>(){}.getType());
                }
                if(savedMap != null) {
                    bean = savedMap.get("mgw");
                    if (bean != null) {
                        AppSecret = bean.getAppsecret();
                        LightBaseUrl = bean.getServer();
                    }
                }
            }

            if(!TextUtils.isEmpty(LightBaseUrl)) {
                // Example: if Tools.getHostName returns "gw.host:8443", LightBaseHost becomes
                // "gw.host"; a host without a colon is used as is, and a null host stays null.
                LightIpBaseUrl = LightBaseUrl + API_HTTP_DNS;
                String host = Tools.getHostName(LightBaseUrl);
                LightBaseHost = (host != null && host.contains(":")) ? host.substring(0, host.indexOf(":")) : host;
            }
            mInit = true;
        }
    }

    /**
     * Unlike initConfig it runs on every call and reads the secret and server from their own
     * preference keys, overwriting AppSecret and LightBaseUrl with whatever is stored; when
     * LightBaseUrl ends up empty, LightIpBaseUrl and LightBaseHost keep their previous values.
     */
    public static void updateConfig(Context context) {
        AppId = TextUtils.isEmpty(AppId) ? context.getPackageName() : AppId;
        AppSecret = SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_appsecret");
        LightBaseUrl = SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_server");

        if (!TextUtils.isEmpty(LightBaseUrl)) {
            LightIpBaseUrl = RpcManager.LightBaseUrl + API_HTTP_DNS;
            String host = Tools.getHostName(LightBaseUrl);
            LightBaseHost = (host != null && host.contains(":")) ? host.substring(
                    0, host.indexOf(":")) : host;
        }
    }

    /**
     * Asks LightRequestHelper to fetch config when it is not marked updated, then loads the
     * settings if that has not happened yet. Any exception is printed and swallowed, so callers
     * get no signal that either step failed.
     */
    public static void checkConfigValid() {
        try {
            if (!LightRequestHelper.getInstance().isConfigUpdated()) {
                LightRequestHelper.getInstance().getConfig();
            }

            if (!mInit){
                initConfig(GmuManager.getInstance().getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lock: the second null test inside the lock stops two threads from both
     * running initClient. With no instance it logs and builds one from HybridCore's context; if
     * HybridCore or its context is null it returns null, so callers must handle a null result.
     */
    public static RpcManager getInstance() {
        if (mInstance == null) {
            synchronized (RpcManager.class) {
                if (mInstance == null) {
                    Log.e("RpcSDK", "RpcManager not have instance, perhaps you have not initClient in application !");
                    if (HybridCore.getInstance() == null || HybridCore.getInstance().getContext() == null) {
                        Log.e("RpcSDK", "Error: HybridCore is null, perhaps it be released because GC!");
                        return null;
                    }
                    // 检查初始化状态
                    Log.e("RpcSDK", "RpcManager try to initClient ...");
                    // initClient assigns mInstance itself; assigning its return value here stores
                    // the same object.
                    mInstance = initClient(HybridCore.getInstance().getContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * The platform's callback executor, the same one the send*ResultCallback methods use.
     */
    public Executor getDelivery() {
        return mPlatform.defaultCallbackExecutor();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Builder factories: each call returns a fresh builder, so no request state is shared between
     * calls; put, delete and patch share OtherRequestBuilder and differ only in the METHOD name
     * they pass.
     */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static PostStreamBuilder postStream() {
        return new PostStreamBuilder();
    }

    public static PostFileBuilder postFile() {
        return new PostFileBuilder();
    }


    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder(METHOD.PUT);
    }


    public static HeadBuilder head() {
        return new HeadBuilder();
    }

    public static OtherRequestBuilder delete() {
        return new OtherRequestBuilder(METHOD.DELETE);
    }

    public static OtherRequestBuilder patch() {
        return new OtherRequestBuilder(METHOD.PATCH);
    }


    /**
     * Sends the call asynchronously. One anonymous callback object handles the first attempt and
     * every retry, since retries enqueue it again, so tryCount and startRetry are shared by all of
     * them. Errors here use the error_code, error_no, error_info and error_extinfo keys, with an
     * "err_json:" prefix on the exception message.
     */
    public void execute(final RequestCall requestCall, Callback callback) {
        // A null callback becomes CALLBACK_DEFAULT, so the handlers below never test for null.
        if (callback == null) callback = Callback.CALLBACK_DEFAULT;
        // The request id is read once and passed to each callback method, letting the caller match
        // results to requests.
        final int id = requestCall.getOkHttpRequest().getId();
        final Callback finalCallback = callback;

        requestCall.getCall().enqueue(new okhttp3.Callback() {
        	
        	// Retry state lives on this callback object, which is reused for each clone, rather
        	// than on any single call.
        	int tryCount = 0;
        	boolean startRetry = false;
        	
            @Override
            public void onFailure(Call call, IOException e) {
            	try {
            		// Only a socket timeout turns retrying on; once on, it stays on for later
            		// failures of any kind until the count runs out.
            		if(e instanceof SocketTimeoutException) {
            			Log.i("RpcSDK", "requestCall SocketTimeout, url:" + call.request().url().toString());
            			startRetry = true;
            		}
            		
            		// Worked count: the first timeout sets tryCount to 1 and enqueues a clone;
            		// after the fourth retry tryCount is 4, so the next failure takes the else
            		// branch. That gives at most five attempts, and the counters reset before the
            		// error is reported.
            		if(startRetry && tryCount < 4) {
            				tryCount++;
            				Log.i("RpcSDK", "requestCall start reCall , times:" + tryCount + " , url:" + call.request().url().toString());
            				// A clone is needed because an OkHttp Call can run only once; the
            				// clone is a new call for the same request.
            				requestCall.getCall().clone().enqueue(this);
                	} else {
                    	startRetry = false;
                    	tryCount = 0;
                    	// The final error turns a timeout or a ConnectException into fixed JSON
                    	// with code 10004 wrapped in an IOException; any other IOException is
                    	// passed on unchanged.
                    	if(e instanceof SocketTimeoutException) {
                    		JSONObject err = new JSONObject();
                            err.put("error_code", "10004");
                            err.put("error_no", "10004");
                            err.put("error_info", "API内部处理失败");
                            err.put("error_extinfo", "API内部错误:[网络连接超时]");
                            sendFailResultCallback(call, new IOException("err_json:" + err.toString()), finalCallback, id);
                    	} else if(e instanceof ConnectException) {
                    		JSONObject err = new JSONObject();
                            err.put("error_code", "10004");
                            err.put("error_no", "10004");
                            err.put("error_info", "API内部处理失败");
                            err.put("error_extinfo", "API内部错误:[当前无可用网络连接]");
                            sendFailResultCallback(call, new IOException("err_json:" + err.toString()), finalCallback, id);
                    	} else {
                        	sendFailResultCallback(call, e, finalCallback, id);
                    	}
                	}
				} catch (Exception e1) {
					// If building the JSON throws, the original IOException is reported instead,
					// so the callback still receives an error.
					e1.printStackTrace();
					sendFailResultCallback(call, e, finalCallback, id);
				}
            	finally {
            		// The failed call is cancelled whether or not a retry was enqueued; a retry
            		// runs on its clone, which is a separate call.
            		if(call != null) call.cancel();
            	}
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any response, even one with an error status, ends the retry sequence and resets
                // the counters.
                startRetry = false;
                tryCount = 0;
                try {
                    // validateReponse decides what counts as success; when it refuses, the body
                    // text, or the status message when there is no body, goes into error_extinfo
                    // and the HTTP status into error_code.
                    if (!finalCallback.validateReponse(response, id)) {
                        if(response.body() != null) {
                            JSONObject err = new JSONObject();
                            err.put("error_code", response.code());
                            err.put("error_no", "10004");
                            err.put("error_info", "API内部处理失败");
                            err.put("error_extinfo", "API内部错误:[" + response.body().string() + "]");
                            sendFailResultCallback(call, new IOException("err_json:" + err.toString()), finalCallback, id);
                        } else {
                            JSONObject err = new JSONObject();
                            err.put("error_code", response.code());
                            err.put("error_no", "10004");
                            err.put("error_info", "API内部处理失败");
                            err.put("error_extinfo", "API内部错误:[" + response.message() + "]");
                            sendFailResultCallback(call, new IOException("err_json:" + err.toString()), finalCallback, id);
                        }
                    } else {
                        // parseNetworkResponse runs on the OkHttp thread; only its result is
                        // posted to the callback executor.
                        Object o = finalCallback.parseNetworkResponse(response, id);
                        sendSuccessResultCallback(o, finalCallback, id);
                    }
                } catch (Exception e) {
                    sendFailResultCallback(call, e, finalCallback, id);
                } finally {
                    // The body is closed after every outcome, including a parse that threw, so its
                    // connection is released.
                    if(response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }


    /**
     * Same retry and dispatch flow as execute, but each error message it builds is a bare JSON
     * object with err_no "-1" and err_info and no prefix, so a callback can parse e.getMessage()
     * straight back into a JSONObject.
     */
    public void execute4LightPost(final RequestCall requestCall, Callback callback) {
        if(callback == null) callback = Callback.CALLBACK_DEFAULT;
        final int id = requestCall.getOkHttpRequest().getId();
        final Callback finalCallback = callback;

        requestCall.getCall().enqueue(new okhttp3.Callback() {
        	
        	int tryCount = 0;
        	boolean startRetry = false;
        	
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                		if(e instanceof SocketTimeoutException) {
                			Log.i("RpcSDK", "requestCall SocketTimeout, url:" + call.request().url().toString());
                			startRetry = true;
                		}
                		
                		if(startRetry && tryCount < 4) {
            				tryCount++;
            				Log.i("RpcSDK", "requestCall start reCall , times:" + tryCount + " , url:" + call.request().url().toString());
            				requestCall.getCall().clone().enqueue(this);
               			} else {
                        	startRetry = false;
                        	tryCount = 0;
                        	if(e instanceof SocketTimeoutException) {
                        		JSONObject err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", e.getMessage());
                                // For a timeout or ConnectException the err_info is the
                                // exception's own message, not a fixed text as in execute.
                                sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                        	} else if(e instanceof ConnectException) {
                        		JSONObject err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", e.getMessage());
                                sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                        	} else {
                            	sendFailResultCallback(call, e, finalCallback, id);
                        	}
                    	}
				} catch (Exception e1) {
					e1.printStackTrace();
					sendFailResultCallback(call, e, finalCallback, id);
				}
                finally {
					if(call != null) call.cancel();
				}

            }

            @Override
            public void onResponse(Call call, Response response) {
            	startRetry = false;
            	tryCount = 0;
                try {
                    if (!finalCallback.validateReponse(response, id)) {
                        if(response.body() != null) {
                            JSONObject err = new JSONObject();
                            err.put("err_no", "-1");
                            // A refused response reports its body text as err_info; the HTTP
                            // status code is not included.
                            err.put("err_info", response.body().string());
                            sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                        } else {
                        	JSONObject err = new JSONObject();
                            err.put("err_no", "-1");
                            err.put("err_info", response.message());
                            sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                        }
                    } else {
                        Object o = finalCallback.parseNetworkResponse(response, id);
                        sendSuccessResultCallback(o, finalCallback, id);
                    }
                } catch (Exception e) {
                    sendFailResultCallback(call, e, finalCallback, id);
                } finally {
                    if(response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Matches execute4LightPost step for step: the same retry limit, the same err_no and err_info
     * error JSON and the same body closing.
     */
    public void execute4LightDownLoad(final RequestCall requestCall, Callback callback) {
        if (callback == null) callback = Callback.CALLBACK_DEFAULT;
        final int id = requestCall.getOkHttpRequest().getId();
        final Callback finalCallback = callback;

        requestCall.getCall().enqueue(new okhttp3.Callback() {
        	
        	int tryCount = 0;
        	boolean startRetry = false;
        	
            @Override
            public void onFailure(Call call, IOException e) {
                 try {
                		if(e instanceof SocketTimeoutException) {
                			Log.i("RpcSDK", "requestCall SocketTimeout, url:" + call.request().url().toString());
                			startRetry = true;
                		}
                		
                		if(startRetry && tryCount < 4) {
            				tryCount++;
            				Log.i("RpcSDK", "requestCall start reCall , times:" + tryCount + " , url:" + call.request().url().toString());
            				requestCall.getCall().clone().enqueue(this);
               			} else {
                        	startRetry = false;
                        	tryCount = 0;
                        	if(e instanceof SocketTimeoutException) {
                        		JSONObject err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", e.getMessage());
                                sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                        	} else if(e instanceof ConnectException) {
                        		JSONObject err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", e.getMessage());
                                sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                        	} else {
                            	sendFailResultCallback(call, e, finalCallback, id);
                        	}
                    	}
 				} catch (Exception e1) {
					e1.printStackTrace();
					sendFailResultCallback(call, e, finalCallback, id);
				}
                finally {
					if(call != null) call.cancel();
				}
           }

            @Override
            public void onResponse(Call call, Response response) {
                    startRetry = false;
                    tryCount = 0;
                    try {
                        if (!finalCallback.validateReponse(response, id)) {
                            if(response.body() != null) {
                                JSONObject err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", response.body().string());
                                sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                            } else {
                            	JSONObject err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", response.message());
                                sendFailResultCallback(call, new IOException(err.toString()), finalCallback, id);
                            }
                        } else {
                            // Whatever parseNetworkResponse returns is delivered unchanged; the
                            // callback's own type decides its form.
                            Object o = finalCallback.parseNetworkResponse(response, id);
                            sendSuccessResultCallback(o, finalCallback, id);
                        }
                    } catch (Exception e) {
                        sendFailResultCallback(call, e, finalCallback, id);
                    } finally {
                        if(response.body() != null) {
                            response.body().close();
                        }
                    }
            }
        });
    }

    /**
     * Posts onError followed by onAfter as one task on the platform executor, so onAfter runs
     * after onError for the same id; a null callback drops the result without notice.
     */
    public void sendFailResultCallback(final Call call, final Exception e, final Callback callback, final int id) {
        if (callback == null) return;

        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
                callback.onAfter(id);
            }
        });
    }

    /**
     * Success counterpart: onResponse then onAfter in one task on the same executor.
     */
    public void sendSuccessResultCallback(final Object object, final Callback callback, final int id) {
        if (callback == null) return;
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object, id);
                callback.onAfter(id);
            }
        });
    }

    /**
     * Cancels each queued and running call on this client whose request tag equals the given one;
     * tag must not be null, since equals is called on it.
     */
    public void cancelTag(Object tag) {
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Clearing mInit lets initConfig reread the gateway bean and saved map; HybridCore must still
     * hold a context for this to work.
     */
    @Override
    public void resetConfig() {
        // 重新获取新appsecret、新server
        mInit = false;
        initConfig(HybridCore.getInstance().getContext());
    }

    @Override
    public void preLoadDns(String host) {
        // Passes the host to DnsManager.preLoadDomains; nothing in this class changes.
        DnsManager.getInstance().preLoadDomains(host);
    }


    /**
     * Starts a config fetch when LightRequestHelper reports it stale, but neither waits for it nor
     * uses its result, so this request is built with the settings present now. The target URL is
     * signed, the body encoded by contentType, and the call sent with a 3000 ms timeout. URL
     * validation failures are thrown to the caller, not passed to callback.
     */
    public static void post(String path, String contentType, Map<String, String> headers, JSONObject params, Callback callback) throws Exception{
        if(!LightRequestHelper.getInstance().isConfigUpdated()) {
            LightRequestHelper.getInstance().getConfig(new LightRequestCallback() {
                @Override
                public void onResult(JSONObject rtnObject) {

                }
            });

        }

        String targetUrl = getPostTagetUrl(path, contentType, params);
        String postContent = getPostContent(contentType, params);

        httpPost(targetUrl,
                contentType,
                headers,
                postContent,
                3000,
                callback);
    }



    /**
     * Same flow as post, but the parameters go into the signed query string and no body is sent.
     */
    public static void get(String path, Map<String, String> headers, String contentType, JSONObject params, Callback callback) throws Exception {
        if(!LightRequestHelper.getInstance().isConfigUpdated()) {
            LightRequestHelper.getInstance().getConfig(new LightRequestCallback() {
                @Override
                public void onResult(JSONObject rtnObject) {

                }
            });
        }

        String targetUrl = getGetTargetUrl(path, contentType, params);
        httpGet(targetUrl, headers, contentType, 3000, callback);
    }

    /**
     * True only when the whole text consists of ASCII letters, digits, slashes, dots and
     * underscores; the empty string matches too, since * allows zero characters. For example
     * "user/login" matches and "user-login" does not.
     */
    public static boolean isMatch(String urlTxt) {
        boolean match = true;
        Pattern pattern = null;
        Matcher matcher = null;

        String pat = "[A-Za-z0-9/._]*";
        pattern = Pattern.compile(pat);
        matcher = pattern.matcher(urlTxt);
        if (!matcher.matches()) {
            match = false;
        }

        return match;
    }

    /**
     * JSON sends params.toString(); form encoding joins key=value pairs with & in the order the
     * keys iterator gives, without escaping, so {a:"1", b:"x y"} gives "a=1&b=x y". Null params
     * give "", as does any other content type. contentType must not be null, since equals is
     * called on it.
     */
    private static String getPostContent(String contentType, JSONObject params) {
        String postContent = "";
        try {
            if(contentType.equals("application/json")) {
                if(params != null) {
                    postContent = params.toString();
                }
            }
            else if(contentType.equals("application/x-www-form-urlencoded")) {
                StringBuilder sbParam = new StringBuilder();
                if (params != null) {
                    for (Iterator i = params.keys(); i.hasNext(); ) {
                        String p = i.next().toString();
                        String v = params.getString(p);
                        if (sbParam.length() > 0) {
                            sbParam.append("&");
                        }
                        sbParam.append(p);
                        sbParam.append("=");
                        sbParam.append(v);
                    }
                }

                postContent = sbParam.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postContent;
    }

    /**
     * Checks, in order: network connected, settings loaded, path present, path characters allowed,
     * and exactly two path segments; each failure throws IOException, the path checks with
     * "err_json:" JSON. The URL is LightBaseUrl/AppId/first/v/second, signed by getSignatureUrl
     * with the content type defaulting to JSON.
     */
    private static String getPostTagetUrl(String path, String contentType, JSONObject params) throws IOException, JSONException {
        if(!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()){
            throw new IOException("当前无可用网络连接");
        }
        if(TextUtils.isEmpty(LightBaseUrl) || TextUtils.isEmpty(AppSecret)) {
            throw new IOException("初始化失败");
        }
        if(TextUtils.isEmpty(path)) {
            JSONObject err = new JSONObject();
            err.put("error_code", "10001");
            err.put("error_no", "10001");
            err.put("error_info", "缺少必要的参数");
            err.put("error_extinfo", "缺少必要的参数:[path]");
            throw new IOException("err_json:" + err.toString());
        }
        if(!isMatch(path)) {
            JSONObject err = new JSONObject();
            err.put("error_code", "10002");
            err.put("error_no", "10002");
            err.put("error_info", "参数格式不正确");
            err.put("error_extinfo", "API内部错误:[path]");
            throw new IOException("err_json:" + err.toString());
        }
        // split drops trailing empty strings but keeps leading ones: "svc/api" and "svc/api/" give
        // two parts and pass, "/svc/api" gives three and fails, and "svc" gives one and fails.
        String[] tmp = path.split("/");
        if(tmp.length != 2) {
            throw new IOException("url is invalid !");
        }

        URL url;
        // 配置默认
        if(!LightBaseUrl.toLowerCase().startsWith("https:") && !LightBaseUrl.toLowerCase().startsWith("http:")) {
            url = new URL("https://" + LightBaseUrl + "/" + AppId + "/" + tmp[0] + "/v/" + tmp[1]);
        } else {
            url = new URL(LightBaseUrl + "/" + AppId + "/" + tmp[0] + "/v/" + tmp[1]);
        }

        // If signing throws, getSignatureUrl returns null and that null is returned as is.
        return getSignatureUrl("POST",
                TextUtils.isEmpty(contentType) ? "application/json" : contentType,
                url.toString(),
                params);
    }

    /**
     * Same checks as the POST builder, except that a wrong segment count also throws the 10002
     * JSON. Both segments pass through EncodingUtil.EncodeURIComponentForRPC before joining, and
     * an empty or null signed URL becomes the 10002 error instead of being returned.
     */
    private static String getGetTargetUrl(String path, String contentType, JSONObject params) throws IOException, JSONException {
        if(!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()){
            throw new IOException("当前无可用网络连接");
        }
        if(TextUtils.isEmpty(LightBaseUrl) || TextUtils.isEmpty(AppSecret)) {
            throw new IOException("初始化失败");
        }
        if(TextUtils.isEmpty(path)) {
            JSONObject err = new JSONObject();
            err.put("error_code", "10001");
            err.put("error_no", "10001");
            err.put("error_info", "缺少必要的参数");
            err.put("error_extinfo", "缺少必要的参数:[path]");
            throw new IOException("err_json:" + err.toString());
        }
        if(!isMatch(path)) {
            JSONObject err = new JSONObject();
            err.put("error_code", "10002");
            err.put("error_no", "10002");
            err.put("error_info", "参数格式不正确");
            err.put("error_extinfo", "API内部错误:[path]");
            throw new IOException("err_json:" + err.toString());
        }

        String[] tmp = path.split("/");
        if(tmp.length != 2) {
            JSONObject err = new JSONObject();
            err.put("error_code", "10002");
            err.put("error_no", "10002");
            err.put("error_info", "参数格式不正确");
            err.put("error_extinfo", "API内部错误:[path]");
            throw new IOException("err_json:" + err.toString());
        }

        URL url;
        // 配置默认
        if(!LightBaseUrl.startsWith("https") && !LightBaseUrl.startsWith("http")) {
            url = new URL("https://" + LightBaseUrl + "/" + AppId + "/" + EncodingUtil.EncodeURIComponentForRPC(tmp[0]) +
                    "/v/" + EncodingUtil.EncodeURIComponentForRPC(tmp[1]));
        } else {
            url = new URL(LightBaseUrl + "/" + AppId + "/" + EncodingUtil.EncodeURIComponentForRPC(tmp[0]) +
                    "/v/" + EncodingUtil.EncodeURIComponentForRPC(tmp[1]));
        }

        String targetUrl = getSignatureUrlGet("GET", contentType, url.toString(), params);
        if(!TextUtils.isEmpty(targetUrl)) {
            return targetUrl;
        } else {
            JSONObject err = new JSONObject();
            err.put("error_code", "10002");
            err.put("error_no", "10002");
            err.put("error_info", "参数格式不正确");
            err.put("error_extinfo", "API内部错误:[path]");
            throw new IOException("err_json:" + err.toString());
        }
    }

    /**
     * Only the exact string application/x-www-form-urlencoded selects the form type; null, empty
     * or any other value sends application/json; charset=utf-8. The host header is set to the
     * URL's authority, host plus any port, and is written into the caller's own map when one is
     * given.
     */
    public static void httpPost(String url, String contentType,
                                Map<String, String> headers, String content, int timeout, Callback callback) {
        String retContentType;

        if (TextUtils.isEmpty(contentType)) {
            retContentType = "application/json; charset=utf-8";
        } else {
            if (contentType.equals("application/x-www-form-urlencoded")) {
                retContentType = "application/x-www-form-urlencoded; charset=utf-8";
            } else if (contentType.equals("application/json")) {
                retContentType = "application/json; charset=utf-8";
            } else {
                retContentType = "application/json; charset=utf-8";
            }
        }

        String host = "";
        try {
            // A malformed URL is printed and leaves host as "", which is still put into the
            // headers, and the request is built regardless.
            URL urlObject = new URL(url);
            host = urlObject.getAuthority();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (headers != null) {
            headers.put("host", host);
        } else {
            headers = new HashMap<>();
            headers.put("host", host);
        }

        RequestCall requestCall =  RpcManager.postString()
                .url(url)
                .headers(headers)
                .mediaType(MediaType.parse(retContentType))
                .content(content)
                .build();
        // One timeout value covers connect, read and write for this call.
        requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout).execute(callback);
    }

    /**
     * Builds the same POST as httpPost but returns it unsent and adds no host header, so callers
     * set headers themselves and pick which execute method runs it.
     */
    public static RequestCall httpPostCall(String url, String contentType,
                                Map<String, String> headers, String content, int timeout) {
        String retContentType;

        if (TextUtils.isEmpty(contentType)) {
            retContentType = "application/json; charset=utf-8";
        } else {
            if (contentType.equals("application/x-www-form-urlencoded")) {
                retContentType = "application/x-www-form-urlencoded; charset=utf-8";
            } else if (contentType.equals("application/json")) {
                retContentType = "application/json; charset=utf-8";
            } else {
                retContentType = "application/json; charset=utf-8";
            }
        }

        RequestCall requestCall =  RpcManager.postString()
                .url(url)
                .headers(headers)
                .mediaType(MediaType.parse(retContentType))
                .content(content)
                .build();
        return requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout);
    }

    /**
     * Passes prefix, endfix and file to the stream builder, which rpcUpload uses to frame one
     * multipart part; contentType is parsed as given, with no default.
     */
    public static RequestCall httpStreamCall(String url, String contentType,
                                               Map<String, String> headers, String prefix, String endfix, File file, int timeout) {

        RequestCall requestCall =  RpcManager.postStream()
                .url(url)
                .headers(headers)
                .mediaType(MediaType.parse(contentType))
                .prefix(prefix)
                .endfix(endfix)
                .file(file)
                .build();

        return requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout);
    }

    /**
     * Blocks the calling thread until the response arrives and throws IOException on failure, so
     * it must not run on the Android main thread; the caller owns the returned Response and must
     * close its body, as syncRequest4TokenAndConfig does.
     */
    public static Response syncHttpPost(String url, String contentType,
            Map<String, String> headers, String content, int timeout) throws IOException {
        String retContentType;

        if (TextUtils.isEmpty(contentType)) {
            retContentType = "application/json; charset=utf-8";
        } else {
            if (contentType.equals("application/x-www-form-urlencoded")) {
                retContentType = "application/x-www-form-urlencoded; charset=utf-8";
            } else if (contentType.equals("application/json")) {
                retContentType = "application/json; charset=utf-8";
            } else {
                retContentType = "application/json; charset=utf-8";
            }
        }

        RequestCall requestCall =  RpcManager.postString()
                .url(url)
                .headers(headers)
                .mediaType(MediaType.parse(retContentType))
                .content(content)
                .build();
        return  requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout).execute();
    }

    /**
     * Adds Content-Type and host headers, mapping contentType the same way httpPost does. With an
     * empty url nothing is sent and callback is never called.
     */
    public static void httpGet(String url, Map<String, String> headers, String contentType, int timeout, Callback callback){
        String retContentType;

        if(TextUtils.isEmpty(contentType)) {
            retContentType = "application/json; charset=utf-8";
        } else {
            if(contentType.equals("application/x-www-form-urlencoded")) {
                retContentType = "application/x-www-form-urlencoded; charset=utf-8";
            } else if(contentType.equals("application/json")) {
                retContentType = "application/json; charset=utf-8";
            } else {
                retContentType = "application/json; charset=utf-8";
            }
        }

        String host = "";
        try {
            URL urlObject = new URL(url);
            host = urlObject.getAuthority();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (headers != null) {
            headers.put("Content-Type", retContentType);
            headers.put("host", host);
        } else {
            headers = new HashMap<>();
            headers.put("Content-Type", retContentType);
            headers.put("host", host);
        }

        if(!TextUtils.isEmpty(url)) {
            RequestCall requestCall =  RpcManager.get()
                    .url(url)
                    .headers(headers)
                    .build();
            requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout).execute(callback);
        }
    }

    /**
     * Content type mapping needs an exact match, so any value with extra parameters after the type
     * falls to the JSON default. No host header is added here; callers supply their own.
     */
    public static void httpGet4LightRequest(String url, String contentType,
                                Map<String, String> headers, int timeout, Callback callback){
        String retContentType;

        if (TextUtils.isEmpty(contentType)) {
            retContentType = "application/json; charset=utf-8";
        } else {
            if (contentType.equals("application/x-www-form-urlencoded")) {
                retContentType = "application/x-www-form-urlencoded; charset=utf-8";
            } else if (contentType.equals("application/json")) {
                retContentType = "application/json; charset=utf-8";
            } else {
                retContentType = "application/json; charset=utf-8";
            }
        }

        if (headers != null) {
            headers.put("Content-Type", retContentType);
        } else {
            headers = new HashMap<>();
            headers.put("Content-Type", retContentType);
        }

        RequestCall requestCall =  RpcManager.get()
                .url(url)
                .headers(headers)
                .build();
        requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout).execute4LightPost(callback);

    }

    /**
     * Form POST from a string map with no content type mapping and no host header; headers and
     * params go straight to the form builder.
     */
    public static void httpPostForm(String url, Map<String, String> headers, Map<String, String> params,  int timeout, Callback callback) {
        RequestCall requestCall =  RpcManager.post()
                    .url(url)
                    .headers(headers)
                    .params(params)
                    .build();
        requestCall.connTimeOut(timeout).readTimeOut(timeout).writeTimeOut(timeout).execute(callback);
    }


    /**
     * Puts only the four common parameters into the query; request parameters feed the signature
     * but not the URL. For form requests they are joined as key=value, split on &, sorted and
     * rejoined; for JSON the whole parameters text is signed. The result is the sorted common
     * pairs plus &Signature=..., appended with ? or & depending on whether the URL already has a
     * query. Any exception is logged and null returned.
     */
    public static String getSignatureUrl(String method,
            String contentType, String targetUrl, JSONObject parameters) {
        try {
            List<String> keys = new ArrayList<String>();
            Map<String, String> paramsMap = new HashMap<String, String>();

            // 添加公共参数
            keys.add("SignatureNonce");
            keys.add("SignatureVersion");
            keys.add("TimeStamp");
            keys.add("app_key");

            // The nonce is a random integer from 0 to 9999999, turned to text.
            String nonce = "" + new SecureRandom().nextInt(10000000);
            String ts = BaseTool.getTimeStamp();

            paramsMap.put("SignatureNonce", nonce);
            paramsMap.put("SignatureVersion", "1.1");
            paramsMap.put("TimeStamp", ts);
            paramsMap.put("app_key", AppConfig.getAppId());

            String[] a = keys.toArray(new String[keys.size()]);

            // Sorting uses String.compareTo, so upper case sorts before lower case and the order
            // here is SignatureNonce, SignatureVersion, TimeStamp, app_key.
            a = CollectionsSort(a);

            String parmString = "";

            for (int i = 0; i < a.length; i++) {
                String k = a[i];

                if (parmString.equals("")) {
                    parmString = Tools.percentEncode(k) + "="
                            + Tools.percentEncode(paramsMap.get(k));
                } else {
                    parmString = parmString + "&" + Tools.percentEncode(k)
                            + "=" + Tools.percentEncode(paramsMap.get(k));
                }
            }

            // The joined string is escaped once more for the signature input: "a=1&b=2" becomes
            // "a%3D1%26b%3D2"; replaceAll takes regexes, but & and = are plain characters there.
            String percentParamStringString = parmString.replaceAll("&", "%26")
                    .replaceAll("=", "%3D");

            if (TextUtils.isEmpty(contentType)) {
                contentType = "application/json";
            }

            String formParamString = null;
            if (contentType.equals("application/x-www-form-urlencoded") && parameters != null) {
                // x-www-form-urlencoded
                StringBuilder sbParam = new StringBuilder();
                for (Iterator i = parameters.keys(); i.hasNext(); ) {
                    String p = i.next().toString();
                    String v = parameters.getString(p);
                    if (sbParam.length() > 0) {
                        sbParam.append("&");
                    }
                    sbParam.append(p);
                    sbParam.append("=");
                    sbParam.append(v);
                }
                // Example: if the keys iterate as b then a, "b=2&a=1" splits to ["b=2", "a=1"] and
                // is rejoined sorted as "a=1&b=2"; empty parameters give one empty piece and so an
                // empty string.
                String[] strings = sbParam.toString().split("&");
                strings = CollectionsSort(strings);

                String formParam = "";
                if (strings != null) {
                    for (String str : strings) {
                        if (formParam.equals("")) {
                            formParam = str;
                        } else {
                            formParam = formParam + "&" + str;
                        }
                    }
                }
                formParamString = formParam;
            }

            URL url = new URL(targetUrl);

            String signString = "";
            // url.getPath() is the path alone, without host or query, so a query already on
            // targetUrl is not part of the signed path.
            if (contentType.equals("application/x-www-form-urlencoded")) {
                signString = Tools.getSignatureForm(method, url.getPath(),
                        formParamString, percentParamStringString, AppSecret);
            } else {
                signString = Tools.getSignatureJson(method, url.getPath(),
                        parameters!=null ? parameters.toString() : null,
                        percentParamStringString, AppSecret);
            }

            // The signature is appended as returned, with no percent encoding at this step.
            parmString = parmString + "&" + "Signature" + "=" + signString;

            if (!targetUrl.contains("?")) {
                targetUrl = targetUrl + "?" + parmString;
            } else {
                targetUrl = targetUrl + "&" + parmString;
            }

            return targetUrl;

        } catch (Exception ex) {
            LogUtils.e("LightRequestHelper", ex.getMessage());
            return null;
        }
    }

    /**
     * Unlike getSignatureUrl, request parameters join the common ones in the sorted, signed query
     * string, so they also appear in the URL. Values are read with optString. For the form type no
     * body string is signed; for JSON the parameters text is signed as well.
     */
    public static String getSignatureUrlGet(String method, String contentType, String targetUrl,
            JSONObject parameters) {
        try {
            List<String> keys = new ArrayList<>();
            Map<String, String> paramsMap = new HashMap<>();

            if (parameters != null) {
                for (Iterator i = parameters.keys(); i.hasNext(); ) {
                    String p = i.next().toString();
                    String v = parameters.optString(p);
                    keys.add(p);
                    paramsMap.put(p, v);
                }
            }

            // 添加公共参数
            keys.add("SignatureNonce");
            keys.add("SignatureVersion");
            keys.add("TimeStamp");
            keys.add("app_key");

            String nonce = "" + new SecureRandom().nextInt(10000000);
            String ts = BaseTool.getTimeStamp();

            paramsMap.put("SignatureNonce", nonce);
            paramsMap.put("SignatureVersion", "1.1");
            paramsMap.put("TimeStamp", ts);
            paramsMap.put("app_key", AppConfig.getAppId());

            String[] a = keys.toArray(new String[keys.size()]);
            a = CollectionsSort(a);

            String parmString = "";
            for (int i = 0; i < a.length; i++) {
                String k = a[i];
                // Empty keys are skipped, so no pair without a name enters the query.
                if ("".equals(k)) {
                    continue;
                }
                if (parmString.equals("")) {
                    parmString = Tools.percentEncode(k) + "="
                            + Tools.percentEncode(paramsMap.get(k));
                } else {
                    parmString = parmString + "&" + Tools.percentEncode(k)
                            + "=" + Tools.percentEncode(paramsMap.get(k));
                }
            }

            String percentParamStringString = parmString.replaceAll("&", "%26")
                    .replaceAll("=", "%3D");

            if (TextUtils.isEmpty(contentType)) {
                contentType = "application/json";
            }

            URL url = new URL(targetUrl);

            String signString = "";
            if (contentType.equals("application/x-www-form-urlencoded")) {
                signString = Tools.getSignatureForm(method, url.getPath(),
                        null, percentParamStringString, AppSecret);
            } else {
                signString = Tools.getSignatureJson(method, url.getPath(),
                        parameters!=null ? parameters.toString() : null,
                        percentParamStringString, AppSecret);
            }

            parmString = parmString + "&" + "Signature" + "=" + signString;

            if (!targetUrl.contains("?")) {
                targetUrl = targetUrl + "?" + parmString;
            } else {
                targetUrl = targetUrl + "&" + parmString;
            }

            return targetUrl;
        } catch (Exception ex) {
            LogUtils.e("LightRequestHelper", ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the keys in natural String order, written back into the same array, since toArray
     * reuses an array of the right size; null or empty input returns null rather than an empty
     * array.
     */
    private static String[] CollectionsSort(String[] keys) {

        if (keys == null || keys.length <= 0) {
            return null;
        }

        List<String> listStr = new ArrayList<String>(keys.length);

        for (int i = 0; i < keys.length; i++) {
            listStr.add(keys[i]);
        }

        Collections.sort(listStr);

        return listStr.toArray(keys);
    }


    /**
     * Runs under LightRequestHelper's lock, so one token or config request runs at a time, and
     * blocks until the POST completes. Returns null when checkTokenValid() is 0 and the URL
     * contains the getApiDefultGetToken() path, and also for an empty URL string.
     */
    @Override
    public JSONObject syncRequest4TokenAndConfig(URL url, Map<String, String> headers, JSONObject parameters) {
        JSONObject object = null;
        synchronized (LightRequestHelper.getInstance().getmLock()) {
            LogUtils.d("HSLight", url + "," + "request param=" + (parameters != null ? parameters.toString() : "null"));
            if (url != null) {
                if (!TextUtils.isEmpty(url.toString())) {
                    String string = url.toString();
                    if (LightRequestHelper.getInstance().checkTokenValid() == 0 && string.contains(LightRequestHelper.getApiDefultGetToken())) {
                        return null;
                    }
                    // Signed by LightRequestHelper's signer with an empty service name; the body
                    // is the JSON text of parameters.
                    string = LightRequestHelper.getInstance().getSignatureUrl("POST", string, "", parameters);
                    String content = getPostContent("application/json", parameters);
                    Response response = null;
                    if (headers == null)
                        headers = new HashMap<>();
                    // host and User-Agent go into the caller's map when one is passed, so that map
                    // is changed.
                    headers.put("host", url.getAuthority());
                    headers.put("User-Agent", getDefaultUA());
                    try {
                        response = syncHttpPost(string, "application/json", headers, content, (int) DEFAULT_MILLISECONDS);
                        if (response.isSuccessful()) {
                            // A successful body that is not JSON throws here and ends in the catch
                            // below as error_no -1 with the parser's message.
                            object = new JSONObject(response.body().string());
                        } else {
                            if (response.body() != null) {
                                object = new JSONObject();
                                object.put("error_no", response.code());
                                try {
                                    // The body is reported only if it parses as JSON; otherwise a
                                    // fixed failure text replaces it. Example: a 500 reply with
                                    // body {"x":1} gives error_no 500 and that body text as
                                    // error_info.
                                    String str = response.body().string();
                                    new JSONObject(str);
                                    object.put("error_info", str);
                                } catch (JSONException ex) {
                                    object.put("error_info", "请求失败");
                                }
                            } else {
                                object = new JSONObject();
                                object.put("error_no", response.code());
                                object.put("error_info", response.message());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            object = new JSONObject();
                            object.put("error_no", "-1");
                            object.put("error_info", e.getMessage());
                        } catch (Exception ex) {
                            e.printStackTrace();
                        }
                    } finally {
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            } else {
                object = new JSONObject();
                try {
                    object.put("err_no", "-1");
                    object.put("err_info", "url is null!");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (object != null) {
                // Only objects with err_no equal to 0 are logged at debug level; results carrying
                // error_no, or no err_no at all, read as -1 and are logged as errors.
                if (object.optInt("err_no", -1) != 0) {
                    LogUtils.e("HSLight", url + "," + "response param=" + object.toString());
                } else {
                    LogUtils.d("HSLight", url + "," + "response param=" + object.toString());
                }
            } else {
                LogUtils.e("HSLight", url + "," + "response param=null");
            }
        }
        return object;
    }

    /**
     * A null URL or no network is reported at once on the calling thread with err_no -1; otherwise
     * the call is signed, sent as JSON with a 5000 ms timeout, and the outcome turned into a
     * JSONObject. callback must not be null.
     */
    @Override
    public void rpcPost(URL url, String service, JSONObject parameters, final LightRequestCallback callback) {
        if (url == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "url is null!");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        if (!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "network not connect");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        LogUtils.d("LightRequestHelper", "url" + "=" + url.toString() + "," + "params" + "=" + (parameters != null ? parameters.toString() : "null"));
        String string = url.toString();

        string = LightRequestHelper.getInstance().getSignatureUrl("POST", string, service, parameters);
        String content = getPostContent("application/json", parameters);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", url.getAuthority());
        headers.put("User-Agent", getDefaultUA());
        // host and User-Agent are set above because httpPostCall adds no headers of its own.
        RequestCall requestCall =  httpPostCall(string, "application/json", headers, content, (int) DEFAULT_MILLISECONDS);
        if (requestCall != null) {
                requestCall.execute4LightPost(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Error messages that are JSON text, such as those execute4LightPost
                        // builds, are returned as parsed; a message that is not JSON gives err_no
                        // -1 with the parser's message, and a null message gives err_no -1 with an
                        // empty err_info.
                        JSONObject err = null;
                        try {
                            if (e.getMessage() != null) {
                                err = new JSONObject(e.getMessage());
                            } else {
                                err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", "");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            err = new JSONObject();
                            try {
                            err.put("err_no", "-1");
                            err.put("err_info", e1.getMessage());
                            } catch (JSONException e11) {
                                e11.printStackTrace();
                            }

                        }
                        callback.onResult(err);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // A reply that is not JSON is wrapped as err_no -1 with the raw text as
                        // err_info, so the caller receives an object.
                        JSONObject rtnObject = null;
                        try {
                            rtnObject = new JSONObject(response);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            rtnObject = new JSONObject();
                            try {
                                rtnObject.put("err_no", "-1");
                                rtnObject.put("err_info", response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        callback.onResult(rtnObject);
                    }
                });
        }
    }

    /**
     * Same pre-checks and result conversion as rpcPost. Parameters are written into the query and
     * also passed to the signer, and the request goes through httpGet4LightRequest with UTF-8
     * charset and User-Agent headers.
     */
    @Override
    public void rpcGet(URL url, String service, JSONObject parameters, final LightRequestCallback callback) {

        if (url == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "url is null!");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        if (!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "network not connect");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        LogUtils.d("LightRequestHelper", "url" + "=" + url.toString() + "," + "params" + "=" + (parameters != null ? parameters.toString() : "null"));
        // Parameters are added to the query unencoded, for example "?a=1&b=2". The trailing "&",
        // or the lone "?" when there are no parameters, is then cut off.
        String string = url.toString() + "?";
        if (parameters != null) {
            for (Iterator i = parameters.keys(); i.hasNext(); ) {
                String str = i.next().toString();
                string = string + str + "=" + parameters.optString(str) + "&";
            }
        }

        string = string.substring(0, string.length() - 1);
        // The signer receives both the URL with its query already attached and the parameters
        // object.
        string = LightRequestHelper.getInstance().getSignatureUrl("GET", string, service, parameters);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", url.getAuthority());
        headers.put("Charset", "UTF-8");
        headers.put("User-Agent", getDefaultUA());
        httpGet4LightRequest(string, "application/x-www-form-urlencoded; charset=utf-8", headers, (int) DEFAULT_MILLISECONDS, new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                JSONObject err = null;
                try {
                    if (e.getMessage() != null) {
                        err = new JSONObject(e.getMessage());
                    } else {
                        err = new JSONObject();
                        err.put("err_no", "-1");
                        err.put("err_info", "");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    err = new JSONObject();
                    try {
                    err.put("err_no", "-1");
                    err.put("err_info", e1.getMessage());
                    } catch (JSONException e11) {
                        e11.printStackTrace();
                    }

                }
                callback.onResult(err);
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject rtnObject = null;
                try {
                    rtnObject = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    rtnObject = new JSONObject();
                    try {
                    rtnObject.put("err_no", "-1");
                    rtnObject.put("err_info", response);
                    } catch (JSONException e11) {
                        e11.printStackTrace();
                    }

                }
                callback.onResult(rtnObject);
            }
        });
    }

    /**
     * GET download signed with contentType and service. If the target file already exists, its
     * size is sent as a Range start so the server can send only the rest: a 1024-byte file gives
     * "bytes=1024-". A missing file, or an error reading its size, sends no Range header.
     */
    @Override
    public void rpcHttpDownload(URL url, String service, String contentType, JSONObject parameters, String filename, final LightRequestCallback callback) {
        if (url == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "url is null!");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        if (!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "network not connect");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        // A null parameters object is replaced, so the signer and the log line receive an object.
        if (parameters == null) {
            parameters = new JSONObject();
        }
        LogUtils.d("LightRequestHelper", "url" + "=" + url.toString() + "," + "params" + "=" + parameters.toString());
        String string = url.toString();

        // This signer overload also takes contentType, and service moves to the last argument.
        string = LightRequestHelper.getInstance().getSignatureUrl("GET", string, contentType, parameters, service);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", url.getAuthority());
        headers.put("accept", "application/json");
        headers.put("charset", "UTF-8");
        headers.put("connection", "keep-alive");
        headers.put("User-Agent", getDefaultUA());
        FileInputStream fis = null;
        long by = 0;
        File tempFile = new File(filename);//try to continuing download
        try {
            if(tempFile.exists() && tempFile.isFile()) {
                // The stream is opened only to read the file's size through its channel.
                fis = new FileInputStream(filename);
                by = fis.getChannel().size();
                LogUtils.d("HSLight", "Range bytes=" + by + "-");
                headers.put("Range", "bytes=" + by + "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The response goes to an HttpDownLoadCallback built with the same filename, and its
        // JSONObject result is passed through unchanged.
        httpGet(string, headers, "application/json", (int) DEFAULT_MILLISECONDS, new HttpDownLoadCallback(filename) {
            @Override
            public void onError(Call call, Exception e, int id) {
                JSONObject err = null;
                try {
                    if (e.getMessage() != null) {
                        err = new JSONObject(e.getMessage());
                    } else {
                        err = new JSONObject();
                        err.put("err_no", "-1");
                        err.put("err_info", "");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    err = new JSONObject();
                    try {
                    err.put("err_no", "-1");
                    err.put("err_info", e1.getMessage());
                    } catch (JSONException e11) {
                        e11.printStackTrace();
                    }

                }
                callback.onResult(err);
            }

            @Override
            public void onResponse(JSONObject response, int id) {
                callback.onResult(response);
            }
        });
    }

    /**
     * POST form of the download: signed with contentType and service, the body is the JSON text of
     * parameters, and the result comes from a DownLoadCallback on filename. No Range header is
     * sent, unlike rpcHttpDownload.
     */
    @Override
    public void rpcDownload(URL url, String service, String contentType, JSONObject parameters, String filename, final LightRequestCallback callback) {

        if (url == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "url is null!");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        if (!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "network not connect");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        if (parameters == null) {
            parameters = new JSONObject();
        }
        LogUtils.d("LightRequestHelper", "url" + "=" + url.toString() + "," + "params" + "=" + parameters.toString());
        String string = url.toString();

        string = LightRequestHelper.getInstance().getSignatureUrl("POST", string, contentType, parameters, service);
        String content = getPostContent("application/json", parameters);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", url.getAuthority());
        headers.put("accept", "application/json");
        headers.put("charset", "UTF-8");
        headers.put("connection", "keep-alive");
        headers.put("User-Agent", getDefaultUA());
        RequestCall requestCall =  httpPostCall(string, "application/json", headers, content, (int) DEFAULT_MILLISECONDS);
        if (requestCall != null) {
                requestCall.execute4LightDownLoad(new DownLoadCallback(filename) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        JSONObject err = null;
                        try {
                            if (e.getMessage() != null) {
                                err = new JSONObject(e.getMessage());
                            } else {
                                err = new JSONObject();
                                err.put("err_no", "-1");
                                err.put("err_info", "");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            err = new JSONObject();
                            try {
                            err.put("err_no", "-1");
                            err.put("err_info", e1.getMessage());
                            } catch (JSONException e11) {
                                e11.printStackTrace();
                            }
                        }
                        callback.onResult(err);
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        callback.onResult(response);
                    }
                });
        }
    }


    /**
     * Sends the file at filePath as one multipart/form-data part named "file", with parameters
     * placed in the query and passed to the signer. When filePath is null nothing is sent and
     * callback is never called.
     */
    @Override
    public void rpcUpload(URL url, String filePath, String contentType, JSONObject parameters, final LightRequestCallback callback) {
        if (url == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "url is null!");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        if (!com.wellebex.gmubase.network.NetworkManager.getInstance().isNetworkConnected()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_no", "-1");
                jsonObject.put("err_info", "network not connect");
                callback.onResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        LogUtils.d("LightRequestHelper", "url" + "=" + url.toString() + "," + "params" + "=" + (parameters != null ? parameters.toString() : "null"));
        // Built the same way as rpcGet's query.
        String string = url.toString() + "?";
        if (parameters != null) {
            for (Iterator i = parameters.keys(); i.hasNext(); ) {
                String str = i.next().toString();
                string = string + str + "=" + parameters.optString(str) + "&";
            }
        }

        string = string.substring(0, string.length() - 1);
        string = LightRequestHelper.getInstance().getSignatureUrl("POST", string, contentType, parameters);
        // A random UUID serves as the multipart boundary; the same value goes into the
        // Content-Type header, the prefix and the end line, and they must match for the server to
        // find the part.
        String BOUNDARY = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", url.getAuthority());
        headers.put("Charset", "UTF-8");
        headers.put("User-Agent", getDefaultUA());
        headers.put("accept", "application/json");
        headers.put("connection", "keep-alive");
        headers.put("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        String retContentType = "multipart/form-data;boundary=" + BOUNDARY;

        if (filePath != null) {
                File file = new File(filePath);
                StringBuffer mPrefix = new StringBuffer();
                // Prefix for boundary B and file a.txt: --B, CRLF, a Content-Disposition line
                // naming field file and filename a.txt, CRLF, the part's own Content-Type line,
                // then an empty line before the file bytes.
                mPrefix.append("--").append(BOUNDARY).append("\r\n");
                mPrefix.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                String type = "Content-Type: application/octet-stream; charset=UTF-8";// 此处的ContentType不同于 请求的ContentType！

                mPrefix.append(type).append("\r\n").append("\r\n");

                // The closing delimiter is the boundary with a trailing --.
                String mEndfix = "--" + BOUNDARY + "--" + "\r\n";
                // Uploads get six times the default timeout, 30000 ms, for connect, read and
                // write.
                RequestCall requestCall =  httpStreamCall(string, retContentType, headers, mPrefix.toString(), mEndfix, file, (int) DEFAULT_MILLISECONDS * 6);
                if (requestCall != null) {
                        requestCall.execute4LightPost(new StringCallback() {

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                JSONObject err = null;
                                try {
                                    if (e.getMessage() != null) {
                                        err = new JSONObject(e.getMessage());
                                    } else {
                                        err = new JSONObject();
                                        err.put("err_no", "-1");
                                        err.put("err_info", "");
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    err = new JSONObject();
                                    try {
                                    err.put("err_no", "-1");
                                    err.put("err_info", e1.getMessage());
                                    } catch (JSONException e11) {
                                        e11.printStackTrace();
                                    }

                                }
                                callback.onResult(err);
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                JSONObject rtnObject = null;
                                try {
                                    rtnObject = new JSONObject(response);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    rtnObject = new JSONObject();
                                    try {
                                    rtnObject.put("err_no", "-1");
                                    rtnObject.put("err_info", response);
                                    } catch (JSONException e11) {
                                        e11.printStackTrace();
                                    }

                                }
                                callback.onResult(rtnObject);
                            }
                        });
                }
        }
    }

    /**
     * Builds a space-separated agent string of model, OS, OS version, module version, device id
     * and screen size, e.g. "rt/1080*1920" for the screen part. The device id and screen parts are
     * each left out if obtaining them throws; the other parts are always present.
     */
    private String getDefaultUA() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("dev/" + Build.MODEL);
        stringBuffer.append(" sys/android");
        stringBuffer.append(" sysv/" + Build.VERSION.RELEASE);
        stringBuffer.append(" fwv/" + ModuleVersion.version);
        try {
            stringBuffer.append(" did/" + LightRequestHelper.getInstance().getDeviceUUID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Needs HybridCore to hold a context; otherwise the exception is printed and the
            // screen part is skipped.
            WindowManager manager = (WindowManager) HybridCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            stringBuffer.append(" rt/" + metrics.widthPixels + "*" + metrics.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stringBuffer.append(" (LightOS/Native)");
        return stringBuffer.toString();
    }

    /**
     * Method names passed to OtherRequestBuilder by put, delete and patch; head() uses its own
     * builder rather than HEAD.
     */
    public static class METHOD
    {
        public static final String HEAD = "HEAD";
        public static final String PATCH = "PATCH";
        public static final String PUT = "PUT";
        public static final String DELETE = "DELETE";
    }

    /**
     * Replaces any list stored for host in DnsManager's host map with the given one; nothing
     * happens when that map is null.
     */
    public void presetIPs(String host, List<IpModel> ipModelList) {
        //预拼装对应的ip到域名缓存里面
        if (DnsManager.getHostMap() != null) {
            DnsManager.getHostMap().remove(host);
            DnsManager.getHostMap().put(host, ipModelList);

        }
    }
}
