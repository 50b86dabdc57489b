/*
 * Holds the process-wide hybrid framework singleton. initHybridFramework binds one instance,
 * created as HybridCore, to the Application, and getInstance falls back to HybridCore's own
 * singleton when the static field is empty. openPage resolves a template name through
 * TemplateParser to a class and wraps Fragment classes in the "fragment_wrapper" activity. It then
 * fills a Bundle with caller, wrapper and template data, launches from the PageManager's current
 * activity and applies transition animations. The other methods are thin delegates over
 * HybridConfig for persistent and encrypted values, DataCache for in-memory app data, a static
 * memory map and PageManager navigation.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellebex.gmubase.utils.DataCache;
import com.dorvalia.countly.Encrypt3Des;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.hybrid.app.SingletonManagerApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * It is discarded; the instance is created as {@link HybridCore}.
 */
@Deprecated
public class HybridApplication {
    private static final String TAG = HybridApplication.class.getName();
	public static final Pattern SCHEMA_PATTERN = Pattern.compile("^\\w+://",Pattern.CASE_INSENSITIVE);
    private static HybridApplication instance = null;
    private Context mContext = null;
    private HybridConfig mConfig;
    private TemplateParser templateParser;
    private PageManager mPageManager;
    /**
     * Static, so values are shared by every instance and last until the process ends; a key
     * missing from it reads as null.
     */
    private static Map<String, String> mMemoryConfig= new HashMap<String, String>();

    /**
     * Publishes this object as the singleton before its fields are built, and keeps only the
     * application context, so the singleton holds no Activity.
     */
    protected HybridApplication(Context context) {
        instance = this;
        mContext = context.getApplicationContext();
        templateParser = new TemplateParser(mContext);
        mPageManager = new PageManager();
        mConfig = new HybridConfig(mContext);
    }

    @Deprecated
    public static void initHybridFramework(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("HybridApplication's context shouldn't be null!");
        }

        // A plain Context, such as a Service, is rejected; an Activity is reduced to its
        // Application so the singleton is tied to the application.
        Application application;
        if (context instanceof Application) {
            application = (Application)context;
        } else if (context instanceof Activity) {
            application = ((Activity)context).getApplication();
        } else {
            throw new IllegalArgumentException("HybridApplication's context need be Application or Activity!");
        }

