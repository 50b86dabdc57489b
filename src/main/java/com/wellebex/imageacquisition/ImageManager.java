/*
 * Reads image dimensions and compresses an image into a derived output file, first turning
 * light-resource paths into real file paths. The five-argument compressAndSave builds the output
 * path and checks image type, resolution and quality. It then creates the output file and passes
 * the work to the six-argument overload, which decodes, optionally resizes and encodes. Outcomes
 * come back as an ImageResult: an error code with a message, or RESULT_OK with the saved File as
 * result data.
 */
package com.wellebex.imageacquisition;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageManager {

    /**
     * These string codes go into ImageResult.resultCode; the C-prefixed ones report invalid
     * arguments, the numeric ones report success, general failure and missing files.
     */
    public static final String RESULT_OK = "0000";//OK,
    public static final String RESULT_ERROR = "0001";//未知异常,
    public static final String RESULT_FILE_NOT_FOUND = "0100";//文件未找到,图片不存在
    public static final String RESULT_NOT_SUPPORT_IMAGE_TYPE = "C0001";//不支持的图片类型
    public static final String RESULT_ILLEGAL_RESOLUTION = "C0002";//非法值，分辨率
    public static final String RESULT_ILLEGAL_QUALITY = "C0003";//非法值，quality

    /**
     * 获取图片的长宽信息
     * @param path 图片路径，可为轻资源路径
     * @return int[] 宽、高，图片无效时均为0
     */
    public static int[] getSizeByLightRes(String path){

        // The path is translated before decoding so that the bitmap is read from the real file
        // behind a light-resource path.
        if (LightResourcePathUtils.isLightResourcePath(path)) {
            path = GmuUtils.getLightResourceFilePath(path);
        }

        Bitmap bitmap = ImageUtils.getBitmapByPath(path);

        int[] imageSize = new int[2];

        // A missing or undecodable image yields {0, 0} rather than null, so callers can always
        // read both entries.
        if (ImageUtils.isEmptyBitmap(bitmap)) {
            imageSize[0] = 0;
            imageSize[1] = 0;
        } else {
            imageSize[0] = bitmap.getWidth();
            imageSize[1] = bitmap.getHeight();
        }

        return imageSize;
    }

    /**
     * 压缩图片并且保存图片
     * @param imgPath 原图路径，可为轻资源路径
     * @param quality 压缩质量(范围0~100)
     * @param width 目标宽度
     * @param height 目标高度
     * @param returnTypes 支持的图片类型，为空时使用默认类型
     * @return ImageResult
     */
    public static ImageResult compressAndSave(String imgPath, int quality, int width, int height, List<Integer> returnTypes){
        String resultFilePath = "";
        String resultFileLightPath = "";
        File resultFile = null;

        //生成压缩文件路径
        if(LightResourcePathUtils.isLightResourcePath(imgPath)){
            // 如果是轻资源文件路径
            imgPath = GmuUtils.getLightResourceFilePath(imgPath);
            // Example: "/a/pic.jpg" with width 100, height 50 and quality 80 gives
            // "/a/pic_compress_100X50_80.image", next to the original; a path with no dot just
            // gets the suffix appended.
            if (imgPath.lastIndexOf(".") > 0) {
                resultFilePath = imgPath.substring(0, imgPath.lastIndexOf(".")) + "_" + "compress" + "_" + width + "X" + height + "_" + quality + ".image";
                resultFile = new File(resultFilePath);
            } else {
                resultFilePath = imgPath + "_" + "compress" + "_" + width + "X" + height + "_" + quality + ".image";
                resultFile = new File(resultFilePath);
            }
        }else {
            // 如果是普通文件路径
            int startIndex = imgPath.lastIndexOf("/");
            int endInde = imgPath.indexOf(".", startIndex);
            String fileName = "";
            if (endInde > 0) {
                fileName = imgPath.substring(startIndex + 1, endInde);
            }
            if (TextUtils.isEmpty(fileName)) {
                return new ImageResult(RESULT_FILE_NOT_FOUND, "图片文件不存在");
            }

            // 保存文件到轻资源地址
            String savePath = LightResourcePathUtils.getGmuCommonFilePath();
            File dirFile = new File(savePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // The output goes into the common directory as a generated light resource named like
            // "pic_compress_100X50_80.image", converted back to a file path for writing.
            resultFileLightPath = LightResourcePathUtils.generateGmuLightResource("", fileName + "_" + "compress" + "_" + width + "X" + height + "_" + quality, ".image").getSourcePath();
            resultFile = new File(LightResourcePathUtils.lightResourceToGmuCommonPath(resultFileLightPath));
        }
        int imageType = ImageUtils.getImageType(new File(imgPath));
        // A null or empty list accepts types 2, 1 and 3.
        if(returnTypes == null || returnTypes.isEmpty()){
            returnTypes = Arrays.asList(2, 1, 3);
        }

        // 0: 未知类型
        if(imageType == 0){
            return new ImageResult(RESULT_FILE_NOT_FOUND, "图片文件不存在");
        }else if(!returnTypes.contains(imageType)){
            return new ImageResult(RESULT_NOT_SUPPORT_IMAGE_TYPE, "不支持的图片类型");
        }
        // Checks run in order (unknown type, unsupported type, negative size, quality outside
        // 0..100), and the first failure is returned; zero width or height passes and keeps the
        // original size.
        if(width < 0 || height < 0){
            return new ImageResult(RESULT_ILLEGAL_RESOLUTION, "宽高为非法值");
        }
        if (quality < 0 || quality > 100){
            return new ImageResult(RESULT_ILLEGAL_QUALITY, "quality非法值");
        }

        try {
            // An existing file with the same derived name is reused, so identical arguments always
            // target the same output file.
            if (!resultFile.exists()){
                resultFile.createNewFile();
            }
            resultFile = compressAndSave(imgPath, resultFile.getCanonicalPath(), quality, width, height, imageType);
        } catch (OutOfMemoryError e) {
            return new ImageResult(RESULT_ERROR, "图片尺寸过大，内存不足");
        } catch (Exception e) {
            LogUtils.e("HSLight", e.getMessage());
            // Other exceptions are logged and mapped to null, which the check below reports as a
            // compression failure.
            resultFile = null;
        }

        if (resultFile != null) {
            return new ImageResult(RESULT_OK, resultFile);
        }else{
            return new ImageResult(RESULT_ERROR, "压缩失败");
        }
    }

    /**
     * @param imgPath 原图绝对路径
     * @param savePath 压缩后图片保存路径
     * @param quality image/jpeg && image/webp 类型时有效(范围0~100)
     * @param width resolution 参数，等于0时用原图
     * @param height resolution 参数，等于0时用原图
     * @param imageType 图片类型 ImageUtils.getImageType(new File(imgPath))
     * @return 失败时返回 null
     */
    public static File compressAndSave(String imgPath, String savePath, int quality, int width, int height, int imageType) {
        // Returns null when the file is missing or cannot be decoded, before anything is written.
        File imgFile = new File(imgPath);
        if(!imgFile.exists()){
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if(bitmap == null){
            return null;
        }
        File saveFile = new File(savePath);
        // Every type other than 1 (PNG) is encoded as JPEG.
        Bitmap.CompressFormat imgType = Bitmap.CompressFormat.JPEG;
        // 1: PNG
        if (imageType == 1) {
            imgType = Bitmap.CompressFormat.PNG;
        }
        // Resizing happens only when both dimensions are positive; otherwise the decoded bitmap is
        // saved at its own size.
        if(width > 0 && height > 0){
            Bitmap resiceBitmap = ImageUtils.compressBySize(bitmap, width, height, true);
            if(ImageUtils.save(resiceBitmap, saveFile, imgType, quality, true)){
                return saveFile;
            }else{
                return null;
            }
        }else{
            if(ImageUtils.save(bitmap, saveFile, imgType, quality, true)){
                return saveFile;
            }else{
                return null;
            }
        }
    }

    public static class ImageResult {
        /**
         * 0000: OK,
         * 0001: 未知异常,
         * 0100: 文件未找到, 图片不存在
         * C0001: 不支持的图片类型
         * C0002: 非法值, resolution
         * C0003: 非法值, quality
         */
        private String resultCode;
        private Object resultData;
        private String msg;

        /**
         * Leaves msg null. A string-literal argument picks the String constructor below, because
         * it is more specific.
         */
        public ImageResult(String resultCode, Object resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        /**
         * The error form leaves resultData null, so callers check resultCode before reading data.
         */
        public ImageResult(String resultCode, String msg) {
            this.resultCode = resultCode;
            this.msg = msg;
        }

        public String getResultCode() {
            return resultCode;
        }

        public void setResultCode(String resultCode) {
            this.resultCode = resultCode;
        }

        public Object getResultData() {
            return resultData;
        }

        public void setResultData(Object resultData) {
            this.resultData = resultData;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
