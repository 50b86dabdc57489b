/*
 * Exposes tab bar editing to JavaScript by checking the JSON arguments and forwarding them to the
 * shared HLAppTabBarManager singleton. Each call reports its result through the IPluginCallback
 * set with setPluginCallback. Argument errors are reported at once, and the manager's results come
 * back later through an IAppTabBarCall. insertItem builds a fresh JSON tab description, removeItem
 * and revertItems edit the manager's tab list, and update passes two flags through to the manager.
 */
package com.wellebex.JSAPI;

import android.support.annotation.RequiresApi;

import com.wellebex.gmubase.manager.HLAppTabBarManager;

import org.json.JSONObject;

public class TabBarJSAPI {
   /**
    * Every reply goes through this callback, and each send is guarded by a null check. If it is
    * never set, calls still reach the manager but JavaScript gets no answer.
    */
   private IPluginCallback mPluginCallback = null;

   public void setPluginCallback(IPluginCallback pluginCallback) {
      this.mPluginCallback = pluginCallback;
   }

   /**
    * Checks fields in a fixed order and stops at the first failure, so only one error is reported
    * per call. The required index and url are checked before any optional field is copied into
    * tabItem.
    */
   public void insertItem(JSONObject params) {
      try {
         JSONObject tabItem = new JSONObject();
         if (params != null) {
            // A key that is present but set to JSON null counts as missing, so {"index": null}
            // gets the same 10001 reply as an absent key.
            if (!params.has("index") || params.isNull("index")) {
               if (this.mPluginCallback != null) {
                  this.mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[index]必须非空");
               }

               return;
            }

            // The type is checked before optInt, because optInt would quietly turn a numeric
            // string such as "2" into 2.
            if (!(params.opt("index") instanceof Number)) {
               if (this.mPluginCallback != null) {
                  this.mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[index]必须为Number类型");
               }

               return;
            }

            // optInt truncates fractions, so 2.9 becomes 2. The range check then accepts -1
            // through 4: an index of 5 is rejected and -1 passes.
            int index = params.optInt("index");
            if (index < -1 || index >= 5) {
               if (this.mPluginCallback != null) {
                  this.mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:[index]超出有效范围");
               }

               return;
            }

            tabItem.put("index", index);
            if (!params.has("url") || params.isNull("url")) {
               if (this.mPluginCallback != null) {
                  this.mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]必须非空");
               }

               return;
            }

            if (!(params.opt("url") instanceof String)) {
               if (this.mPluginCallback != null) {
                  this.mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]必须为String类型");
               }

               return;
            }

            String url = params.optString("url");
            if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("gmu://")) {
               if (this.mPluginCallback != null) {
                  this.mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]必须是http/https/gmu协议");
               }

