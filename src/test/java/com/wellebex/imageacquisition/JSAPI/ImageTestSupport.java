package com.wellebex.imageacquisition.JSAPI;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.webgmu.TestPage;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Images made by the tests, and the page's answers read back. */
class ImageTestSupport {

    /** The device's media store, holding none of the app's files: deleting by path finds nothing. */
    static void emptyMediaStore() {
        // Every query yields no cursor, every insert yields no uri and every delete or update
        // counts 0.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One flat colour, so tests compare only sizes or the exact bytes of the same array.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so decoded pixels are not compared with the colour.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    static byte[] jpeg(int width, int height) {
        return image(width, height, Color.BLUE, Bitmap.CompressFormat.JPEG);
    }

    static File write(File file, byte[] data) throws IOException {
        // Creates the folders the path needs; the file itself is overwritten if it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Puts an image into the common area and returns its "LightResource://name". */
    static String resource(String name, byte[] data) throws IOException {
        String path = "LightResource://" + name;
        write(new File(GmuUtils.getLightResourceFilePath(path)), data);
        return path;
    }

    static Bitmap decodeResource(String lightResource) {
        // decodeFile returns null for a missing or undecodable file, so callers fail at getWidth.
        return BitmapFactory.decodeFile(GmuUtils.getLightResourceFilePath(lightResource));
    }

    static Bitmap decodeBase64(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** The page's answer to the last call, after the main looper ran. */
    static TestPage.Answer answer(TestPage page) {
        // The page answers from posted work, so the looper runs before the last answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return page.last();
    }
}
