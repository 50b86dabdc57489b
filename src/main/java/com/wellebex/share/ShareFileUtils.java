package com.wellebex.share;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 分享文件的Uri：N及以上经FileProvider（与文件模块共用的provider）
 */
public class ShareFileUtils {

    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the provider declared in the manifest. getUriForFile throws
            // IllegalArgumentException for files outside its configured paths.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".filegmu.provider", file);
        }
        return Uri.fromFile(file);
    }
}
