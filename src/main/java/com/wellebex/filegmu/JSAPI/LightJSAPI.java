/*
 * Bridges calls from a web page to Android file work: each public method takes the page's
 * JSONObject arguments, checks them, and then saves, reads, previews, downloads, lists, removes or
 * picks files. Every outcome goes back through the IPluginCallback stored by setPluginCallback,
 * which is the only state shared across calls, so that setter must run before any API method or
 * the replies are dropped. Failures carry a code with a Chinese message: 10001 for a missing
 * argument, 10002 for a badly formed one, 10003 for nothing found, 10004 for an internal error and
 * 10005 for a denied permission. downloadBuild returns a taskId that downloadFile and
 * downloadAbort then use. chooseFile opens a picker, and handleOnActivityResult copies the picked
 * file into the common LightResource folder. reader opens a PDF viewer page through GmuManager.
 */
package com.wellebex.filegmu.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.filegmu.DownloadAsyncTask;
import com.wellebex.filegmu.FileDownloadManager;
import com.wellebex.filegmu.FileSaveManager;
import com.wellebex.filegmu.IDownloadCallback;
import com.wellebex.filegmu.IFileDownloadCallback;
import com.wellebex.filegmu.fileselect.FileSelectorActivity;
import com.wellebex.filegmu.utils.FileUtiles;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuLightResource;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.HSJSCallbackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LightJSAPI
 * light相关接口统一维护类
 */
public class LightJSAPI {
    /**
     * Reply channel to the page. Nearly every send is wrapped in a null check, so with no callback
     * set a method mostly does its file work and reports nothing. The anonymous callbacks below
     * read this field when they fire, not when they are created, so replacing it redirects replies
     * from work already in flight.
     */
    private IPluginCallback mPluginCallback = null;
    /**
     * Request code that chooseFile passes to startActivityForResult; handleOnActivityResult acts
     * only when this code comes back.
     */
    public static final int REQUEST_SELECT_FILE = 101;
    /**
     * Result code that handleOnActivityResult requires together with REQUEST_SELECT_FILE; any
     * other result code, such as a cancelled picker, produces no reply at all.
     */
    public static final int RESULT_SELECT_FILE = 102;

