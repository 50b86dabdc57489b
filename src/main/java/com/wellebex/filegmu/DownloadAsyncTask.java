/*
 * Downloads one URL over HTTP GET into a temporary file and reports the outcome through an
 * IDownloadCallback, returning one of the status constants below as the Callable result. A manager
 * sets mUrl and mBoundaryKey, submits the task to an executor and stores the Future here, which
 * lets isDone, isCanceled and cancel reach it. call checks the abort flag, the network, the URL
 * and the key, then connects and forwards the response headers. It then picks a file name from
 * Content-Disposition or the URL path, streams the body with throttled progress updates, and ends
 * with at most one onFinish call. cancel may run on another thread and shares mAbortTask,
 * connection and the streams with call, which polls the flag between steps.
 */
package com.wellebex.filegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.GmuLightResource;
import com.wellebex.gmubase.utils.LightResourcePathUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class DownloadAsyncTask implements Callable<Integer> {

    /**
     * Status codes returned by call and passed to onFinish as its third argument; getErrMsg turns
     * them into message text.
     */
    public static final int DONE = 0;
    public static final int CANCEL = 1;
    public static final int ERROR_NETWORK_DISCONNECT = 2;
    public static final int ERROR_TIMEOUT = 3;
    public static final int ERROR_FAILED = 4;
    public static final int ERROR_FILE_NOT_FOUND = 5;
    public static final int ERROR_FILE_BAD_TYPE = 6;
    public static final int ERROR_BAD_URL = 7;
    public static final int ERROR_BAD_BOUNDARY = 8;
    public static final int ERROR_TASK_SIZE_LIMIT = 9;
    public static final int ERROR_DEFINED = 10;

    /**
     * Key that identifies this task to the manager and to every callback; call rejects an empty
     * one with ERROR_BAD_BOUNDARY.
     */
    protected String mBoundaryKey;
    protected String mUrl;
    /**
     * Used as both the connect and the read timeout in milliseconds; a null value skips setting
     * them.
     */
    protected Integer mTimeout = 3000;//默认3s超时

    /**
     * Set by the manager when the task is submitted and null until then, so isDone and isCanceled
     * report false for a task that was never submitted.
     */
    protected Future future = null;

    private IDownloadCallback callback = null;

    /**
     * 设置HEADER
     */
    private JSONObject mHeader;


    private HttpURLConnection connection = null;

    private DataOutputStream out = null;
    private FileInputStream source = null;

    /**
     * Written by cancel and polled by call; call clears it before returning CANCEL at its early
     * exits and again at its end.
     */
    private boolean mAbortTask = false;

    /**
     * Time of the last progress callback; starting at -1 makes the first chunk always pass the 100
     * ms check.
     */
    private long mLastProgressUpdateTime = -1;
    /**
     * Bytes written so far, compared against mTotalSize for progress and for the completeness
     * check; a total of 0 means the server sent no length.
     */
    private long mDownSize = 0;
    private long mTotalSize = 0;

    /**
     * HTTP status from the server, -1 until a response arrives, handed to onFinish as its second
     * argument.
     */
    private int code = -1;

    /**
     * Name of the shared temporary folder; the manager uses it too when clearing that folder.
     */
    public static final String GMU_DOWNLOAD_TEMP_FILE_NAME = "commonTempFile"; //下载文件临时目录

    public static final String GMU_DOWNLOAD_TEMP_FILE_PREFIX = "tmp_";

    public DownloadAsyncTask() {

    }

    public DownloadAsyncTask(IDownloadCallback callback) {
        this.setCallback(callback);
    }

    public void setCallback(IDownloadCallback callback) {
        this.callback = callback;
    }

    public void setHeader(JSONObject header){
        this.mHeader = header;
    }

    /**
     * Values of zero or below are ignored and the previous timeout is kept.
     */
    public void setTimout(int time) {
        if(time > 0) {
            this.mTimeout = time;
        }
    }

    public boolean isDone() {
        if (future != null) {
            return future.isDone();
        }
        return false;
    }

    public boolean isCanceled() {
        if (future != null) {
            return future.isCancelled();
        }
        return false;
    }

    /**
     * May run while call is working on another thread: the flag stops call's read loop and later
     * steps, and disconnecting ends the connection call is using. onFinish is sent here with
     * CANCEL and the last HTTP status, which is why call skips its own onFinish when the flag is
     * set.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        mAbortTask = true;

        try {

            if (source != null) {
                source.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        if (callback != null) {
            callback.onFinish(mBoundaryKey, code, CANCEL, getErrMsg(CANCEL), "");
        }
    }

    public String getKey() {
        return mBoundaryKey;
    }

    @Override
    public Integer call() throws Exception {

        if (mAbortTask) {
            mAbortTask = false;
            return CANCEL;
        }

        // 检查网络，如果没有，则直接返回
        if (NetworkManager.getInstance().isNetworkConnected() == false) {
            if (callback != null) {
                callback.onFinish(mBoundaryKey, -1, ERROR_NETWORK_DISCONNECT, getErrMsg(ERROR_NETWORK_DISCONNECT), "");
            }
            return ERROR_NETWORK_DISCONNECT;
        }

        // 解析URL,失败则返回
        URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
            if (callback != null) {
                callback.onFinish(mBoundaryKey, -1, ERROR_BAD_URL, getErrMsg(ERROR_BAD_URL), "");
            }
            return ERROR_BAD_URL;
        }

        if (TextUtils.isEmpty(mBoundaryKey)) {
            if (callback != null) {
                callback.onFinish(mBoundaryKey, -1, ERROR_BAD_BOUNDARY, getErrMsg(ERROR_BAD_BOUNDARY), "");
            }
            return ERROR_BAD_BOUNDARY;
        }

        String finalFileLightResourcePath = "";//最终文件路径
        // Extension taken from the URL, used later only when the chosen file name has none.
        String extension = LightResourcePathUtils.getFileExtension(mUrl);

        GmuLightResource resource;
        //创建一个临时目录.
        String tmpPathDir = LightResourcePathUtils.generateGmuCustomFilePath(GMU_DOWNLOAD_TEMP_FILE_NAME);
        File tmpDir = new File(tmpPathDir);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        // 下载文件
        int responseCode = ERROR_FAILED;
        String msg = "";

        String saveFilePath = "";

        // Exceptions from here on are mapped to ERROR_TIMEOUT or ERROR_FAILED by the outer
        // handlers; only the body download after a 200 response has its own inner handlers.
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            //设置超时时间(毫秒)
            if (mTimeout != null) {
                connection.setConnectTimeout(mTimeout);
                connection.setReadTimeout(mTimeout);
            }

            //设置Header
            if(mHeader != null) {
                Iterator<String> keys = mHeader.keys();
                while(keys.hasNext()) {
                    String key = keys.next().toString();
                    String value = mHeader.optString(key);
                    connection.setRequestProperty(key, value);
                }
            }

            // Checked just before connecting, so a cancel issued during setup skips the network
            // round trip.
            if (mAbortTask) {
                mAbortTask = false;
                return CANCEL;
            }
            connection.connect();

            //获取status code
            code = connection.getResponseCode();

            //动态传递回头消息.
            Map<String, List<String>> maps = connection.getHeaderFields();
            // Several values of one header are joined with no separator; the entry with a null
            // key, which HttpURLConnection uses for the status line, and a literal "null" key are
            // left out.
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> entry : maps.entrySet()) {
                List<String> values = entry.getValue();
                StringBuilder sbuilder = new StringBuilder();
                int length = values.size();
                for (int i = 0; i < length; ++i) {
                    String value = values.get(i);
                    sbuilder.append(value);
                }
                String key = entry.getKey();
                if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key))
                    headers.put(key, sbuilder.toString());
            }
            if (callback != null) {
                callback.onHeaderReceived(mBoundaryKey, headers);
            }

            // Only status 200 downloads; any other status, e.g. 404, ends with ERROR_DEFINED and
            // the status as the message text, "404".
            if (code == 200) {
                final String disposition = "Content-Disposition";
                String content = connection.getHeaderField(disposition);
                if (mAbortTask) {
                    mAbortTask = false;
                    return CANCEL;
                }
                String fileName = null;
                // Without Content-Disposition the name is the text after the last slash of the
                // URL's file part, e.g. /files/a.zip gives a.zip.
                if (content == null || content.length() < 1) {
                    //找不到关键字，则需要截取
                    fileName = connection.getURL().getFile();
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                } else {
                    //解析关键字
                    String disFileName = URLDecoder.decode(content, "UTF-8");
                    fileName = disFileName;
                    //filename="example.apk"
                    String[] contentArray = disFileName.split(";");
                    // The loop does not stop at the first match, so the last part naming a file
                    // wins. Example: attachment; filename="r.pdf" yields the part
                    // filename="r.pdf", the text after its last = is "r.pdf", and cutting the
                    // quotes gives r.pdf.
                    for (int i = 0; i < contentArray.length; ++i) {
                        if (contentArray[i].contains("filename")) {
                            //case 1 filename*=xxx
                            //有些服务器加了*的筛选   xxx =UTF-8''xxx.jpg
                            if (contentArray[i].contains("*=")) {
                                // For filename*=UTF-8''a.jpg, splitting on apostrophes gives the
                                // UTF-8 prefix, an empty string and a.jpg, so index 2 holds the
                                // name.
                                String[] UTF8File = contentArray[i].split("'");
                                fileName = UTF8File[2];
                            } else {
                                //正常分隔
                                fileName = contentArray[i].substring(contentArray[i].lastIndexOf("=") + 1);
                                //获取双引号中的内容
                                if (fileName.startsWith("\"")) {
                                    fileName = fileName.substring(fileName.indexOf("\"") + 1, fileName.lastIndexOf("\""));
                                }
                            }
                        }
                    }
                }

                // Keeps only the last path segment so the name carries no directories into the
                // temp folder path.
                fileName = stripDirectories(fileName);

                //获取文件扩展名
                String tempFileExtension = LightResourcePathUtils.getFileExtension(fileName);
                // A name without its own extension falls back to the extension taken from the URL.
                if (tempFileExtension.isEmpty()) {
                    if (!extension.isEmpty()) {
                        tempFileExtension = extension;
                    }
                }

                //生成临时文件.
                resource = LightResourcePathUtils.generateGmuLightResource(GMU_DOWNLOAD_TEMP_FILE_PREFIX, fileName, tempFileExtension);

                // This source path, not the temp file path, is what onFinish reports on success.
                saveFilePath = resource.getSourcePath();

                String tempResourcePath = LightResourcePathUtils.lightResourceToGmuCustomPath(resource,GMU_DOWNLOAD_TEMP_FILE_NAME);
                File tempFile = new File(tempResourcePath);
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }

                InputStream inputStream = null;
                OutputStream output = null;
                BufferedInputStream input = null;
                try {
                    if (mAbortTask) {
                        mAbortTask = false;
                        return CANCEL;
                    }
                    inputStream = connection.getInputStream();
                    output = new FileOutputStream(tempFile);
                    input = new BufferedInputStream(inputStream);
                    byte data[] = new byte[1024 * 64]; //分配缓存
                    int count;


                    // getContentLength is read only when the header is present; otherwise
                    // mTotalSize stays 0 and progress reports a total of 0.
                    if (!TextUtils.isEmpty(connection.getHeaderField("Content-Length"))) {
                        mTotalSize = connection.getContentLength();
                    } else {
                        //当服务器未返回 Content-Length 时，无法获取下载文件的大小
                        mTotalSize = 0;
                    }

                    // The loop ends at end of stream or as soon as the abort flag is seen between
                    // chunks of up to 64 KB.
                    while ((count = input.read(data)) != -1 && mAbortTask == false) {
                        output.write(data, 0, count);

                        //发布进度
                        mDownSize += count;
                        long time = System.currentTimeMillis();
                        // Updates are throttled to one per 100 ms, except for the chunk that
                        // reaches the total, so the final count is reported whenever a length is
                        // known. Example: chunks at 1000 ms and 1050 ms give one update, at 1000,
                        // unless the second one completes the file.
                        if (time - mLastProgressUpdateTime > 100 || mDownSize == mTotalSize) { //控制最高更新率为100ms每次
                            if (callback != null) {
                                callback.onProgressUpdate(mBoundaryKey, mDownSize, mTotalSize);
                            }
                            mLastProgressUpdateTime = time;
                        }
                    }

                    // A result path is reported when the byte count equals a non-zero
                    // Content-Length; without that header mTotalSize stays 0 and any non-empty
                    // body read to the end counts as complete.
                    if (mDownSize > 0 && (mTotalSize <= 0 || mDownSize == mTotalSize)) {
                        msg = "success";
                    }

                    output.close();
                    input.close();
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }

                    // DONE is set even after a short read; only msg tells whether the size check
                    // passed, e.g. 800 of 1000 bytes ends as DONE with an empty message and no
                    // path.
                    responseCode = DONE;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    msg = getErrMsg(ERROR_TIMEOUT);
                    responseCode = ERROR_TIMEOUT;
                } catch (IOException e) {
                    e.printStackTrace();
                    msg = getErrMsg(ERROR_FAILED);
                    responseCode = ERROR_FAILED;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = getErrMsg(ERROR_FAILED);
                    responseCode = ERROR_FAILED;
                } finally {
                    try {
                        if (source != null) {
                            source.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    connection.disconnect();
                }
            } else {
                msg += code;
                responseCode = ERROR_DEFINED;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            msg = getErrMsg(ERROR_TIMEOUT);
            responseCode = ERROR_TIMEOUT;
        } catch (IOException e) {
            e.printStackTrace();
            msg = getErrMsg(ERROR_FAILED);
            responseCode = ERROR_FAILED;
        } catch (Exception e) {
            e.printStackTrace();
            msg = getErrMsg(ERROR_FAILED);
            responseCode = ERROR_FAILED;
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection.disconnect();
        }

        // A cancel arriving at any point overrides the result with CANCEL; cancel has already sent
        // onFinish, so none is sent below.
        if (mAbortTask) {
            responseCode = CANCEL;
            msg = "cancel!";
        }

        // The path is reported only when the size check above set the message to success.
        if ("success".equals(msg)) {
            finalFileLightResourcePath = saveFilePath;
        }

        //下载完成
        if (callback != null && mAbortTask == false) {
            callback.onFinish(mBoundaryKey, code, responseCode, msg, finalFileLightResourcePath);
        }
        // Cleared so the flag does not carry into a later call on the same object.
        mAbortTask = false;

        return responseCode;
    }

    /**
     * Drops everything up to the last forward or back slash and rejects . and ..; null and those
     * two become an empty name. Example: a\b/c.txt becomes c.txt.
     */
    private static String stripDirectories(String name) {
        if (name == null) {
            return "";
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String result = name.substring(index + 1);
        if (".".equals(result) || "..".equals(result)) {
            return "";
        }
        return result;
    }

    /**
     * Codes without a case, such as ERROR_FAILED, ERROR_DEFINED and ERROR_TASK_SIZE_LIMIT, fall to
     * the default text.
     */
    private String getErrMsg(int errCode) {
        String msg = "success";
        switch (errCode) {
            case ERROR_BAD_BOUNDARY:
                msg = "bad boundary";
                break;
            case ERROR_BAD_URL:
                msg = "invalid url";
                break;
            case ERROR_NETWORK_DISCONNECT:
                msg = "network disconnect";
                break;
            case ERROR_FILE_NOT_FOUND:
                msg = "download file not found";
                break;
            case ERROR_FILE_BAD_TYPE:
                msg = "don't support download directory";
                break;
            case CANCEL:
                msg = "cancel by user";
                break;
            case ERROR_TIMEOUT:
                msg = "timeout";
                break;
            case DONE:
                msg = "success";
                break;
            default:
                msg = "unknow error";
                break;
        }
        return msg;
    }
}
