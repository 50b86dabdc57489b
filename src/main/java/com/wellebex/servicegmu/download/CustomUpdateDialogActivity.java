/*
 * Shows an app-upgrade prompt as a full-screen web view with a transparent background that renders
 * a local index.html page. The version, description, download link and forced flag reach the page
 * as query parameters. openDialogPage packs those values into the intent that onCreate reads back.
 * When the forced flag is set the back key does nothing, so back cannot dismiss the prompt.
 */
package com.wellebex.servicegmu.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.servicegmu.CustomActivityManager;

import java.io.File;

/**
 * 自定义更新对话框
 */
public class CustomUpdateDialogActivity extends AppCompatActivity {

    private String version;

    private String desc;

    private String url;

    /**
     * True for a forced update; onBackPressed reads it.
     */
    private boolean isFocus;

    protected LightWebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate, and again after super.finish, so the activity opens and
        // closes with no animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        version = intent.getStringExtra("version");
        desc = intent.getStringExtra("desc");
        url = intent.getStringExtra("url");
        isFocus = intent.getBooleanExtra("isFocus", false);

        //LightWebView
        mWebView = new LightWebView(this);
        // Zoom is off and the background transparent, so only the page's own content is drawn over
        // the window.
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);//设置透明背景
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(mWebView, layoutParams);

        //加载本地html页面
        String htmlContent = null;
        // The HTML is read only when the file exists; otherwise htmlContent stays null when it is
        // passed to loadDataWithBaseURL.
        File htmlFile = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html");
        if (htmlFile.exists()) {
            htmlContent = GmuUtils.getString(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html");
        }

        // desc and url are URL encoded so that any '&', '=' or '#' inside them keeps the query
        // string that the page reads intact.
        String baseUrl = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "data/app_upgrade/index.html?version=" + version + "&desc=" + Uri.encode(desc) + "&url=" + Uri.encode(url) + "&isFocus=" + isFocus;
        mWebView.loadDataWithBaseURL("file://" + baseUrl, htmlContent, "text/html", "charset=UTF-8", null);

        CustomActivityManager.getInstance().pushActivity(this);
    }

    public static void openDialogPage(Context from, String version, String desc, String url, boolean isFocus) {
        Intent intent = new Intent(from, CustomUpdateDialogActivity.class);
        intent.putExtra("version", version);
        intent.putExtra("desc", desc);
        intent.putExtra("url", url);
        intent.putExtra("isFocus", isFocus);
        // NEW_TASK lets a context that is not an activity, such as the application, start this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed for a forced update.
        if (!isFocus) {
            super.onBackPressed();
        }

    }
}