    /**
     * Replaces the reply target for later calls and for any download or permission callback still
     * pending, because those read the field at the moment they fire.
     */
    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 保存文件到本地（url下载或base64数据）
     */
    public void save(final JSONObject param){
        // The "path" key must exist. An explicit JSON null is rejected below with 10002, while a
        // missing key or a null param falls to the outer else and gets 10001.
        if(param != null && param.has("path")){
            if(param.isNull("path")){
                if(mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[path]");
                return;
            }
            // optString turns non-string values into text, so a numeric path 5 becomes "5" and is
            // accepted as a file name.
            String filePath = param.optString("path");

            // optString gives "" for an absent key, so trim cannot throw here. When both url and
            // data are given, url wins and data is ignored.
            String url = param.optString("url").trim();
            String data = param.optString("data").trim();
            // optBoolean falls back to false when "overwrite" is absent or not a boolean-like
            // value.
            boolean overwrite = param.optBoolean("overwrite");

            // Assigned in exactly one of the two storage branches below, so it is always set
            // before either the download or the base64 save runs.
            String targetPath;
            // Catches an empty string, for example "path": "", which the isNull check above lets
            // through.
            if(TextUtils.isEmpty(filePath)){
                if(mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[path]");
                return;
            }
            // At least one source is required; whitespace-only values count as empty because of
            // the trim above.
            if(TextUtils.isEmpty(data) && TextUtils.isEmpty(url)){
                if(mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:url/data");
                return;
            }
            // A new helper per call, so the download callback registered on it belongs to this
            // request alone.
            final FileUtiles utile = new FileUtiles();

            // Drops one leading slash so the path can be appended to the base folders below, e.g.
            // "/docs/a.txt" becomes "docs/a.txt"; "//a" only loses the first slash and becomes
            // "/a".
            filePath = filePath.startsWith("/")? filePath.substring(1) : filePath;

            // Any ".." substring is refused, which keeps the joined path from climbing out of the
            // base folder. Plain names such as "a..b.txt" are refused as well.
            if (filePath.contains("..")) {
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
                return;
            }

            // useSandbox selects the AppConfig.QII__LOCAL_FILEPATH_TRANSFER prefix, joined by
            // plain concatenation. Otherwise the file goes under the public "download" folder,
            // e.g. "docs/a.txt" becomes "<external storage>/download/docs/a.txt".
            boolean useSdBox = param.optBoolean("useSandbox");
            if (useSdBox) {
                targetPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + filePath;
            } else {
                targetPath = Environment.getExternalStorageDirectory().toString() + "/download/" + filePath;
            }
            // A URL source is fetched by FileUtiles into targetPath; the page hears about it only
            // through the callbacks registered here.
            if(!TextUtils.isEmpty(url)){
                // Progress and failure are reported back to the page; the finish hook sends
                // nothing.
                utile.setFileDownloadCallback(new IFileDownloadCallback() {
                    @Override
                    public void onDownloadProcess(int currentSize,int totalSize,boolean finish) {
                        try{
                            JSONObject object = new JSONObject();
                            object.put("currentSize",(float) currentSize);
                            object.put("totalSize",(float) totalSize);
                            object.put("complete",finish);
                            if(mPluginCallback != null){
                                // Passes !finish as the second argument, so intermediate reports
                                // carry true and only the report with complete set to true carries
                                // false.
                                mPluginCallback.sendSuccessInfoJavascript(object, !finish);
                            }
                        } catch (JSONException e){
                            if(mPluginCallback != null){
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDownloadFinish(boolean sucess, String filePath,String error) {
                    }

                    @Override
                    public void onDownloadFail(String error, String mesg) {
                        // Forwards the code and message produced by FileUtiles unchanged, so
                        // failure codes here may differ from the 1000x codes used elsewhere.
                        if(mPluginCallback != null)
                            mPluginCallback.sendFailInfoJavascript(null, error, mesg);
                    }
                });
                // The overwrite flag is handed through, and FileUtiles decides what to do when
                // targetPath already exists.
                utile.downloadFileFromServer(url, targetPath, overwrite);
            }
            else{
                //保存base64
                boolean saveSucess = utile.saveBase64File(targetPath, data, overwrite);
                // The base64 route answers at once, with a success carrying a null payload or a
                // 10004 failure when saveBase64File returns false.
                if(mPluginCallback != null)
                    if(saveSucess){
                        mPluginCallback.sendSuccessInfoJavascript((JSONObject)null);
                    }
                    else
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:文件保存失败");
            }

        }
        else{
            // Reached when param is null or has no "path" key at all.
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[path]");
            return;
        }
    }

    /**
     * 读取本地沙盒文件
     */
    public void load(final JSONObject param){
        // Reads a file and returns its bytes as base64 under "result". It looks only under
        // AppConfig.QII_LOCAL_PATH and ignores useSandbox, so a file saved by save with useSandbox
        // or to the download folder is not guaranteed to be found here.
        if(param == null){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:参数不能为空");
            return;
        }
        String filePath = param.optString("path");
        // optString yields "" for a missing key, so an absent path and an empty one both end here
        // with 10002.
        if(TextUtils.isEmpty(filePath)){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[path]不能为空");
            return;
        }

        // Checked before the leading slash is stripped; a "/" prefix cannot hide ".." because the
        // test looks at the whole string.
        if (filePath.contains("..")) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
            return;
        }

        FileUtiles utile = new FileUtiles();
        //读取base64
        filePath = filePath.startsWith("/")?filePath.substring(1):filePath;

        // The slash-stripped path is appended directly, so "/notes/a.txt" is read from
        // QII_LOCAL_PATH + "notes/a.txt".
        String base64 = utile.getFileWithBase64(AppConfig.QII_LOCAL_PATH + filePath);
        // TextUtils.isEmpty treats both null and "" as failure, and the reply carries no detail
        // after the message prefix.
        if(TextUtils.isEmpty(base64)){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            return;
        }
        if(mPluginCallback != null){
            JSONObject object = new JSONObject();
            try {
                object.put("result", base64);
                mPluginCallback.sendSuccessInfoJavascript(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 文件查看和预览
     */
    public void preview(final JSONObject param){
        // Opens a viewer for a file given by "url", which may be an http(s) address, a path under
        // the public download folder, or a LightResource path. Only the key's presence is checked
        // here; an empty or non-string value is dealt with below.
        if(param == null || !param.has("url")){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]参数不能为空");
            return;
        }

        String tmp_fileName = null;
        // Only a non-blank string title is kept. A number, boolean, blank string or JSON null
        // leaves the title null, and that null is passed on to FileUtiles.
        if (param.has("title") && !param.isNull("title")) {
            try {
                if (param.opt("title") instanceof String) {
                    tmp_fileName = param.optString("title").trim();
                    if (TextUtils.isEmpty(tmp_fileName)) {
                        tmp_fileName = null;
                    }
                }
            } catch (Exception e) {
                tmp_fileName = null;
                e.printStackTrace();
            }
        }
        // Final copy so the anonymous callbacks below can capture the title.
        final String fileName = tmp_fileName;

        FileUtiles utile = new FileUtiles();

        String url = param.optString("url").trim();
        if(TextUtils.isEmpty(url) && mPluginCallback != null){
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:不支持的URL");
            return;
        }

        // ".." is refused anywhere in the url, including inside an http address such as a query
        // string.
        if (url.contains("..")) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
            return;
        }

        // This callback serves the online route. When the download finishes, its third argument,
        // the local path, goes to gotoPreviewLocal together with the full raw param as text; the
        // second argument is not used.
        utile.setFileDownloadCallback(new IFileDownloadCallback() {
            @Override
            public void onDownloadProcess(int currentSize, int totalSize, boolean complete) {
                try{
                    JSONObject downloadProgress = new JSONObject();
                    downloadProgress.put("currentSize",(float) currentSize);
                    downloadProgress.put("totalSize",(float) totalSize);
                    downloadProgress.put("complete",complete);
                    if(mPluginCallback != null){
                        // As in save, intermediate progress passes true and the completed report
                        // passes false.
                        mPluginCallback.sendSuccessInfoJavascript(downloadProgress, !complete);
                    }
                } catch (JSONException e){
                    if(mPluginCallback != null){
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloadFinish(boolean isSuccess, String bodyString, String localfilePath) {
                utile.gotoPreviewLocal(isSuccess, localfilePath, param.toString());
            }

            @Override
            public void onDownloadFail(String error, String mesg) {
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, error, mesg);
            }
        });

        // Routes by prefix. "http" also matches "https". A leading "/" means a path under the
        // public download folder, e.g. "/doc/a.pdf" opens "<external storage>/download/doc/a.pdf".
        if(url.startsWith("http")){
            utile.previewFileOnline(url, fileName);
        }

        else if(url.startsWith("/")){
            String filePath = url.substring(1);
            utile.previewFileLocal(Environment.getExternalStorageDirectory().toString() + "/download/"+filePath, fileName, param.toString());
        } else if (LightResourcePathUtils.isLightResourcePath(url)) { //light内部存储
            String absUrl = LightResourcePathUtils.lightResourceToGmuCommonPath(url);
            final File file = new File(absUrl);
            // A resource that does not exist gets 10003 before any permission prompt is shown.
            if (!file.exists()) {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10003", "文件不存在!");
                }
                return;
            }
            // The page currently in front hosts the permission prompt.
            Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();

            // Before API 23 storage permission is granted at install time, so the check is skipped
            // and treated as granted.
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionCheck = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Without write permission, both read and write are requested. The copy and preview
            // run only in onSucessed, and a refusal is reported as 10004.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Final copy of the title for capture by the permission callback.
                final String finalFileName = fileName;
                PermissionsHelper.checkPermission(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionCallBack() {
                            @Override
                            public void onSucessed(Bundle params) {
                                // Makes sure the "previewcache" folder exists; the copy itself
                                // goes straight into the download folder.
                                File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/download/previewcache");
                                if (!fileDir.exists()) {
                                    fileDir.mkdirs();
                                }
                                // The copy target keeps the source's file name, e.g. a resource
                                // stored as x.pdf is copied to "<external
                                // storage>/download/x.pdf". FileOutputStream truncates, so an
                                // existing file with that name is overwritten.
                                File dest = new File(Environment.getExternalStorageDirectory().toString() + "/download/" + file.getName());
                                try {
                                    //  创建文件
                                    if (!dest.exists()) {
                                        dest.createNewFile();
                                    }
                                    //  输入流 读取想要复制的文件
                                    InputStream input = null;
                                    OutputStream output = null;
                                    try {
                                        // Both streams are opened inside the try, so the finally
                                        // block closes whichever ones were opened, even when the
                                        // copy fails part way.
                                        input = new FileInputStream(file);
                                        //  输出流 将读取的文件写入到dest
                                        output = new FileOutputStream(dest);

                                        //  缓冲区
                                        byte[] buf = new byte[1024];
                                        //  接收input输入流的大小
                                        int length;
                                        //  复制过程
                                        while ((length = input.read(buf)) != -1) {
                                            // Writes only the bytes actually read, so the last
                                            // partial block of the 1024-byte buffer is not padded.
                                            output.write(buf, 0, length);
                                        }

                                    } finally {
                                        if (input != null) {
                                            input.close();
                                        }
                                        if (output != null) {
                                            output.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    // A copy error is only printed, and the preview below is still
                                    // attempted on whatever dest now holds.
                                    e.printStackTrace();
                                }

                                // getCanonicalPath also resolves "." segments and links. If it
                                // throws, the error is only printed, so the page gets no preview
                                // and no reply.
                                try {
                                    //注意此方法拿的是绝对路径
                                    utile.previewFileLocal(dest.getCanonicalPath(), finalFileName, param.toString());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(Bundle params) {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10004", "缺少必要权限！");
                                }
                            }
                        });
            } else {
                // Permission is already held: the same copy-then-preview steps run at once,
                // without a prompt.
                File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/download/previewcache");
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                File dest = new File(Environment.getExternalStorageDirectory().toString() + "/download/" + file.getName());
                try {
                    //  创建文件
                    if (!dest.exists()) {
                        dest.createNewFile();
                    }
                    //  输入流 读取想要复制的文件
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        input = new FileInputStream(file);
                        //  输出流 将读取的文件写入到dest
                        output = new FileOutputStream(dest);

                        //  缓冲区
                        byte[] buf = new byte[1024];
                        //  接收input输入流的大小
                        int length;
                        //  复制过程
                        while ((length = input.read(buf)) != -1) {
                            output.write(buf, 0, length);
                        }

                    } finally {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    //注意此方法拿的是绝对路径
                    utile.previewFileLocal(dest.getCanonicalPath(), fileName, param.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载链接
     */
    public void downloadBuild(final JSONObject param){
        // Registers a download task and returns its key as taskId; the page later passes that key
        // to downloadFile or downloadAbort. The checks here repeat in the later methods: a missing
        // key or JSON null gives 10001, a non-string value gives 10002, and a blank or literal
        // "null" string gives 10002.
        if(param == null){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:unknow");
            return;
        }
        if(!param.has("url")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
            return;
        }

        Object opt = param.opt("url");
        // opt returns JSONObject.NULL for an explicit JSON null, and that singleton is compared by
        // identity.
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]");
            return;
        }

        String url = param.optString("url").trim();
        // The comparison ignores case, so "NULL" or "Null" is refused as well.
        if(TextUtils.isEmpty(url) || "null".equalsIgnoreCase(url)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]不能为空");
            return;
        }

        // optJSONObject returns null when "header" is absent or is not an object, so setHeader may
        // receive null.
        JSONObject header = param.optJSONObject("header");
        // Default timeout. Only an Integer replaces it, so 5000.0 or "5000" leave it at 3000.
        int timeout = 3000;
        Object objTimeout= param.opt("timeout");
        if(objTimeout instanceof Integer){
            timeout = (Integer)objTimeout;
        }

        // FileDownloadManager's singleton holds the task, which is why a later call with only the
        // taskId can find it.
        DownloadAsyncTask downloadAsyncTask = FileDownloadManager.getInstance().build(url);
        downloadAsyncTask.setTimout(timeout);
        downloadAsyncTask.setHeader(header);

        JSONObject resultObj = new JSONObject();
        try {
            // The success payload is {"taskId": key}.
            resultObj.put("taskId", downloadAsyncTask.getKey());
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(resultObj);
        } catch (Exception e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
        }
    }

    /**
     * 执行下载任务
     */
    public void downloadFile(final JSONObject param){
        if(param == null || !param.has("taskId")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[taskId]");
            return;
        }

        Object opt = param.opt("taskId");
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[taskId]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[taskId]");
            return;
        }

        final String taskId = param.optString("taskId").trim();
        if(TextUtils.isEmpty(taskId) || "null".equalsIgnoreCase(taskId)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[taskId]不能为空");
            return;
        }

        // Starts the task stored under taskId. Its three callbacks each tag their message with
        // "type" ("header", "progress" or "finish") so the page can tell them apart on the same
        // callback.
        FileDownloadManager.getInstance().download(taskId, new IDownloadCallback() {
            @Override
            public void onHeaderReceived(String taskId1, JSONObject headerJson) {
                if (mPluginCallback != null)
                {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "header");
                        jsonObject.put("taskId", taskId1);
                        jsonObject.put("result", headerJson);
                        // Header and progress messages pass true as the second argument, while the
                        // finish message further down uses the one-argument form.
                        mPluginCallback.sendSuccessInfoJavascript(jsonObject, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
                    }
                }
            }

            @Override
            public void onProgressUpdate(String taskId2, long done, long total) {
                if (mPluginCallback != null)
                {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // Percent rounded by adding 0.5 before the int cast truncates. For example
                        // 512 of 2048 gives 25.5, which becomes 25, and 1023 of 1024 gives 100.4,
                        // which is clamped to 100. If total is 0, a positive done gives Infinity,
                        // which is clamped to 100, while done 0 gives NaN, which casts to 0.
                        float fProgress = 1.0f * done/total *100 + 0.5f;
                        if (fProgress > 100) {
                            fProgress = 100;
                        }
                        jsonObject.put("type", "progress");
                        jsonObject.put("taskId", taskId2);
                        jsonObject.put("progress", (int)fProgress);
                        // The raw byte counts are sent next to the percentage, so the page can
                        // compute its own ratio.
                        jsonObject.put("totalBytesWritten", done);
                        jsonObject.put("totalBytesExpectedToWrite", total);

                        mPluginCallback.sendSuccessInfoJavascript(jsonObject, true);
                    } catch (Exception e) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
                    }
                }
            }

            @Override
            public void onFinish(String taskId3, int statusCode, int errcode,  String errorMsg,  String path) {
                if (mPluginCallback != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "finish");
                        jsonObject.put("taskId", taskId3);
                        // tempFilePath is added only when the manager supplies a non-empty path.
                        if (!TextUtils.isEmpty(path)) {
                            jsonObject.put("tempFilePath", path);
                        }
                        jsonObject.put("statusCode", statusCode);
                        jsonObject.put("errorCode", errcode);
                        jsonObject.put("result", errorMsg);
                        mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
                    }
                }
            }
        });

    }

    /**
     * 中断下载任务
     */
    public void downloadAbort(final JSONObject param){
        // Stops the task with this taskId, using the same argument checks as downloadBuild.
        if(param == null || !param.has("taskId")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[taskId]");
            return;
        }

        Object opt = param.opt("taskId");
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[taskId]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[taskId]");
            return;
        }

        String taskId = param.optString("taskId").trim();
        if(TextUtils.isEmpty(taskId) || "null".equalsIgnoreCase(taskId)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[taskId]不能为空");
            return;
        }

        // Success is sent whatever abort finds, so an unknown or already finished taskId still
        // reports success.
        FileDownloadManager.getInstance().abort(taskId);

        if (mPluginCallback != null)
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
    }

    /**
     * 保存文件
     */
    public void saveFile(final JSONObject param){
        // Accepts only LightResource paths that carry the "tmp_" marker; the rest of the work and
        // the reply belong to FileSaveManager.
        if(param == null || !param.has("filePath")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        Object opt = param.opt("filePath");
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]");
            return;
        }

        String filePath = param.optString("filePath").trim();
        if(TextUtils.isEmpty(filePath) || "null".equalsIgnoreCase(filePath)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]不能为空");
            return;
        }

        // The two-argument check requires the "tmp_" form; any other path is refused as 10002 in
        // the else branch.
        if(LightResourcePathUtils.isLightResourcePath(filePath, "tmp_")){
            // The whole param goes to FileSaveManager, so any extra keys it reads come straight
            // from the page.
            new FileSaveManager(param, new FileSaveManager.SaveCallBack() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(result);
                }

                @Override
                public void onFail(String message, String callBackCode) {
                    if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, callBackCode, message);
                }
            }).saveFile(filePath);


        } else {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]格式不正确");
            return;
        }
    }

    /**
     * 删除本地文件
     */
    public  void  removeSavedFile(final JSONObject param){
        // Deletes one saved LightResource file, from the common folder or from the folder of the
        // given isolationPath.
        if(param == null || !param.has("filePath")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        Object opt = param.opt("filePath");
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]");
            return;
        }

        String filePath = param.optString("filePath").trim();
        if(TextUtils.isEmpty(filePath) || "null".equalsIgnoreCase(filePath)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]不能为空");
            return;
        }

        // Both the file path and the optional isolationPath are checked for "..", since both
        // become part of the resolved path.
        if(filePath.contains("..") || param.optString("isolationPath").contains("..")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
            return;
        }

        if(LightResourcePathUtils.isLightResourcePath(filePath)){
            File absFile = null;
            String isolationPath = param.optString("isolationPath");
            // Without isolationPath the file is looked up in the common folder; with one,
            // lightResourceToGmuMiniAppFilePath resolves it inside that isolation's folder.
            if(TextUtils.isEmpty(isolationPath)){
                String absUrl = LightResourcePathUtils.lightResourceToGmuCommonPath(filePath);
                absFile = new File(absUrl);
            } else {
                String absUrl = LightResourcePathUtils.lightResourceToGmuMiniAppFilePath(filePath, isolationPath);
                absFile = new File(absUrl);
            }

            if(absFile.exists()){
                if(!absFile.delete()){
                    absFile.deleteOnExit();
                } else {
                    // A successful delete replies with an empty object rather than null.
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            } else {
                // A file that is already gone gets 10003, so repeating the call on the same path
                // fails the second time.
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:文件不存在或已删除");
            }
        } else {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]格式不正确");
            return;
        }
    }

    /**
     * 获取指定文件信息
     */
    public void getFileInfo(final JSONObject param){
        // Reports the size of a temporary LightResource file; only "tmp_" paths are accepted.
        if(param == null || !param.has("filePath")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        Object opt = param.opt("filePath");
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]");
            return;
        }

        String filePath = param.optString("filePath").trim();
        if(TextUtils.isEmpty(filePath) || "null".equalsIgnoreCase(filePath)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]不能为空");
            return;
        }

        if(filePath.contains("..")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
            return;
        }

        if(LightResourcePathUtils.isLightResourcePath(filePath, "tmp_")){
            // Temporary resources are resolved inside the "commonTempFile" custom folder, unlike
            // saved files, which live in the common folder.
            String absUrl = LightResourcePathUtils.lightResourceToGmuCustomPath(filePath, "commonTempFile");
            File file = new File(absUrl);
            // Directories fail the isFile test and are reported as missing with 10003.
            if (file.exists() && file.isFile()){
                // Size is sent as a decimal string, e.g. a 2048-byte file gives "2048", not a
                // number.
                String size = file.length() + "";
                if (mPluginCallback != null) {
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put("size",size);
                        mPluginCallback.sendSuccessInfoJavascript(json);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } else {
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:该文件不存在！");
            }
        } else {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]格式不正确");
            return;
        }
    }

    /**
     * 获取指定本地文件信息
     */
    public void getSavedFileInfo(final JSONObject param){
        // Same as getFileInfo, but for any LightResource path, resolved in the common folder
        // instead of the temporary one.
        if(param == null || !param.has("filePath")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        Object opt = param.opt("filePath");
        if(opt == null || (opt == JSONObject.NULL)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[filePath]");
            return;
        }

        if(!(opt instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]");
            return;
        }

        String filePath = param.optString("filePath").trim();
        if(TextUtils.isEmpty(filePath) || "null".equalsIgnoreCase(filePath)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]不能为空");
            return;
        }

        if(filePath.contains("..")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
            return;
        }

        if(LightResourcePathUtils.isLightResourcePath(filePath)){
            String absUrl = LightResourcePathUtils.lightResourceToGmuCommonPath(filePath);
            File file = new File(absUrl);
            if (file.exists() && file.isFile()){
                // Here too the size is sent as a string, whereas getSavedFileList sends it as a
                // number.
                String size = file.length() + "";
                if (mPluginCallback != null) {
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put("size",size);
                        mPluginCallback.sendSuccessInfoJavascript(json);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } else {
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:该文件不存在！");
            }
        } else {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[filePath]格式不正确");
            return;
        }
    }

    /**
     * 获取本地已保存的文件列表
     */
    public void getSavedFileList(JSONObject param) {
        // Lists the regular files directly inside the common folder or inside the folder of an
        // isolationPath; subfolders are neither listed nor entered.
        JSONArray list = new JSONArray();
        // optString gives "" when isolationPath is absent, which selects the common folder below.
        String isolationPath = param.optString("isolationPath");
        if(isolationPath.contains("..")){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:路径中不能包含..");
            return;
        }
        File fileDir = null;
        if(TextUtils.isEmpty(isolationPath)){
            String dir = LightResourcePathUtils.getGmuCommonFilePath();
            fileDir = new File(dir);
        } else {
            String dir = LightResourcePathUtils.getGmuMiniAppFilePath(isolationPath);
            fileDir = new File(dir);
        }

        // A missing folder gets 10003, while an existing empty folder returns success with an
        // empty fileList.
        if(fileDir.exists() && fileDir.isDirectory()){
            try{
                File[] files = fileDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    String fileName = file.getName();
                    if(file.isFile()){
                        long size = file.length();
                        JSONObject fileInfo = new JSONObject();
                        // Size is a number here, e.g. 2048, not the string form used by
                        // getFileInfo.
                        fileInfo.put("size", size);

                        if(TextUtils.isEmpty(isolationPath)){
                            fileInfo.put("path", "LightResource://" + fileName);
                        } else {
                            fileInfo.put("path", "LightResource://" + "mp_" + isolationPath + "/" + fileName);
                        }
                        list.put(fileInfo);
                    }
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fileList",list);
                if (mPluginCallback != null)
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
            }catch (Exception e){
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:信息获取失败！");
            }
            return;
        } else {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:未保存文件");
        }
    }

    /**
     * 拉起文件选择弹窗
     */
    public void chooseFile(final JSONObject  param){
        // Opens FileSelectorActivity for the user to pick a file; the reply is sent later from
        // handleOnActivityResult. isolationPath is not checked here and is forwarded to the
        // selector as an extra.
        final String isolationPath = param.optString("isolationPath");
        // The page currently in front must be a PageBaseActivity; for any other activity nothing
        // is opened and no reply is sent.
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck  = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // 查看权限
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Same permission pattern as preview: both read and write are requested, and a refusal
            // here is reported as 10005.
            PermissionsHelper.checkPermission(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle params) {
                            if(activity instanceof PageBaseActivity){
                                ((PageBaseActivity)activity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                                    @Override
                                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                        handleOnActivityResult(requestCode, resultCode, data);
                                    }
                                });

                                Intent selectFile = new Intent(activity, FileSelectorActivity.class);
                                selectFile.putExtra("isolationPath", isolationPath);
                                activity.startActivityForResult(selectFile,  REQUEST_SELECT_FILE);
                            }
                        }

                        @Override
                        public void onFailed(Bundle params) {
                            if (mPluginCallback != null)
                                mPluginCallback.sendFailInfoJavascript(null, "10005", "无权限访问:未获取读写权限！");
                        }
                    });
        } else{
            // Permission is already held: the listener is installed and the selector opened at
            // once.
            if(activity instanceof PageBaseActivity){
                ((PageBaseActivity)activity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        handleOnActivityResult(requestCode, resultCode, data);
                    }
                });

                Intent selectFile = new Intent(activity, FileSelectorActivity.class);
                selectFile.putExtra("isolationPath", isolationPath);
                activity.startActivityForResult(selectFile,  REQUEST_SELECT_FILE);
            }
        }

    }

    /**
     * Copies the picked file into the common LightResource folder under a name from
     * generateGmuLightResource, which keeps the original extension. It then replies with the
     * resource's source path as filePath, plus originalFileName when a path came back. Any
     * exception, such as null data or an unreadable file, is reported as 10004.
     */
    private void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FILE && resultCode == RESULT_SELECT_FILE) {
            //选择文件
            try {
                String absPath = data.getStringExtra("filePath");
                File originFile = null;
                // originFile stays null when the selector returned no path, so originalFileName is
                // then left out of the reply; the copy below then fails and is reported through
                // the catch.
                if(!TextUtils.isEmpty(absPath)){
                    originFile = new File(absPath);
                }
                //选择文件，直接存到common目录下
                GmuLightResource gmuLightResource = LightResourcePathUtils.generateGmuLightResource("", absPath, LightResourcePathUtils.getFileExtension(absPath));
                String commonPath = LightResourcePathUtils.getGmuCommonFilePath();
                File lightResourceCommonFileDir = new File(commonPath);
                // The common folder is created on first use so that the file can be created inside
                // it.
                if(!lightResourceCommonFileDir.exists()){
                    lightResourceCommonFileDir.mkdirs();
                }

                // The target path comes from the generated resource, not from the original name,
                // so two picks of the same file produce separate copies.
                File mFile = new File(LightResourcePathUtils.lightResourceToGmuCommonPath(gmuLightResource));
                if (!mFile.exists() ) {
                    mFile.createNewFile();
                }

                // Streams the picked file into the copy in 1024-byte chunks, writing only the
                // bytes actually read.
                int byteread = 0;
                InputStream inputStream = new FileInputStream(absPath);
                //  输出流 将读取的文件写入到dest
                OutputStream fs = new FileOutputStream(mFile);

                //  缓冲区
                byte[] buffer = new byte[1024];
                //  复制过程
                while ( -1 != (byteread = inputStream.read(buffer))) {
                    fs.write(buffer, 0, byteread);
                }

                inputStream.close();
                // Flushed and closed before replying, so the copy is complete when the page
                // receives the path.
                fs.flush();
                fs.close();

                if (mPluginCallback != null) {
                    JSONObject args = new JSONObject();
                    if (originFile != null) {
                        args.put("originalFileName", originFile.getName());
                    }
                    // Returns the generated resource's source path, not the absolute copy path, so
                    // the page works with LightResource identifiers.
                    args.put("filePath", gmuLightResource.getSourcePath());
                    mPluginCallback.sendSuccessInfoJavascript(args);
                }
            } catch (Exception e) {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部处理失败:路径获取失败");
                }
            }
        }

    }

    /////////////PDF相关////////////////////////
    /**
     * PDF 预览 reader
     */
    public void reader(final JSONObject param){
        // Opens a PDF viewer page for an http(s) or LightResource url, passing viewing options
        // such as forceRead, countDownTime, confirmBgImage and canGoBack through to it.
        if(param == null || !param.has("url")){
            if (mPluginCallback != null){
                JSONObject jsonObject = new JSONObject();
                mPluginCallback.sendFailInfoJavascript(jsonObject, "10001", "缺少必要的参数:[url]参数不能为空");
            }
            return;
        }

        // JSON null or numbers fail this instanceof test and are reported as 10002.
        if(!(param.opt("url") instanceof String)){
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]");
            return;
        }

        String url = param.optString("url").trim();

        if(TextUtils.isEmpty(url)){
            if (mPluginCallback != null){
                JSONObject jsonObject = new JSONObject();
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]");
                return;
            }
        }


        // Only addresses starting with "http" (so https too) or "LightResource" pass; anything
        // else is refused with 10002.
        if(url.startsWith("http") || url.startsWith("LightResource")){
        } else {
            if (mPluginCallback != null){
                JSONObject jsonObject = new JSONObject();
                mPluginCallback.sendFailInfoJavascript(jsonObject, "10002", "参数格式不正确:不支持的URL");
                return;
            }
        }

        if(url.startsWith("LightResource")){
            File file;
            if(url.startsWith("LightResource://tmp_")){
                String saveFilePath = GmuUtils.getCommonTempFilePath(url);
                file = new File(saveFilePath);
            } else {
                String saveFilePath = GmuUtils.getCommonFilePath(url);
                file = new File(saveFilePath);
            }
            if(!file.exists()){
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部处理失败:文件不存在");
                }
                return;
            }

        }

        JSONObject pdfPreview = new JSONObject();
        JSONObject pdf = new JSONObject();

        // Stores the current callback under the name "pdfPreview" before the viewer opens, so code
        // that looks it up by that name can answer the page after this method returns.
        HSJSCallbackManager.getInstance().storeJSCallback("pdfPreview", "pdfPreview", null, mPluginCallback);

            // title is kept only when it is a string; it is both put in the options and used below
            // as the page title.
            String title = null;
            if(param.has("title")){
                try {
                    if(param.get("title") instanceof String){
                        title = param.optString("title");
                        pdf.put("title", param.optString("title"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                pdfPreview.put("filePath", url);
                // forceRead is copied only when it is a real Boolean; a string "true" is skipped.
                if(param != null && param.has("forceRead")){
                    Object readObj = param.opt("forceRead");
                    if(readObj instanceof Boolean){
                        boolean read = param.optBoolean("forceRead");
                        pdf.put("forceRead", read);
                    }
                }

                if (param != null && param.has("countDownTime")) {
                    int countDownTime = param.optInt("countDownTime");
                    // Capped at 3600, e.g. 5000 becomes 3600 and 120 stays 120. optInt gives 0 for
                    // non-numeric text, and negative values pass through unchanged.
                    if (countDownTime > 3600) {
                        pdf.put("countDownTime", 3600);
                    } else {
                        pdf.put("countDownTime", countDownTime);
                    }
                }

                if (param != null && param.has("confirmBgImage")) {
                    String confirmBgImage = param.optString("confirmBgImage");
                    pdf.put("confirmBgImage", confirmBgImage);
                }

                if (param != null && param.has("canGoBack")) {
                    // optBoolean with default true means a value that is neither a boolean nor
                    // "true"/"false" text, such as "yes", ends up as true.
                    boolean canGoBack = param.optBoolean("canGoBack", true);
                    pdf.put("canGoBack", canGoBack);
                }

                // The result has the form {"filePath": url, "param": {...options}}, which is what
                // openGmu receives.
                pdfPreview.put("param", pdf);

                Bundle extras = new Bundle();
                if(title == null){
                    if(url.toLowerCase().endsWith("pdf")){
                        title = url.substring(url.lastIndexOf("/") + 1);
                        // 去掉扩展名，没有扩展名时保留完整文件名
                        int dotIndex = title.lastIndexOf(".");
                        if (dotIndex != -1) {
                            title = title.substring(0, dotIndex);
                        }
                        try {
                            title = URLDecoder.decode(title, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        extras.putString("bundle_key_gmu_title", title);
                    }
                }
                else {
                    extras.putString("bundle_key_gmu_title", title);
                }
                FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                GmuManager.getInstance().openGmu(activity, "gmu://file", pdfPreview, extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
}
