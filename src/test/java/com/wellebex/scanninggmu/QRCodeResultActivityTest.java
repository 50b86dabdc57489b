package com.wellebex.scanninggmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRCodeResultActivityTest {

    /**
     * The trailing "y=" gives a query pair whose value is empty.
     */
    private static final String URL = "http://example.com/a/b?x=1&y=";

    private static QRCodeResultActivity show(String code) {
        return Robolectric.buildActivity(QRCodeResultActivity.class, new Intent().putExtra("scan_bar_code_result", code)).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCodeAndOpensALinkInTheWebGmu() throws Exception {
        QRCodeResultActivity result = show(URL);
        // The scanned text is shown exactly as passed in the extra.
        assertEquals(URL, text(result.getWindow().getDecorView(), R.id.ScanBarCodeShowTV02));

        result.findViewById(R.id.qii_qr_code_open_link).performClick();
        Intent web = shadowOf(result).getNextStartedActivity();
        // A link opens in the web fragment, and the URL is passed as startPage inside the JSON
        // argument extra.
        assertEquals(WebGMUFragment.class.getName(), web.getStringExtra("bundle_key_fragment_class"));
        assertEquals(URL, new JSONObject(web.getStringExtra("hl_key_argument")).getString("startPage"));

        // Text that is not a link hides the open-link button.
        assertEquals(View.GONE, show("plain text").findViewById(R.id.qii_qr_code_open_link).getVisibility());
    }

    @Test
    public void analyseSplitsHostPathAndQueryPairs() {
        QRCodeResultActivity result = show(URL);
        result.findViewById(R.id.analyzeCode).performClick();
        // The analysis appears in a popup window, read from the application's latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("example.com", text(popup, R.id.codeProvider));
        // The path keeps the query string.
        assertEquals("/a/b?x=1&y=", text(popup, R.id.path));
        ViewGroup pairs = popup.findViewById(R.id.extraContainer);
        assertEquals(2, pairs.getChildCount());
        // Key and value are joined: "x" + "1", and "y" + "" for the empty value.
        assertEquals("x1", text(pairs.getChildAt(0), R.id.key) + text(pairs.getChildAt(0), R.id.value));
        assertEquals("y", text(pairs.getChildAt(1), R.id.key) + text(pairs.getChildAt(1), R.id.value));
    }

    @Test
    public void favouriteStoresTheCodeWithItsLabel() {
        QRCodeResultActivity result = show(URL);
        result.findViewById(R.id.qii_qr_code_add_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qii_qr_code_input)).setText("mine");
        dialog.findViewById(R.id.qii_qr_code_save).performClick();
        // The success toast text is matched exactly.
        assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.qii_qr_code_cancel).performClick();

        // getRowId with 0 returns the label stored with the URL.
        assertEquals("mine", ScanningGMUActivity.DBHelper.getInstance(result).getRowId(URL, 0));
        assertEquals("mine", text(result.getWindow().getDecorView(), R.id.qii_qr_code_label));
        // Once the code is saved, the add button stays disabled.
        assertFalse(result.findViewById(R.id.qii_qr_code_add_link).isEnabled());
    }
}
