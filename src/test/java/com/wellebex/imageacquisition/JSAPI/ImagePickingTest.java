package com.wellebex.imageacquisition.JSAPI;

import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.answer;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.decodeBase64;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.decodeResource;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.jpeg;
import static com.wellebex.imageacquisition.JSAPI.ImageTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.webgmu.TestPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** chooseImage, picker and customcamera: the device's camera, gallery and cropper answer the intents the page starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickingTest {

    /**
     * setUp grants all three, so each call goes straight to its intent.
     * refusedPermissionsAnswer10005 denies them again to make the page ask.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;

    private Application app;
    private TestPage page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ, WRITE, CAMERA);
        // Registered before the page opens, so every media store lookup the page makes finds no
        // rows.
        ImageTestSupport.emptyMediaStore();
        page = TestPage.open("gmu://web");
    }

    /**
     * Runs the main looper first because the page starts its intents from posted work. Each call
     * takes the next started intent, so the intents must be taken in the order the page starts
     * them.
     */
    private Intent started(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** The camera or cropper writes its image where the intent says and answers. */
    private void shoot(Intent intent, byte[] image, int result) throws Exception {
        // The page must put EXTRA_OUTPUT on the intent; the camera or cropper only writes there
        // and answers without data.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(image);
        }
        shadowOf(page.activity).receiveResult(intent, result, null);
    }

    /** The gallery answers with the chosen files. */
    private void pick(Intent album, File... files) {
        Intent data = new Intent();
        // One file goes in setData and several go in ClipData. The first file seeds the ClipData,
        // so at least one file must be given.
        if (files.length == 1) {
            data.setData(Uri.fromFile(files[0]));
        } else {
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) {
                clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            }
            data.setClipData(clip);
        }
        shadowOf(page.activity).receiveResult(album, Activity.RESULT_OK, data);
    }

    private File photo(String name, int width, int height) throws Exception {
        return write(new File(app.getExternalCacheDir(), name), jpeg(width, height));
    }

    @Test
    public void chooseImageMenuTakesAPhotoAndAnswersItsBase64() throws Exception {
        page.call("image", "chooseImage", "{\"cropPhoto\":false}");
        // Item 0 of the menu is the camera; the next intent is expected to be
        // ACTION_IMAGE_CAPTURE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        byte[] photo = jpeg(64, 48);
        shoot(started(MediaStore.ACTION_IMAGE_CAPTURE), photo, Activity.RESULT_OK);

        JSONObject result = answer(page).json();
        assertArrayEquals(photo, Base64.decode(result.getString("result"), Base64.DEFAULT));
        // imageSize is the byte length of the photo as written, not its pixel count.
        assertEquals(photo.length, result.getJSONArray("imageSize").getLong(0));
        // the taken photo was only a temporary file
        assertEquals(0, new File(app.getFilesDir(), "camera").list().length);
    }

    @Test
    public void chooseImageTurnsAPhotoThatTheCameraMarkedAsRotated() throws Exception {
        page.call("image", "chooseImage", "{\"cropPhoto\":false}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File photo = photo("rotated.jpg", 64, 48);
        // The orientation tag is written into the file's EXIF and the bytes are sent as taken. A
        // 64x48 photo marked ROTATE_90 must come back 48 wide and 64 high.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shoot(started(MediaStore.ACTION_IMAGE_CAPTURE), Files.readAllBytes(photo.toPath()), Activity.RESULT_OK);

        Bitmap turned = decodeBase64(answer(page).json().getString("result"));
        assertEquals(48, turned.getWidth());
        assertEquals(64, turned.getHeight());
    }

    @Test
    public void chooseImageCropsAnAlbumPhotoToTheAskedAspectAndWidth() throws Exception {
        page.call("image", "chooseImage", "{\"imagePickType\":\"album\",\"aspectXY\":\"4:3\",\"maxWidth\":120}");
        Intent album = started(Intent.ACTION_PICK);
        // The default true makes the check fail if the extra is missing; a pick without maxCount
        // asks for one image.
        assertFalse(album.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        File source = photo("p.jpg", 400, 300);
        pick(album, source);

        Intent crop = started("com.android.camera.action.CROP");
        assertEquals(Uri.fromFile(source), crop.getData());
        // 4:3 at maxWidth 120 gives outputY 120 * 3 / 4 = 90.
        assertEquals("4 3 120 90", crop.getIntExtra("aspectX", 0) + " " + crop.getIntExtra("aspectY", 0) + " "
                + crop.getIntExtra("outputX", 0) + " " + crop.getIntExtra("outputY", 0));
        shoot(crop, jpeg(120, 90), Activity.RESULT_OK);

        Bitmap cropped = decodeBase64(answer(page).json().getString("result"));
        assertEquals(120, cropped.getWidth());
        assertEquals(90, cropped.getHeight());

        // an aspect that is not two whole numbers is left out, and the album still opens
        page.call("image", "chooseImage", "{\"imagePickType\":\"album\",\"aspectXY\":\"16 : 9\"}");
        started(Intent.ACTION_PICK);
    }

    @Test
    public void chooseImageWithAMaxCountAnswersEachPhoto() throws Exception {
        page.call("image", "chooseImage", "{\"imagePickType\":\"album\",\"maxCount\":3,\"cropPhoto\":false}");
        Intent album = started(Intent.ACTION_PICK);
        // The default false makes the check fail if the extra is missing.
        assertTrue(album.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The sizes 30x20 and 20x30 tell the answers apart: the first is 30 wide and the second 30
        // high, so the order is kept.
        pick(album, photo("a.jpg", 30, 20), photo("b.jpg", 20, 30));

        JSONObject result = answer(page).json();
        JSONArray images = result.getJSONArray("imageBase64");
        assertEquals(2, images.length());
        assertEquals(2, result.getJSONArray("imageSize").length());
        assertEquals(30, decodeBase64(images.getString(0)).getWidth());
        assertEquals(30, decodeBase64(images.getString(1)).getHeight());
    }

    @Test
    public void pickerKeepsAtMostCountPhotosAsResources() throws Exception {
        page.call("image", "picker", "{\"count\":2,\"sourceType\":[\"album\"],\"sizeType\":[\"compressed\"]}");
        // With count 2, the first two picks are kept in order and c.jpg is dropped.
        pick(started(Intent.ACTION_PICK), photo("a.jpg", 30, 20), photo("b.jpg", 20, 30), photo("c.jpg", 10, 10));

        JSONObject result = answer(page).json();
        JSONArray paths = result.getJSONArray("resourcePaths");
        assertEquals(2, paths.length());
        assertEquals(30, decodeResource(paths.getString(0)).getWidth());
        assertEquals(30, decodeResource(paths.getString(1)).getHeight());
        // sizes holds the length of each kept file on disk.
        assertEquals(new File(GmuUtils.getCommonFilePath(paths.getString(1))).length(), result.getJSONArray("sizes").getLong(1));
    }

    @Test
    public void pickerKeepsTheOriginalPhotoAndSavesItToTheAlbum() throws Exception {
        // The original size keeps the camera's bytes unchanged. saveToPhotoAlbum also copies them
        // into Pictures, which must then hold exactly that one file.
        page.call("image", "picker", "{\"sourceType\":[\"camera\"],\"sizeType\":[\"original\"],\"saveToPhotoAlbum\":true}");
        byte[] photo = jpeg(64, 48);
        shoot(started(MediaStore.ACTION_IMAGE_CAPTURE), photo, Activity.RESULT_OK);

        String path = answer(page).json().getJSONArray("resourcePaths").getString(0);
        assertArrayEquals(photo, Files.readAllBytes(new File(GmuUtils.getCommonFilePath(path)).toPath()));
        File[] album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, album.length);
        assertArrayEquals(photo, Files.readAllBytes(album[0].toPath()));
    }

    @Test
    public void aCancelledCropKeepsTheOriginalUnlessCropIsForced() throws Exception {
        byte[] photo = jpeg(64, 48);
        page.call("image", "picker", "{\"sourceType\":[\"camera\"],\"sizeType\":[\"original\"],\"editable\":true}");
        shoot(started(MediaStore.ACTION_IMAGE_CAPTURE), photo, Activity.RESULT_OK);
        // The cropper writes nothing and cancels; with editable the page still answers with the
        // photo as taken.
        shoot(started("com.android.camera.action.CROP"), new byte[0], Activity.RESULT_CANCELED);
        TestPage.Answer kept = answer(page);
        assertArrayEquals(photo, Files.readAllBytes(new File(GmuUtils.getCommonFilePath(
                kept.json().getJSONArray("resourcePaths").getString(0))).toPath()));

        // With forceCrop a cancelled crop gives no new answer, so the last answer is still the
        // earlier one.
        page.call("image", "picker", "{\"sourceType\":[\"camera\"],\"forceCrop\":true}");
        shoot(started(MediaStore.ACTION_IMAGE_CAPTURE), photo, Activity.RESULT_OK);
        shoot(started("com.android.camera.action.CROP"), new byte[0], Activity.RESULT_CANCELED);
        assertEquals(kept.callbackId, answer(page).callbackId);
    }

    /**
     * Asserts that the page asked for exactly these permissions in this order, then refuses all of
     * them.
     */
    private void refuse(String... permissions) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        page.activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    @Test
    public void refusedPermissionsAnswer10005() throws Exception {
        // Denied again after setUp granted it, so the page has to ask.
        shadowOf(app).denyPermissions(CAMERA);
        page.call("image", "picker", "{\"sourceType\":[\"camera\"]}");
        refuse(CAMERA);
        TestPage.Answer answer = answer(page);
        assertEquals("10005", answer.errorNo());
        assertEquals("无权限访问:未获取相机权限", answer.error.getString("error_extinfo"));

        // Camera stays denied, but chooseImage with no options asks only for READ and WRITE, in
        // that order.
        shadowOf(app).denyPermissions(READ, WRITE);
        page.call("image", "chooseImage", "{}");
        refuse(READ, WRITE);
        assertEquals("10005", answer(page).errorNo());
    }

    @Test
    public void customcameraChecksItsFrameAndAnswersTheCompressedPhoto() throws Exception {
        // 10001 means cameraBgImage is missing. 10002 means a non-string cameraBgImage,
        // cameraSWRatio 1.5 or cameraAspectRatio 0.
        assertEquals("10001", page.call("image", "customcamera", "{}").errorNo());
        assertEquals("10002", page.call("image", "customcamera", "{\"cameraBgImage\":1}").errorNo());
        assertEquals("10002", page.call("image", "customcamera",
                "{\"cameraBgImage\":\"bg\",\"cameraSWRatio\":1.5,\"cameraAspectRatio\":1}").errorNo());
        assertEquals("10002", page.call("image", "customcamera",
                "{\"cameraBgImage\":\"bg\",\"cameraSWRatio\":0.5,\"cameraAspectRatio\":0}").errorNo());

        page.call("image", "customcamera", "{\"cameraBgImage\":\"bg\",\"cameraSWRatio\":0.5,\"cameraAspectRatio\":1.5}");
        shoot(started(MediaStore.ACTION_IMAGE_CAPTURE), jpeg(64, 48), Activity.RESULT_OK);
        Bitmap taken = decodeResource(answer(page).json().getJSONArray("resourcePaths").getString(0));
        // The 64x48 photo keeps its dimensions in the answered resource.
        assertEquals(64, taken.getWidth());
        assertEquals(48, taken.getHeight());
    }
}
