/*
 * Shows the update prompt as a centred activity styled as a dialog, with a confirm button and an
 * ignore button whose text and visibility depend on the update mode. openDialogPage puts the
 * texts, the mode and the ignore-day count into the intent, and onCreate reads them back. initView
 * takes the two click listeners from the UpdateDialogHelper singleton; the ones set there when it
 * runs are the ones used, and a null listener is skipped. Either button may first store a snooze
 * deadline, then calls its listener and closes the activity. In mode 2 the back key closes the
 * activity without calling either listener; in other modes back does nothing.
 */
package com.wellebex.servicegmu.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.R;

public class UpdateDialogActivity extends AppCompatActivity {
    private String titleText;

    private String message;

    private String positiveBtnText;

    private String negativeBtnText;

    /**
     * From the "mode" extra, -1 when absent. Mode 2 enables the ignore-button text, the day check
     * box and the back key; mode 3 hides the ignore button.
     */
    private int updateMode;

    /**
     * Number of days to stay silent once the check box is ticked; 0 or less hides the check box.
     */
    private int ignoreDay;

    private DialogInterface.OnClickListener mClickListenerPos;

    private DialogInterface.OnClickListener mClickListenerNeg;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        titleText = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        positiveBtnText = intent.getStringExtra("posText");
        negativeBtnText = intent.getStringExtra("negText");
        updateMode = intent.getIntExtra("mode", -1);
        ignoreDay = intent.getIntExtra("ignoreDay", 0);

        setContentView(R.layout.hlsc_normal_dialog);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager manager = window.getWindowManager();
        Display d = manager.getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 90% of the display width, as in the progress dialog: 1080 pixels give 972.
        lp.width = (int) (d.getWidth() * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        initView();
    }

    private void initView() {
        mClickListenerPos = UpdateDialogHelper.getInstance().getmClickListenerPos();
        mClickListenerNeg = UpdateDialogHelper.getInstance().getmClickListenerNeg();

        final TextView doUpdateTv = (TextView) findViewById(R.id.doUpdate);
        doUpdateTv.setEnabled(true);

        TextView msgTv = (TextView) findViewById(R.id.txt_msg);
        TextView titleTv = (TextView) findViewById(R.id.txt_title);
        TextView ignoreUpdateTv = (TextView) findViewById(R.id.ignoreUpdate);
        final CheckBox cb = (CheckBox) findViewById(R.id.cb_isShow);

        doUpdateTv.setText(positiveBtnText);
        msgTv.setText(message);
        titleTv.setText(titleText);

        // The check box appears only in mode 2 with a positive day count. Its label means "don't
        // remind again within N days", e.g. "3天内不再提示" for ignoreDay 3.
        if (2 == updateMode && ignoreDay > 0) {
            cb.setText(ignoreDay + "天内不再提示");
        } else {
            cb.setVisibility(View.GONE);
        }

        // INVISIBLE hides the ignore button but keeps its space in the layout; in modes other than
        // 2 and 3 the button keeps the text from the layout.
        if (3 == updateMode) {
            ignoreUpdateTv.setVisibility(View.INVISIBLE);
        } else if (2 == updateMode) {
            ignoreUpdateTv.setText(negativeBtnText);
        }

        doUpdateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so a second tap cannot call the listener again before the
                // activity closes.
                doUpdateTv.setEnabled(false);
                if (2 == updateMode && ignoreDay > 0) {
                    if (cb.isChecked()) {
                        // Stores the current time plus ignoreDay days in milliseconds. The 24L
                        // makes the product a long, so large day counts cannot overflow int; for
                        // ignoreDay 3 this adds 259,200,000 ms.
                        SharedPreferencesManager.setPreferenceValue("live_notify_time", System.currentTimeMillis() + ignoreDay * 24L * 3600 * 1000);
                    }
                }

                if (mClickListenerPos != null) {
                    // Both buttons pass a null dialog and which = 1, so a listener cannot tell the
                    // buttons apart by its arguments.
                    mClickListenerPos.onClick(null, 1);
                }
                finish();
            }
        });

        ignoreUpdateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (2 == updateMode && ignoreDay > 0) {
                    if (cb.isChecked()) {
                        SharedPreferencesManager.setPreferenceValue("live_notify_time", System.currentTimeMillis() + ignoreDay * 24L * 3600 * 1000);
                    }
                }
                if (mClickListenerNeg != null) {
                    mClickListenerNeg.onClick(null, 1);
                }
                finish();
            }
        });
    }

    public static void openDialogPage(Context from, int updateMode, String title, String message, String posText, String negText, int ignoreDay) {
        Intent intent = new Intent(from, UpdateDialogActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("posText", posText);
        intent.putExtra("negText", negText);
        intent.putExtra("mode", updateMode);
        intent.putExtra("ignoreDay", ignoreDay);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    public static void openDialogPage(Context from, int updateMode, String title, String message, String posText, String negText) {
        // Passes ignoreDay 0, so the check box stays hidden.
        openDialogPage(from,updateMode, title, message, posText, negText, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Only mode 2 can be dismissed with back; no listener runs and no deadline is stored.
        if (updateMode == 2 ) {
            super.onBackPressed();
            finish();
        }
    }
}
