/*
 * Holds one shared set of scanner options as a JSON object and launches the scanner screen with
 * it. Each setter validates or normalizes its value and writes it into inputParams under a fixed
 * key; startScan then opens either the full-screen route or the standard barcode route, chosen by
 * isFullScreen. setScanningResultCallback registers the callback statically on whichever scan
 * activity matches the same flag, so setFullScreen must be called before both it and startScan.
 * Because the instance is a singleton and keys are never removed, options set for one scan carry
 * over to every later scan.
 */
package com.wellebex.scanninggmu.fullscreenmode;

import android.app.Activity;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.scanninggmu.IScanningGMUCallback;
import com.wellebex.scanninggmu.JSAPI.LightJSAPI;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.scanninggmu.fullscreenmode.view.FullScreenScanActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HLFullScreenScanningViewController
{
    private final String TYPE_QR = "qrcode";
    private final String TYPE_BAR = "barcode";
    /**
     * Read at call time by startScan and setScanningResultCallback, so changing it afterwards does
     * not move an already registered callback.
     */
    private boolean isFullScreen = false;
    private  String scanTypeStr = TYPE_QR;
    /**
     * Options accumulate here across calls; a later put with the same key overwrites the earlier
     * value.
     */
    private JSONObject inputParams = new JSONObject();
    private static HLFullScreenScanningViewController hlFullScreenScanningViewController;

    public enum ScanType{
        scanQR,scanBAR
    }

    private HLFullScreenScanningViewController()
    {
    }

    /**
     * Created on the first call and reused afterwards, so every caller shares the same options and
     * mode.
     */
    public static HLFullScreenScanningViewController getInstance()
    {
        if(hlFullScreenScanningViewController == null)
        {
            hlFullScreenScanningViewController = new HLFullScreenScanningViewController();
        }
        return hlFullScreenScanningViewController;
    }

    /**
     * 设置是否是全屏取景框
     * @param fullScreen 是否是全屏取景框，默认为非全屏取景框，即传入值为false
     */
    public void setFullScreen(boolean fullScreen) {isFullScreen = fullScreen;}

    /**
     * 设置有效扫码区域边长的百分比
     * @param sideLength 传入0-1的float值，超出范围时使用0.75
     */
    public void setSideLength(float sideLength)
    {
        try
        {

            // The negated form also sends NaN to the default, since every comparison with NaN is
            // false; 0 gives 0.75, 1.2 gives 0.75, while 0.6 is kept.
            if(!(sideLength > 0 && sideLength <= 1.0f))
            {
                sideLength  = 0.75f;
            }
            inputParams.put("sideLength" , sideLength);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置有效扫码区域x轴距离左边界的位置，从中间到左边界移动取范围0-0.5,从中间到右边界移动取范围0.5-1
     * @param offsetX 传入0-1的float值，超出范围时使用0.5
     */
    public void setOffsetX(float offsetX)
    {
        try
        {

            // Unlike sideLength, both ends are accepted: 0 and 1 are kept, while -0.1 or NaN
            // becomes 0.5.
            if(!(offsetX >= 0 && offsetX <= 1.0f))
            {
                offsetX  = 0.5f;
            }
            inputParams.put("offsetX" , offsetX);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置有效扫码区域y轴距离上边界的位置，从中间到上边界移动取范围0-0.5,从中间到下边界移动取范围0.5-1
     * @param offsetY 传入0-1的float值，超出范围时使用0.5
     */
    public void setOffsetY(float offsetY)
    {
        try
        {

            if(!(offsetY >= 0 && offsetY <= 1.0f))
            {
                offsetY  = 0.5f;
            }
            inputParams.put("offsetY" , offsetY);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置导航栏是否显示
     * @param isShow 是否显示导航栏
     */
    public void setNavigationbarisShow(boolean isShow)
    {
        try
        {
            inputParams.put("navigationbarisShow" , isShow);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 启动扫码界面
     *
     * @param activity activity对象
     */
    public void startScan(Activity activity)
    {
        if (isFullScreen)
        {
            GmuManager.getInstance().openGmu(activity, "gmu://fullscreenbarcode", inputParams, null);
        }
        else
        {
            // The standard route always gets navigationbar {"show":"false"} and the start-from-JS
            // flag, both as strings; they replace any earlier values and stay in inputParams, so a
            // later full-screen start also carries them.
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("show", "false");
                inputParams.put("navigationbar", obj);
                inputParams.put(LightJSAPI.JSON_KEY_START_FROM_JS,"true");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            GmuManager.getInstance().openGmu(activity, "gmu://barcode", inputParams, null);
        }
    }

    /**
     * 设置扫描的类型，即扫码类型
     *
     * @param type 类型
     */
    public void setScanType(ScanType type)
    {
        // Resetting to QR first means any value other than scanBAR, including null, is stored as
        // "qrcode".
        scanTypeStr = TYPE_QR;
        if (type == ScanType.scanBAR)
        {
            scanTypeStr = TYPE_BAR;
        }
        try
        {
            inputParams.put("scanType", scanTypeStr);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置二维码识别提示信息
     *
     * @param scanTip 传入新的字符串
     */
    public void setScanTip(String scanTip)
    {
        try
        {
            // With org.json, putting a null value removes the key, so passing null clears an
            // earlier tip.
            inputParams.put("scanTip", scanTip);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 是否显示手电按钮
     *
     * @param isShowTorch 是否显示
     */
    public void setShowTorch(boolean isShowTorch)
    {
        try
        {
            inputParams.put("isShowTorch", isShowTorch);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 手电打开时提示文字
     *
     * @param torchOpenTips 提示文字
     */
    public void setTorchOpenTips(String torchOpenTips)
    {
        try
        {
            inputParams.put("torchOpenTips", torchOpenTips);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 手电关闭时提示文字
     *
     * @param torchCloseTips 提示文字
     */
    public void setTorchCloseTips(String torchCloseTips)
    {
        try
        {
            inputParams.put("torchCloseTips", torchCloseTips);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 是否显示相册识别按钮
     *
     * @param isShowPhotoButton 是否显示
     */
    public void setShowPhotoButton(boolean isShowPhotoButton)
    {
        try
        {
            inputParams.put("isShowPhotoButton", isShowPhotoButton);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置多码标签图片
     *
     * @param mutliCodeTagImage 图片资源
     */
    public void setMutliCodeTagImage(int mutliCodeTagImage)
    {
        try
        {
            // The image is passed as an int resource id, not as a drawable.
            inputParams.put("mutliCodeTagImage", mutliCodeTagImage);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置一维码标签图片
     *
     * @param singleCodeTagImage 图片资源
     */
    public void setSingleCodeTagImage(int singleCodeTagImage)
    {
        try
        {
            inputParams.put("singleCodeTagImage", singleCodeTagImage);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置识别到多个码时的提示语
     *
     * @param mutliCodeTips 提示语内容
     */
    public void setMutliCodeTips(String mutliCodeTips)
    {
        try
        {
            inputParams.put("mutliCodeTips", mutliCodeTips);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置扫码回调，全屏与非全屏模式分别交给对应的扫码界面
     *
     * @param iScanningGMUCallback 回调对象
     */
    public void setScanningResultCallback(IScanningGMUCallback iScanningGMUCallback)
    {
        // The callback goes to a static setter on one of the two activity classes, so it must be
        // set before startScan and with the same full-screen setting.
        if (isFullScreen)
        {
            FullScreenScanActivity.setScanningResultCallback(iScanningGMUCallback);
        }
        else
        {
            ScanningGMUActivity.setScanningResultCallback(iScanningGMUCallback);
        }
    }

}
