package com.wellebex.gmubase.utils;

import android.webkit.MimeTypeMap;

/**
 * 按文件扩展名给出MIME类型
 */
public class MIMEHelper {

    private static MIMEHelper sInstance;

    public static synchronized MIMEHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MIMEHelper();
        }
        return sInstance;
    }

    /**
     * @return MIME类型，未知扩展名时为null
     */
    public String getMimeType(String url) {
        // getFileExtensionFromUrl returns "" when it finds no usable extension, and the lookup
        // then returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Lower-cased because MimeTypeMap matches lower-case extensions.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
    }
}
