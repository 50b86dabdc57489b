package com.wellebex.filegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 把下载得到的临时文件(LightResource://tmp_...)存为保存的文件：移到公共目录（有isolationPath时到其隔离目录），去掉tmp_前缀
 */
public class FileSaveManager {

    public interface SaveCallBack {
        /**
         * @param result {savedFilePath: 保存后的轻资源地址}
         */
        void onSuccess(JSONObject result);

        void onFail(String message, String code);
    }

    private final JSONObject mParam;
    private final SaveCallBack mCallBack;

    public FileSaveManager(JSONObject param, SaveCallBack callBack) {
        mParam = param;
        mCallBack = callBack;
    }

    public void saveFile(String tempFilePath) {
        File temp = new File(GmuUtils.getCommonTempFilePath(tempFilePath));
        if (!temp.isFile()) {
            mCallBack.onFail("没有找到符合条件的数据:文件不存在", "10003");
            return;
        }
        // Assumes the name starts with tmp_: "tmp_a.pdf" becomes "a.pdf".
        String name = temp.getName().substring("tmp_".length());
        String isolationPath = mParam.optString("isolationPath");
        // Any path with ".." is rejected before it is joined into the saved path.
        if (isolationPath.contains("..")) {
            mCallBack.onFail("参数格式不正确:路径中不能包含..", "10002");
            return;
        }
        // With isolationPath "x", the saved path is LIGHT_RESOURCE + "mp_x/a.pdf".
        String savedPath = TextUtils.isEmpty(isolationPath) ? LightResourcePathUtils.LIGHT_RESOURCE + name
                : LightResourcePathUtils.LIGHT_RESOURCE + "mp_" + isolationPath + "/" + name;
        File saved = new File(TextUtils.isEmpty(isolationPath) ? LightResourcePathUtils.lightResourceToGmuCommonPath(savedPath)
                : LightResourcePathUtils.lightResourceToGmuMiniAppFilePath(savedPath, isolationPath));
        saved.getParentFile().mkdirs();
        // An existing file is deleted first so renameTo can take its place.
        saved.delete();
        // If the rename fails, the temp file stays where it was.
        if (!temp.renameTo(saved)) {
            mCallBack.onFail("API内部错误:文件保存失败", "10004");
            return;
        }
        try {
            mCallBack.onSuccess(new JSONObject().put("savedFilePath", savedPath));
        } catch (JSONException e) {
            mCallBack.onFail("API内部错误:" + e.getMessage(), "10004");
        }
    }
}
