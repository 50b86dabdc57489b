package com.wellebex.imageacquisition.watermark;

import android.graphics.Bitmap;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;

import java.io.File;

/**
 * 水印：参数和保存结果；子类把水印画到源图上
 */
public abstract class BaseWaterMark {

    protected String text;
    protected String textColor;
    protected String image;
    protected int textSize;
    /** 1铺满，2居中，其他按direction放置 */
    protected int fillType;
    /** 铺满时的角度 */
    protected int fillAngle;
    /** 0居中，1左上，2右上，3左下，4右下 */
    protected int direction;
    protected float alpha;

    public BaseWaterMark setText(String text) {
        this.text = text;
        return this;
    }

    public BaseWaterMark setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public BaseWaterMark setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public BaseWaterMark setImage(String image) {
        this.image = image;
        return this;
    }

    public BaseWaterMark setFillType(int fillType) {
        this.fillType = fillType;
        return this;
    }

    public BaseWaterMark setFillAngle(int fillAngle) {
        this.fillAngle = fillAngle;
        return this;
    }

    public BaseWaterMark setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public BaseWaterMark setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * @param srcPath 源图，"LightResource://..."
     */
    public abstract void generateWaterMark(String srcPath, IWaterMarkCallBack callBack);

    /**
     * 把图片存为临时轻资源（PNG），回调其路径
     *
     * @param name 文件名，可带"LightResource://"
     */
    protected void saveImageToSandBox(Bitmap bitmap, String name, IWaterMarkCallBack callBack) {
        String resource = LightResourcePathUtils.generateGmuLightResource("tmp_",
                name.replace("LightResource://", "").replace('/', '_'), null).getSourcePath();
        File file = new File(GmuUtils.getCommonTempFilePath(resource));
        // The mkdirs result is ignored. A directory that cannot be made shows up as a save
        // failure.
        file.getParentFile().mkdirs();
        // PNG is lossless, so the quality of 100 has no effect. save recycles the bitmap whether
        // or not it succeeds, so callers must not use it afterwards.
        if (!ImageUtils.save(bitmap, file, Bitmap.CompressFormat.PNG, 100, true)) {
            // The callback may be null, in which case the result is dropped.
            if (callBack != null) {
                callBack.fail("10004", "API内部错误:图片保存失败");
            }
            return;
        }
        if (callBack != null) {
            // The light resource path is passed on, not the file path.
            callBack.success(resource);
        }
    }
}
