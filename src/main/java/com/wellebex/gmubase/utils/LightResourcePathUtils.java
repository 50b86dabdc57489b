package com.wellebex.gmubase.utils;

import java.io.File;

/**
 * 轻资源地址与沙盒文件的对应：
 * "LightResource://name"在公共目录(commonFile)下，"LightResource://mp_&lt;隔离路径&gt;/name"在公共目录的mp_&lt;隔离路径&gt;下，
 * 自定义目录(如下载临时目录commonTempFile)下的文件同样以"LightResource://name"表示
 */
public class LightResourcePathUtils {

    public static final String LIGHT_RESOURCE = "LightResource://";
    private static final String COMMON_DIR = "commonFile";

    /**
     * Checks only the scheme prefix. Null gives false.
     */
    public static boolean isLightResourcePath(String path) {
        return path != null && path.startsWith(LIGHT_RESOURCE);
    }

    /**
     * @param prefix 文件名前缀，如"tmp_"
     */
    public static boolean isLightResourcePath(String path, String prefix) {
        return path != null && path.startsWith(LIGHT_RESOURCE + prefix);
    }

    /**
     * @return 地址或文件名的扩展名（不含"."），没有时为""
     */
    public static String getFileExtension(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        return FileTool.getExtensionName(query < 0 ? url : url.substring(0, query));
    }

    /**
     * @param prefix    文件名前缀
     * @param fileName  文件名或文件路径（只取最后一段）
     * @param extension 扩展名，可带"."；文件名已以它结尾时不再追加
     */
    public static GmuLightResource generateGmuLightResource(String prefix, String fileName, String extension) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        // ".pdf" and "pdf" are treated alike. A null or empty extension adds nothing.
        String ext = extension == null ? "" : (extension.startsWith(".") ? extension.substring(1) : extension);
        if (ext.length() > 0 && !name.endsWith("." + ext)) {
            name = name + "." + ext;
        }
        return new GmuLightResource(LIGHT_RESOURCE + prefix + name);
    }

    /**
     * @return 公共目录
     */
    public static String getGmuCommonFilePath() {
        return generateGmuCustomFilePath(COMMON_DIR);
    }

    /**
     * @return 沙盒中名为dirName的目录
     */
    public static String generateGmuCustomFilePath(String dirName) {
        return GmuUtils.getSandBoxPathNoSlash() + "/" + dirName;
    }

    /**
     * @return 隔离路径对应的目录
     */
    public static String getGmuMiniAppFilePath(String isolationPath) {
        return getGmuCommonFilePath() + "/mp_" + isolationPath;
    }

    public static String lightResourceToGmuCommonPath(String path) {
        return lightResourceToGmuCustomPath(path, COMMON_DIR);
    }

    public static String lightResourceToGmuCommonPath(GmuLightResource resource) {
        return lightResourceToGmuCommonPath(resource.getSourcePath());
    }

    public static String lightResourceToGmuCustomPath(String path, String dirName) {
        return generateGmuCustomFilePath(dirName) + "/" + path.substring(LIGHT_RESOURCE.length());
    }

    public static String lightResourceToGmuCustomPath(GmuLightResource resource, String dirName) {
        return lightResourceToGmuCustomPath(resource.getSourcePath(), dirName);
    }

    /**
     * @param path "LightResource://mp_&lt;isolationPath&gt;/name"
     */
    public static String lightResourceToGmuMiniAppFilePath(String path, String isolationPath) {
        String name = path.substring(LIGHT_RESOURCE.length());
        String prefix = "mp_" + isolationPath + "/";
        // Strips the "mp_<isolationPath>/" part so it is not repeated below the mini-app
        // directory.
        return getGmuMiniAppFilePath(isolationPath) + "/" + (name.startsWith(prefix) ? name.substring(prefix.length()) : name);
    }

    /**
     * @return 轻资源对应的已存在的文件（公共目录或下载临时目录），没有时为""
     */
    public static String searchGmuFileRealPath(String path) {
        // The common directory is searched first, so when a name exists in both places the common
        // file wins.
        for (String dir : new String[]{COMMON_DIR, "commonTempFile"}) {
            File file = new File(lightResourceToGmuCustomPath(path, dir));
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }
}
