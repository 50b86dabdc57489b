/*
 * Exposes image operations to JavaScript: saving to the gallery, choosing, picking and cropping
 * photos, a custom camera, previewing, reading image info, compressing, and adding text or logo
 * watermarks. Each instance method takes a JSONObject of options and validates it field by field.
 * It checks storage permission on API 23 and above, then either hands the work to helpers such as
 * ImageAcquisition, ImageManager, ImageSaveManager or WaterMarkManager, or reports a numbered
 * failure. The static send* methods are the return path: they turn bitmaps or files into JSON
 * holding base64 data, or stored resource paths with sizes, and send it through the static
 * callback. Because that callback is static, every static send* method replies to whichever
 * callback setPluginCallback stored last.
 */
package com.wellebex.imageacquisition.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.imageacquisition.ImageManager;
import com.wellebex.imageacquisition.ImageSaveManager;
import com.wellebex.imageacquisition.dao.ImageAcquisition;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;
import com.wellebex.imageacquisition.mutilimagechoose.model.ImageBean;
import com.wellebex.imageacquisition.watermark.IWaterMarkCallBack;
import com.wellebex.imageacquisition.watermark.WaterMarkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Light JSAPI class
 */
public class LightJSAPI {
    /**
     * Shared by all instances and by the static send* methods, which have no instance to reach.
     * While it is null, most methods skip the reply and return without telling JS anything.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * Per-instance copy of the same callback, read only by getImageInfo. That call therefore
     * answers on the callback stored on its own instance, even if another instance has since
     * replaced the static field.
     */
    private IPluginCallback mNonstaticPluginCallback;

