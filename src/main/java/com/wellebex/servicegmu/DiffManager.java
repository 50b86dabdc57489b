package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * 差量包合并：差量zip中是新版本相对旧版本新增和修改的文件。以本地完整的最高版本为底，复制到临时目录后用差量zip覆盖，
 * 合并结果的CRC32(各文件内容按路径逐级排序后的CRC32，十六进制)与服务端给出的一致时成为新版本的目录
 */
public class DiffManager {

    private static DiffManager sInstance;

    public static synchronized DiffManager getInstance() {
        if (sInstance == null) {
            sInstance = new DiffManager();
        }
        return sInstance;
    }

    /**
     * @param contentCRC32 合并结果的CRC32，为空时不校验
     * @param fileId       服务端的差量文件标识(只用于日志)
     * @return 新版本的目录已生成
     */
    public boolean diffAction(String h5AppId, String version, String contentCRC32, String fileId, String diffZipPath) {
        // Without a complete local version there is nothing to apply the diff to.
        File base = OfflineFileUtils.findOfflineMaxVersionFile(h5AppId);
        if (base == null) {
            return false;
        }
        // Named by app and version, so merges for different targets never share a directory.
        File temp = new File(Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + version);
        try {
            // Leftovers from an earlier merge would enter the CRC, so the temp directory is
            // cleared first.
            GmuUtils.deleteFile(temp);
            H5ResourceUpdateSessionManager.copyDir(base.getPath(), temp.getPath());
            FileTool.unzipFiles(new File(diffZipPath), temp.getPath());
            CRC32 crc = new CRC32();
            update(crc, temp);
            // Hex without leading zeros, compared ignoring case: a CRC of 0x0A1B2C3D must be given
            // as "a1b2c3d" or "A1B2C3D".
            if (!TextUtils.isEmpty(contentCRC32) && !contentCRC32.equalsIgnoreCase(Long.toHexString(crc.getValue()))) {
                LogUtils.e("DiffManager", "diff " + fileId + " of " + h5AppId + " " + version + ": crc32 mismatch");
                return false;
            }
            File target = OfflineFileUtils.getOfflineSourceFile(h5AppId, version);
            // Any existing directory for this version is replaced.
            GmuUtils.deleteFile(target);
            return FileTool.moveDirectory(temp.getPath(), target.getPath());
        } catch (IOException e) {
            LogUtils.e("DiffManager", "diff " + fileId + " of " + h5AppId + " " + version + " failed: " + e);
            return false;
        }
    }

    private static void update(CRC32 crc, File dir) throws IOException {
        File[] files = dir.listFiles();
        // Sorted by path so the CRC does not depend on the order the file system lists entries in.
        Arrays.sort(files);
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                // A directory's files are fed at its sorted place; directory and file names
                // themselves never enter the CRC, only file bytes.
                update(crc, file);
            } else {
                InputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        crc.update(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
        }
    }
}
