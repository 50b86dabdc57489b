package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.os.Bundle;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SchemeUtils;

/**
 * 接收应用scheme的无界面Activity：应用已有页面时把地址交给SchemeUtils的监听，否则启动应用
 */
public class SchemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no current page, the scheme intent is not passed on. The app is only launched.
        if (HybridCore.getInstance().getPageManager().getCurrentPage() != null) {
            SchemeUtils.onScheme(getIntent());
        } else {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        // Finishes in both branches, so this activity never shows a screen.
        finish();
    }
}
