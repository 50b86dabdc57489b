/*
 * Shares a single file Uri through the Android system chooser. A Builder collects the activity,
 * chooser title and Uri. shareBySystem builds an ACTION_SEND intent that carries the Uri as
 * EXTRA_STREAM, takes its MIME type from the content resolver and grants receivers read access,
 * then launches the chooser only if something can handle it. A missing Uri stops the share with a
 * toast and a log entry.
 */
package com.wellebex.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.share.utils.MessageUtils;

import java.util.List;

/**
 * 系统分享
 */

public class SystemShare {

    private static final String TAG = "SystemShare";
    private Activity activity;
    private String title;
    private Uri shareFileUri;

    private SystemShare(@NonNull Builder builder) {
        this.activity = builder.activity;
        this.title = builder.title;
        this.shareFileUri = builder.shareFileUri;
    }

    public void shareBySystem() {

        Intent intent = createShareIntent();
        // createShareIntent returns null only when no Uri was set, and by then it has already
        // shown the toast.
        if (intent == null) {
            Log.e(TAG, "shareBySystem cancel.");
            return;
        }

        if (title == null) {
            title = "";
        }

        Intent chooserIntent = Intent.createChooser(intent, title);
        // Launching is skipped when nothing resolves the chooser, and a failure to start it is
        // only logged, so the caller gets no signal in either case.
        if (chooserIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(chooserIntent);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private Intent createShareIntent() {
        // 分享的文件 Uri
        if (shareFileUri == null) {
            if(HybridCore.getInstance() != null){
                MessageUtils.showToast(HybridCore.getInstance().getContext(), "文件分享异常");
            }
            return null;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 将 uri 赋给 Intent
        ContentResolver cR = HybridCore.getInstance().getContext().getContentResolver();
        // ContentResolver.getType returns null for a Uri it cannot type, so the intent may carry
        // no MIME type.
        intent.setType(cR.getType(shareFileUri));
        intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);

        // NEW_TASK starts the chooser as a new task, and the read flag grants the receiving app
        // read access to the Uri through this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // On API 19 and below, read permission is also granted explicitly to the package of every
        // activity that matches the intent, rather than relying only on the intent flag.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, shareFileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        return intent;
    }

    /**
     * The activity is required up front; title and Uri are optional, and build checks nothing, so
     * a missing Uri only shows up when shareBySystem runs.
     */
    public static class Builder {

        private Activity activity;
        private String title;
        private Uri shareFileUri;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public SystemShare build() {
            return new SystemShare(this);
        }
    }
}
