package com.wellebex.imageacquisition.dao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.imageacquisition.ImageSaveManager;
import com.wellebex.imageacquisition.JSAPI.LightJSAPI;
import com.wellebex.imageacquisition.mutilimagechoose.model.ImageBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 取图：拍照（系统相机）或从相册选（系统图库，可多选），可再裁剪（系统裁剪），结果经LightJSAPI的send*方法交给页面。
 * 由showPhotoMenu开始的（chooseImage）以Base64作答，由showPickPhotoMenu开始的（picker、customcamera）以轻资源作答。
 * 相机和裁剪的输出文件放在沙盒的camera目录，经应用的FileProvider交给相机和裁剪程序。
 * 结果经页面（PageBaseActivity）的IActivityEvent收到
 */
public class ImageAcquisition implements PageBaseActivity.IActivityEvent {

    /**
     * These three codes are the results onActivityResult tells apart.
     */
    public static final int REQUEST_CAMERA = 3001;
    public static final int REQUEST_ALBUM = 3002;
    public static final int REQUEST_CROP = 3003;
    /** 压缩时的最大边长 */
    private static final int COMPRESSED_SIDE = 1080;

    private Activity mActivity;
    private int mAspectX;
    private int mAspectY;
    private boolean mSaveImage;
    /**
     * Cropping is on unless turned off.
     */
    private boolean mCropPhoto = true;
    private boolean mForceCropPhoto;
    private int mMaxSideLength;
    private int mMaxCount = 1;
    private ArrayList<String> mSizeTypeList = new ArrayList<>();
    /** 由showPickPhotoMenu开始，以轻资源作答 */
    private boolean mPicker;
    private boolean mCustomCamera;
    private HashMap<String, Double> mCameraParams;
    private String mCameraBgImage;
    private File mCameraFile;
    private File mCropFile;
    /** 正在裁剪的图片：路径及是否为临时文件 */
    private String mCropSourcePath;
    private boolean mCropSourceTemp;

    public ImageAcquisition(Activity activity) {
        mActivity = activity;
    }

    public void setAspect(int aspectX, int aspectY) {
        mAspectX = aspectX;
        mAspectY = aspectY;
    }

    /**
     * @param saveImage 拍的照片同时存入相册
     */
    public void setSaveImage(boolean saveImage) {
        mSaveImage = saveImage;
    }

    /**
     * @param cropPhoto 选到一张图片后裁剪；取消裁剪时用原图
     */
    public void setCropPhote(boolean cropPhoto) {
        mCropPhoto = cropPhoto;
    }

    /**
     * @param forceCropPhoto 选到一张图片后必须裁剪；取消裁剪时没有结果
     */
    public void setForceCropPhoto(boolean forceCropPhoto) {
        mForceCropPhoto = forceCropPhoto;
    }

    /**
     * @param maxSideLength 裁剪结果的最长边（chooseImage）
     */
    public void setMaxSideLength(int maxSideLength) {
        mMaxSideLength = maxSideLength;
    }

