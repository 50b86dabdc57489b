package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * gmu相关的文件工具；沙盒为应用的files目录
 */
public class GmuUtils {

    /**
     * No trailing separator, so callers that build paths append "/" themselves.
     */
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
        writeStreamToFile(in, target, false);
    }

    /**
     * @param append 接在文件已有内容之后写
     */
    public static void writeStreamToFile(InputStream in, File target, boolean append) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. A failure shows up as FileNotFoundException
            // when the file is opened.
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target, append);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed even when a read or write fails. The input stream is
            // consumed and closed on every path that reaches this block.
            out.close();
            in.close();
        }
    }

    /**
     * @return 文件内容(UTF-8)
     */
    public static String readFileFromStorage(Context context, String path) throws IOException {
        // context is not used, which is why callers pass null.
        return getString(new FileInputStream(path));
    }

    /**
     * @return 框架资源在assets中的路径（直接放在assets根下）
     */
    public static String constructAssetName(String name) {
        // Returns the name unchanged because framework assets sit at the root of assets.
        return name;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 3dp at density 1.5 gives
        // 4.5 + 0.5, which is 5px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 删除目录及其中的全部文件
     */
    public static void deleteFolder(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path. Plain files are then deleted
        // directly, and a missing path is a no-op.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child.getAbsolutePath());
            }
        }
        // Runs after the children are removed, because File.delete fails on a directory that is
        // not empty. Failures are ignored.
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

    /**
     * transMapToString的逆操作
     */
    public static Map<String, String> transStringToMap(String mapString) {
        Map<String, String> map = new HashMap<String, String>();
        // StringTokenizer skips empty tokens, so "^^" adds nothing. The round trip holds only
        // while keys and values contain neither "'" nor "^". For example "a'1^b'" gives a=1 and
        // b="".
        for (StringTokenizer entries = new StringTokenizer(mapString, "^"); entries.hasMoreTokens(); ) {
            StringTokenizer items = new StringTokenizer(entries.nextToken(), "'");
            // A value containing "'" keeps only its first part.
            map.put(items.nextToken(), items.hasMoreTokens() ? items.nextToken() : "");
        }
        return map;
    }

    /**
     * @return "key'value^key'value"
     */
    public static String transMapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("^");
            }
            // A null value is written as "", so it reads back as "" and not as null.
            sb.append(entry.getKey()).append("'").append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }

    /**
     * @return 离线包id的version目录与createFolderCheckFile记录的一致(所记文件都在且长度相同)
     */
    public static boolean checkFolderIntegrity(String id, String version) {
        File folder = new File(AppConfig.QII_LOCAL_STREAM_PATH + id + "/" + version);
        // The check file is a sibling named "<version>.check", so it is not among the files it
        // lists.
        File checkFile = new File(folder.getPath() + FOLDER_CHECK_SUFFIX);
        if (!folder.isDirectory() || !checkFile.isFile()) {
            return false;
        }
        try {
            // A trailing "\n" produces no extra line. An empty check file yields one empty line;
            // substring then throws, and the result is false.
            String[] lines = readFileFromStorage(null, checkFile.getPath()).split("\n");
            for (String line : lines) {
                // The length comes after the last tab, so a file name may itself contain a tab.
                int tab = line.lastIndexOf('\t');
                File file = new File(folder, line.substring(0, tab));
                // Only the listed files are checked. Extra files added to the folder later do not
                // make the check fail.
                if (!file.isFile() || file.length() != Long.parseLong(line.substring(tab + 1))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 记录离线包id的version目录中的文件和长度(在目录旁的"version.check"文件中)
     */
    public static void createFolderCheckFile(String id, String version) {
        File folder = new File(AppConfig.QII_LOCAL_STREAM_PATH + id + "/" + version);
        StringBuilder sb = new StringBuilder();
        listFiles(folder, "", sb);
        try {
            // Overwrites any earlier check file. A write failure is only logged, so
            // checkFolderIntegrity will then return false.
            writeStreamToFile(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")), new File(folder.getPath() + FOLDER_CHECK_SUFFIX));
        } catch (IOException e) {
            LogUtils.e("GmuUtils", "can't write the check file of " + folder + ": " + e);
        }
    }

    private static final String FOLDER_CHECK_SUFFIX = ".check";

    private static void listFiles(File dir, String prefix, StringBuilder sb) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listFiles(file, prefix + file.getName() + "/", sb);
            } else {
                // Each line is "relative/path<TAB>length", with "/" as separator at every
                // directory depth.
                sb.append(prefix).append(file.getName()).append('\t').append(file.length()).append('\n');
            }
        }
    }

    /**
     * @return assets中文件的内容(UTF-8)，没有该文件时为""
     */
    public static String readFileFromAssets(Context context, String name) {
        try {
            return getString(context.getAssets().open(name));
        } catch (IOException e) {
            // A missing asset gives "", the same as an empty file.
            return "";
        }
    }

    /**
     * @return 流的内容(UTF-8)，读完关闭流
     */
    public static String getString(InputStream in) throws IOException {
        return new String(readStreamByte(in), "UTF-8");
    }

    /**
     * @return 流的全部字节，读完关闭流
     */
    public static byte[] readStreamByte(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 删除文件或目录(含其下所有内容)；不存在时不做任何事
     */
    public static void deleteFile(File file) {
        deleteFolder(file.getAbsolutePath());
    }

    /**
     * @return 文件内容(UTF-8)，读取失败时为null
     */
    public static String getString(String path) {
        try {
            // Any read failure, including a missing file, gives null.
            return readFileFromStorage(null, path);
        } catch (IOException e) {
            LogUtils.e("GmuUtils", "read " + path + " failed: " + e);
            return null;
        }
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /**
     * @return 文件存在
     */
    public static boolean checkFile(File file) {
        // Unlike fileIsExists, this accepts null.
        return file != null && file.exists();
    }

    /**
     * @return 轻资源对应的文件："LightResource://tmp_..."在下载临时目录，其余在公共目录
     */
    public static String getLightResourceFilePath(String lightResourcePath) {
        return LightResourcePathUtils.isLightResourcePath(lightResourcePath, "tmp_")
                ? getCommonTempFilePath(lightResourcePath) : getCommonFilePath(lightResourcePath);
    }

    /**
     * 把文件复制到公共目录
     *
     * @param type 存放时的扩展名，如"image"
     * @return 新文件的轻资源路径
     */
    public static String saveToCommonFileData(String path, String type) throws IOException {
        // The file stream is closed by the overload after it is written.
        return saveToCommonFileData(path, type, new FileInputStream(path));
    }

    /**
     * 把流的内容存入公共目录，文件名取自path（另加时间），写完关闭流
     *
     * @return 新文件的轻资源路径
     */
    public static String saveToCommonFileData(String path, String type, InputStream in) throws IOException {
        String name = new File(path).getName();
        // A leading dot is not treated as an extension, so ".hidden" keeps its whole name.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        String resource = LightResourcePathUtils.generateGmuLightResource("", name + "_" + System.currentTimeMillis(), type).getSourcePath();
        writeStreamToFile(in, new File(getCommonFilePath(resource)));
        return resource;
    }

    /**
     * @return 屏幕宽高（像素）
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
