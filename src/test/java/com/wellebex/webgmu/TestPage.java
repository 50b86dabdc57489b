package com.wellebex.webgmu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.PageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A web gmu page opened as the program opens it, and its {@code hsbridge} called as the page's script calls it.
 */
public class TestPage {

    /**
     * Every answer is a script made of this prefix, the callback arguments and a closing
     * parenthesis.
     */
    private static final String PREFIX = "window.LightJSBridge&&LightJSBridge._callback(";

    public final GMUActivity activity;
    public final WebGMUFragment fragment;
    private final JSAPIManager bridge;
    private int seq;
    private ActivityController<GMUActivity> controller;

    private TestPage(GMUActivity activity) {
        this.activity = activity;
        this.fragment = (WebGMUFragment) PageManager.getInstance().getCurrentPage();
        // The bridge is the object the web view exposes to script as hsbridge, so calls take the
        // same path as calls from the page.
        this.bridge = (JSAPIManager) shadowOf(fragment.getWebView()).getJavascriptInterface("hsbridge");
    }

    /** Opens {@code gmuUrl} (a web gmu) from a launcher-less container, as GmuManager starts it. */
    public static TestPage open(String gmuUrl) {
        // A launcher container opens the gmu, and the activity it starts is built next.
        GMUActivity from = Robolectric.buildActivity(GMUActivity.class).setup().get();
        GmuManager.getInstance().openGmu(from, gmuUrl);
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityController<GMUActivity> controller = Robolectric.buildActivity(GMUActivity.class, started).setup();
        TestPage page = new TestPage(controller.get());
        // Only pages from open keep a controller, so close works on them alone.
        page.controller = controller;
        // Page setup posted to the main thread runs before the page is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The web page shown in {@code activity} (e.g. a main container's tab). */
    public static TestPage in(GMUActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return new TestPage(activity);
    }

    /** Closes a page that {@link #open} opened, as the system destroys its activity. */
    public void close() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public WebView webView() {
        return fragment.getWebView();
    }

    /** Calls {@code hsbridge.exec} with a new callback id and returns the page's last answer. */
    public Answer call(String service, String action, String args) {
        // Ids run cb1, cb2 and so on for each page, and tests assert on them.
        String callbackId = "cb" + (++seq);
        bridge.exec(service, action, callbackId, args);
        // The answer script is posted, so the looper must run before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return last();
    }

    /** The last answer the page received. */
    public Answer last() {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        // Returns null when no script ran or the last script was not a callback, such as the
        // bridge setup.
        if (script == null || !script.startsWith(PREFIX)) {
            return null;
        }
        try {
            // Dropping the prefix and the last ')' and adding brackets turns
            // _callback("cb1",{...},null,false) into the JSON array ["cb1",{...},null,false].
            return new Answer(new JSONArray("[" + script.substring(PREFIX.length(), script.length() - 1) + "]"));
        } catch (Exception e) {
            throw new IllegalStateException(script, e);
        }
    }

    /** One LightJSBridge._callback(id, error, result, keep). */
    public static class Answer {
        public final String callbackId;
        public final JSONObject error;
        public final Object result;
        public final boolean keep;

        Answer(JSONArray args) {
            callbackId = args.optString(0);
            error = args.optJSONObject(1);
            // JSON null becomes Java null, not JSONObject.NULL.
            result = args.isNull(2) ? null : args.opt(2);
            keep = args.optBoolean(3);
        }

        public String errorNo() {
            return error == null ? null : error.optString("error_no");
        }

        public JSONObject json() {
            // Throws ClassCastException when the result is not an object.
            return (JSONObject) result;
        }
    }

    /** The web page the app shows now (e.g. a tab of the main container). */
    public static TestPage current() {
        return new TestPage((GMUActivity) PageManager.getInstance().getCurrentActivity());
    }
}
