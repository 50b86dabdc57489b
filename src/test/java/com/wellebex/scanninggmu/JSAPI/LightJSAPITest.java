package com.wellebex.scanninggmu.JSAPI;

import static com.wellebex.scanninggmu.ScanTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.wellebex.scanninggmu.CameraManager;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.ScanTestSupport;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.scanninggmu.fullscreenmode.view.FullScreenScanActivity;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightJSAPITest {

    private static String decode(String base64Png) throws Exception {
        // The answer is read without line breaks.
        byte[] png = Base64.decode(base64Png, Base64.NO_WRAP);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // the reader wants modules of a few pixels
        Bitmap big = Bitmap.createScaledBitmap(image, image.getWidth() * 5, image.getHeight() * 5, false);
        int[] pixels = new int[big.getWidth() * big.getHeight()];
        big.getPixels(pixels, 0, big.getWidth(), 0, 0, big.getWidth(), big.getHeight());
        // getPixels filled the array row by row with the bitmap width as stride, the layout
        // RGBLuminanceSource reads.
        RGBLuminanceSource source = new RGBLuminanceSource(big.getWidth(), big.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void genAnswersAPngOfTheCodeAndRefusesBadArguments() throws Exception {
        TestPage page = TestPage.open("gmu://web");
        TestPage.Answer answer = page.call("scanning", "gen", "{\"desc\":\"扫码 hello\",\"size\":\"20\"}");
        assertNull(answer.error);
        assertEquals("扫码 hello", decode(answer.json().getString("result")));
        // Without size the page picks one that still decodes.
        assertEquals("扫码 hello", decode(page.call("scanning", "gen", "{\"desc\":\"扫码 hello\"}").json().getString("result")));

        // 10001 means desc is missing. 10002 means a blank desc, size 0 or a size that is not a
        // number.
        assertEquals("10001", page.call("scanning", "gen", "{}").errorNo());
        assertEquals("10002", page.call("scanning", "gen", "{\"desc\":\"  \"}").errorNo());
        assertEquals("10002", page.call("scanning", "gen", "{\"desc\":\"a\",\"size\":\"0\"}").errorNo());
        assertEquals("10002", page.call("scanning", "gen", "{\"desc\":\"a\",\"size\":\"3x\"}").errorNo());
    }

    @Test
    public void scanOpensTheScannerWithItsOptionsAndAnswersTheCode() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // ShadowMediaPlayer needs media info for each source it plays; any source is given 100 ms
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        TestPage page = TestPage.open("gmu://web");
        // A sideLength of 1.5 is refused and starts no scanner.
        assertEquals("10002", page.call("scanning", "scan", "{\"sideLength\":1.5}").errorNo());
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        page.call("scanning", "scan", "{\"title\":\"扫一扫\",\"navigationbarisShow\":true,\"sideLength\":0.5}");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        ScanningGMUActivity scanner = Robolectric.buildActivity(ScanningGMUActivity.class, started).setup().get();
        assertEquals("扫一扫", scanner.getHeader().getTitle());
        assertEquals("相册", scanner.getHeader().getRightBtn1().getText().toString());
        // The camera opens only once the preview surface exists.
        ScanTestSupport.surfaceCreated((SurfaceView) scanner.findViewById(R.id.scanninggmu_preview_view));
        Camera camera = ScanTestSupport.camera(CameraManager.get());
        byte[] code = ScanTestSupport.frame("from the camera");
        // page.last() holds the 10002 answer from the bad sideLength call until a code is read, so
        // frames are sent until an answer without error arrives.
        await(() -> {
            shadowOf(camera).invokePreviewCallback(code);
            return page.last().error == null;
        });
        assertEquals("from the camera", page.last().json().getString("result"));

        page.call("scanning", "scan", "{\"isFullScreen\":true,\"type\":\"barcode\"}");
        started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(FullScreenScanActivity.class.getName(), started.getComponent().getClassName());
        // Full-screen options go as JSON in hl_key_argument, where type becomes scanType.
        assertEquals("barcode", new JSONObject(started.getStringExtra("hl_key_argument")).getString("scanType"));
    }
}
