package com.wellebex.gmubase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为32位小写十六进制
 */
public class MD5Utils {

    private static MD5Utils sInstance;

    public static synchronized MD5Utils getInstance() {
        if (sInstance == null) {
            sInstance = new MD5Utils();
        }
        return sInstance;
    }

    /**
     * Delegates to EncodingUtil.md5, which hashes the UTF-8 bytes.
     */
    public String getStringMD5(String string) throws IOException {
        return EncodingUtil.md5(string);
    }

    public String getFileMD5String(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            // The file is read in 8 KB chunks, so large files are never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    /**
     * @return 文件的MD5，无法读取时为""
     */
    public String getProtectFileMD5String(File file) {
        try {
            return getFileMD5String(file);
        } catch (IOException e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte gives the unsigned two-digit value, so 16 bytes always give 32
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
