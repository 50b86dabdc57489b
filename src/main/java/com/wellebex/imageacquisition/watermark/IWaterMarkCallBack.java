package com.wellebex.imageacquisition.watermark;

/**
 * 水印结果回调
 */
public interface IWaterMarkCallBack {

    /**
     * BaseWaterMark calls this with "10004" when the image cannot be saved.
     */
    void fail(String errorCode, String errorInfo);

    /**
     * @param tempFilePath 加了水印的图片，"LightResource://tmp_..."
     */
    void success(String tempFilePath);
}
