package com.wellebex.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.wellebex.webgmu.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrayJSAPITest {

    @Test
    public void openGraysTheScreenForLaterPagesAndCloseUndoesIt() {
        TestPage page = TestPage.open("gmu://web");
        View screen = page.activity.getWindow().getDecorView();
        assertNull(page.call("gray", "open", "{}").error);
        // open puts the decor view on a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, screen.getLayerType());

        TestPage later = TestPage.open("gmu://web");
        // Pages opened after open are grayed too.
        assertEquals(View.LAYER_TYPE_HARDWARE, later.activity.getWindow().getDecorView().getLayerType());

        assertNull(later.call("gray", "close", "{}").error);
        // close, even when called from another page, undoes it for that page and for pages opened
        // later.
        assertEquals(View.LAYER_TYPE_NONE, later.activity.getWindow().getDecorView().getLayerType());
        assertEquals(View.LAYER_TYPE_NONE, TestPage.open("gmu://web").activity.getWindow().getDecorView().getLayerType());
    }
}
