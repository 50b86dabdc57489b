/*
 * Bridges JavaScript calls for checking, showing, downloading and cancelling an app update to the
 * ILiveUpdateManager that GmuManager provides. Calls are answered right away through the static
 * mPluginCallback, and later events are answered through callbacks stored in callbackHashMap.
 * onUpgradeProgress and onUpgradeFail copy the current mPluginCallback into that map, so they have
 * to run before upgradeStart or showUpgradeDialog if the events are to reach JavaScript. Every
 * operation reports 10004 when no live-update manager is available.
 */
package com.wellebex.JSAPI;

import android.support.v4.app.FragmentActivity;

import com.wellebex.gmubase.Interface.ILiveUpdateManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.update.ICheckUpdateCallBack;
import com.wellebex.update.IShowUpdateDialogCallBack;
import com.wellebex.update.IUpdateStartCallBack;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJSAPI {
   /**
    * Static, so a listener registered through one instance serves every instance. It is keyed by
    * the two event names that the manager callbacks look up.
    */
   private static HashMap<String,IPluginCallback> callbackHashMap = new HashMap();
   /**
    * Static and overwritten by each setPluginCallback call, so replies go to whichever callback
    * was set last.
    */
   private static IPluginCallback mPluginCallback = null;

   public static void setPluginCallback(IPluginCallback pluginCallback) {
      mPluginCallback = pluginCallback;
   }

   /**
    * Registers the result listener before starting the check, so the result cannot arrive while no
    * listener is set. Each call replaces the listener from the previous call.
    */
   public void checkAppVersion(JSONObject pJson) {
      FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
      ILiveUpdateManager liveUpdateManager = GmuManager.getInstance().getLiveUpdateManager();
      if (liveUpdateManager != null) {
         liveUpdateManager.setCheckUpdateCallBack(new ICheckUpdateCallBack() {
            public void checkSuccess(JSONObject pJson) {
               try {
                  JSONObject data = new JSONObject();
                  // optString returns an empty string and optBoolean returns false for absent
                  // keys, so a sparse result still yields all five fields.
                  data.put("version", pJson.optString("version"));
                  data.put("desc", pJson.optString("desc"));
                  data.put("url", pJson.optString("url"));
                  data.put("isFocus", pJson.optBoolean("isFocus"));
                  data.put("notifyDay", pJson.optString("notifyDay"));
                  if (UpdateJSAPI.mPluginCallback != null) {
                     mPluginCallback.sendSuccessInfoJavascript(data);
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }

            }

            public void checkFail(String pCode, String pMsg) {
               if (UpdateJSAPI.mPluginCallback != null) {
                  try {
                     mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

            }
         });
         liveUpdateManager.checkLiveUpdateVersion(activity);
      } else if (mPluginCallback != null) {
         mPluginCallback.sendFailInfoJavascript("10004", "API内部错误:未集成对应的JSAPI");
      }

   }

   /**
    * A null argument returns without any reply. Otherwise version, desc and url are each checked
    * for presence and then for String type, in that order, and checking stops at the first
    * failure.
    */
   public void showUpgradeDialog(JSONObject pJson) {
      if (pJson != null) {
         if ((!pJson.has("version") || pJson.isNull("version")) && mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数:[version]");
         } else if (!(pJson.opt("version") instanceof String)) {
            if (mPluginCallback != null) {
               mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[version]");
            }
         } else if ((!pJson.has("desc") || pJson.isNull("desc")) && mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数:[desc]");
         } else if (!(pJson.opt("desc") instanceof String)) {
            if (mPluginCallback != null) {
               mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[desc]");
            }
         } else if ((!pJson.has("url") || pJson.isNull("url")) && mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数:[url]");
         } else if (!(pJson.opt("url") instanceof String)) {
            if (mPluginCallback != null) {
               mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[url]");
            }
         } else {
            ILiveUpdateManager liveUpdateManager = GmuManager.getInstance().getLiveUpdateManager();
            if (liveUpdateManager != null) {
               // Only failures are forwarded to JavaScript; a successful show produces no event
               // from this listener.
               liveUpdateManager.setShowUpdateDialogCallBack(new IShowUpdateDialogCallBack() {
                  public void showSuccess(JSONObject pJson) {
                  }

                  public void showFail(String pCode, String pMsg) {
                     try {
                        JSONObject data = new JSONObject();
                        data.put("code", pCode);
                        data.put("msg", pMsg);
                        // Dialog failures are sent to the same "updateFail" listener as download
                        // failures, so a single onUpgradeFail registration covers both.
                        IPluginCallback callback = (IPluginCallback)UpdateJSAPI.callbackHashMap.get("updateFail");
                        if (callback != null) {
                           callback.sendSuccessInfoJavascript(data, true);
                        }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }

                  }
               });
               liveUpdateManager.showUpgradeDialog(pJson);
               // Success is reported as soon as the request is handed to the manager, before the
               // dialog has been shown or has failed.
               if (mPluginCallback != null) {
                  mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
               }
            } else if (mPluginCallback != null) {
               mPluginCallback.sendFailInfoJavascript("10004", "API内部错误:未集成对应的JSAPI");
            }
         }
      }

   }

   /**
    * A null argument returns without any reply, and a url must be a non-null String before the
    * download is started.
    */
   public void upgradeStart(JSONObject pJson) {
      if (pJson != null) {
         if ((!pJson.has("url") || pJson.isNull("url")) && mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数:[url]");
         } else if (!(pJson.opt("url") instanceof String)) {
            if (mPluginCallback != null) {
               mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[url]");
            }
         } else {
            String url = pJson.optString("url");
            ILiveUpdateManager liveUpdateManager = GmuManager.getInstance().getLiveUpdateManager();
            if (liveUpdateManager != null) {
               liveUpdateManager.setStartUpdateCallBack(new IUpdateStartCallBack() {
                  public void updateProgress(float pProgress) {
                     try {
                        JSONObject data = new JSONObject();
                        // The fraction is scaled to a percentage and truncated, so 0.456 is sent
                        // as 45 and 0.999 as 99.
                        data.put("progress", (int)(pProgress * 100.0F));
                        IPluginCallback callback = (IPluginCallback)UpdateJSAPI.callbackHashMap.get("updateProgress");
                        if (callback != null) {
                           callback.sendSuccessInfoJavascript(data, true);
                        }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }

                  }

                  public void updateFail(String pCode, String pMsg) {
                     try {
                        JSONObject data = new JSONObject();
                        data.put("code", pCode);
                        data.put("msg", pMsg);
                        IPluginCallback callback = (IPluginCallback)UpdateJSAPI.callbackHashMap.get("updateFail");
                        if (callback != null) {
                           callback.sendSuccessInfoJavascript(data, true);
                        }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }

                  }
               });
               // The listener is set before the download starts, so the first progress event can
               // already be routed. The immediate success reply below only confirms that the
               // request was handed over.
               liveUpdateManager.upgradeStart(url);
               if (mPluginCallback != null) {
                  mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
               }
            } else if (mPluginCallback != null) {
               mPluginCallback.sendFailInfoJavascript("10004", "API内部错误:未集成对应的JSAPI");
            }
         }
      }

   }

   /**
    * Cancel and abort share one pattern: forward the request and reply success at once, or reply
    * 10004 when no manager exists.
    */
   public void upgradeCancel(JSONObject pJson) {
      ILiveUpdateManager liveUpdateManager = GmuManager.getInstance().getLiveUpdateManager();
      if (liveUpdateManager != null) {
         liveUpdateManager.upgradeCancel();
         if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
         }
      } else if (mPluginCallback != null) {
         mPluginCallback.sendFailInfoJavascript("10004", "API内部错误:未集成对应的JSAPI");
      }

   }

   public void upgradeAbort(JSONObject pJson) {
      ILiveUpdateManager liveUpdateManager = GmuManager.getInstance().getLiveUpdateManager();
      if (liveUpdateManager != null) {
         liveUpdateManager.upgradeAbort();
         if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
         }
      } else if (mPluginCallback != null) {
         mPluginCallback.sendFailInfoJavascript("10004", "API内部错误:未集成对应的JSAPI");
      }

   }

   /**
    * Stores the callback that is current at this moment; a later setPluginCallback does not change
    * where progress events go until this is called again.
    */
   public void onUpgradeProgress(JSONObject pJson) {
      callbackHashMap.put("updateProgress", mPluginCallback);
   }

   /**
    * A second call replaces the earlier registration, so only one JavaScript listener receives
    * failures.
    */
   public void onUpgradeFail(JSONObject pJson) {
      callbackHashMap.put("updateFail", mPluginCallback);
   }
}
