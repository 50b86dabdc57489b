package com.wellebex.gmubase.widget.privacy;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellebex.gmubase.widget.PageBaseActivity;

/**
 * privacy gmu的页面：显示隐私协议(config.privacyUrl)，同意返回RESULT_OK，不同意返回PRIVACY_RESULT_EXITAPP
 */
public class PrivacyPageActivity extends PageBaseActivity {

    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        viewGroup.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts in the agreement page reach PrivacyManager as "hsbridge". This needs JavaScript
        // enabled.
        webView.addJavascriptInterface(PrivacyManager.getInstance(), "hsbridge");
        webView.loadUrl(mGmuConfig.getConfig().optString("privacyUrl"));
        // Height 0 with weight 1 lets the web view fill the space above the button row.
        page.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        // Width 0 and weight 1 on both buttons split the row into equal halves, with decline on
        // the left.
        buttons.addView(newButton(context, "不同意", Color.GRAY, PrivacyManager.PRIVACY_RESULT_EXITAPP),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton(context, "同意", Color.parseColor("#2F6FD8"), RESULT_OK),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        page.addView(buttons);
    }

    @Override
    protected void onInitPage() {
        getHeader().setTitle("隐私政策");
    }

    private Button newButton(Context context, String text, int color, final int resultCode) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller learns the choice from this result code. Leaving by Back sets neither
                // code.
                setResult(resultCode);
                finish();
            }
        });
        return button;
    }
}
