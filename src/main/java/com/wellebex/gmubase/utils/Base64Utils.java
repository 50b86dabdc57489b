package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64编解码（不换行），以及文件与Base64的互转
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        // NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * 把Base64数据解码写入文件（会建立上级目录）
     */
    public static void decodeToFile(String filePath, String base64) throws IOException {
        byte[] bytes = decode(base64);
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            // The result of mkdirs is not checked. If the directory cannot be made, opening the
            // stream throws.
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * @return 文件内容的Base64
     */
    public static String encodeFile(String filePath) throws IOException {
        InputStream in = new FileInputStream(filePath);
        try {
            byte[] bytes = new byte[(int) new File(filePath).length()];
            int read = 0;
            // read() may return fewer bytes than asked. The loop runs until the buffer is full or
            // the stream ends. If the file shrank in the meantime, the remaining bytes stay 0.
            while (read < bytes.length) {
                int len = in.read(bytes, read, bytes.length - read);
                if (len < 0) {
                    break;
                }
                read += len;
            }
            return encode(bytes);
        } finally {
            in.close();
        }
    }
}