               return;
            }

            tabItem.put("url", url);
            // Optional fields of the wrong type are dropped without an error, so a numeric text
            // value simply leaves text out of the item.
            if (params.has("text") && params.opt("text") instanceof String) {
               tabItem.put("text", params.optString("text"));
            }

            if (params.has("icon") && params.opt("icon") instanceof String) {
               tabItem.put("icon", params.optString("icon"));
            }

            if (params.has("selectedIcon") && params.opt("selectedIcon") instanceof String) {
               tabItem.put("selectedIcon", params.optString("selectedIcon"));
            }

            if (params.has("jutting") && params.opt("jutting") instanceof Boolean) {
               tabItem.put("jutting", params.optBoolean("jutting"));
            }

            // The 0.375 default is only written when the key is present but not a Number. For
            // example, "juttedPercent":"big" gives 0.375, 0.5 gives 0.5, and an absent key leaves
            // the field out of tabItem altogether.
            double juttedPercent = 0.375D;
            if (params.has("juttedPercent")) {
               if (params.opt("juttedPercent") instanceof Number) {
                  juttedPercent = params.optDouble("juttedPercent");
               }

               tabItem.put("juttedPercent", juttedPercent);
            }
         } else {
            if (this.mPluginCallback != null) {
               this.mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }

            return;
         }

         // The bundle URL is added after validation, so it is only attached to items that will
         // actually be sent.
         if (this.mPluginCallback != null && this.mPluginCallback.getBundleUrl() != null) {
            tabItem.put("bundleurl", this.mPluginCallback.getBundleUrl());
         }

         // The success or fail reply is sent when the manager invokes this listener, not when
         // insertItem returns.
         HLAppTabBarManager.getInstance().insertItem(tabItem, new HLAppTabBarManager.IAppTabBarCall() {
            public void success() {
               if (TabBarJSAPI.this.mPluginCallback != null) {
                  TabBarJSAPI.this.mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
               }

            }

            public void fail(String message) {
               if (TabBarJSAPI.this.mPluginCallback != null) {
                  TabBarJSAPI.this.mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + message);
               }

            }
         });
      } catch (Exception e) {
         // This catches JSONException from put as well as anything the manager throws
         // synchronously, and reports both as 10004 with the exception message.
         if (this.mPluginCallback != null) {
            this.mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
         }

      }
   }

   /**
    * A missing or null index takes the else branch and clears the whole tab array, then replies
    * success at once without waiting for a manager callback.
    */
   @RequiresApi(
      api = 19
   )
   public void removeItem(JSONObject params) {
      if (params == null) {
         if (this.mPluginCallback != null) {
            this.mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
         }

         return;
      }

      if (params.has("index") && !params.isNull("index")) {
         if (!(params.opt("index") instanceof Number)) {
            HLAppTabBarManager.getInstance().clearTabArray();
            if (this.mPluginCallback != null) {
               this.mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
            }

            return;
         }

         // Unlike insertItem, the index is not range-checked here; any bounds handling is left to
         // the manager's removeItem and its fail reply.
         int index = params.optInt("index");
         HLAppTabBarManager.getInstance().removeItem(index, new HLAppTabBarManager.IAppTabBarCall() {
            public void success() {
               if (TabBarJSAPI.this.mPluginCallback != null) {
                  TabBarJSAPI.this.mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
               }

            }

            public void fail(String message) {
               if (TabBarJSAPI.this.mPluginCallback != null) {
                  TabBarJSAPI.this.mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + message);
               }

            }
         });
      } else {
         HLAppTabBarManager.getInstance().clearTabArray();
         if (this.mPluginCallback != null) {
            this.mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
         }
      }

   }

   public void update(JSONObject params) {
      if (params == null) {
         if (this.mPluginCallback != null) {
            this.mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
         }

      } else {
         // Both flags default to false and only take a value when the JSON holds a real Boolean,
         // so the string "true" leaves immediate false.
         boolean immediate = false;
         if (params.has("immediate") && params.opt("immediate") instanceof Boolean) {
            immediate = params.optBoolean("immediate");
         }

         boolean disposable = false;
         if (params.has("disposable") && params.opt("disposable") instanceof Boolean) {
            disposable = params.optBoolean("disposable");
         }

         HLAppTabBarManager.getInstance().update(immediate, disposable, new HLAppTabBarManager.IAppTabBarCall() {
            public void success() {
               if (TabBarJSAPI.this.mPluginCallback != null) {
                  TabBarJSAPI.this.mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
               }

            }

            public void fail(String message) {
               if (TabBarJSAPI.this.mPluginCallback != null) {
                  TabBarJSAPI.this.mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + message);
               }

            }
         });
      }
   }

   /**
    * The params argument is ignored; revert always runs, and its outcome comes only from the
    * manager's listener.
    */
   public void revertItems(JSONObject params) {
      HLAppTabBarManager.getInstance().revert(new HLAppTabBarManager.IAppTabBarCall() {
         public void success() {
            if (TabBarJSAPI.this.mPluginCallback != null) {
               TabBarJSAPI.this.mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
            }

         }

         public void fail(String message) {
            if (TabBarJSAPI.this.mPluginCallback != null) {
               TabBarJSAPI.this.mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + message);
            }

         }
      });
   }
}