    public void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }

    /**
     * @param sizeTypeList "original"原图，"compressed"压缩图（最长边1080的JPEG）
     */
    public void setSizeTypeList(ArrayList<String> sizeTypeList) {
        mSizeTypeList = sizeTypeList;
    }

    /**
     * 自定义相机的取景框：背景图cameraBgImage，框宽占屏宽的比例swRation，宽高比aspectRatio
     */
    public void setCameraParam(boolean customCamera, HashMap<String, Double> cameraParams, String cameraBgImage) {
        mCustomCamera = customCamera;
        mCameraParams = cameraParams;
        mCameraBgImage = cameraBgImage;
    }

    /**
     * chooseImage：pickerType为"camera"直接拍照，"album"直接从相册选，否则让用户选
     */
    public void showPhotoMenu(Activity activity, String pickerType) {
        // Stored for later. start() requires it to be a PageBaseActivity.
        mActivity = activity;
        mPicker = false;
        if ("camera".equals(pickerType)) {
            openCamera();
        } else if ("album".equals(pickerType)) {
            openAlbum();
        } else {
            showMenu();
        }
    }

    /**
     * picker、customcamera：来源只有一种时直接打开，否则让用户选
     */
    public void showPickPhotoMenu(Activity activity, ArrayList<String> sourceTypes) {
        mActivity = activity;
        mPicker = true;
        // With neither source listed, including an empty list, the album opens.
        boolean camera = sourceTypes.contains("camera");
        boolean album = sourceTypes.contains("album");
        if (camera && album) {
            showMenu();
        } else if (camera) {
            openCamera();
        } else {
            openAlbum();
        }
    }

    private void showMenu() {
        new AlertDialog.Builder(mActivity)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openCamera();
                        } else {
                            openAlbum();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void openCamera() {
        PermissionsHelper.checkPermission(mActivity, new String[]{Manifest.permission.CAMERA}, new PermissionCallBack() {
            @Override
            public void onSucessed(Bundle data) {
                // Each photo gets a new file, named by the millisecond time.
                mCameraFile = newSandboxFile();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(mCameraFile));
                // The grants let the camera app write through the FileProvider URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                start(intent, REQUEST_CAMERA);
            }

            @Override
            public void onFailed(Bundle data) {
                LightJSAPI.sendPermissionDenied(":未获取相机权限");
            }
        });
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Multi-select is only asked for when more than one image is allowed. Extra picks are
        // dropped below.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxCount > 1);
        start(intent, REQUEST_ALBUM);
    }

    private void openCrop(Uri source) {
        mCropFile = newSandboxFile();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // The aspect is only set when both values are positive. Otherwise the crop is free.
        if (mAspectX > 0 && mAspectY > 0) {
            intent.putExtra("aspectX", mAspectX);
            intent.putExtra("aspectY", mAspectY);
        }
        if (mMaxSideLength > 0) {
            // Example with max side 1080: aspect 4:3 gives 1080×810, aspect 3:4 gives 810×1080,
            // and no aspect gives 1080×1080.
            boolean wide = mAspectX <= 0 || mAspectY <= 0 || mAspectX >= mAspectY;
            intent.putExtra("outputX", wide ? mMaxSideLength : mMaxSideLength * mAspectX / mAspectY);
            intent.putExtra("outputY", wide && mAspectX > 0 && mAspectY > 0 ? mMaxSideLength * mAspectY / mAspectX : mMaxSideLength);
        }
        intent.putExtra("scale", true);
        // The result is read from mCropFile, not from the returned intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(mCropFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CROP);
    }

    private void start(Intent intent, int requestCode) {
        ((PageBaseActivity) mActivity).setIActivityEvent(this);
        mActivity.startActivityForResult(intent, requestCode);
    }

    private File newSandboxFile() {
        // Kept under filesDir/camera. The FileProvider "<package>.filegmu.provider" must cover
        // this path.
        File file = new File(mActivity.getFilesDir(), "camera/IMG_" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        return file;
    }

    private Uri uriOf(File file) {
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".filegmu.provider", file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop results are handled whatever the result code. An empty output file counts as a
        // failed crop.
        if (requestCode == REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK && mCropFile.length() > 0) {
                // The temporary source is deleted only after a successful crop. Otherwise it is
                // sent in place of the crop.
                if (mCropSourceTemp) {
                    new File(mCropSourcePath).delete();
                }
                sendFile(mCropFile.getPath(), true, true);
            } else if (!mForceCropPhoto) {
                sendFile(mCropSourcePath, mCropSourceTemp, false);
            }
        } else if (resultCode != Activity.RESULT_OK) {
            return;
        } else if (requestCode == REQUEST_CAMERA && mCameraFile.length() > 0) {
            String path = mCameraFile.getPath();
            int degree = getBitmapDegree(path);
            // The photo is rewritten upright over the same file, JPEG quality 100, so the crop and
            // the answer get turned pixels. If the rewrite fails, the unrotated file is used.
            if (degree != 0) {
                try {
                    Bitmap rotated = rotateBitmapByDegree(BitmapFactory.decodeFile(path), degree);
                    FileOutputStream out = new FileOutputStream(path);
                    rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mSaveImage) {
                try {
                    // The gallery copy is made from the rotated file. A failure here does not stop
                    // the pick.
                    ImageSaveManager.saveImageToGallery(mActivity, Base64Utils.encodeFile(path), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Camera files are temporary and are deleted after the answer.
            onPicked(path, true, uriOf(mCameraFile));
        } else if (requestCode == REQUEST_ALBUM && data != null) {
            ArrayList<ImageBean> images = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Picks beyond mMaxCount are dropped.
                for (int i = 0; i < clip.getItemCount() && images.size() < mMaxCount; i++) {
                    images.add(new ImageBean(clip.getItemAt(i).getUri().toString()));
                }
            } else if (data.getData() != null) {
                images.add(new ImageBean(data.getData().toString()));
            }
            // Only a single picked image can be cropped. Several images are sent uncropped.
            if (images.size() == 1 && (mCropPhoto || mForceCropPhoto)) {
                Uri uri = Uri.parse(images.get(0).getPath());
                // Album files are not temporary, so they are never deleted.
                onPicked(ImageBean.getRealPathFromUri(mActivity, uri), false, uri);
            } else if (images.size() > 0) {
                if (mPicker) {
                    // picker answers with images bounded to 1080 on the long side. Originals are
                    // included when "original" is listed.
                    LightJSAPI.sendPickPhotoResult(images, COMPRESSED_SIDE, COMPRESSED_SIDE, mSizeTypeList.contains("original"));
                } else {
                    LightJSAPI.sendMultiSelectedPhotosResult(images, mMaxSideLength, mMaxSideLength);
                }
            }
        }
    }

    /**
     * 选到一张图片：要裁剪时先裁剪
     */
    private void onPicked(String path, boolean temp, Uri uri) {
        if (mCropPhoto || mForceCropPhoto) {
            mCropSourcePath = path;
            mCropSourceTemp = temp;
            openCrop(uri);
        } else {
            sendFile(path, temp, false);
        }
    }

    /**
     * 把一张图片交给页面
     *
     * @param temp    作答后删除该文件
     * @param cropped 是裁剪的结果
     */
    private void sendFile(String path, boolean temp, boolean cropped) {
        if (mPicker) {
            if (mCustomCamera || !mSizeTypeList.contains("original")) {
                // A custom camera, or no "original" size type, answers with a bitmap compressed to
                // 1080 on the long side.
                LightJSAPI.sendCameraPhotoResult(BitmapFactory.decodeFile(path), COMPRESSED_SIDE, COMPRESSED_SIDE, path, temp);
            } else {
                LightJSAPI.sendPickerFileResult(path, temp);
            }
        } else if (mMaxCount > 1) {
            ArrayList<ImageBean> images = new ArrayList<>();
            images.add(new ImageBean(Uri.fromFile(new File(path)).toString()));
            LightJSAPI.sendMultiSelectedPhotosResult(images, mMaxSideLength, mMaxSideLength);
            // Temporary files are deleted only after the result has been sent.
            if (temp) {
                new File(path).delete();
            }
        } else if (cropped) {
            // Crop output is always deleted after sending, whatever temp says.
            LightJSAPI.sendBitmapResult(BitmapFactory.decodeFile(path), mMaxSideLength, mMaxSideLength, true);
            new File(path).delete();
        } else {
            LightJSAPI.sendFileResult(path, temp);
        }
    }

    /**
     * @return 照片按EXIF需要顺时针转的角度
     */
    public static int getBitmapDegree(String path) {
        try {
            // Missing EXIF reads as NORMAL. Mirrored and other orientations also give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new bitmap. For 90 or 270 degrees, width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
