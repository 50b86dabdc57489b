package com.wellebex.filegmu;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.HSJSCallbackManager;

import org.json.JSONObject;

/**
 * file gmu的页面：显示文件(inputParams的filePath：本地路径、轻资源或http地址)。
 * 阅读模式(reader，inputParams有param)下有确认按钮，forceRead时倒计时countDownTime秒后才可点；
 * 确认后经"pdfPreview"回调告诉页面并关闭；canGoBack为false时不能返回
 */
public class FileGMUActivity extends PageBaseActivity {

    private JSONObject mReadParam;
    private Button mConfirm;
    private int mCountDown;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        viewGroup.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        WebView webView = new WebView(context);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(toUrl(mInputParam.optString("filePath")));
        // Height 0 with weight 1 lets the WebView fill the space above the confirm button.
        page.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mReadParam = mInputParam.optJSONObject("param");
        if (mReadParam != null) {
            mConfirm = new Button(context);
            mConfirm.setTextColor(Color.WHITE);
            mConfirm.setBackgroundColor(Color.parseColor("#2F6FD8"));
            mConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no "pdfPreview" callback is registered, the page still closes, but
                    // without reporting.
                    IPluginCallback callback = HSJSCallbackManager.getInstance().getJSCallback("pdfPreview", "pdfPreview");
                    if (callback != null) {
                        callback.sendSuccessInfoJavascript(new JSONObject());
                    }
                    finish();
                }
            });
            page.addView(mConfirm);
            // A negative countDownTime is treated as 0; without forceRead there is no wait. For
            // example, 3 shows 3s, 2s, 1s, then enables.
            mCountDown = mReadParam.optBoolean("forceRead") ? Math.max(0, mReadParam.optInt("countDownTime")) : 0;
            countDown();
        }
    }

    private static String toUrl(String filePath) {
        // Also matches https.
        if (filePath.startsWith("http")) {
            return filePath;
        }
        // Temp paths are tested before the general form so they map to the temp directory.
        if (LightResourcePathUtils.isLightResourcePath(filePath, "tmp_")) {
            return "file://" + GmuUtils.getCommonTempFilePath(filePath);
        }
        if (LightResourcePathUtils.isLightResourcePath(filePath)) {
            return "file://" + GmuUtils.getCommonFilePath(filePath);
        }
        return "file://" + filePath;
    }

    private void countDown() {
        // Each call redraws and then schedules the next one a second later, until the count
        // reaches 0.
        mConfirm.setEnabled(mCountDown <= 0);
        mConfirm.setText(mCountDown <= 0 ? "我已阅读" : "我已阅读(" + mCountDown + "s)");
        if (mCountDown > 0) {
            mCountDown--;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countDown();
                }
            }, 1000);
        }
    }

    @Override
    protected void onInitPage() {
        // canGoBack defaults to true; only an explicit false hides back.
        if (mReadParam != null && !mReadParam.optBoolean("canGoBack", true)) {
            getHeader().getBackBtn().setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (mReadParam == null || mReadParam.optBoolean("canGoBack", true)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending countdown ticks from touching the button after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
