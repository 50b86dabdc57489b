package com.wellebex.servicegmu;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * 离线包和GMU配置包的文件：
 * 离线包解压在"stream/离线包id/版本"(AppConfig.QII_LOCAL_STREAM_PATH)，下载的zip在"streamTemp/离线包id/版本.zip"，
 * 差量zip在"streamDiff/离线包id/版本.zip"；配置包的zip为"gmuZip/类型-版本.zip"，解压到"gmuTemp/类型/版本"后移到"gmuCache/类型/版本"
 */
public class OfflineFileUtils {

    private static final String TAG = "OfflineFileUtils";

    public static File getOfflineSourceFile(String h5AppId, String version) {
        return new File(AppConfig.QII_LOCAL_STREAM_PATH + h5AppId + "/" + version);
    }

    /**
     * @return 下载的zip(会建立上级目录)
     */
    public static File getOfflineZipFile(String h5AppId, String version) {
        // This creates the folder as a side effect, so the download can write the zip straight
        // away. Deleting through this path creates it too.
        return sandboxFile("streamTemp/" + h5AppId, version + ".zip");
    }

    public static File getOfflineDiffZipFile(String h5AppId, String version) {
        return sandboxFile("streamDiff/" + h5AppId, version + ".zip");
    }

    /**
     * 删除离线包该版本的目录、完整性记录和zip
     */
    public static void deleteOfflineAllFiles(String h5AppId, String version) {
        File source = getOfflineSourceFile(h5AppId, version);
        deleteFile(source);
        // The integrity record sits beside the version directory, for example
        // "stream/app1/1.0.check". It is removed with the directory so an old record cannot mark a
        // reinstalled directory complete.
        deleteFile(new File(source.getPath() + ".check"));
        deleteFile(getOfflineZipFile(h5AppId, version));
    }

    /**
     * 删除离线包下载的zip
     */
    public static void deleteOfflineTempFile(String h5AppId) {
        // This removes the whole folder of the app, which holds the zip of every version.
        deleteFile(new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "streamTemp/" + h5AppId));
    }

    public static void deleteFile(File file) {
        GmuUtils.deleteFile(file);
    }

    /**
     * @return 离线包完整的最高版本的目录，没有时为null
     */
    public static File findOfflineMaxVersionFile(String h5AppId) {
        File[] versions = new File(AppConfig.QII_LOCAL_STREAM_PATH + h5AppId).listFiles();
        File max = null;
        if (versions != null) {
            for (File version : versions) {
                // Only directories that pass the integrity check are counted, so a half-unzipped
                // version is never returned. max changes only when compareVersion returns 1.
                if (version.isDirectory() && GmuUtils.checkFolderIntegrity(h5AppId, version.getName())
                        && (max == null || BaseTool.compareVersion(version.getName(), max.getName()) == 1)) {
                    max = version;
                }
            }
        }
        return max;
    }

    /**
     * 把getOfflineZipFile下载的zip解压为离线包目录并记录其完整性，然后删除zip；失败时不留下该版本的目录
     *
     * @param zipPath "streamTemp/离线包id/版本.zip"
     */
    public static boolean unzipStream(String zipPath) {
        File zip = new File(zipPath);
        // The id and version come from the path: "streamTemp/app1/2.0.1.zip" gives "app1" and
        // "2.0.1". The last four characters are cut even if the name does not end in ".zip".
        String h5AppId = zip.getParentFile().getName();
        String version = zip.getName().substring(0, zip.getName().length() - ".zip".length());
        File target = getOfflineSourceFile(h5AppId, version);
        // An earlier directory of the same version is cleared so its files do not mix with the new
        // content.
        deleteFile(target);
        try {
            FileTool.unzipFiles(zip, target.getPath());
            // The record is written only after the unzip succeeds, so an interrupted unzip is
            // ignored by findOfflineMaxVersionFile.
            GmuUtils.createFolderCheckFile(h5AppId, version);
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "unzip " + zipPath + " failed: " + e);
            deleteFile(target);
            return false;
        } finally {
            // The zip is deleted on success and on failure alike, so a bad zip is not retried at
            // the next start and must be downloaded again.
            zip.delete();
        }
    }

    /**
     * 解压所有已下载未解压的离线包zip
     */
    public static void unzipAllOfflineStreamFile() {
        File[] packs = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "streamTemp").listFiles();
        if (packs == null) {
            return;
        }
        for (File pack : packs) {
            File[] zips = pack.listFiles();
            // listFiles is null for plain files directly under streamTemp.
            for (int i = 0; zips != null && i < zips.length; i++) {
                if (zips[i].getName().endsWith(".zip")) {
                    unzipStream(zips[i].getPath());
                }
            }
        }
    }

    public static File getGmuCacheFile(String type, String version) {
        return new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "gmuCache/" + type + "/" + version);
    }

    public static File getGmuTempFile(String type, String version) {
        return new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "gmuTemp/" + type + "/" + version);
    }

    /**
     * @return "gmuZip/类型-版本.zip"
     */
    public static File getGmuZipFile(String type, String version) {
        return new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "gmuZip/" + type + "-" + version + ".zip");
    }

    private static File sandboxFile(String dir, String name) {
        File folder = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + dir);
        folder.mkdirs();
        return new File(folder, name);
    }
}
