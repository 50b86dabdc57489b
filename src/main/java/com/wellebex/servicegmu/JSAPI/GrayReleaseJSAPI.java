/*
 * Exposes gray-release tag operations to a JavaScript bridge. Each method takes the JSON arguments
 * a page sent, checks them, forwards them to the HLGrayReleaseManager singleton and reports the
 * outcome through one callback held in a static field. Validation finishes before the manager is
 * touched, so a bad argument reports failure and leaves the tags unchanged. Code 10001 marks a
 * missing argument and 10002 a wrongly typed one. Nothing is reported while no callback has been
 * set.
 */
package com.wellebex.servicegmu.JSAPI;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.servicegmu.HLGrayReleaseManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrayReleaseJSAPI {
    /**
     * Static, so the one callback set through setPluginCallback serves every instance; each report
     * below checks it for null first.
     */
    private static IPluginCallback mPluginCallback;

    public GrayReleaseJSAPI() {
    }

    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    public void addTags(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("tags") && !jsonObject.isNull("tags")) {
                // A "tags" value that is present but not an object, e.g. "tags":"a", is a 10002
                // error whose message says the tags parameter has the wrong format.
                if (!(jsonObject.opt("tags") instanceof JSONObject)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[" + "tags" + "]");
                    }

                    return;
                }

                JSONObject tags = jsonObject.optJSONObject("tags");

                // Every value must be a string: for {"a":"1","b":2} the check stops at "b" with
                // 10002 and nothing is added. An empty object passes the loop and is forwarded as
                // is.
                Iterator<String> iterator = tags.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!(tags.opt(key) instanceof String)) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:" + "tags" + "必须全为string");
                        }
                        return;
                    }
                }

                HLGrayReleaseManager.getInstance().addTags(tags);

                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }

            } else {
                // Key absent or JSON null: 10001, the message naming tags as the missing required
                // parameter.
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数:[" + "tags" + "]");
                }
            }

        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数");
            }
        }
    }

    public void removeTags(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("keys") && !jsonObject.isNull("keys")) {
                // keys must be a JSON array; a string or object here is a 10002 error.
                if (!(jsonObject.opt("keys") instanceof JSONArray)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[" + "keys" + "]");
                    }

                    return;
                }

                JSONArray tagKeysValue = jsonObject.optJSONArray("keys");

                // An empty array counts as missing (10001), so the manager never receives a
                // zero-length key list.
                if (tagKeysValue == null || tagKeysValue.length() == 0) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数");
                    }
                    return;
                }

                // Keys are copied in order; for ["a",3] index 1 is not a string, so the method
                // returns 10002 before removeTags runs and nothing is removed.
                String[] tagKeys = new String[tagKeysValue.length()];
                for (int i = 0; i < tagKeysValue.length(); i++) {
                    if (tagKeysValue.opt(i) instanceof String) {
                        tagKeys[i] = tagKeysValue.optString(i);
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确:[" + "keys" + "]");
                        }
                        return;
                    }
                }

                HLGrayReleaseManager.getInstance().removeTags(tagKeys);

                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }

            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数:[" + "keys" + "]");
                }
            }

        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript("10001", "缺少必要的参数");
            }
        }
    }

    /**
     * The argument is ignored; all tags are cleared and success is reported whenever a callback is
     * set.
     */
    public void clearTags(JSONObject jsonObject) {
        HLGrayReleaseManager.getInstance().clearTags();

        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
        }
    }
}
