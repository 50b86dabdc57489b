package com.wellebex.imageacquisition.JSAPI;

import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.decodeResource;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.image;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.jpeg;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.ImageView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.imageacquisition.GalleryPreviewActivity;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;
import com.wellebex.stubserver.GatewayStandIn;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** save, imagePreview, getImageInfo, compress and the watermarks, on images the test makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilesTest {

    private TestPage page;

    @Before
    public void setUp() {
        // save writes to the public pictures directory, so the storage permissions are granted up
        // front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = TestPage.open("gmu://web");
    }

    private JSONObject ok(String action, String args) {
        TestPage.Answer answer = page.call("image", action, args);
        assertNull(answer.error);
        return answer.json();
    }

    private String error(String action, String args) {
        return page.call("image", action, args).errorNo();
    }

    /**
     * NO_WRAP keeps the base64 on one line, so it fits in a JSON string without escaped newlines.
     */
    private static String png(int width, int height, int color) {
        return Base64.encodeToString(image(width, height, color, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
    }

    /** Whether some pixel in [x0,x1)x[y0,y1) is clearly red rather than white. */
    private static boolean red(Bitmap bitmap, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Red above 200 with green below 100 separates drawn red from white (green 255)
                // and tolerates smoothing at the edges.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void saveStoresBase64OrALightResourceInTheGallery() throws Exception {
        byte[] data = image(8, 8, Color.RED, Bitmap.CompressFormat.PNG);
        ok("save", "{\"image\":\"data:image/png;base64," + png(8, 8, Color.RED) + "\"}");
        byte[] photo = jpeg(16, 8);
        ok("save", "{\"image\":\"" + resource("p.jpg", photo) + "\"}");

        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The two saves give exactly two files, one .png and one .jpg.
        assertEquals(2, album.list().length);
        // The saved bytes equal the input byte for byte; save stores rather than re-encodes.
        assertArrayEquals(data, Files.readAllBytes(album.listFiles((dir, name) -> name.endsWith(".png"))[0].toPath()));
        assertArrayEquals(photo, Files.readAllBytes(album.listFiles((dir, name) -> name.endsWith(".jpg"))[0].toPath()));

        // A missing image gives 10001, a blank one 10002, and a resource that does not exist
        // 10004.
        assertEquals("10001", error("save", "{}"));
        assertEquals("10002", error("save", "{\"image\":\" \"}"));
        assertEquals("10004", error("save", "{\"image\":\"LightResource://none.jpg\"}"));
    }

    @Test
    public void imagePreviewOpensTheGalleryAtTheSelectedImage() throws Exception {
        String a = resource("a.png", image(10, 10, Color.RED, Bitmap.CompressFormat.PNG));
        String b = resource("b.png", image(10, 10, Color.GREEN, Bitmap.CompressFormat.PNG));
        // selectedIndex counts from 0, so index 1 of 3 images shows the title "2/3".
        page.call("image", "imagePreview", "{\"images\":[\"" + a + "\",\"" + b + "\",\"" + a + "\"],\"selectedIndex\":1}");

        GalleryPreviewActivity gallery = Robolectric.buildActivity(GalleryPreviewActivity.class,
                shadowOf(page.activity).getNextStartedActivity()).setup().get();
        assertEquals("2/3", gallery.getHeader().getTitle());
        ViewPager pager = (ViewPager) gallery.getmLayout().getContent().getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(((ImageView) pager.getChildAt(1)).getDrawable());

        assertEquals("10001", error("imagePreview", "{}"));
        assertEquals("10002", error("imagePreview", "{\"images\":[]}"));
        // Index 1 is out of range for a single image, and "x" is not a number; both give 10002.
        assertEquals("10002", error("imagePreview", "{\"images\":[\"" + a + "\"],\"selectedIndex\":1}"));
        assertEquals("10002", error("imagePreview", "{\"images\":[\"" + a + "\"],\"selectedIndex\":\"x\"}"));
    }

    @Test
    public void getImageInfoAnswersSizeAndType() throws Exception {
        JSONObject info = ok("getImageInfo", "{\"src\":\"" + resource("i.png", image(30, 20, Color.RED, Bitmap.CompressFormat.PNG)) + "\"}");
        assertEquals(30, info.getInt("width"));
        assertEquals(20, info.getInt("height"));
        assertEquals("png", info.getString("type"));

        assertEquals("10001", error("getImageInfo", "{}"));
        assertEquals("10002", error("getImageInfo", "{\"src\":1}"));
        assertEquals("10004", error("getImageInfo", "{\"src\":\"LightResource://none.png\"}"));
    }

    @Test
    public void compressWritesASmallerImageAtTheAskedQualityAndSize() throws Exception {
        String photo = resource("c.jpg", jpeg(400, 300));
        String small = ok("compress", "{\"src\":\"" + photo + "\",\"quality\":10,\"compressedWidth\":100}").getString("tempFilePath");
        Bitmap bitmap = decodeResource(small);
        assertEquals(100, bitmap.getWidth());
        // Width 100 for a 400x300 source keeps the 4:3 ratio: 300 * 100 / 400 = 75.
        assertEquals(75, bitmap.getHeight());
        File smallFile = new File(GmuUtils.getLightResourceFilePath(small));
        // The output keeps the source format: the JPEG source gives type 2, and the PNG source
        // below gives 1.
        assertEquals(2, ImageUtils.getImageType(smallFile));
        String better = ok("compress", "{\"src\":\"" + photo + "\",\"quality\":95,\"compressedWidth\":100}").getString("tempFilePath");
        // At the same width, quality 10 must give a smaller file than quality 95.
        assertTrue(smallFile.length() < new File(GmuUtils.getLightResourceFilePath(better)).length());

        String half = ok("compress", "{\"src\":\"" + resource("c.png", image(200, 100, Color.RED, Bitmap.CompressFormat.PNG))
                + "\",\"resolution\":0.5}").getString("tempFilePath");
        // Resolution 0.5 halves both sides: a 200x100 source becomes 100x50.
        assertEquals(50, decodeResource(half).getHeight());
        assertEquals(1, ImageUtils.getImageType(new File(GmuUtils.getLightResourceFilePath(half))));

        assertEquals("10001", error("compress", "{}"));
        // A network URL and a bare file name both count as a bad src.
        assertEquals("10002", error("compress", "{\"src\":\"http://host/a.png\"}"));
        assertEquals("10002", error("compress", "{\"src\":\"a.png\"}"));
        assertEquals("10004", error("compress", "{\"src\":\"LightResource://none.png\"}"));
    }

    @Test
    public void watermarkTextDrawsTheTextWhereAsked() throws Exception {
        String source = resource("w.png", image(300, 200, Color.WHITE, Bitmap.CompressFormat.PNG));
        String marked = ok("watermarkText", "{\"sourcePath\":\"" + source + "\",\"text\":\"WM\",\"textColor\":\"#FF0000\","
                + "\"textSize\":40,\"direction\":1}").getString("tempFilePath");
        // Results are written as new tmp_ light resources; the source image stays as it was.
        assertTrue(marked.startsWith("LightResource://tmp_"));
        Bitmap bitmap = decodeResource(marked);
        assertEquals(300, bitmap.getWidth());
        // Direction 1 puts the text in the top-left quarter: red appears in (0..150, 0..100) and
        // none in the bottom-right quarter.
        assertTrue(red(bitmap, 0, 0, 150, 100));
        assertFalse(red(bitmap, 150, 100, 300, 200));

        Bitmap filled = decodeResource(ok("watermarkText", "{\"sourcePath\":\"" + source + "\",\"text\":\"WM\","
                + "\"textColor\":\"#FF0000\",\"fillType\":1,\"fillAngle\":30}").getString("tempFilePath"));
        // fillType 1 tiles the text at the given angle, so it reaches the lower half too.
        assertTrue(red(filled, 0, 100, 300, 200));

        assertEquals("10001", error("watermarkText", "{\"sourcePath\":\"" + source + "\"}"));
        assertEquals("10002", error("watermarkText", "{\"sourcePath\":\"w.png\",\"text\":\"WM\"}"));
        assertEquals("10004", error("watermarkText", "{\"sourcePath\":\"LightResource://none.png\",\"text\":\"WM\"}"));
    }

    @Test
    public void watermarkLogoDrawsTheLogoFromBase64AResourceOrTheNetwork() throws Exception {
        String source = resource("l.png", image(300, 200, Color.WHITE, Bitmap.CompressFormat.PNG));
        Bitmap corner = decodeResource(ok("watermarkLogo", "{\"sourcePath\":\"" + source + "\",\"image\":\"base64://"
                + png(20, 20, Color.RED) + "\",\"direction\":4,\"alpha\":0.5}").getString("tempFilePath"));
        // Direction 4 puts the logo in the bottom-right corner; alpha 0.5 over white keeps red at
        // 255 and takes green to 255 * 0.5 = 127.5, about 128.
        int blended = corner.getPixel(250, 150);
        assertEquals(255, Color.red(blended));
        assertEquals(128, Color.green(blended), 2);
        // The top-left corner stays untouched white.
        assertEquals(Color.WHITE, corner.getPixel(10, 10));

        String logo = resource("logo.png", image(20, 20, Color.RED, Bitmap.CompressFormat.PNG));
        Bitmap centred = decodeResource(ok("watermarkLogo", "{\"sourcePath\":\"" + source + "\",\"image\":\"" + logo
                + "\",\"fillType\":2}").getString("tempFilePath"));
        // fillType 2 centres the logo, and (150, 100) is the centre of 300x200.
        assertEquals(Color.RED, centred.getPixel(150, 100));

        GatewayStandIn server = GatewayStandIn.start();
        try {
            server.serve("/logo.png", 200, image(20, 20, Color.RED, Bitmap.CompressFormat.PNG));
            Bitmap fetched = decodeResource(ok("watermarkLogo", "{\"sourcePath\":\"" + source + "\",\"image\":\""
                    + server.url() + "/logo.png\",\"fillType\":2}").getString("tempFilePath"));
            assertEquals(Color.RED, fetched.getPixel(150, 100));
        } finally {
            server.stop();
        }

        assertEquals("10001", error("watermarkLogo", "{\"sourcePath\":\"" + source + "\"}"));
        // An ftp URL is not an accepted logo source and gives 10002.
        assertEquals("10002", error("watermarkLogo", "{\"sourcePath\":\"" + source + "\",\"image\":\"ftp://x\"}"));
        assertEquals("10004", error("watermarkLogo", "{\"sourcePath\":\"" + source + "\",\"image\":\"LightResource://none.png\"}"));
    }
}
