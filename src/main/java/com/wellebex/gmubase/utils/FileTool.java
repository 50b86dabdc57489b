package com.wellebex.gmubase.utils;

import com.wellebex.h5update.H5ResourceUpdateSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具：扩展名和MIME类型、解压、移动目录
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
        // Only the last path segment is examined, so a dot in a directory name is ignored: "a.b/c"
        // gives "" and "x/report.PDF" gives "pdf". "a.tar.gz" gives only "gz".
        String name = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * 把zip解压到dir(会建立目录)；条目解析后位于dir之外时抛出IOException，不是zip文件时抛出ZipException
     */
    public static void unzipFiles(File zipFile, String dir) throws IOException {
        File root = new File(dir);
        // The entry check compares canonical paths, so "../" segments and symlinks are resolved
        // before the comparison.
        String rootPath = root.getCanonicalPath();
        ZipFile zip = new ZipFile(zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(root, entry.getName());
                // Adding the separator stops a sibling such as "dir2" from matching "dir". An
                // entry that resolves to dir itself is rejected as well.
                if (!target.getCanonicalPath().startsWith(rootPath + File.separator)) {
                    throw new IOException("zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent directories are created by the write, so a file entry listed before
                    // its directory entry still unzips.
                    GmuUtils.writeStreamToFile(zip.getInputStream(entry), target);
                }
            }
        } finally {
            // Closed in finally so the zip file is released even when an entry is rejected partway
            // through. Entries already extracted stay on disk.
            zip.close();
        }
    }

    /**
     * 把oldPath目录下的内容移到newPath，然后删除oldPath
     *
     * @return oldPath已删除
     */
    public static boolean moveDirectory(String oldPath, String newPath) {
        // The result is only whether oldPath was deleted. A partial move is not reported.
        return H5ResourceUpdateSessionManager.getInstance().moveDirectory(oldPath, newPath);
    }
}