        // A second call with the same Application does nothing; a call with a different
        // Application throws InstantiationException instead of replacing the bound instance.
        if (instance != null) {
            if (instance.getContext() != application) {
                throw new  HybridApplication.InstantiationException("Error: HybridApplication perhaps has already be instanced, " +
                        "it can't be instanced again!");
            }
        }
        else {
            // HybridCore is assigned to this field, so it is a HybridApplication subclass.
            // Registration with SingletonManagerApplication happens only when the passed context
            // is itself that type, not when an Activity was passed.
            instance = new HybridCore(application);
            if (instance == null) {
                throw new NullPointerException("Error: HybridApplication can't be instanced, " +
                        "perhaps system resource is not enough!");
            }
            // 添加到SingletonManagerApplication
            if(context instanceof SingletonManagerApplication) {
            	((SingletonManagerApplication) context).addSingleton(instance);
            }

        }
    }

    public static HybridApplication getInstance() {
        // When the static field is empty, HybridCore's own singleton is returned instead; this
        // throws only if both are null.
        if (instance == null) {
            if(HybridCore.getInstance() == null) {
                throw new NullPointerException("Error: HybridApplication is null, perhaps it be released because GC!");
            }
        	return HybridCore.getInstance();
		}
        return instance;
    }

    /**
     * The context argument is not used; the lookup is the same as getInstance().
     */
    @Deprecated
    public static HybridApplication getInstance(Context context) {
    	//判断instance是否存在
    	if (instance == null) {
    		//判断HybridCore单例是否存在
    		if(HybridCore.getInstance() == null) {
    			throw new NullPointerException("Error: HybridApplication is null, perhaps it be released because GC!");
    		}
    		//返回HybridCore单例
    		return HybridCore.getInstance();
    	}
        return instance;
    }

    public static void release(Context context) {
    }

    public Context getContext() {
        return mContext;
    }

    public HybridConfig getConfig() {
        return mConfig;
    }

    public TemplateParser getTemplateParser() {
        // Rebuilt on demand from the stored application context, so callers never receive null.
        if (templateParser == null) {
            LogUtils.d(TAG, "Error: templateParser is null, perhaps it be released because GC!");
            templateParser = new TemplateParser(mContext);
        }
        return templateParser;
    }

    public PageManager getPageManager() {
        // A new PageManager object replaces a missing one, so this never returns null.
        if (mPageManager == null) {
            mPageManager = new PageManager();
        }
        return mPageManager;
    }

    /**
     * Same as the three-argument form with no caller Bundle.
     */
    public void openPage(String template, JSONObject arguments) {
    	openPage(template, arguments, null);
    }


    public void openPage(String template,JSONObject arguments, Bundle bundle){
    	// The launch activity and the template lookup go through the singleton's managers, not
    	// this object's fields; with no current activity nothing is opened.
    	Activity activity = HybridApplication.getInstance().getPageManager().getCurrentActivity();
        if (activity == null) {
        	Log.e(TAG, "Current activity is null!");
            return ;
        }
    	
        TemplateItem page = HybridApplication.getInstance().getTemplateParser().getTemplate(template);
        Intent intent = new Intent();
        // A caller-supplied bundle is filled in place, so the caller sees the added keys
        // afterwards.
        if (bundle == null) {
        	bundle = new Bundle();
        }
        try {
            // An unknown template has no page and ends in the null branch; an unknown class name
            // falls to the catch below, and the page is not opened.
            Class<?> clazz = page == null ? null : Class.forName(page.getClassname());
			if (clazz == null) {
				Log.i(TAG, "undefined template '" + template + "'");
				return ;
			}
			else if (Fragment.class.isAssignableFrom(clazz)) {
				// A Fragment cannot be started as an activity, so the "fragment_wrapper"
				// template's activity is launched instead. It receives the fragment's class name
				// under "bundle_key_fragment_class".
				TemplateItem wrapper = HybridApplication.getInstance().getTemplateParser().getTemplate("fragment_wrapper");
				if (wrapper == null) {
                    Log.e(TAG, "fragment_wrapper activity is not defined in template.xml!");
                    Log.e(TAG, String.format("can't open template %s class is %s!", template, page.getClassname()));
                    return;
				}
                
				// A missing wrapper class also lands in the catch below, whose log names the
				// page's class rather than the wrapper's.
				Class<?> wrapperclazz = Class.forName(wrapper.getClassname());
				bundle.putString("bundle_key_fragment_class", page.getClassname());
                intent.setClass(activity, wrapperclazz);
				bundle.putAll(wrapper.getBundle());
			}
            else {
            	intent.setClass(activity,clazz);
            }
			// Merge order sets precedence: caller values first, then the wrapper bundle, then the
			// page bundle, so for a shared key the page template wins. The template name and
			// arguments added after the try overwrite all of these.
			bundle.putAll(page.getBundle());
		} catch (ClassNotFoundException e) {
			LogUtils.d(TAG, "ClassNotFoundException: %s", template + "::" +page.getClassname());
			return ;
		}
        bundle.putString("hl_key_template_name", template);
        if(arguments!= null){
        	// Arguments travel as JSON text, not as a JSONObject; null arguments leave the key
        	// absent.
        	bundle.putSerializable("hl_key_argument", arguments.toString());
        }
        intent.putExtras(bundle);
        
        // A "hl_key_request_code" entry, from the caller or either template bundle, switches to
        // startActivityForResult with that int; 0 is used if the value was stored as another type.
        if (bundle.containsKey("hl_key_request_code") && activity != null) {
        	activity.startActivityForResult(intent, bundle.getInt("hl_key_request_code", 0));
        }
        else {
        	activity.startActivity(intent);
        }
        // Runs after the start call so that overridePendingTransition applies to this transition.
        setCustomAnimations(activity, bundle);
    }
    
    /**
     * 设置切换动画
     * 先取配置中的默认动画，bundle中指定的动画会覆盖默认设置
     * 
     * @param activity
     * @param bundle
     */
    public final void setCustomAnimations(Activity activity, Bundle bundle) {
    	if(activity != null){
        	// 先从配置文件获取默认值
        	int anim_in = getInstance(activity).getConfig().getAnimIn();
        	int anim_out = getInstance(activity).getConfig().getAnimOut();
        	
        	// 设置了bundle中的值会覆盖配置文件
        	if (bundle != null && bundle.containsKey("hl_key_anim_in")) {
        		anim_in = bundle.getInt("hl_key_anim_in", anim_in);
        	}
        	
        	if (bundle != null && bundle.containsKey("hl_key_anim_out")) {
        		anim_out = bundle.getInt("hl_key_anim_out", anim_out);
        	}
        	// 设置切换动画
        	activity.overridePendingTransition(anim_in, anim_out);
    	}
	}

	/**
	 * Both back variants go through the singleton's PageManager; pageId is passed on unchanged.
	 */
	public void back() {
        PageManager pageManager = HybridApplication.getInstance().getPageManager();
        if (pageManager != null) {
            pageManager.back();
        }
    }

    public void back(String pageId) {
    	PageManager pageManager = HybridApplication.getInstance().getPageManager();
    	if (pageManager != null) {
    		pageManager.back(pageId);
    	}
    }
    
    public String getAbsolutePath(String url) {
		if(url != null){
			while(url.startsWith("/")){
				url = url.substring(1);
			}
			Matcher m = SCHEMA_PATTERN.matcher(url);
			if(!m.find())
				url = getConfig().getDocBase() + url;
		}
		return url;
	}
    
    /**
     * These set static fields on Encrypt3Des, so the change applies to every caller in the
     * process, not just this instance.
     */
    public void setEncryptKey1(String encryptKey1){
    	Encrypt3Des.sEncryptKey1 = encryptKey1;
    }
    
    public void setEncryptKey2(String encryptKey2){
    	Encrypt3Des.sEncryptKey2 = encryptKey2;
    }

    /**读取传入key对应的加密信息
     * @param key
     * @return 如果该key对应的value存在，返回解密后的value，否则返回“”
     */
    public String getEncryptValue(String key, final String encryptKey) throws Exception{
    	// Existence is checked on the singleton's config, but the value is read from this object's
    	// mConfig. A missing key returns "" without decrypting; decryption errors propagate as
    	// Exception.
    	if (!HybridApplication.getInstance().getConfig().containKey(key)) {
    		return "";
    	}
    	return Encrypt3Des.decrypt(mConfig.getStringConfig(key), encryptKey);
    }
    

    /**
     * 保存传入的value值，并返回加密的信息
     * @param key
     * @return 返回加密的内容
     */
    public String saveEncryptValue(String key, final String Value, final String encryptKey) throws Exception{
    	// The encrypted text, not the plain value, is stored under key and returned; if encryption
    	// throws, nothing is stored.
    	String encryptValue = Encrypt3Des.encrypt(Value, encryptKey);
    	mConfig.setStringConfig(key, encryptValue);
    	return encryptValue;
    }
    
    
    /**
     * 读取应用内存中的缓存信息
     * @param key 对应key的map内存缓存
     * @return
     */
    
    public Object readAppDataForKey(String key){
    	// These DataCache delegates use static calls, so data is shared process-wide whichever
    	// HybridApplication instance is used.
    	return DataCache.readAppDataForKey(key);
    }
    
    /**写应用内存中的数据
     * @param key 对应key的map内存缓存
     * @param value
     */
    public void writeAppDataForKey(String key, Object value){
    	DataCache.writeAppDataForKey(key, value);
    }
    
    /**读取应用内存中的数据集合
     * @param set 对应set的map内存缓存
     * @param key 对应key的map内存缓存
     * @return
     */
    public Object readDataSet(String set, String key){
    	return DataCache.readDataSetWithSet(set, key);
    }
    
    
    /**写应用内存中的数据集合
     * @param set 对应set的map内存缓存
     * @param key 对应key的map内存缓存
     * @param value
     */
    public void writeDataSet(String set, String key, Object value){
    	DataCache.writeDataSet(set, key, value);
    }
    
    /**删除应用内存中的数据集合
     * @param set 对应set的map内存缓存
     */
    public void removeDataSet(String set){
    	DataCache.removeDataSet(set);
    }
    
    
    /**读SharedPreferences中的配置信息
     * @param key
     * @return
     */
    public String readConfig(String key){
    	// Values here persist through HybridConfig, unlike the memory config methods below, which
    	// keep values only in the static map.
    	return mConfig.getStringConfig(key);
    }
    
    /**写应用配置文件的数据
     * @param key
     * @param value
     */
    public void writeConfig(String key, String value){
    	mConfig.setStringConfig(key, value);
    }
    
    /**删除应用配置文件中的数据
     * @param key
     */
    public void deleteConfig(String key){
    	mConfig.deleteConfig(key);
    }
    
    
    /**读内存中的临时型配置信息,只要app没有退出，内存配置就会一直存在
     * @param key
     * @return
     */
    public String readMemoryConfig(String key){
    	return mMemoryConfig.get(key);
    }
    
    /**写内存中的临时型配置信息
     * @param key
     * @param value
     */
    public void writeMemoryConfig(String key, String value){
    	mMemoryConfig.put(key, value);
    }
    
    
    /**删除应用内存中的临时型配置数据
     * @param key
     */
    public void deleteMemoryConfig(String key){
    	mMemoryConfig.remove(key);
    }
    
    public void switchToTab(final int index){
    	PageManager pageManager = getInstance().getPageManager();
    	Activity currentPage = (Activity) pageManager.getCurrentPage();
    }
    
    /**关闭所有页面
     * 
     */
    public void clearAllPages(){
    	// Delegates to the singleton's PageManager to close every open page.
    	PageManager pageManager = getInstance().getPageManager();
        if (pageManager != null) {
            pageManager.clearAllPages();
        }
    }
    
    /**
     * Unchecked, carrying only a message with a null cause; initHybridFramework throws it when a
     * different Application tries to initialize.
     */
    public static class InstantiationException extends RuntimeException {
    	public InstantiationException(String msg) {
    		super(msg, null);
    	}
    }
    
}
