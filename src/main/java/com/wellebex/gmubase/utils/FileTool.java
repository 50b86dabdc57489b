package com.wellebex.gmubase.utils;

/**
 * 文件工具
 */
public class FileTool {

    /**
     * 扩展名与MIME类型
     */
    public static final String[][] MIME_MAPTABLE = {
            {"apk", "application/vnd.android.package-archive"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"pdf", "application/pdf"},
            {"txt", "text/plain"},
            {"htm", "text/html"},
            {"html", "text/html"},
            {"jpg", "image/jpeg"},
            {"jpeg", "image/jpeg"},
            {"png", "image/png"},
            {"gif", "image/gif"},
            {"mp3", "audio/mpeg"},
            {"mp4", "video/mp4"},
            {"zip", "application/zip"},
    };

    /**
     * @return 文件名的扩展名（小写，不含"."），没有时为""
     */
    public static String getExtensionName(String fileName) {
        String name = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