    /**
     * Must run before any API method, since every reply goes through these fields. Writing the
     * static field redirects the results of all static send* methods, including results for
     * requests started from other instances.
     */
    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
        this.mNonstaticPluginCallback = pluginCallback;
    }

    /**
     * save picture
     */
    public void save(JSONObject option) {
        // A missing image key fails with code 10001. A key that is present but empty or only
        // spaces after trim fails with 10002.
        if(option != null && option.has("image")) {
            final String images = option.optString("image").trim();
            if(TextUtils.isEmpty(images)) {
                // With no callback stored, the blank-value case ends silently.
                if(mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[image]不能为空或空格!");
                }
                return;
            }

            // Below API 23 the check is skipped and the GRANTED default stands, so the save runs
            // straight away.
            int checkPermission = PackageManager.PERMISSION_GRANTED;
            Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                // Asks for both read and write storage. The save runs only in onSucessed, and it
                // reads the current activity again at that moment rather than reusing the one
                // captured above.
                PermissionsHelper.checkPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack(){

                    @Override
                    public void onSucessed(Bundle permissions) {
                        // The static callback is passed on, so ImageSaveManager sends the reply
                        // for this request itself.
                        ImageSaveManager.saveImageToGallery(HybridCore.getInstance().getPageManager().getCurrentActivity(), images, mPluginCallback);

                    }

                    @Override
                    public void onFailed(Bundle permissions) {
                        // Denial is reported as code 10005. No save is attempted.
                        if(mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10005","无权限访问:未获取读写权限！");
                        }
                    }
                });
            } else {
                // Permission is already held, so the save runs at once on the caller's thread.
                ImageSaveManager.saveImageToGallery(HybridCore.getInstance().getPageManager().getCurrentActivity(), images, mPluginCallback);
            }
        }else{
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[image]");
            }
        }
    }

    /**
     * selected pictures
     */
    public void chooseImage(final JSONObject option) {
        // Both branches below build the same ImageAcquisition. They differ only in whether a
        // permission prompt comes first. LOLLIPOP_MR1 is API 22, so this check also applies from
        // API 23 upward.
        int checkPermission = PackageManager.PERMISSION_GRANTED;
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            PermissionsHelper.checkPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle permissions) {
                    // Posted to the main looper, so the picker is set up on the UI thread whatever
                    // thread the permission callback arrives on.
                    Handler pickerHandler = new Handler(Looper.getMainLooper());
                    pickerHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            ImageAcquisition imageAcquisition = new ImageAcquisition(null);
                            // aspectXY is parsed as "X:Y", so "16:9" gives setAspect(16, 9). A
                            // missing colon or a colon at index 0 is ignored. Non-numeric halves
                            // throw NumberFormatException, which is only logged, and the aspect
                            // keeps its default.
                            if (option != null && option.has("aspectXY")) {
                                try {
                                    String aspectXY = option.getString("aspectXY");
                                    int startIndex = aspectXY.indexOf(":");
                                    if (startIndex > 0) {
                                        int aspectX = Integer.parseInt(aspectXY.substring(0, startIndex));
                                        int aspectY = Integer.parseInt(aspectXY.substring(startIndex + 1));
                                        imageAcquisition.setAspect(aspectX, aspectY);
                                    }
                                } catch (JSONException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Local default true matches the case where cropPhoto is absent. It
                            // gates maxWidth below, so maxWidth takes effect unless cropPhoto is
                            // explicitly false.
                            boolean cropPhoto = true;
                            if (option != null && option.has("save")) {
                                try {
                                    imageAcquisition.setSaveImage(option.getBoolean("save"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (option != null && option.has("cropPhoto")) {
                                try {
                                    cropPhoto = option.getBoolean("cropPhoto");
                                    imageAcquisition.setCropPhote(cropPhoto); // true means crop the photo,false means uncrop
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // For example, {cropPhoto:false, maxWidth:800} skips setMaxSideLength,
                            // while {maxWidth:800} alone applies it.
                            if (cropPhoto && option != null && option.has("maxWidth")) {
                                try {
                                    imageAcquisition.setMaxSideLength(option.getInt("maxWidth"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (option != null && option.has("maxCount")) {
                                try {
                                    // A negative count is dropped and the ImageAcquisition default
                                    // is kept. Zero is passed through.
                                    int maxCount = option.getInt("maxCount");
                                    if (maxCount >= 0)
                                        imageAcquisition.setMaxCount(maxCount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // When option exists but has no imagePickType, optString yields an
                            // empty string, not null. Null reaches showPhotoMenu only when option
                            // itself is null.
                            String pickerType = null;
                            if (option != null) {
                                pickerType = option.optString("imagePickType");
                            }
                            // Uses the activity that is current when the runnable runs, not the
                            // one used for the permission check.
                            imageAcquisition.showPhotoMenu(HybridCore.getInstance().getPageManager().getCurrentActivity(), pickerType);
                        }
                    });
                }

                // Denial is reported as code 10005, and no picker is shown.
                @Override
                public void onFailed(Bundle permissions) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10005", "无权限访问:未获取读写权限！");
                    }
                }
            });
        } else {
            // Same configuration as the permission-granted branch above. A change to the parsing
            // in one branch has to be repeated in the other.
            Handler pickerHandler = new Handler(Looper.getMainLooper());
            pickerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // From here on this mirrors the granted branch step by step: aspect parsing,
                    // then save, then cropPhoto, then maxWidth (only while cropping stays on),
                    // then maxCount, then pick type.
                    ImageAcquisition imageAcquisition = new ImageAcquisition(null);
                    if (option != null && option.has("aspectXY")) {
                        try {
                            String aspectXY = option.getString("aspectXY");
                            int startIndex = aspectXY.indexOf(":");
                            if (startIndex > 0) {
                                int aspectX = Integer.parseInt(aspectXY.substring(0, startIndex));
                                int aspectY = Integer.parseInt(aspectXY.substring(startIndex + 1));
                                imageAcquisition.setAspect(aspectX, aspectY);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean cropPhoto = true;
                    if (option != null && option.has("save")) {
                        try {
                            imageAcquisition.setSaveImage(option.getBoolean("save"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (option != null && option.has("cropPhoto")) {
                        try {
                            cropPhoto = option.getBoolean("cropPhoto");
                            imageAcquisition.setCropPhote(cropPhoto); // true means crop the photo, false means uncrop
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (cropPhoto && option != null && option.has("maxWidth")) {
                        try {
                            imageAcquisition.setMaxSideLength(option.getInt("maxWidth"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (option != null && option.has("maxCount")) {
                        try {
                            int maxCount = option.getInt("maxCount");
                            if (maxCount >= 0)
                                imageAcquisition.setMaxCount(maxCount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String pickerType = null;
                    if (option != null) {
                        pickerType = option.optString("imagePickType");
                    }
                    imageAcquisition.showPhotoMenu(HybridCore.getInstance().getPageManager().getCurrentActivity(), pickerType);
                }
            });
        }
    }

    /**
     * image preview
     */
    public void imagePreview(final JSONObject params) {
        // All validation and the preview launch run on the main thread, so failures are also
        // reported from there.
        Handler imageHandler = new Handler(Looper.getMainLooper());
        imageHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts true and is cleared when params is null or images fails the bracket test.
                boolean checkForImages = true;//Check whether the 'images' parameter is legal
                if (params != null) {
                    // images passes when its optString form starts with "[" and ends with "]". A
                    // real JSON array passes because optString returns its JSON text. A plain
                    // string that only looks like "[...]" also passes here, but getJSONArray then
                    // throws and the catch reports code 10004.
                    if(!(params.has("images") && params.optString("images").startsWith("[") && params.optString("images").endsWith("]"))) {
                        checkForImages = false;
                    }
                }else{
                    checkForImages = false;
                }
                if (checkForImages) {
                    // With no callback stored, valid input does nothing at all, not even opening
                    // the preview.
                    if(mPluginCallback != null) {
                        // "images" parameter is legal, and to judge "selectedIndex" parameter
                        try {
                            // An empty array is detected by comparing its JSON text with "[]". It
                            // fails with code 10002.
                            if("[]".equals(params.getJSONArray("images").toString())){
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确：[images不能为空]");
                            }else if(params.has("selectedIndex")) {
                                // isNumeric accepts digits only, so "-1" or "1.5" fall through to
                                // the 10002 message. The regex would also accept an empty string,
                                // so the explicit empty check comes first. A numeric JSON value
                                // passes too, because optString turns 2 into "2".
                                if (!"".equals(params.optString("selectedIndex")) && isNumeric(params.optString("selectedIndex"))) {
                                    // "Selectedindex" parameter value is legal
                                    if((Integer.parseInt(params.optString("selectedIndex")) > (params.getJSONArray("images").length() - 1)) || Integer.parseInt(params.optString("selectedIndex")) < 0) {
                                        // Range check against the last valid index. With three
                                        // images, "3" exceeds 2 and fails here while "2" opens the
                                        // preview. A digit string too long for int makes parseInt
                                        // throw, and the catch reports that as code 10004.
                                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedIndex要在范围内]");
                                    }else {
                                        // The whole params object, including images and
                                        // selectedIndex, is wrapped under imageparams and handed
                                        // to the gallery_priview GMU with the current activity.
                                        JSONObject jb = new JSONObject();
                                        jb.put("imageparams", params);
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://gallery_priview", jb, null);
                                    }
                                }else {
                                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedIndex须为字符串或整数类型的数字,且要从0开始]");
                                }
                            }else {
                                // No selectedIndex is given, so the preview opens with params
                                // unchanged.
                                JSONObject jb = new JSONObject();
                                jb.put("imageparams", params);
                                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://gallery_priview", jb, null);
                            }
                        } catch (Exception e) {
                            // Covers JSON errors, parse overflow and the string-not-array case.
                            // The exception message is appended to the text.
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }

                }else{
                    if(mPluginCallback != null) {
                        // A null params, a missing images key, or a value without brackets all end
                        // here with code 10001.
                        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[images]");
                    }
                }
            }
        });
    }

    // Send the compressed bitmap as base64 to JS
    public static void sendBitmapResult(final Bitmap selectedBitmap, final int maxWidth, final int maxHeight, final boolean returnBase64, final boolean tempBmpFile) {
        // Nothing is encoded or written when no callback is stored.
        if(mPluginCallback == null) {
            return;
        }

        try {
            // Output is always JPEG at quality 70. Resizing happens only when maxWidth > 0, a side
            // exceeds its bound, and the shorter side is over 1080 pixels. Example: 3000x2000 with
            // maxWidth 1080 and maxHeight 1920 resizes to 1620x1080. 1200x900 with the same bounds
            // is only recompressed, because its shorter side is 900.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //进行图片压缩
            if (maxWidth > 0 && (selectedBitmap.getWidth() > maxWidth || selectedBitmap.getHeight() > maxHeight)) {
                // Landscape or square input tests its height, portrait input tests its width. In
                // each case that is the shorter side that must exceed 1080.
                if (selectedBitmap.getWidth() >= selectedBitmap.getHeight() && selectedBitmap.getHeight() > 1080) {
                    getResizeBmp(selectedBitmap, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, 70, baos);
                } else if (selectedBitmap.getWidth() <= selectedBitmap.getHeight() && selectedBitmap.getWidth() > 1080) {
                    getResizeBmp(selectedBitmap, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, 70, baos);
                } else {
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                }
            } else {
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            }
            // Base64.DEFAULT wraps lines, so the text sent to JS contains newlines every 76
            // characters.
            String base64EncodeContent = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            // The base64 text goes to Base64Utils.decodeToFile at a fixed name in the external
            // storage root. The length of that file is what imageSize reports. The same path is
            // reused on every call and by sendMultiSelectedPhotosResult.
            String desc = Environment.getExternalStorageDirectory() + "/temp.fpg";
            Base64Utils.decodeToFile(desc, base64EncodeContent);
            File encodedFile = new File(desc);
            JSONObject result = new JSONObject();
            JSONArray filelength = new JSONArray();
            // A one-element array, the same shape sendMultiSelectedPhotosResult uses for several
            // images.
            filelength.put(encodedFile.length());
            result.put("imageSize", filelength);
            // returnBase64 picks the shape of the reply: an imageBase64 array holding one string,
            // or a plain string under result.
            if(returnBase64) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(base64EncodeContent);
                result.put("imageBase64", jsonArray);
            }else {
                result.put("result", base64EncodeContent);//给base64编码的数据
            }
            // Removes the measuring file before replying. The length was already read above, so
            // the reported size is unaffected.
            if (tempBmpFile) {
                deleteExternImageFile(encodedFile.getCanonicalPath());
            }
            mPluginCallback.sendSuccessInfoJavascript(result);
            baos.close();
        } catch (Exception e) {
            // Any failure, including a null bitmap hitting getWidth or compress, is reported as
            // code 10004 with the exception message.
            mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends data that is already encoded, without touching any file. The imageSize array carries
     * the given filePath string itself rather than a length.
     */
    public static void sendBitmapResult(String filePath, String base64) {
        if(mPluginCallback == null) {
            return;
        }

        try {
            JSONObject result = new JSONObject();

            JSONArray filelength = new JSONArray();
            filelength.put(filePath);
            result.put("imageSize", filelength);

            result.put("result", base64);//给base64编码的数据
            mPluginCallback.sendSuccessInfoJavascript(result);
        } catch (Exception e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for the overload with returnBase64 false, so the data goes under result as a plain
     * string.
     */
    public static void sendBitmapResult(Bitmap selectedBitmap, int maxWidth, int maxHeight, boolean tempBmpFile) {
        sendBitmapResult(selectedBitmap, maxWidth, maxHeight, false, tempBmpFile);
    }

    /**
     * Reads the whole file and sends it base64-encoded under result, with its byte length in a
     * one-element imageSize array. A null callback or a null path returns with no reply. A missing
     * file throws in FileInputStream and is reported as code 10004.
     */
    public static void sendFileResult(String filePath,boolean tempFile) {
        if(mPluginCallback == null) {
            return;
        }
        if(filePath == null)
            return;
        File file;
        FileInputStream fileInputStream;
        int file_len;
        try {
            file = new File(filePath);
            fileInputStream = new FileInputStream(file);
            // The buffer size comes from the file length cast to int, and a single read call fills
            // it.
            file_len = (int) file.length();
            byte[] file_buf = new byte[file_len];
            fileInputStream.read(file_buf);
            fileInputStream.close();
            String base64EncodeContent = new String(Base64.encode(file_buf, Base64.DEFAULT));
            JSONObject result = new JSONObject();
            JSONArray filelength = new JSONArray();
            filelength.put(file.length());
            result.put("imageSize",filelength);
            result.put("result", base64EncodeContent);//给base64编码的数据
            // The length was read above, before deletion, so deleting a temp file here does not
            // change the reported size.
            if(tempFile) {
                deleteExternImageFile(file.getCanonicalPath());
            }
            mPluginCallback.sendSuccessInfoJavascript(result);
        } catch (Exception e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            e.printStackTrace();
        }

    }
    /**
     * Fits the bitmap into maxWidth x maxHeight while keeping its aspect ratio. For landscape
     * input the two bounds are swapped, and the smaller of the two scale factors is used. Example:
     * 4000x3000 with 1080 and 1920 swaps to 1920 x 1080. The scales 0.48 and 0.36 give 0.36, so
     * the result is 1440x1080. The scale is not capped at 1, so bounds larger than both sides
     * enlarge the bitmap. A scale of exactly 1 returns the input unchanged.
     */
    private static Bitmap getResizeBmp(Bitmap bitmapResource, int maxWidth, int maxHeight) {

        if (bitmapResource == null) {
            return bitmapResource;
        }
        int orgWidth = bitmapResource.getWidth();
        int orgHeigh = bitmapResource.getHeight();
        // Only strict landscape swaps. A square bitmap keeps maxWidth for its width.
        if (orgWidth > orgHeigh) {
            int tmp = maxHeight;
            maxHeight = maxWidth;
            maxWidth = tmp;
        }
        float widthScale = maxWidth * 1.0f / (orgWidth * 1.0f);
        float heightScale = maxHeight * 1.0f / (orgHeigh * 1.0f);

        float scale = Math.min(widthScale, heightScale);

        if(scale != 1f){
            int resizeWidth = (int)(orgWidth * scale);
            int resizeHeight = (int)(orgHeigh * scale);

            // Truncation can give 0 for a very thin image, and createScaledBitmap rejects
            // non-positive sizes, so each side is kept at 1 or more.
            if(resizeWidth <= 0)
                resizeWidth = 1;
            if(resizeHeight <= 0)
                resizeHeight = 1;

            return Bitmap.createScaledBitmap(bitmapResource, resizeWidth, resizeHeight, true);
        }

        return bitmapResource;
    }

    /**
     *  Send all picture data to JS
     */
    public static void sendMultiSelectedPhotosResult(final ArrayList<ImageBean> imageList,int maxWidth,int maxHeight) {
        // Encodes every bitmap in list order with the same resize rule as sendBitmapResult, so
        // imageSize[i] and imageBase64[i] describe the same image. An empty list sends two empty
        // arrays. A null bitmap ends the method at once, sending no reply and leaving the list as
        // it is.
        try {
            JSONObject result = new JSONObject();
            JSONObject filelength = new JSONObject();
            JSONArray jsonStrArr = new JSONArray();
            JSONArray filelengthArr = new JSONArray();
            for (int i = 0; i < imageList.size(); i++) {
                Bitmap selectedBitmap = imageList.get(i).getBitmap();
                if(selectedBitmap==null){
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                //compress of picture
                if (maxWidth > 0 && (selectedBitmap.getWidth() > maxWidth || selectedBitmap.getHeight() > maxHeight)) {
                    if (selectedBitmap.getWidth() >= selectedBitmap.getHeight() && selectedBitmap.getHeight() > 1080) {
                        // selectedBitmap is reassigned, so the recycle below frees the scaled copy
                        // that was encoded rather than the one in the ImageBean.
                        selectedBitmap = getResizeBmp(selectedBitmap, maxWidth, maxHeight);
                        selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    } else if (selectedBitmap.getWidth() <= selectedBitmap.getHeight() && selectedBitmap.getWidth() > 1080) {
                        selectedBitmap = getResizeBmp(selectedBitmap, maxWidth, maxHeight);
                        selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    } else {
                        selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    }
                } else {
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                }
                // Same base64 flags as the single-image path, so each entry also contains line
                // breaks.
                String base64EncodeContent = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                //write to a temp file to measure the encoded size
                String desc = Environment.getExternalStorageDirectory() + "/temp.fpg";
                // Same shared path as sendBitmapResult. It is overwritten for each image, and only
                // its length is kept.
                Base64Utils.decodeToFile(desc, base64EncodeContent);
                File encodedFile = new File(desc);
                filelengthArr.put(encodedFile.length());
                jsonStrArr.put(base64EncodeContent);
                // When no resize happened, this recycles the bitmap held by the ImageBean itself,
                // so that bitmap must not be used after this method.
                selectedBitmap.recycle();
            }
            result.put("imageSize", filelengthArr);
            result.put("imageBase64", jsonStrArr);
            // The list is cleared only after a successful send. With no callback, the encoding
            // work is done and then dropped, and the list stays filled.
            if(mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(result);
                imageList.clear();
            }
        } catch (Exception e) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            }

            // Cleared on failure even when no callback could be told, so callers cannot retry with
            // the same list.
            imageList.clear();
            e.printStackTrace();
        }
    }

    /**
     * Matches zero or more ASCII digits. The empty string returns true, while signs, spaces and
     * decimal points return false. A new Pattern is compiled on every call.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();

    }

    public void customcamera(final JSONObject params) {
        // Check whether external storage permissions are granted
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        // With no current activity the call returns without any reply.
        if (activity == null) {
            return;
        }
        // Only write storage is tested. The prompt below still asks for read and write together.
        int checkExterStoragePermssion = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkExterStoragePermssion = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkExterStoragePermssion != PackageManager.PERMISSION_GRANTED) {
            PermissionsHelper.checkPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle permissions) {
                    requestCustomCamera(params);
                }

                // Denial sends nothing, so JS gets no callback on this path.
                @Override
                public void onFailed(Bundle permissions) {
                }
            });
        } else {
            requestCustomCamera(params);
        }
    }

    /**
     * Runs on the main thread. Any exception inside, including JSONException from get, lands in
     * the catch and is reported as code 10004.
     */
    private void requestCustomCamera(JSONObject params) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (params != null) {
                        HashMap<String, Double> customCameraParams = new HashMap<>();
                        String cameraBgImage = "";
                        // cameraBgImage is required and must be a JSON string. An empty string is
                        // accepted as it is. A missing key fails with code 10001, a wrong type
                        // with 10002.
                        if(params.has("cameraBgImage")){
                            Object bgImagePathObj = params.get("cameraBgImage");
                            if(bgImagePathObj instanceof String){
                                cameraBgImage = params.getString("cameraBgImage");
                            }else{
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:","cameraBgImage必须为String");
                                return;
                            }
                        }else{
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:","cameraBgImage必须非空");
                            }
                            return;
                        }

                        // Defaults apply unless both cameraSWRatio and cameraAspectRatio are
                        // present. Each value is then used only if it is a Number, so a
                        // non-numeric value quietly keeps its default. Example:
                        // {cameraSWRatio:0.5} alone keeps 0.8 and 1.0.
                        double swRation = 0.8;
                        double aspectRatio = 1.0;
                        if(params.has("cameraSWRatio") && params.has("cameraAspectRatio")){
                            Object swRationObj = params.get("cameraSWRatio");
                            if(swRationObj instanceof Number){
                                swRation = params.getDouble("cameraSWRatio");
                            }
                            Object aspectRatioObj = params.get("cameraAspectRatio");
                            if(aspectRatioObj instanceof Number){
                                aspectRatio = params.getDouble("cameraAspectRatio");
                            }
                        }
                        // cameraSWRatio must lie strictly between 0 and 1, so 0 and 1.0 fail while
                        // 0.99 passes.
                        if(!(0 < swRation && swRation < 1)) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:","cameraSWRatio要在(0,1)之内");
                            }
                            return;
                        }
                        // The keys swRation and aspectRatio in this map are what setCameraParam
                        // receives, along with the background image path.
                        customCameraParams.put("swRation", swRation);

                        // Any positive aspect ratio is accepted, and there is no upper limit.
                        if(!(0 < aspectRatio)) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:","cameraAspectRatio必须大于0");
                            }
                            return;
                        }
                        customCameraParams.put("aspectRatio", aspectRatio);

                        // Cropping is turned off, only the compressed size type is requested, and
                        // only the camera source is offered, so no album choice is presented.
                        ImageAcquisition imageAcquisition = new ImageAcquisition(null);
                        imageAcquisition.setCropPhote(false);
                        imageAcquisition.setCameraParam(true,customCameraParams,cameraBgImage);
                        ArrayList<String> sizeTypes = new ArrayList<String>();
                        sizeTypes.add("compressed");
                        imageAcquisition.setSizeTypeList(sizeTypes);//压缩默认最大宽度1080像素，jpeg，质量为70
                        ArrayList<String> sourceTypes = new ArrayList<String>();
                        sourceTypes.add("camera");
                        imageAcquisition.showPickPhotoMenu(HybridCore.getInstance().getPageManager().getCurrentActivity(), sourceTypes);
                    } else {
                        // A null params object fails with code 10001.
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[count]");
                        }
                    }
                } catch (Exception err) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + err.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Copies the file into the common store with GmuUtils.saveToCommonFileData. It then replies
     * with the returned resource path and the length of the stored copy, each as a one-element
     * array. A null callback or null path returns with no reply.
     */
    public static void sendPickerFileResult(String filePath, boolean tempFile) {
        if(mPluginCallback == null) {
            return;
        }
        if(filePath == null)
            return;
        try {
            JSONObject result = new JSONObject();
            JSONArray resourcePaths = new JSONArray();
            JSONArray sizesArray = new JSONArray();
            String resPath = GmuUtils.saveToCommonFileData(filePath, "image");
            // Deletion comes after saving, so the source is still there while it is copied.
            if (tempFile) {
                deleteExternImageFile(filePath);
            }

            resourcePaths.put(resPath);//图片的资源路径
            // The size is measured on the stored copy found through getCommonFilePath, not on the
            // deleted source.
            String path = GmuUtils.getCommonFilePath(resPath);
            File file = new File(path);
            sizesArray.put(file.length());
            result.put("resourcePaths",resourcePaths);
            result.put("sizes", sizesArray);
            mPluginCallback.sendSuccessInfoJavascript(result);
        } catch (Exception e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * src must be present, not JSON null, a String, and non-blank after trim.
     * ImageUtils.getImageInfo receives the untrimmed value. Replies, including the success and
     * failure relayed from ImageInfoCallback, go through the instance callback.
     */
    public void getImageInfo(JSONObject parameter) {
        if(parameter != null && parameter.has("src") && parameter.opt("src") != JSONObject.NULL){
            Object src = parameter.opt("src");
            // A number or object under src fails with code 10002. A missing or null src fails with
            // 10001.
            if(src instanceof String && parameter.optString("src").trim().length() > 0) {
                ImageUtils.getImageInfo(parameter.optString("src"), new ImageUtils.ImageInfoCallback() {
                    @Override
                    public void onSuccess(JSONObject resultData) {
                        if(mNonstaticPluginCallback != null) {
                            mNonstaticPluginCallback.sendSuccessInfoJavascript(resultData);
                        }
                    }

                    @Override
                    public void onFailed(String errCode, String errMessage) {
                        if(mNonstaticPluginCallback != null) {
                            // The error code and message from ImageUtils are passed on unchanged.
                            mNonstaticPluginCallback.sendFailInfoJavascript(null, errCode, errMessage);
                        }
                    }
                });
            }else{
                if(mNonstaticPluginCallback != null) {
                    mNonstaticPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[src]");
                }
            }
        }else{
            if(mNonstaticPluginCallback != null) {
                mNonstaticPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[src]");
            }
        }
    }

    /**
     * Re-encodes the camera bitmap with the shared resize rule at JPEG quality 70. It hands the
     * bytes to saveToCommonFileData together with filePath, then replies with the resource path
     * and the stored file's length. The file at filePath is deleted afterwards when tempBmpFile is
     * set.
     */
    public static void sendCameraPhotoResult(Bitmap selectedBitmap, int maxWidth, int maxHeight, String filePath, boolean tempBmpFile) {
        if(mPluginCallback == null) {
            return;
        }
        try {
            // Same rule as sendBitmapResult: resize only when a bound is exceeded and the shorter
            // side is over 1080.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //进行图片压缩
            if (maxWidth > 0 && (selectedBitmap.getWidth() > maxWidth || selectedBitmap.getHeight() > maxHeight)) {
                if (selectedBitmap.getWidth() >= selectedBitmap.getHeight() && selectedBitmap.getHeight() > 1080) {
                    getResizeBmp(selectedBitmap, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, 70, baos);
                } else if (selectedBitmap.getWidth() <= selectedBitmap.getHeight() && selectedBitmap.getWidth() > 1080) {
                    getResizeBmp(selectedBitmap, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, 70, baos);
                } else {
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                }
            } else {
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            }
            // The compressed bytes are passed to saveToCommonFileData as a stream, alongside the
            // original filePath.
            ByteArrayInputStream bais= new ByteArrayInputStream(baos.toByteArray());

            JSONObject result = new JSONObject();
            JSONArray resourcePaths = new JSONArray();
            JSONArray sizesArray = new JSONArray();
            String resPath = GmuUtils.saveToCommonFileData(filePath, "image", bais);
            // Deleting after the save keeps filePath readable while saveToCommonFileData runs.
            if (tempBmpFile) {
                deleteExternImageFile(filePath);
            }

            resourcePaths.put(resPath);//图片的资源路径
            String path = GmuUtils.getCommonFilePath(resPath);
            File file = new File(path);
            sizesArray.put(file.length());
            result.put("resourcePaths",resourcePaths);
            result.put("sizes", sizesArray);
            mPluginCallback.sendSuccessInfoJavascript(result);
            baos.close();
        } catch (Exception e) {
            // A null bitmap, a failed save or a JSON error are all reported as code 10004.
            mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            e.printStackTrace();
        }
    }

    // 删除图片文件及其媒体库记录
    private static void deleteExternImageFile(String picAbPath) {
        // A missing file is ignored. First the MediaStore row whose _data column equals the path
        // is deleted. Only when no row matched does the method delete the file itself, falling
        // back to deleteOnExit if that also fails.
        File thisFile = new File(picAbPath);
        if(thisFile.exists()) {
            int deleteResult = HybridCore.getInstance().getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{picAbPath});
            if(deleteResult <= 0) {
                if(!thisFile.delete()) {
                    thisFile.deleteOnExit();
                }
            }
        }
    }

    /**
     *  Send all picture parsing data to JS
     */
    public static void sendPickPhotoResult(final ArrayList<ImageBean> imageList, int maxWidth, int maxHeight, boolean isRaw) {
        // isRaw chooses between sending the picked files as they are (after fixing rotation) and
        // re-encoding them. Either way each image is stored through saveToCommonFileData and
        // reported, in list order, by resource path and stored length.
        try {
            JSONObject result = new JSONObject();
            JSONArray resourcePaths = new JSONArray();
            JSONArray sizesArray = new JSONArray();

            if(isRaw){
                for (int i = 0; i < imageList.size(); i++) {
                    // ImageBean paths are URI strings. getRealPathFromUri turns each one into a
                    // filesystem path for the rotation, decode and save calls.
                    String path = ImageBean.getRealPathFromUri(HybridCore.getInstance().getContext(), Uri.parse(imageList.get(i).getPath()));
                    // A non-zero degree from getBitmapDegree causes the file to be decoded,
                    // rotated and overwritten in place as JPEG quality 100 before it is stored. If
                    // rotateBitmapByDegree returns null, the file is left as it is.
                    int degree = ImageAcquisition.getBitmapDegree(path);
                    if(degree!=0) {
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        Bitmap rotateBmp = ImageAcquisition.rotateBitmapByDegree(bmp, degree);
                        if (rotateBmp != null) {
                            // Closed in finally so the file handle is released even when compress
                            // throws.
                            FileOutputStream fis = new FileOutputStream(path);
                            try {
                                rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, fis);
                            } finally {
                                fis.close();
                            }
                        }
                    }
                    String resPath = GmuUtils.saveToCommonFileData(path, "image");
                    resourcePaths.put(resPath);
                    String filePath = GmuUtils.getCommonFilePath(resPath);
                    File file = new File(filePath);
                    sizesArray.put(file.length());

                }
                // In the raw branch these keys are set even for an empty list, which then sends
                // two empty arrays.
                result.put("resourcePaths",resourcePaths);
                result.put("sizes", sizesArray);
            }else {

                // inJustDecodeBounds reads only the image header to fill outMimeType, without
                // allocating pixels. The same options object is reused for every item.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                for (int i = 0; i < imageList.size(); i++) {
                    String path = ImageBean.getRealPathFromUri(HybridCore.getInstance().getContext(), Uri.parse(imageList.get(i).getPath()));
                    BitmapFactory.decodeFile(path,options);
                    // Drops the six-character "image/" prefix, so "image/jpeg" becomes "jpeg" and
                    // "image/gif" becomes "gif". If outMimeType is null, substring throws and the
                    // catch reports code 10004.
                    String suffix = options.outMimeType.substring(6);

                    ByteArrayInputStream bais;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // An empty suffix skips the image entirely, so the reply arrays can be shorter
                    // than imageList.
                    if(!TextUtils.isEmpty(suffix)){
                        // GIFs are copied through untouched. Every other type is rebuilt from the
                        // ImageBean bitmap as JPEG quality 70, with the shared resize rule.
                        if(!"gif".equals(suffix)) {
                            Bitmap selectedBitmap = imageList.get(i).getBitmap();
                            // A null bitmap returns at once, with no reply and the list not
                            // cleared.
                            if (selectedBitmap == null) {
                                return;
                            }

                            //compress of picture
                            if (maxWidth > 0 && (selectedBitmap.getWidth() > maxWidth || selectedBitmap.getHeight() > maxHeight)) {
                                // The bitmap is not recycled here, unlike in
                                // sendMultiSelectedPhotosResult, so the ImageBean bitmaps stay
                                // usable after this loop.
                                if (selectedBitmap.getWidth() >= selectedBitmap.getHeight() && selectedBitmap.getHeight() > 1080) {
                                    getResizeBmp(selectedBitmap, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, 70, baos);
                                } else if (selectedBitmap.getWidth() <= selectedBitmap.getHeight() && selectedBitmap.getWidth() > 1080) {
                                    getResizeBmp(selectedBitmap, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, 70, baos);
                                } else {
                                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                                }
                            } else {
                                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                            }
                            bais= new ByteArrayInputStream(baos.toByteArray());
                            String resPath = GmuUtils.saveToCommonFileData(path, "image", bais);
                            resourcePaths.put(resPath);
                            String filePath = GmuUtils.getCommonFilePath(resPath);
                            File file = new File(filePath);
                            sizesArray.put(file.length());
                        }else {
                            String resPath = GmuUtils.saveToCommonFileData(path, "image");
                            resourcePaths.put(resPath);
                            String filePath = GmuUtils.getCommonFilePath(resPath);
                            File file = new File(filePath);
                            sizesArray.put(file.length());
                        }

                        // Put again on each pass with the same array objects, so the last put
                        // carries every entry. With an empty list the non-raw result has no keys
                        // at all.
                        result.put("resourcePaths",resourcePaths);
                        result.put("sizes", sizesArray);
                    }
                }
            }

            // The list is cleared only after a reply is actually sent.
            if(mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(result);
                imageList.clear();
            }
        } catch (Exception e) {
            if(mPluginCallback != null) {
                // Any exception, including a failed header decode, a rotation write or a save, is
                // reported as code 10004, and the list is cleared as well.
                mPluginCallback.sendFailInfoJavascript(null, "10004","API内部错误:"+e.getMessage());
            }
            imageList.clear();
            e.printStackTrace();
        }
    }

    /**
     * return no permissions
     * @param permission
     */
    public static void sendPermissionDenied(String permission) {
        // The permission name is appended directly to the message, with no separator.
        if(mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10005","无权限访问" +
                    permission);
        }

    }
    // api 图片拾取
    public void picker(final JSONObject params){
        // Check whether external storage permissions are granted
        int checkExterStoragePermssion = PackageManager.PERMISSION_GRANTED;
        // Same API 23 storage check as chooseImage. The two branches below configure the picker
        // the same way, so an edit to one has to be copied into the other.
        Activity mActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkExterStoragePermssion = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(checkExterStoragePermssion != PackageManager.PERMISSION_GRANTED ) {
            PermissionsHelper.checkPermission(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle permissions) {
                    // Posted to the main looper so ImageAcquisition is built and shown on the UI
                    // thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if( params != null ){
                                    ImageAcquisition imageAcquisition = new ImageAcquisition(null);

                                    // count is read only when it is a Number, and then clamped: 12
                                    // or 0 become 9, and 3.7 is truncated to 3 by optInt. A string
                                    // count keeps 9.
                                    int tmpCount = 9;    //count max is 9
                                    if(params.has("count") && params.get("count") instanceof Number) {
                                        tmpCount = params.optInt("count", 9);
                                        if(tmpCount > 9 || tmpCount <= 0) {
                                            tmpCount = 9;
                                        }
                                    }
                                    // The baseline is no cropping with a square aspect. The
                                    // optional keys below override it.
                                    imageAcquisition.setCropPhote(false);
                                    imageAcquisition.setAspect(1, 1);

                                    // cropperAspectXY "4:3" gives setAspect(4, 3). A leading colon
                                    // or no colon leaves 1:1. A non-numeric part throws into the
                                    // outer catch, which only logs, so JS gets no reply.
                                    if (params.has("cropperAspectXY")) {
                                        String aspectXY = params.optString("cropperAspectXY");
                                        int startIndex = aspectXY.indexOf(":");
                                        if (startIndex > 0) {
                                            int aspectX = Integer.parseInt(aspectXY.substring(0, startIndex));
                                            int aspectY = Integer.parseInt(aspectXY.substring(startIndex + 1));
                                            imageAcquisition.setAspect(aspectX, aspectY);
                                        }
                                    }
                                    if(params.has("editable")){
                                        // editable decides cropping. A non-boolean value falls
                                        // back to false through optBoolean.
                                        imageAcquisition.setCropPhote(params.optBoolean("editable",false));  // true means crop the photo，false means uncrop
                                    }
                                    // forceCrop is forwarded only when true. False or a
                                    // non-boolean leaves the ImageAcquisition default untouched.
                                    if(params.has("forceCrop")){
                                        boolean forceCropPhoto = params.optBoolean("forceCrop", false);
                                        if(forceCropPhoto){
                                            imageAcquisition.setForceCropPhoto(forceCropPhoto);  // true means crop the photo，false means uncrop
                                        }
                                    }
                                    // Defaults to both sizes. A sizeType that is present but not
                                    // an array falls back to both, and the elements of an array
                                    // are read as strings.
                                    String sizeType[] = {"original", "compressed"};  //default is both original and compressed
                                    if(params.has("sizeType")) {
                                        JSONArray tempSizeType = params.optJSONArray("sizeType");
                                        if(tempSizeType != null) {
                                            sizeType = new String[tempSizeType.length()];
                                            try {
                                                for(int j = 0; j < tempSizeType.length(); j++) {
                                                    sizeType[j] = tempSizeType.getString(j);
                                                }
                                            } catch(JSONException e) {
                                                e.printStackTrace();
                                                sizeType = new String[]{"original", "compressed"};
                                            }
                                        }else {
                                            sizeType = new String[]{"original", "compressed"};
                                        }
                                    }

                                    // Same handling for sourceType, defaulting to camera and
                                    // album.
                                    String sourceTypes[] = {"camera", "album"};
                                    if(params.has("sourceType")) {
                                        JSONArray tempSourceType = params.optJSONArray("sourceType");
                                        if(tempSourceType != null) {
                                            sourceTypes = new String[tempSourceType.length()];
                                            try {
                                                for(int k = 0; k < tempSourceType.length(); k++) {
                                                    sourceTypes[k] = tempSourceType.getString(k);
                                                }
                                            } catch(JSONException e) {
                                                e.printStackTrace();
                                                sourceTypes = new String[]{"camera", "album"};
                                            }

                                        }else {
                                            sourceTypes = new String[]{"camera", "album"};
                                        }
                                    }

                                    ArrayList<String> sourceTypeList = new ArrayList<>(Arrays.asList(sourceTypes)); // use Arrays util class to build arraylist
                                    ArrayList<String> sizeTypeList  = new ArrayList<>(Arrays.asList(sizeType));
                                    // Only a list with neither known value is reset. ["thumb"]
                                    // becomes both defaults, while ["compressed","thumb"] is
                                    // passed on unchanged.
                                    if(!(sizeTypeList.contains("original") ||sizeTypeList.contains("compressed"))){//error case , js set both keys incorrect
                                        sizeTypeList.clear();
                                        // default set the two keys
                                        sizeTypeList.add("original");
                                        sizeTypeList.add("compressed");
                                    }
                                    // ["file"] becomes camera and album. An empty array also
                                    // resets, because it contains neither value.
                                    if(!(sourceTypeList.contains("camera") ||sourceTypeList.contains("album"))){
                                        sourceTypeList.clear();
                                        // default set the two keys
                                        sourceTypeList.add("camera");
                                        sourceTypeList.add("album");
                                    }
                                    // saveToPhotoAlbum counts only when it is a real boolean. The
                                    // string "true" is ignored and the value stays false.
                                    boolean isSavedPhotoAlbum = false;
                                    // The saveToPhotoAlbum parameter handles
                                    if(params.has("saveToPhotoAlbum")) {
                                        Object tempSavePhotoAlbum = params.opt("saveToPhotoAlbum");
                                        if(tempSavePhotoAlbum instanceof Boolean) {
                                            isSavedPhotoAlbum = params.optBoolean("saveToPhotoAlbum");
                                        }
                                    }
                                    // All settings are applied before showPickPhotoMenu, which
                                    // receives the current activity and the final source list.
                                    imageAcquisition.setMaxCount(tmpCount);
                                    imageAcquisition.setSizeTypeList(sizeTypeList);
                                    imageAcquisition.setSaveImage(isSavedPhotoAlbum);
                                    imageAcquisition.showPickPhotoMenu(HybridCore.getInstance().getPageManager().getCurrentActivity(), sourceTypeList);
                                }else{
                                    if(mPluginCallback != null) {
                                        // A null params object fails with code 10001.
                                        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[count]");
                                    }
                                }
                            }catch (Exception err){
                                // Exceptions here are only logged, so a failure in this block
                                // leaves the JS call without any reply.
                                err.printStackTrace();
                            }}
                    });
                }

                @Override
                public void onFailed(Bundle arg0) {
                    // Denial is reported as code 10005.
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10005","无权限访问:未获取读写权限！");
                    }
                }

            });
        }else {
            // Permission is already held, so the identical configuration is posted to the main
            // thread straight away.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        if( params != null ){
                            ImageAcquisition imageAcquisition = new ImageAcquisition(null);

                            int tmpCount = 9;    //count max is 9
                            // Clamped to 1..9 exactly as in the granted branch above.
                            if(params.has("count") && params.get("count") instanceof Number) {
                                tmpCount = params.optInt("count", 9);
                                if(tmpCount > 9 || tmpCount <= 0) {
                                    tmpCount = 9;
                                }
                            }
                            imageAcquisition.setCropPhote(false);
                            imageAcquisition.setAspect(1, 1);

                            if (params.has("cropperAspectXY")) {
                                String aspectXY = params.optString("cropperAspectXY");
                                int startIndex = aspectXY.indexOf(":");
                                if (startIndex > 0) {
                                    int aspectX = Integer.parseInt(aspectXY.substring(0, startIndex));
                                    int aspectY = Integer.parseInt(aspectXY.substring(startIndex + 1));
                                    imageAcquisition.setAspect(aspectX, aspectY);
                                }
                            }
                            if(params.has("editable")){
                                imageAcquisition.setCropPhote(params.optBoolean("editable",false));  //true means crop the photo，false means uncrop
                            }
                            if(params.has("forceCrop")){
                                boolean forceCropPhoto = params.optBoolean("forceCrop", false);
                                if(forceCropPhoto){
                                    imageAcquisition.setForceCropPhoto(forceCropPhoto);  //true means crop the photo，false means uncrop
                                }
                            }
                            String sizeType[] = {"original", "compressed"};  //default is both original and compressed
                            if(params.has("sizeType")) {
                                JSONArray tempSizeType = params.optJSONArray("sizeType");
                                if(tempSizeType != null) {
                                    sizeType = new String[tempSizeType.length()];
                                    try {
                                        for(int j = 0; j < tempSizeType.length(); j++) {
                                            sizeType[j] = tempSizeType.getString(j);
                                        }
                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                        sizeType = new String[]{"original", "compressed"};
                                    }
                                }else {
                                    sizeType = new String[]{"original", "compressed"};
                                }
                            }

                            String sourceTypes[] = {"camera", "album"};
                            if(params.has("sourceType")) {
                                JSONArray tempSourceType = params.optJSONArray("sourceType");
                                if(tempSourceType != null) {
                                    sourceTypes = new String[tempSourceType.length()];
                                    try {
                                        for(int k = 0; k < tempSourceType.length(); k++) {
                                            sourceTypes[k] = tempSourceType.getString(k);
                                        }
                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                        sourceTypes = new String[]{"camera", "album"};
                                    }
                                }else {
                                    sourceTypes = new String[]{"camera", "album"};
                                }
                            }

                            ArrayList<String> sourceTypeList = new ArrayList<>(Arrays.asList(sourceTypes)); // use Arrays util class to build arraylist
                            ArrayList<String> sizeTypeList  = new ArrayList<>(Arrays.asList(sizeType));
                            // Same reset rules as above. A list is replaced with the defaults only
                            // when it contains neither known value.
                            if(!(sizeTypeList.contains("original") ||sizeTypeList.contains("compressed"))){//error case , js set both keys incorrect
                                sizeTypeList.clear();
                                // default set the two keys
                                sizeTypeList.add("original");
                                sizeTypeList.add("compressed");
                            }
                            if(!(sourceTypeList.contains("camera") ||sourceTypeList.contains("album"))){
                                sourceTypeList.clear();
                                // default set the two keys
                                sourceTypeList.add("camera");
                                sourceTypeList.add("album");
                            }

                            boolean isSavedPhotoAlbum = false;
                            // The saveToPhotoAlbum parameter handles
                            if(params.has("saveToPhotoAlbum")) {
                                Object tempSavePhotoAlbum = params.opt("saveToPhotoAlbum");
                                if(tempSavePhotoAlbum instanceof Boolean) {
                                    isSavedPhotoAlbum = params.optBoolean("saveToPhotoAlbum");
                                }

                            }
                            imageAcquisition.setMaxCount(tmpCount);
                            imageAcquisition.setSizeTypeList(sizeTypeList);
                            imageAcquisition.setSaveImage(isSavedPhotoAlbum);
                            imageAcquisition.showPickPhotoMenu(HybridCore.getInstance().getPageManager().getCurrentActivity(), sourceTypeList);
                        }else{
                            if(mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[count]");
                            }
                        }
                    }catch (Exception err){
                        err.printStackTrace();
                    }
                }
            });
        }
    }

    // api 压缩图片
    public void compress(JSONObject param) {
        // src must be present and not JSON null (code 10001), then a String (10002), then
        // non-blank after trim (10002).
        if (param == null || !param.has("src") || param.opt("src") == JSONObject.NULL) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[src]");
            }
            return;
        }
        Object srcObj = param.opt("src");
        if(!(srcObj instanceof String)){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[src]");
            }
            return;
        }

        String src = srcObj.toString().trim();
        if( src.length() == 0 ){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[src]为空");
            }
            return;
        }

        // Rejects any src beginning with "http" and any path containing "..". Only local sources
        // continue.
        if( src.startsWith("http") || src.contains("..")){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[src]不支持网络图片");
            }
            return;
        }

        // A src that is not a LightResource path needs a bundleurl. The final path is bundleurl
        // followed by src, with no separator added.
        if(!LightResourcePathUtils.isLightResourcePath(src)){
            if(!param.has("bundleurl")){
                if(mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[src]");
                }
                return;
            }else{
                String bundleurl = JSONUtil.optString(param, "bundleurl");
                // A bundleurl starting with http is refused with code 10004.
                if(bundleurl.startsWith("http")){
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "参数格式不正确:[src]不支持网络图片");
                        return;
                    }
                }
                src = bundleurl + src;
            }
        }

        final String filePath = src;
        // quality parameter processing
        Integer quality = JSONUtil.optInteger(param, "quality", 80);
        // Quality comes from JSONUtil.optInteger with default 80. Any value outside 0..100 is
        // reset to 80, so 120 becomes 80 while 0 is kept.
        if(quality < 0 || quality > 100) {
            quality = 80;
        }

        //Width and height
        int compressedWidth = JSONUtil.optInteger(param, "compressedWidth", -1);
        // -1 marks a dimension as not given. Zero and negatives are treated the same way below.
        int compressedHeight = JSONUtil.optInteger(param, "compressedHeight", -1);

        final String finalFilePath = filePath;
        //judge file is exist
        int[] imgSize = ImageManager.getSizeByLightRes(finalFilePath);
        // getSizeByLightRes returns the width at index 0 and the height at index 1. A zero in
        // either is taken to mean the image was not found, and the call ends with code 10004.
        if ((imgSize[0] == 0 || imgSize[1] == 0) && mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未找到图片");
            return;
        }

        // With neither size given, both are scaled by resolution. With one side given, the other
        // follows the image's own ratio: width 800 on a 4000x3000 image gives height 600. When
        // both are given they are used as they are, even if that distorts the ratio.
        if(compressedWidth <= 0 && compressedHeight <= 0) {//if scaled not exist
            //resolution
            Double resolution = JSONUtil.optDouble(param, "resolution",
                    1.0d);//1:original size  a:a scale to original
            // resolution defaults to 1. Values outside (0, 1] are reset to 1, so 4000x3000 at 0.5
            // gives 2000x1500, and 2.0 keeps the original size.
            if(resolution <= 0 || resolution > 1) {
                resolution = 1.0d;
            }
            compressedWidth = (int) (imgSize[0] * resolution);//original  * scale
            compressedHeight = (int) (imgSize[1] * resolution);//original  * scale
        }else if(compressedWidth > 0 && compressedHeight <= 0) {
            // proportional height
            compressedHeight = (int) (compressedWidth * (imgSize[1] * 1.0) / (imgSize[0] * 1.0));
        }else if(compressedHeight > 0 && compressedWidth <= 0){
            //proportional width
            compressedWidth = (int) (compressedHeight * (imgSize[0] * 1.0) / (imgSize[1] * 1.0));
        }

        // Only write permission is requested here. The sizes were already worked out above and are
        // copied into finals for use inside the callback.
        int checkWriteExterStoragePermssion = PackageManager.PERMISSION_GRANTED;
        Activity mActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            checkWriteExterStoragePermssion = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if( checkWriteExterStoragePermssion != PackageManager.PERMISSION_GRANTED ) {
            final int finalQuality = quality;
            final int finalCompressedWidth = compressedWidth;
            final int finalCompressedHeight = compressedHeight;
            PermissionsHelper
                    .checkPermission(
                            mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new PermissionCallBack() {
                                @Override
                                public void onSucessed(Bundle permissions) {
                                    // Runs with the values computed before the prompt, so they are
                                    // not recalculated after permission is granted.
                                    compressBySize(finalFilePath, finalQuality, finalCompressedWidth, finalCompressedHeight);
                                }

                                @Override
                                public void onFailed(Bundle permissions) {
                                    if(mPluginCallback != null) {
                                        // Denial is reported as code 10005, and nothing is
                                        // compressed.
                                        mPluginCallback.sendFailInfoJavascript(null, "10005","无权限访问:未获取读写权限！");
                                    }

                                }
                            });
        } else {
            compressBySize(filePath, quality, compressedWidth, compressedHeight);
        }
    }

    private void compressBySize(String filePath, int quality, int compressedWidth, int compressedHeight) {
        ImageManager.ImageResult ir = ImageManager.compressAndSave(filePath, quality,
                compressedWidth, compressedHeight, Arrays.asList(2, 1, 3));
        File resultFile = null;
        if ("0000".equals(ir.getResultCode())) {
            resultFile = (File) ir.getResultData();
        } else if ("C0001".equals(ir.getResultCode())) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:不支持的图片类型");
            }

        } else if ("0100".equals(ir.getResultCode())) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未找到图片");
            }

        } else {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }

        }
        // resultFile is set only on "0000", so each failure branch above is the only reply for its
        // case.
        if(null != resultFile){
            if(mPluginCallback != null) {
                JSONObject resultArgs = new JSONObject();
                try {
                    resultArgs.put("tempFilePath", "LightResource://" + resultFile.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mPluginCallback.sendSuccessInfoJavascript(resultArgs);
            }

        }
    }


    public void watermarkText(JSONObject jbParams){

        if(jbParams == null){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数");
            }
            return;
        }

        if (!jbParams.has("sourcePath")) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[sourcePath]");
            }
            return;
        }

        Object sourcePathObj = jbParams.opt("sourcePath");
        if ( sourcePathObj == null || sourcePathObj == JSONObject.NULL) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[sourcePath]");
            }
            return;
        }else{
            if(!(sourcePathObj instanceof String)){//不是字符串
                if(mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[sourcePath]");
                }
                return;
            }else{//是字符串
                String p =  jbParams.optString("sourcePath").trim();
                if(TextUtils.isEmpty(p)){
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[sourcePath]不能为空");
                    }
                    return;
                }

                if(!p.startsWith("LightResource://")){
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[sourcePath]");
                    }
                    return;
                }
            }
        }

        if (!jbParams.has("text")) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[text]");
            }
            return;
        }

        Object textObj = jbParams.opt("text");
        if ( textObj == null || textObj == JSONObject.NULL) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[text]");
            }
            return;
        }

        if(!(textObj instanceof String)){//不是字符串
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[text]");
            }
            return;
        }

        // Both text and sourcePath are passed on trimmed, so leading and trailing spaces never
        // reach the watermark.
        String text = jbParams.optString("text").trim();
        if(TextUtils.isEmpty(text)){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[text]不能为空");
            }
            return;
        }

        String sourcePath = jbParams.optString("sourcePath").trim();

        int fillType = 0;
        // fillType and direction are forwarded without any range check once they are numbers.
        if(jbParams.opt("fillType") instanceof Number){
            fillType = jbParams.optInt("fillType");
        }

        //cycle angle
        int fillAngle = 0;
        // A fillAngle outside -360..360 resets to 0: 400 becomes 0, while -90 is kept. Fractional
        // values are truncated by optInt.
        Object fillAngleObj = jbParams.opt("fillAngle");
        if(fillAngleObj instanceof Number){
            fillAngle = jbParams.optInt("fillAngle");

            if(fillAngle > 360 || fillAngle < -360){
                fillAngle = 0;
            }
        }

        //cycle direction
        int direction = 0;
        Object directionObj = jbParams.opt("direction");
        if(directionObj instanceof Number){
            direction = jbParams.optInt("direction");
        }

        Object sizeObj = jbParams.opt("textSize");
        int textSize = 18;
        // textSize must be positive. 0 or -5 become 18, and a non-number keeps 18.
        if(sizeObj instanceof Number){
            textSize =  jbParams.optInt("textSize");

            if(textSize <= 0){
               textSize =  18;
            }
        }

        String textColor = "#FFFFFF";
        Object textColorObj = jbParams.opt("textColor");
        if(textColorObj instanceof String){
            textColor = jbParams.optString("textColor");

            // Only the exact form #RRGGBB is accepted, in either letter case. "#FFF" or
            // "#FF000080" fall back to white.
            if(!Pattern.matches("^(#[0-9a-fA-F]{6}){1}$",textColor)){
                textColor = "#FFFFFF";
            }
        }

        float alpha = 1.0F;
        Object alphaObj = jbParams.opt("alpha");
        if(alphaObj instanceof Number){
            // Going through String.valueOf turns any JSON number into a float. 1.5 or -0.2 reset
            // to 1.0, while 0.5 is kept.
            alpha = Float.valueOf(String.valueOf(alphaObj));

            if(alpha < 0.0F || alpha > 1.0F){
                alpha = 1.0F;
            }
        }

        // The result comes back through IWaterMarkCallBack. Failures use the two-argument
        // sendFailInfoJavascript, carrying the manager's own code and message rather than the
        // 1000x codes used by the checks above.
        WaterMarkManager.getInstance()
                .build(WaterMarkManager.WATERMARK_TEXT)
                .setText(text)
                .setFillType(fillType)
                .setFillAngle(fillAngle)
                .setAlpha(alpha)
                .setDirection(direction)
                .setTextSize(textSize)
                .setTextColor(textColor)
                .generateWaterMark(sourcePath, new IWaterMarkCallBack() {
                    @Override
                    public void fail(String errorCode, String errorInfo) {
                        if(mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(errorCode,errorInfo);
                        }
                    }

                    @Override
                    public void success(String tempFilePath) {
                        // On success, the tempFilePath given by the manager is returned unchanged.
                        if(mPluginCallback != null) {
                            JSONObject resultArgs = new JSONObject();
                            try {
                                resultArgs.put("tempFilePath", tempFilePath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mPluginCallback.sendSuccessInfoJavascript(resultArgs);
                        }
                    }
                });
    }

    /**
     * Validates sourcePath in the same order and with the same codes as watermarkText, then
     * requires image to be present, not null, a String, and non-blank after trim.
     */
    public void watermarkLogo(JSONObject jbParams){
        if(jbParams == null){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数");
            }
            return;
        }

        if (!jbParams.has("sourcePath")) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[sourcePath]");
            }
            return;
        }

        Object sourcePathObj = jbParams.opt("sourcePath");
        if ( sourcePathObj == null || sourcePathObj == JSONObject.NULL) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[sourcePath]");
            }
            return;
        }else{
            if(!(sourcePathObj instanceof String)){//不是字符串
                if(mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[sourcePath]");
                }
                return;
            }else{//是字符串
                String p =  jbParams.optString("sourcePath").trim();
                if(TextUtils.isEmpty(p)){
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[sourcePath]不能为空");
                    }
                    return;
                }

                if(!p.startsWith("LightResource://")){
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[sourcePath]");
                    }
                    return;
                }
            }
        }

        if (!jbParams.has("image")) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[image]");
            }
            return;
        }

        Object imageObj = jbParams.opt("image");
        if ( imageObj == null || imageObj == JSONObject.NULL) {
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[image]");
            }
            return;
        }

        if(!(imageObj instanceof String)){//不是字符串
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[image]");
            }
            return;
        }

        String image = jbParams.optString("image").trim();
        if(TextUtils.isEmpty(image)){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[image]不能为空");
            }
            return;
        }

        if(!(image.startsWith("LightResource://") || image.startsWith("http") || image.startsWith("base64://"))){
            if(mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[image]");
            }
            return;
        }

        String sourcePath = jbParams.optString("sourcePath").trim();

        // Same defaults and ranges for fillType, fillAngle, direction and alpha as in
        // watermarkText. There is no text size or colour.
        int fillType = 0;
        if(jbParams.opt("fillType") instanceof Number){
            fillType = jbParams.optInt("fillType");
        }

        int fillAngle = 0;
        Object fillAngleObj = jbParams.opt("fillAngle");
        if(fillAngleObj instanceof Number){
            fillAngle = jbParams.optInt("fillAngle");

            if(fillAngle > 360 || fillAngle < -360){
                fillAngle = 0;
            }
        }

        int direction = 0;
        Object directionObj = jbParams.opt("direction");
        if(directionObj instanceof Number){
            direction = jbParams.optInt("direction");
        }

        float alpha = 1.0F;
        Object alphaObj = jbParams.opt("alpha");
        if(alphaObj instanceof Number){
            alpha = Float.valueOf(String.valueOf(alphaObj));

            if(alpha < 0.0F || alpha > 1.0F){
                alpha = 1.0F;
            }
        }

        // Built with WATERMARK_LOG and the logo source in place of text. Replies are relayed just
        // as in watermarkText.
        WaterMarkManager.getInstance()
                .build(WaterMarkManager.WATERMARK_LOG)
                .setImage(image)
                .setFillType(fillType)
                .setFillAngle(fillAngle)
                .setAlpha(alpha)
                .setDirection(direction)
                .generateWaterMark(sourcePath, new IWaterMarkCallBack() {
                    @Override
                    public void fail(String errorCode, String errorInfo) {
                        if(mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(errorCode,errorInfo);
                        }
                    }

                    @Override
                    public void success(String tempFilePath) {
                        if(mPluginCallback != null) {
                            JSONObject resultArgs = new JSONObject();
                            try {
                                resultArgs.put("tempFilePath", tempFilePath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mPluginCallback.sendSuccessInfoJavascript(resultArgs);
                        }
                    }
                });
    }
}
