/*
 * Sends the share payload through the Android system share flow. For type "file", share rejects
 * http(s) URLs with a toast; otherwise it treats mUrl as a local path and builds a SystemShare
 * from a file Uri for the current activity. Every other type sends ACTION_SEND text made from
 * title, description and URL. For type "image", it first requests storage write permission, then
 * saves mBitmap as a PNG at a fixed external path and attaches it through a chooser. The payload
 * and mContext come from setParams.
 */
package com.wellebex.share.widget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.share.ShareFileUtils;
import com.wellebex.share.SystemShare;
import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.utils.MessageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 更多分享控件，使用android系统的分享
 */
public class MoreShareWidget extends AbstractShareWidget implements IShareWidget {
    private static final String TAG = "MoreShareWidget";
    /**
     * Set only in the file branch of share.
     */
    private SystemShare mSystemShare;

    public MoreShareWidget(String name) {
        mWidgetName = name;
    }

    public MoreShareWidget(String name, int resId) {
        mWidgetName = name;
        mWidgetIcon = resId;
    }

    @Override
    public void init(Context context, JSONObject shareData) {

    }

    @Override
    public void share() {
        //分享类型如果是文件
        if ("file".equals(mType)) {
            //暂不支持url地址的文件
            if (!TextUtils.isEmpty(mUrl) && mUrl.startsWith("http")) {
                // The toast needs a HybridCore instance, but the method returns either way; the
                // "http" prefix also matches https.
                if (HybridCore.getInstance() != null) {
                    MessageUtils.showToast(HybridCore.getInstance().getContext(), "打开系统分享有误，原因:暂不支持远程地址的文件");
                }
                return;
            }
            // Any non-http mUrl is treated as a local file path.
            File shareFile = new File(mUrl);
            mSystemShare = new SystemShare.Builder(HybridCore.getInstance().getCurrentActivity()).setShareFileUri(ShareFileUtils.getFileUri(HybridCore.getInstance().getCurrentActivity(), shareFile)).setTitle("分享到").build();
            mSystemShare.shareBySystem();
        } else {
            //系统分享对话框
            final Intent shareIntent = new Intent();
            //设置分享动作
            shareIntent.setAction(Intent.ACTION_SEND);

            // Text is attached when any field is set, and empty fields become empty lines. For
            // example, title "A" and URL "u" with no description give "A\n\nu".
            if (!TextUtils.isEmpty(mTitle) || !TextUtils.isEmpty(mDesc) || !TextUtils.isEmpty(mUrl)) {

                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        (TextUtils.isEmpty(mTitle) ? "" : mTitle) + "\n" +
                                (TextUtils.isEmpty(mDesc) ? "" : mDesc) + "\n" +
                                (TextUtils.isEmpty(mUrl) ? "" : mUrl));
            }

            //如果是图片的，需要保存图片再传给shareIntent
            if ("image".equals(mType)) {

                // The image is written only inside onSucessed, after this permission check
                // succeeds.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionsHelper.checkPermission(HybridCore.getInstance().getCurrentActivity(), permissions, new PermissionCallBack() {
                    @Override
                    public void onSucessed(Bundle data) {
                        try {
                            //分享图片
                            BitmapUtils.saveBitmapToFile(mBitmap, Environment.getExternalStorageDirectory().getCanonicalPath() + "/shot_more_share.png");
                            // Lets the receiving app read the attached image Uri.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            shareIntent.setAction(Intent.ACTION_SEND);

                            ApplicationInfo appInfo = HybridCore.getInstance().getContext().getApplicationInfo();
                            Uri uri = null;
                            // Must match the path written by saveBitmapToFile above, because this
                            // is the file that gets shared.
                            String imgPath = Environment.getExternalStorageDirectory().getCanonicalPath() + "/shot_more_share.png";

                            if (appInfo.targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    // insertImage may return null, in which case uri stays
                                    // null.
                                    String insertedUrl = MediaStore.Images.Media.insertImage(HybridCore.getInstance().getContext().getContentResolver(), imgPath, "", null);
                                    if (insertedUrl != null) {
                                        uri = Uri.parse(insertedUrl);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                uri = Uri.fromFile(new File(imgPath));
                            }
                            // uri is null if the MediaStore insert returned null or threw; the
                            // extra is then null.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.setType("image/*");
                            // A chooser is shown so the user picks the target app.
                            mContext.startActivity(Intent.createChooser(shareIntent, "分享到："));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Bundle data) {
                        // Shown when storage permission is refused; no image is saved or shared.
                        MessageUtils.showToast(mContext, "未获取读写权限！");
                    }
                });

            } else {
                shareIntent.setType("text/plain");
                // The text share starts the intent directly, without a chooser.
                mContext.startActivity(shareIntent);
            }
        }
    }

    @Override
    public void setShareCallBack(IShareCallBack callback) {

    }
}
