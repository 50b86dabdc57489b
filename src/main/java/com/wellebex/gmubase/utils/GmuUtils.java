package com.wellebex.gmubase.utils;

import android.content.Context;

import com.wellebex.gmubase.manager.GmuManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * gmu相关的文件工具；沙盒为应用的files目录
 */
public class GmuUtils {

    public static String getSandBoxPathNoSlash() {
        return GmuManager.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    public static File getSandBoxFile(String relativePath) {
        return new File(getSandBoxPathNoSlash(), relativePath);
    }

    /**
     * 把流写入文件（会建立上级目录），写完关闭流
     */
    public static void writeStreamToFile(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * @return 文件内容(UTF-8)
     */
    public static String readFileFromStorage(Context context, String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * @return 框架资源在assets中的路径（直接放在assets根下）
     */
    public static String constructAssetName(String name) {
        return name;
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 删除目录及其中的全部文件
     */
    public static void deleteFolder(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    /**
     * @param lightResourcePath "LightResource://tmp_..."
     * @return 下载临时目录中的文件
     */
    public static String getCommonTempFilePath(String lightResourcePath) {
        return LightResourcePathUtils.lightResourceToGmuCustomPath(lightResourcePath, "commonTempFile");
    }

    /**
     * @return 公共目录中的文件
     */
    public static String getCommonFilePath(String lightResourcePath) {
        return LightResourcePathUtils.lightResourceToGmuCommonPath(lightResourcePath);
    }
}
