/*
 * Keeps a process-wide registry of download tasks keyed by boundary key and runs them on a fixed
 * thread pool. Callers first build a task for a URL, which registers it and returns it with its
 * key, then call download with that key and a callback to submit it, and abort with the key to
 * cancel it. A finished task stays in the table until download or abort is next called with its
 * key. Creating the single instance also clears the shared temporary download folder when a
 * cross-process flag shows it has not been cleared yet.
 */
package com.wellebex.filegmu;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MultiProcessConfigHelper;
import com.wellebex.gmubase.utils.ResUtil;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDownloadManager {
    private static FileDownloadManager mInstance;
    boolean mAbortTask = false;
    private static final String DELETE_TEMP_FILE_FLAG = "delete_temp_file";
    /**
     * Tasks by boundary key, filled by build and emptied by download and abort.
     */
    Hashtable<String, DownloadAsyncTask> mTaskLib = null;
    /**
     * Three worker threads and a queue of 50; a submit while all threads are busy and the queue is
     * full throws RejectedExecutionException.
     */
    ThreadPoolExecutor mUploadTaskExecutor;

    private FileDownloadManager() {
        mTaskLib = new Hashtable<String, DownloadAsyncTask>();
        mUploadTaskExecutor =
                new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(50)
                );
        deleteTempFolder();
    }

    public static FileDownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new FileDownloadManager();
        }
        return mInstance;
    }

    /**
     * 清空临时目录
     */
    private void deleteTempFolder() {
        // Relies on a flag shared between processes: while it is unset or empty the temp folder is
        // deleted and the flag set, so later instances, in this or another process, skip the
        // deletion. Nothing is cleared when no context is available yet.
        final Context currentContext = HybridCore.getInstance().getContext();
        if (currentContext != null) {
            MultiProcessConfigHelper.readConfig(currentContext,
                    new MultiProcessConfigHelper.OnConfigReadListener() {
                        @Override
                        public void onConfigRead(String[] values) {
                            if (values == null || values.length <= 0
                                    || TextUtils.isEmpty(values[0])) {
                                GmuUtils.deleteFolder(AppConfig.QII__LOCAL_FILEPATH_TRANSFER
                                        + DownloadAsyncTask.GMU_DOWNLOAD_TEMP_FILE_NAME);
                                MultiProcessConfigHelper.setConfig(currentContext,
                                        DELETE_TEMP_FILE_FLAG, "delete");
                            }
                        }
                    }, DELETE_TEMP_FILE_FLAG);
        }
    }

    public DownloadAsyncTask build(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        DownloadAsyncTask task = new DownloadAsyncTask();
        task.mUrl = url;
        // The BD prefix plus a generated id forms the key every later call uses.
        task.mBoundaryKey = "BD" + ResUtil.generateId();
        mTaskLib.put(task.mBoundaryKey, task);
        return task;
    }

    public void download(String boundaryKey, IDownloadCallback callback) {
        if (mTaskLib == null) {
            return;
        }
        DownloadAsyncTask task = mTaskLib.get(boundaryKey);
        if (task != null) {
            // A task that already finished or was cancelled is dropped and not run again, and no
            // callback is sent.
            if (task.isDone() || task.isCanceled()) {
                mTaskLib.remove(boundaryKey);
            } else {
                task.setCallback(callback);
                try {
                    // The Future is stored on the task so its isDone, isCanceled and cancel can
                    // use it.
                    task.future = mUploadTaskExecutor.submit(task);
                } catch (RejectedExecutionException e) {
                    if (callback != null) {
                        callback.onFinish(boundaryKey, -1, DownloadAsyncTask.ERROR_TASK_SIZE_LIMIT,
                                "more than 50 tasks in work queue!", "");
                        mTaskLib.remove(boundaryKey);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onFinish(boundaryKey, -1, DownloadAsyncTask.ERROR_FAILED,
                        "task id invalid!", "");
                mTaskLib.remove(boundaryKey);
            }
        }
    }

    public void abort(String boundaryKey) {
        mAbortTask = true;
        if (mTaskLib != null) {
            // The task leaves the table first, so a later download with this key reports task id
            // invalid; cancel runs only for a task still pending or running, and purge removes
            // cancelled tasks still waiting in the executor queue.
            DownloadAsyncTask task = mTaskLib.remove(boundaryKey);
            if (task != null && !task.isDone() && !task.isCanceled()) {
                task.cancel(true);
            }
            mUploadTaskExecutor.purge();
        }
    }

}
