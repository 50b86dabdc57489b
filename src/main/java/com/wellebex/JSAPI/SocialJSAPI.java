/*
 * Gives hybrid-page JavaScript four social features: third-party sharing, launching an external
 * mini program, third-party login, and checking whether a social client is installed. Each public
 * method takes the page's JSON parameter object, checks it, and replies through the static
 * IPluginCallback. Error code 10001 means a missing parameter, 10002 a bad format and 10004 an
 * internal error. Sharing is delegated to the ShareManager singleton and later reports its outcome
 * through shareCallBack, while login loads platform classes by name through ClassManager and
 * drives them by reflection. setPluginCallback must be called first, because every reply is
 * skipped while the callback is null.
 */
package com.wellebex.JSAPI;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.ClassManager;
import com.wellebex.share.manager.LaunchExternalMiniAppManager;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.utils.CheckClientUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.ILaunchCallback;
import com.wellebex.share.widget.IShareCallBack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialJSAPI
{
	/**
	 * Share result listener handed to ShareManager; it reads mPluginCallback when the result
	 * arrives, not when share was called, so it uses whichever callback is set at that moment.
	 */
	private IShareCallBack shareCallBack = new IShareCallBack()
	{
		@Override
		public void shareSuccess()
		{
			try
			{
				JSONObject object = new JSONObject();
				// Status 1 marks a completed share, while share itself replies status 0 right
				// after dispatching.
				object.put("status", 1);
				if (null != mPluginCallback)
				{
					mPluginCallback.sendSuccessInfoJavascript(object);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}

		@Override
		public void shareFailed()
		{
			try
			{
				JSONObject object = new JSONObject();
				// A failed share is still sent through the success channel, so the page must tell
				// outcomes apart by status, here 2.
				object.put("status", 2);
				if (null != mPluginCallback)
				{
					mPluginCallback.sendSuccessInfoJavascript(object);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
	};

	/**
	 * Static, so it is shared by every SocialJSAPI instance and by all pending share and login
	 * results; the last value set wins.
	 */
	private static IPluginCallback mPluginCallback;

	public static void setPluginCallback(IPluginCallback pluginCallback)
	{
		mPluginCallback = pluginCallback;
	}

	/**
	 * Compares canonical paths so that "..", "." and symbolic links are resolved before the prefix
	 * test; getCanonicalPath may throw IOException, which reaches share's catch and becomes a
	 * 10004 reply.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as /sdcard/download2/a does not pass as
		// being inside /sdcard/download.
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

	/**
	 * 第三方分享
	 */
	public void share(JSONObject jsonObject)
	{
		try
		{

			// optString returns an empty string for absent keys, so the startsWith calls below do
			// not see null when url is missing.
			String title = jsonObject.optString("title");
			String content = jsonObject.optString("content");
			String linkUrl = jsonObject.optString("url");
			String picUrl = jsonObject.optString("image");
			String type = jsonObject.optString("type");
			String channel = jsonObject.optString("channel");
			if (channel != null)
			{
				channel = channel.trim();
			}
			// Only a "file" share whose url is neither http(s) nor a light resource path is
			// treated as a path under the external-storage download folder; other urls are passed
			// on unchanged.
			if ("file".equals(type) && !linkUrl.startsWith("http") && !LightResourcePathUtils.isLightResourcePath(linkUrl))
			{
				if (linkUrl.startsWith("/"))
				{
					// Drops one leading slash so the path is joined relative to the folder, for
					// example "/a.pdf" becomes "<external>/download/a.pdf" instead of holding a
					// double slash.
					linkUrl = linkUrl.substring(1);
				}
				File downloadDir = new File(Environment.getExternalStorageDirectory().toString() + "/download/");
				linkUrl = Environment.getExternalStorageDirectory().toString() + "/download/" + linkUrl;
				// For example "../secret.txt" resolves to "<external>/secret.txt", which lies
				// outside the download folder, so the call is rejected with 10002 before anything
				// is shared.
				if (!isInsideFolder(downloadDir, new File(linkUrl)))
				{
					if (null != mPluginCallback)
					{
						mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]");
					}
					return;
				}
			}

			// A "text" share has nothing to send without content, so an empty or missing content
			// is rejected with 10001.
			if ("text".equals(type) && TextUtils.isEmpty(content))
			{
				if (null != mPluginCallback)
				{
					mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[content]");
				}
				return;
			}

			// Without a channel key, the share dialog is shown if any of the six social gmu
			// packages exists in the sandbox; otherwise the content goes straight to the system
			// share.
			if(!jsonObject.has("channel"))
			{
				if (GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwecom.gmu")) ||
						GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialqq.gmu")) ||
						GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwechat.gmu")) ||
						GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialweibo.gmu")) ||
						GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialdingtalk.gmu")) ||
						GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialsystem.gmu"))
				)
				{
					ShareManager.getInstance().setShareParams(HybridCore.getInstance().getPageManager().getCurrentActivity(), title, linkUrl, content, picUrl, type);
					ShareManager.getInstance().showShareDialog();
					// Here the listener is registered after the dialog is shown, so it must be in
					// place before the user picks a target and the share finishes.
					ShareManager.getInstance().setiShareCallBack(shareCallBack);
				}
				else
				{
					// This fallback does not register shareCallBack, so this call itself sets up
					// no status 1 or 2 reply.
					ShareManager.getInstance().share("system",
							HybridCore.getInstance().getPageManager().getCurrentActivity(), title, linkUrl,
							content, picUrl, type);
				}
			}
			else
			{
				// A present but empty channel, or any value outside these seven names such as
				// "twitter", is rejected with 10002.
				if (!TextUtils.isEmpty(channel) && (channel.equals("wecom") || channel.equals("dingtalk") || channel.equals("weixin_timeline") ||
						channel.equals("weibo") || channel.equals("qq") || channel.equals("weixin") || channel.equals("system")))
				{
					if (GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwecom.gmu")) ||
							GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialqq.gmu")) ||
							GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwechat.gmu")) ||
							GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialweibo.gmu")) ||
							GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialdingtalk.gmu")) ||
							GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialsystem.gmu"))
							)
					{
						// The listener is registered before share so that a result reported during
						// the share call is already routed to the page.
						ShareManager.getInstance().setiShareCallBack(shareCallBack);
						ShareManager.getInstance().share(channel,
								HybridCore.getInstance().getPageManager().getCurrentActivity(), title, linkUrl,
								content, picUrl, type);
					}
					else {
						ShareManager.getInstance().share("system",
								HybridCore.getInstance().getPageManager().getCurrentActivity(), title, linkUrl,
								content, picUrl, type);
					}
				}
				else
				{
					if (null!=mPluginCallback)
					{
						mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[channel]");
					}
					return;
				}
			}

			// Status 0 only confirms that the share was dispatched; the real outcome, if any,
			// follows later as status 1 or 2.
			JSONObject resultobj = new JSONObject();
			resultobj.put("status", 0);
			if(null != mPluginCallback)
			{
				mPluginCallback.sendSuccessInfoJavascript(resultobj, true);
			}

		}
		catch (Exception e)
		{
			if(null != mPluginCallback)
			{
				// Any exception on the way, including the IOException from path resolution, is
				// reported as 10004 with its message.
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}

	public void launchMiniProgram(JSONObject jsonObject)
	{
		// A missing id and an explicit JSON null are both treated as absent and answered with
		// 10001.
		if ((!jsonObject.has("id") || jsonObject.opt("id") == JSONObject.NULL) && null != mPluginCallback)
		{
			mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id参数为空");
			return;
		}
		else
		{
			// The id must be a JSON string; a number such as 123 is rejected with 10002 instead of
			// being converted.
			if (!(jsonObject.opt("id") instanceof String) && null != mPluginCallback)
			{
				mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:");
				return;
			}
			String id = JSONUtil.optString(jsonObject, "id", "");
			// An id made only of spaces is rejected, but a valid id is passed to the builder
			// untrimmed, unlike path.
			if (id.trim().isEmpty() && null != mPluginCallback)
			{
				mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:");
				return;
			}

			String path = JSONUtil.optString(jsonObject, "path", "").trim();

			String type = JSONUtil.optString(jsonObject, "type", "release");
			// Any type outside release, test and preview, for example "debug", is silently
			// replaced with "release" instead of being rejected.
			if (!("release".equals(type) || "test".equals(type) || "preview".equals(type)))
			{
				type = "release";
			}

			String platform = JSONUtil.optString(jsonObject, "platform", "");
			// An empty or missing platform defaults to "wechat".
			if (platform.isEmpty())
			{
				platform = "wechat";
			}

			LaunchExternalMiniAppManager.Builder builder = new LaunchExternalMiniAppManager.Builder(id)
					.setPath(path)
					.setType(type)
					.setPlatform(platform);

			// The launch reports back asynchronously; on success the manager's JSON is forwarded
			// unchanged, and on failure a 10004 is sent with no detail.
			builder.build().launchMiniProgram(new ILaunchCallback()
			{
				@Override
				public void launchSuccess(JSONObject jsonObject)
				{
					if (null != mPluginCallback)
					{
						mPluginCallback.sendSuccessInfoJavascript(jsonObject);
					}

				}

				@Override
				public void launchFailed()
				{
					if (null != mPluginCallback)
					{
						mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
					}
				}
			});
		}
	}

	public void login(JSONObject jsonObject)
	{
		try
		{
			// A null object or one without a type key gets 10001; the type is matched
			// case-insensitively below, so "QQ" and "qq" behave the same.
			if ((jsonObject == null || !jsonObject.has("type")) && null != mPluginCallback)
			{
				mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
				return;
			}
			else
			{
				String type = jsonObject.optString("type");
				if (TextUtils.isEmpty(type.trim()) && null != mPluginCallback)
				{
					mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]不能为空");
					return;
				}
				//QQ Login
				else if ("qq".equalsIgnoreCase(type))
				{
					FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
					// The QQ login class is loaded by name and every call on it goes through
					// reflection; a missing constructor or method raises an exception that ends in
					// the outer 10004 reply.
					Class clazz = ClassManager.getClass("com.wellebex.sharegmu.login.QQLogin");
					if (clazz != null)
					{
						Constructor constructor = clazz.getConstructor(Activity.class);
						Object obj = constructor.newInstance(activity);
						Method isInstalled = clazz.getMethod("isQQInstalled", Activity.class);
						boolean installed = (Boolean) isInstalled.invoke(obj, activity);
						if (installed)
						{
							// When the current page is a PageBaseActivity, its activity results
							// are forwarded to the login object's handleOnActivityResult so the
							// login flow receives the result that comes back to that activity;
							// this replaces any listener the page already had.
							if (activity instanceof PageBaseActivity)
							{
								final Object finalObj = obj;
								((PageBaseActivity) activity).setIActivityEvent(new PageBaseActivity.IActivityEvent()
								{
									@Override
									public void onActivityResult(int requestCode, int resultCode, Intent data)
									{
										try
										{
											// The method is looked up each time a result arrives,
											// and reflection failures here are only printed,
											// because this runs outside the try block of login.
											Method handleResult = clazz.getMethod("handleOnActivityResult", int.class, int.class, Intent.class);
											handleResult.invoke(finalObj, requestCode, resultCode, data);
										}
										catch (NoSuchMethodException e)
										{
											e.printStackTrace();
										}
										catch (IllegalAccessException e)
										{
											e.printStackTrace();
										}
										catch (InvocationTargetException e)
										{
											e.printStackTrace();
										}
									}
								});
							}
							Method login = clazz.getMethod("login", Activity.class, IPluginCallback.class);
							// The login object gets the current plugin callback and reports the
							// login result to the page itself; login sends no reply of its own.
							login.invoke(obj, activity, mPluginCallback);
						}
						else
						{
							// When the client is not installed, the user sees a toast and the page
							// gets no callback.
							MessageUtils.showToast(activity, "请确认您手机上已安装QQ");
						}

					}

				}
				//微博 Login
				else if ("weibo".equalsIgnoreCase(type))
				{
					FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
					Class clazz = ClassManager.getClass("com.wellebex.sharegmu.login.WeiboLogin");
					if (clazz != null)
					{
						Constructor constructor = clazz.getConstructor(Activity.class);
						Object obj = constructor.newInstance(activity);
						Method isInstalled = clazz.getMethod("isWeiboInstalled", Activity.class);
						boolean installed = (Boolean) isInstalled.invoke(obj, activity);
						if (installed)
						{
							if (activity instanceof PageBaseActivity)
							{
								final Object finalObj = obj;
								((PageBaseActivity) activity).setIActivityEvent(new PageBaseActivity.IActivityEvent()
								{
									@Override
									public void onActivityResult(int requestCode, int resultCode, Intent data)
									{
										try
										{
											Method handleResult = clazz.getMethod("handleOnActivityResult", int.class, int.class, Intent.class);
											handleResult.invoke(finalObj, requestCode, resultCode, data);
										}
										catch (NoSuchMethodException e)
										{
											e.printStackTrace();
										}
										catch (IllegalAccessException e)
										{
											e.printStackTrace();
										}
										catch (InvocationTargetException e)
										{
											e.printStackTrace();
										}
									}
								});
							}
							// Weibo login takes only the callback and no activity, unlike the QQ
							// and WeChat login classes.
							clazz.getMethod("login", IPluginCallback.class).invoke(obj, mPluginCallback);
						}
						else
						{
							MessageUtils.showToast(activity, "请确认您手机上已安装微博");
						}
					}

				}
				//微信 Login
				else if ("weixin".equalsIgnoreCase(type))
				{
					FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
					Class clazz = ClassManager.getClass("com.wellebex.sharegmu.login.WeiXinLogin");
					if (clazz != null)
					{
						Constructor constructor = clazz.getConstructor(Activity.class);
						Object obj = constructor.newInstance(activity);
						// The WeChat install check takes no arguments, and this branch installs no
						// activity-result forwarding before login.
						Method isInstalled = clazz.getMethod("isWXAppInstalled");
						boolean installed = (Boolean) isInstalled.invoke(obj);
						if (installed)
						{
							Method login = clazz.getMethod("login", Activity.class, IPluginCallback.class);
							login.invoke(obj, activity, mPluginCallback);
						}
						else
						{
							MessageUtils.showToast(activity, "请确认您手机上已安装微信");
						}

					}
				}
				//参数格式不正确
				else
				{
					if(null != mPluginCallback)
					{
						// Any other non-blank type such as "google" is answered with 10002.
						mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]");
					}
					return;
				}

			}
		}
		catch (Exception e)
		{
			if(null != mPluginCallback)
			{
				// Reflection errors from every login branch end here, and the exception message is
				// appended to the 10004 text.
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}

	public void isAppInstalled(JSONObject jsonObject)
	{
		try
		{
			if ((jsonObject == null || !jsonObject.has("type")) && null != mPluginCallback)
			{
				mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
				return;
			}
			else
			{
				String type = jsonObject.optString("type");
				if (TextUtils.isEmpty(type.trim()) && null != mPluginCallback)
				{
					mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]不能为空");
					return;
				}
				//QQ
				else if ("qq".equalsIgnoreCase(type))
				{
					HybridCore.getInstance().getPageManager().getCurrentActivity();
					// The install check comes from CheckClientUtil, not from the reflected login
					// classes that login uses.
					boolean isQQInstalled = CheckClientUtil.isQQInstall();
					if (null != mPluginCallback)
					{
						JSONObject object = new JSONObject();
						// Here status is a boolean install flag, unlike the numeric status codes
						// that share sends.
						object.put("status", isQQInstalled);
						mPluginCallback.sendSuccessInfoJavascript(object);
					}

				}
				//微博
				else if ("weibo".equalsIgnoreCase(type))
				{
					HybridCore.getInstance().getPageManager().getCurrentActivity();
					boolean isWeiboInstalled = CheckClientUtil.isWeiboInstall();
					if (null != mPluginCallback)
					{
						JSONObject object = new JSONObject();
						object.put("status", isWeiboInstalled);
						mPluginCallback.sendSuccessInfoJavascript(object);
					}
				}
				//微信
				else if ("weixin".equalsIgnoreCase(type))
				{
					HybridCore.getInstance().getPageManager().getCurrentActivity();
					boolean isWXInstalled = CheckClientUtil.isWxInstall();
					if (null != mPluginCallback)
					{
						JSONObject object = new JSONObject();
						object.put("status", isWXInstalled);
						mPluginCallback.sendSuccessInfoJavascript(object);
					}
				}

			}
		}
		catch (Exception e)
		{
			if(null != mPluginCallback)
			{
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}

	//动态代理的回调对象
	private class ShareCallbackProxy implements InvocationHandler
	{

		/**
		 * Dispatches by method name, so it can stand behind any interface whose methods are named
		 * shareSuccess and shareFailed, sending the same status 1 and 2 replies as shareCallBack.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if ("shareSuccess".equals(method.getName()))
			{
				try
				{
					JSONObject object = new JSONObject();
					object.put("status", 1);
					if (null != mPluginCallback)
					{
						mPluginCallback.sendSuccessInfoJavascript(object);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			else if ("shareFailed".equals(method.getName()))
			{
				try
				{
					JSONObject object = new JSONObject();
					object.put("status", 2);
					if (null != mPluginCallback)
					{
						mPluginCallback.sendSuccessInfoJavascript(object);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			// Every call returns null, including calls to methods with other names, which are
			// otherwise ignored.
			return null;
		}
	}
}
