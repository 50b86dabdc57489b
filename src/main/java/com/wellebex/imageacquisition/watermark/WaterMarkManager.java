package com.wellebex.imageacquisition.watermark;

/**
 * 按类型生成水印
 */
public class WaterMarkManager {

    public static final int WATERMARK_TEXT = 1;
    public static final int WATERMARK_LOG = 2;

    private static final WaterMarkManager INSTANCE = new WaterMarkManager();

    public static WaterMarkManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param type WATERMARK_TEXT文字水印，WATERMARK_LOG图片水印
     */
    public BaseWaterMark build(int type) {
        // Every type other than WATERMARK_LOG, unknown values included, gives a text watermark.
        // Each call returns a new instance, so settings are not shared.
        return type == WATERMARK_LOG ? new WaterMarkLog() : new WaterMarkText();
    }
}
