/*
 * Bridges JavaScript plugin calls to barcode scanning pages and to QR code image generation. scan
 * turns the caller's JSON into an inputParams object, picks the full-screen or embedded scanning
 * page, registers this object as that page's result listener and opens it through GmuManager. The
 * scanned text comes back through scanResultCallback and sendQRCodeResult. gen encodes text into a
 * PNG QR image and returns it as Base64. Every reply to JavaScript goes through the static
 * mPluginCallback, so setPluginCallback must run before results can be delivered, and the last
 * value set is shared by all instances.
 */
package com.wellebex.scanninggmu.JSAPI;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.scanninggmu.IScanningGMUCallback;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.scanninggmu.fullscreenmode.view.FullScreenScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI implements IScanningGMUCallback {

    /**
     * Sent as the string "true" in every scan request so the opened page can tell it was launched
     * from JavaScript.
     */
    public static String JSON_KEY_START_FROM_JS = "start_from_js";

    /**
     * Static so the static sendQRCodeResult can reach it; a later setPluginCallback on any
     * instance replaces it for all.
     */
    private static IPluginCallback mPluginCallback;
    public void setPluginCallback(IPluginCallback callback){
        mPluginCallback=callback;
    }
    public void scan(JSONObject jsonObject) {

        try {

            JSONObject inputParams = new JSONObject();
            JSONObject navigationBarParams = new JSONObject();
            // Both scanning pages get a hidden navigation bar by default, given as the string
            // "false".
            navigationBarParams.put("show", "false");

            inputParams.put("navigationbar", navigationBarParams);
            inputParams.put(JSON_KEY_START_FROM_JS, "true");

            if (jsonObject != null) {

                boolean isFullScreen = jsonObject.optBoolean("isFullScreen", false);

                if (isFullScreen) {

                    String type = jsonObject.optString("type", "");
                    // equals is case-sensitive, so "QRCode" or a missing type both become
                    // "qrcode"; the full-screen page reads this under "scanType", not "type".
                    if (!TextUtils.isEmpty(type) && (type.equals("qrcode") || type.equals("barcode"))) {
                        inputParams.put("scanType", type);
                    } else {
                        inputParams.put("scanType", "qrcode");
                    }

                    // Registered before the page opens so its result reaches scanResultCallback on
                    // this object.
                    FullScreenScanActivity.setScanningResultCallback(this);

                    boolean cameraPermission = true;
                    PackageManager packageManager = HybridCore.getInstance().getContext().getPackageManager();
                    if (packageManager.checkPermission(Manifest.permission.CAMERA, HybridCore.getInstance().getContext().getPackageName()) ==
                            PackageManager.PERMISSION_GRANTED) {
                        cameraPermission = true;
                    } else {
                        cameraPermission = false;
                    }

                    // Without camera permission, camera and storage permission are requested
                    // together; the page opens only in onSucessed, and onFailed only shows a
                    // toast.
                    if (!cameraPermission) {
                        String[] permissionArray =
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        PermissionsHelper.checkPermission(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                                permissionArray, new PermissionCallBack() {
                                    @Override
                                    public void onSucessed(Bundle bundle) {
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                                                "gmu://fullscreenbarcode", inputParams, null);
                                    }

                                    @Override
                                    public void onFailed(Bundle bundle) {
                                        Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "获取相机权限失败,退出扫码组件!",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    } else {
                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                                "gmu://fullscreenbarcode", inputParams, null);
                    }

                    // Returning here keeps the full-screen path from falling through to the
                    // embedded page below.
                    return;
                }


                inputParams.put("navigationbarisShow", jsonObject.optBoolean("navigationbarisShow", false));

                if (!TextUtils.isEmpty(jsonObject.optString("title", ""))) {
                    inputParams.put("title", jsonObject.optString("title", ""));
                }

                // optDouble without a fallback yields NaN for a missing or non-numeric value, and
                // every comparison with NaN is false, so absent values pass the range check.
                double sideLength = jsonObject.optDouble("sideLength");
                double offsetX = jsonObject.optDouble("offsetX");
                double offsetY = jsonObject.optDouble("offsetY");

                /* 缺省的参数(NaN)不视为非法 */
                boolean inLegal = !(sideLength <= 0 || offsetY < 0 || offsetX < 0 || sideLength > 1 || offsetY > 1 || offsetX > 1);

                // Each value must lie in [0,1], and sideLength must also be above 0: sideLength
                // 0.5 with offsetX 0.2 passes, while sideLength 0 or offsetY 1.2 fails with 10002
                // and the page is not opened.
                if (!inLegal) {

                    mPluginCallback.sendFailInfoJavascript(
                            null,
                            "10002",
                            "参数格式不正确:Invalid parameter"
                    );
                    return;
                }
                // Only real values are forwarded, so for an absent value the page receives no key
                // at all.
                if (!Double.isNaN(sideLength)) {
                    inputParams.put("sideLength", sideLength);
                }
                if (!Double.isNaN(offsetX)) {
                    inputParams.put("offsetX", offsetX);
                }
                if (!Double.isNaN(offsetY)) {
                    inputParams.put("offsetY", offsetY);
                }

                String type = jsonObject.optString("type", "");
                if (!TextUtils.isEmpty(type) && (type.equals("qrcode") || type.equals("barcode"))) {
                    inputParams.put("type", type);
                } else {
                    inputParams.put("type", "qrcode");
                }
            }

            ScanningGMUActivity.setScanningResultCallback(this);

            GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                    "gmu://barcode", inputParams, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void gen(JSONObject jsonObject) {
        /* 默认尺寸 */
        final String PICTURE_SIZE_DEFAULT = "300";

        /*
         * 1.desc为空--> ep = 10002（无效的参数格式）
         * 2."size"为空串或"0"--> ep = 10002（无效的参数格式）；未传size--> 二维码图片默认大小 300
         * 3.size 非整数 --> ep = 10002（无效的参数格式）
         */
        if (jsonObject != null && jsonObject.has("desc")) {
            try {
                String res = "";

                // optString gives "" for a missing key, and trimming makes a whitespace-only desc
                // count as empty.
                String desc = jsonObject.optString("desc").trim();
                String strSize = jsonObject.optString("size").trim();
                if (TextUtils.isEmpty(desc)) {
                    /* 空串 */
                    if(mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(
                                null,
                                "10002",
                                "参数格式不正确:[desc]不能为空或者是空格!"
                        );
                    }
                    return;
                } else { /* 非空串 */
                    int size;
                    /* 出现空串或者"0" */
                    if (TextUtils.isEmpty(strSize) || strSize.equals("0")) {
                        if (jsonObject.has("size")) {
                            if(mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(
                                        null,
                                        "10002",
                                        "参数格式不正确:size须为字符串或整数类型的数字"
                                );
                            }
                            return;
                        } else {
                            strSize = PICTURE_SIZE_DEFAULT;
                        }
                    } else {
                        /* size含非数字字符 */
                        if (!isNumeric(strSize)) {
                            if(mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(
                                        null,
                                        "10002",
                                        "参数格式不正确:size须为字符串或整数类型的数字"
                                );
                            }
                            return;
                        }
                    }

                    // A digit string that overflows int, such as "99999999999", throws here and is
                    // reported as 10004 by the catch below.
                    size = Integer.valueOf(strSize);
                    
                    Map<EncodeHintType, Object> hints = new HashMap<>();
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    BitMatrix matrix = new QRCodeWriter().encode(desc, BarcodeFormat.QR_CODE, size, size, hints);
                    // The size is read back from the matrix because the writer can return a matrix
                    // larger than requested when the code plus its margin does not fit.
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    int[] pixels = new int[width * height];

                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            if (matrix.get(x, y)) {
                                // Pixels are stored row by row, so with width 300 the module at
                                // x=2, y=1 goes to index 302; set modules are opaque black and the
                                // rest opaque white.
                                pixels[y * width + x] = 0xff000000;
                            } else {
                                pixels[y * width + x] = 0xffffffff;
                            }
                        }
                    }

                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    // NO_WRAP keeps the Base64 on one line; the result carries no data-URI prefix.
                    res = new String(Base64.encode(byteArray, Base64.NO_WRAP));

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("result", res);

                    if(mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(jsonObj);
                    }
                }
            } catch (Exception e) {
                /* 内部错误 */
                if(mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(
                            null,
                            "10004",
                            "API内部错误:" + e.getMessage()
                    );
                }
                e.printStackTrace();
            }
        } else {
            /* 缺少必要参数 */
            if(mPluginCallback != null) {
                // A null argument or one without a "desc" key gets 10001, as opposed to 10002 for
                // a desc that is present but empty.
                mPluginCallback.sendFailInfoJavascript(
                        null,
                        "10001",
                        "缺少必要的参数:[desc]"
                );
            }
        }
    }

    /**
     * Does nothing when no plugin callback has been set, so results arriving before
     * setPluginCallback are dropped.
     */
    public static void sendQRCodeResult(String data) {
        if (mPluginCallback == null) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("result", data);

            mPluginCallback.sendSuccessInfoJavascript(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();

            mPluginCallback.sendFailInfoJavascript(
                    null,
                    "10004",
                    "API内部错误:" + e.getMessage()
            );
        }
    }

    @Override
    public void scanResultCallback(String data) {
        sendQRCodeResult(data);
    }

    /*
     * 判断size是否是数字
     * 输入：String size，二维码的尺寸
     * 输出：true:全部为数字字符;false:含非数字字符
     */
    public static boolean isNumeric(String size) {
        // Scans from the last character backwards; an empty string has no characters to test and
        // returns true.
        int len = size.length();
        while (--len >= 0) {
            if (!Character.isDigit(size.charAt(len))) {
                return false;
            }
        }
        return true;
    }
}
