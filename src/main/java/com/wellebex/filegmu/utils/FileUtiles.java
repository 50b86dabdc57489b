package com.wellebex.filegmu.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.wellebex.filegmu.IFileDownloadCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.logcollector.upload.URLWrappers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Objects;

import org.json.JSONObject;

public class FileUtiles {
    /**
     * Optional listener; every report checks it for null, so without one, downloads and previews
     * still run but report nothing.
     */
    private IFileDownloadCallback callback;
    /**
     * Set by previewFileOnline and read by the main-thread handler as the title; previewFileLocal
     * overwrites it with its own title argument for office-type files.
     */
    private String mFileTitle = null;
    /**
     * Name with extension, filled by getReallyFileName and appended to the previewcache directory
     * when the preview download starts.
     */
    private String previewFileName = "";

    public void setFileDownloadCallback(IFileDownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false for an empty path or empty data, or if decoding throws; an existing file is
     * kept and counts as success unless overwrite is true, in which case it is deleted before
     * Base64Utils writes the new content.
     */
    public boolean saveBase64File(String path, String base64Str, boolean overwrite) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (TextUtils.isEmpty(base64Str)) {
            return false;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                if (overwrite) {
                    file.delete();
                } else {
                    return true;
                }
            }
            Base64Utils.decodeToFile(path, base64Str);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The exception is swallowed, so a failed encode returns null and callers must check for it.
     */
    public String getFileWithBase64(String path) {
        String base64 = null;
        try {
            base64 = Base64Utils.encodeFile(path);
        } catch (Exception e) {
        }
        return base64;
    }

    /**
     * 在线预览文件
     * @param url
     * @param fileTitle
     */
    public void previewFileOnline(final String url,String fileTitle) {
        // Sets the title, then resolves the name off the main thread, because getReallyFileName
        // opens a network connection.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mFileTitle = fileTitle;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                return getReallyFileName(url);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // A failed lookup stops the preview here with no callback report.
                if(result == null || TextUtils.isEmpty((String)result)){
                    return;
                }
                // Uses previewFileName, which keeps the extension, rather than the returned name:
                // for filename="report.pdf" the result is "report" but the file goes to
                // .../download/previewcache/report.pdf; overwrite is true, so any cached copy is
                // replaced.
                downloadFileFromServer(url, Environment.getExternalStorageDirectory()
                        .toString() + "/download/previewcache/"+previewFileName,true);
            }
        }.execute();
    }

    /**
     * 预览本地文件
     * @param filePath
     * @param title
     * @param previewParam
     */
    public void  previewFileLocal(String filePath,String title,String previewParam){
        if(TextUtils.isEmpty(filePath)){
            return;
        }
        File file = new File(filePath);
        // A missing file is reported as code "10003" and nothing is opened.
        if (!file.exists()) {
            if (callback != null) {
                callback.onDownloadFail("10003", "文件不存在!");
            }
            return;
        }
        try {
            // Matching uses endsWith on the lowercased path, so "/a/NOTES.DOCX" also takes the
            // in-app branch.
            if (filePath.toLowerCase().endsWith("doc") || filePath.toLowerCase().endsWith("docx") || filePath.toLowerCase().endsWith("xls") || filePath.toLowerCase().endsWith("xlsx")
                    || filePath.toLowerCase().endsWith("pdf") || filePath.toLowerCase().endsWith("txt") || filePath.toLowerCase().endsWith("ppt")
                    || filePath.toLowerCase().endsWith("pptx")) {
                mFileTitle = title;

                JSONObject params = new JSONObject();
                params.put("filePath", filePath);
                // The "/previewcache/" segment marks files fetched by previewFileOnline, telling
                // the file page this is a temporary preview copy.
                if (filePath.contains("/previewcache/")) {
                    params.put("isPreview", true);
                }
                params.put("previewParam",previewParam);

                Bundle bundle = new Bundle();
                // With no title, the bare name minus its last extension is used: "/x/plan.v2.pdf"
                // gives "plan.v2".
                if(mFileTitle == null){
                    String name = filePath.substring(filePath.lastIndexOf("/") + 1);
                    String fileName = name.substring(0,name.lastIndexOf("."));
                    bundle.putString("bundle_key_gmu_title", fileName);
                }else{
                    bundle.putString("bundle_key_gmu_title", mFileTitle);
                }
                Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                // The current activity is cast to FragmentActivity as openGmu requires; any
                // exception is printed by the catch below.
                GmuManager.getInstance().openGmu((FragmentActivity) activity, "gmu://file", params,bundle);

            } else {
                Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                // With no current activity nothing is opened, yet the completion progress below is
                // still reported.
                if (activity != null) {
                    String mimeType = "";
                    String extention = FileTool.getExtensionName(filePath);
                    if (TextUtils.isEmpty(extention)) {
                        mimeType = "*/*";
                    } else {
                        mimeType = "*/*";
                        for (int i = 0; i < FileTool.MIME_MAPTABLE.length; i++) {
                            if (extention.equals(FileTool.MIME_MAPTABLE[i][0])) {
                                mimeType = FileTool.MIME_MAPTABLE[i][1];
                            }
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".filegmu.provider"; getUriForFile
                    // throws unless a FileProvider with that authority covers the file's
                    // directory.
                    Uri data = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() +".filegmu.provider", file);
                    intent.setDataAndType(data, mimeType);
                    // Lets the receiving app read the content URI without holding storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                }
            }
            if (callback != null) {
                // Reports the file length as both current and total with done set to true, so
                // preview callers get the same completion signal as a download.
                callback.onDownloadProcess((int) file.length(), (int) file.length(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载文件
     * @param url
     * @param savepath
     * @param overwrite
     */
    public void downloadFileFromServer(final String url, final String savepath,boolean overwrite) {
        // An existing file is deleted when overwrite is true; otherwise "10004" is reported and no
        // task starts.
        File file = new File(savepath);
        if (file.exists()) {
            if (overwrite) {
                file.delete();
            } else {
                if (callback != null) {
                    callback.onDownloadFail("10004", "文件已存在!");
                }
                return;
            }
        }
        new AsyncTask<Objects[], Integer, DownloadResult>() {
            @Override
            protected DownloadResult doInBackground(Objects[]... params) {
                Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                int result = PackageManager.PERMISSION_GRANTED;
                // Below API 23, or with no current activity, permission counts as granted and the
                // download runs directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
                    result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // The request answers through a callback, so on success the download runs on
                    // an HSThreadPool worker and this task returns immediately.
                    PermissionsHelper.checkPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {

                        @Override
                        public void onSucessed(Bundle bundle) {
                            HSThreadPool pool = new HSThreadPool();
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    downloadFile(url, savepath);
                                }
                            });
                        }

                        @Override
                        public void onFailed(Bundle bundle) {
                            // Denial reports "10005" and then a failed finish; the settings dialog
                            // is shown only when a callback is set and an activity exists.
                            if (callback != null) {
                                callback.onDownloadFail("10005", "未获取读写权限！");
                                callback.onDownloadFinish(false, "未获得读写权限!", null);
                                if (HybridCore.getInstance().getPageManager().getCurrentActivity() != null) {
                                    showWaringDialog();
                                }
                            }
                        }
                    });
                    return null;
                }
                // The task's result is always null; outcomes reach the caller only through the
                // callback.
                downloadFile(url, savepath);
                return null;
            }

            @Override
            protected void onPostExecute(DownloadResult downloadResult) {
                super.onPostExecute(downloadResult);
            }
        }.execute();
    }


    /**
     * Blocking network and file I/O, so it must run off the main thread; every outcome goes
     * through the callback.
     */
    public void downloadFile(String url, String savepath) {
        try {
            URLWrappers urlWrapper = new URLWrappers(url);
            HttpURLConnection conn = urlWrapper.openConnection(HybridCore.getInstance().getContext(), null, 5 * 1000, null, null, null, true, null, null, null);
            InputStream is = conn.getInputStream();
            int fileSize = 0;
            // The parent directory comes from the last '/', and mkdirs creates any missing levels;
            // a path without '/' makes substring throw, which the catch reports as "10004".
            String path = savepath.substring(0, savepath.lastIndexOf('/'));
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            OutputStream fos = new FileOutputStream(savepath);
            BufferedInputStream bis = new BufferedInputStream(is);

            byte[] buf = new byte[64*1024];
            // Without a Content-Length header fileSize stays 0, so progress totals are 0 and no
            // percentage can be derived.
            if (!TextUtils.isEmpty(conn.getHeaderField("Content-Length"))) {
                fileSize = conn.getContentLength();
            }
            int length;
            int process_current = 0;
            long lastDownloadController = System.currentTimeMillis();
            while ((length = bis.read(buf)) != -1) {
                fos.write(buf, 0, length);
                process_current += length;
                long curTime = System.currentTimeMillis();
                // Progress is sent at most once per 100 ms; with 64 KB reads, several chunks can
                // land in one window and only the first read after it ends is reported.
                if (curTime - lastDownloadController > 100) {
                    lastDownloadController = curTime;
                    if (callback != null) {
                        callback.onDownloadProcess(process_current, fileSize, false);
                    }
                }
            }
            fos.close();
            bis.close();
            is.close();
            // Zero bytes counts as failure even for an empty server file; otherwise a final done
            // progress is sent before a successful finish carrying savepath.
            if (process_current != 0) {
                if (callback != null) {
                    callback.onDownloadProcess(process_current, fileSize, true);
                    callback.onDownloadFinish(true, "sucess", savepath);
                }
            } else {
                if (callback != null) {
                    callback.onDownloadFinish(false, "下载文件失败!", null);
                    callback.onDownloadFail("10004", "下载文件失败!");
                }
            }
        } catch (Exception e) {
            // Any network or I/O exception is reported twice: a failed finish with the raw
            // message, then "10004".
            if (callback != null) {
                callback.onDownloadFinish(false, e.getMessage(), null);
                callback.onDownloadFail("10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Declared as the result type of the task in downloadFileFromServer.
     */
    public class DownloadResult {
        boolean result;
        String path;
        String info;
    }

    /**
     * 获取文件在线地址的真实文件名称,并赋值给全局字段 previewFileName
     * @param url
     * @return
     */
    public String getReallyFileName(String url) {
        // Returns null for a null or empty url.
        if (url == null || url.length() < 1) {
            return null;
        }
        HttpURLConnection conn = null;
        String filename = "";
        URL httpurl;
        try {
            httpurl = new URL(url);
            conn = (HttpURLConnection) httpurl.openConnection();
            // 建立连接
            conn.connect();
            // Reading the response code sends the request, so getURL then gives the address after
            // any redirects.
            conn.getResponseCode();
            URL trueUrl = conn.getURL();
            filename = conn.getHeaderField("Content-Disposition");
            if (!TextUtils.isEmpty(filename)) {
                filename = URLDecoder.decode(filename, "UTF-8");
                String[] ss = filename.split(";");
                for (String str : ss) {
                    if (str.contains("filename")) {
                        // An RFC 5987 part such as filename*=UTF-8''a.pdf splits on "'" into
                        // ["filename*=UTF-8", "", "a.pdf"], so index 2 is the name; a plain
                        // filename="a b.pdf" keeps the text after '=' and strips the quotes. The
                        // loop does not break, so the last matching part wins.
                        if (str.contains("*=")) {
                            String[] fs = str.split("'");
                            filename = fs[2];
                        } else {
                            filename = str.substring(str.lastIndexOf("=") + 1);
                            if (filename.startsWith("\"")) {
                                filename = filename.substring(filename.indexOf('\"') + 1, filename.lastIndexOf('\"'));
                            }
                        }
                    }
                }
                // Keeps the full name for the download path and strips the last extension from the
                // result: "report.final.pdf" returns "report.final".
                if (filename.contains(".")) {
                    previewFileName = filename;
                    filename = filename.substring(0, filename.lastIndexOf("."));
                }
            }
            // With no usable header name, the final URL's path, such as "/files/a.pdf", is used
            // for both values.
            if (TextUtils.isEmpty(filename) || filename.length() < 1) {
                filename = trueUrl.getPath();
                previewFileName = filename;
            }
            Uri uri = Uri.parse(url);
            String subname = "";
            // Reached only when the final path is empty; then the last segment of the original
            // url's path is used.
            if (TextUtils.isEmpty(filename)) {
                subname = uri.getPath().toString().substring(uri.getPath().toString().lastIndexOf("/") + 1, uri.getPath().toString().length());
                previewFileName = subname;
            } else {
                // Drops directories from both values, so "/files/a.pdf" becomes "a.pdf"; in this
                // branch the returned name keeps its extension.
                previewFileName = previewFileName.substring(previewFileName.lastIndexOf("/") + 1, previewFileName.length());
                subname = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
            }
            filename = subname;
        } catch (Exception e) {
            // On error the name built so far, often "", is returned, and the finally block always
            // disconnects.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return filename;
    }

    /**
     * 跳转至在线预览
     * @param isOnline
     * @param path
     * @param previewParam
     */
    public void gotoPreviewLocal(boolean isOnline,String path,String previewParam){
        // Does nothing when isOnline is false.
        if(isOnline){
            // 通过 handler 在主线程执行预览
            Message msg= Message.obtain();
            msg.what = 1;
            Bundle bundle = msg.getData();
            bundle.putString("path",path);
            bundle.putString("previewParam",previewParam);
            msg.setData(bundle);
            // Hands off to the main looper, so previewFileLocal, which starts activities, runs on
            // the main thread even when called from a download worker.
            doInMainThreadHandler.sendMessage(msg);
        }
    }

    /**
     * Bound to the main looper when constructed, so instances may be created on any thread.
     */
    Handler doInMainThreadHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg != null && msg.what == 1){
                Bundle bundle = msg.getData();
                String path = bundle.getString("path");
                String previewParam = bundle.getString("previewParam");
                // Passes the title saved by previewFileOnline, since the message carries only the
                // path and the preview parameter.
                previewFileLocal(path,mFileTitle,previewParam);
            }
        }
    };

    private void showWaringDialog() {
        // Built on the current activity; its button opens this app's details page in system
        // settings so the user can grant storage access.
        AlertDialog.Builder builder = new AlertDialog.Builder(HybridCore.getInstance().getPageManager().getCurrentActivity());
        builder.setTitle("警告！").setMessage("请前往设置打开读写权限，否则功能无法正常运行！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", HybridCore.getInstance().getPageManager().getCurrentActivity().getPackageName(), null));
                HybridCore.getInstance().getPageManager().getCurrentActivity().startActivity(intent);
            }

        }).show();
    }

    /**
     * @return getReallyFileName得到的带扩展名的文件名
     */
    public String getPreviewFileName() {
        // Empty until getReallyFileName has found a name.
        return previewFileName;
    }
}
