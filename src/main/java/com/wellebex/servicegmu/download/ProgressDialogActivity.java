/*
 * Shows a horizontal progress dialog for one DownloadManager task and reacts when that download
 * fails. openDialogPage passes the task id, and onCreate shows the dialog and posts QueryRunnable.
 * QueryRunnable calls queryState and reposts itself every 100 ms. queryState reads the task's row
 * and sends the byte counts as message 1001 to mHandler, which updates the bar. A missing row or a
 * failed status goes to downloadFail. Depending on the saved updateType preference, downloadFail
 * either offers retry or exit, or shows a toast and closes. The activity is pushed onto the page
 * manager on create and popped on finish and destroy.
 */
package com.wellebex.servicegmu.download;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.R;

public class ProgressDialogActivity extends AppCompatActivity {
    /**
     * A single instance, so postDelayed and removeCallbacks in onDestroy refer to the same object.
     */
    private final QueryRunnable mQueryProgressRunnable = new QueryRunnable();

    private AlertDialog mDownloadDialog;
    //下载控件
    private DownloadProgressDialog progressDialog;
    /**
     * Cleared after the first non-forced failure, so repeated polls that hit the failure still
     * toast and finish only once.
     */
    private Boolean flagFail = true;
    private long mDownloadId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        mDownloadId = getIntent().getLongExtra("downloadId", 0);
        // Id 0 is the extra's default, so without a task no dialog is shown and no polling starts;
        // the window is still sized below.
        if (mDownloadId != 0) {
            displayProgressDialog(this);
            // 开始定期查询下载任务进度
            mHandler.post(mQueryProgressRunnable);
        }

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager manager = window.getWindowManager();
        Display d = manager.getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog width is 90% of the display width: a screen 1080 pixels wide gives 972
        // pixels.
        lp.width = (int) (d.getWidth() * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        //add activity
        HybridCore.getInstance().getPageManager().pushPage(ProgressDialogActivity.this, "ProgressDialogActivity", false);
    }

    /**
     * 使用ProgressDialog显示更新进度
     */
    private void displayProgressDialog(Context context) {
        LogUtils.d("HJR", "context 33333=" + context);
        // The dialog is built once and reused; downloadFail sets the field back to null after
        // dismissing it, so a later call builds a new one.
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(context);
            // 水平进度条样式
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("当前下载进度:");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the bar while the download runs.
            progressDialog.setCancelable(false);
            progressDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.hlsc_progressdrawable));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 更新 Progress Bar 的更新进度
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 carries the bytes downloaded and arg2 the total, as queryState sets them; other
            // message codes are ignored.
            if (msg.what == 1001) {
                if (progressDialog != null) {
                    // 设置当前的进度
                    progressDialog.setProgress(msg.arg1);
                    progressDialog.setMax(msg.arg2);
                }
            }
        }
    };

    private class QueryRunnable implements Runnable {
        @Override
        public void run() {
            queryState();
            // Reposts itself every 100 ms until onDestroy removes these callbacks.
            mHandler.postDelayed(mQueryProgressRunnable, 100);//每隔100ms更新一次
        }
    }

    public static void openDialogPage(Context from, long downloadId) {
        Intent intent = new Intent(from, ProgressDialogActivity.class);
        intent.putExtra("downloadId", downloadId);
        // NEW_TASK allows the start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        HybridCore.getInstance().getPageManager().popPage(ProgressDialogActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 100 ms polling; without this the runnable would keep querying DownloadManager
        // after the activity is gone.
        mHandler.removeCallbacks(mQueryProgressRunnable);
        HybridCore.getInstance().getPageManager().popPage(ProgressDialogActivity.this);
    }

    /**
     * 定期查询下载任务的下载进度
     */
    private void queryState() {
        DownloadManager downloadManager = DownloadUtils.getInstance().getDownloadManager(this);
        Cursor cursor = downloadManager.query(new DownloadManager.Query()
                .setFilterById(mDownloadId));
        // A null cursor, or one with no row, means DownloadManager has no task with this id, and
        // that is handled as a failure.
        if (cursor == null) {
            downloadFail();
        } else if (!cursor.moveToFirst()) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            downloadFail();
        } else {
            // All values are read before the cursor is closed. The progress message is sent even
            // for a failed task, before downloadFail runs.
            int size = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int total = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            // 发出消息给handler更新进度
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = size;
            msg.arg2 = total;
            mHandler.sendMessage(msg);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // Only STATUS_FAILED leads to failure handling; every other status just updates the
            // bar.
            if (status == DownloadManager.STATUS_FAILED) {
                downloadFail();
            }
        }
    }

    private void downloadFail() {
        //强制更新,下载失败时弹窗，让用户再次选择
        if ("force".equals(SharedPreferencesManager.getStringPreferenceSaveValue("updateType"))) {
            // Stops dialogs from stacking, since polling calls downloadFail again every 100 ms. If
            // the activity is finishing the dialog is not shown, mDownloadDialog stays null, and a
            // later poll tries again.
            if (mDownloadDialog == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ProgressDialogActivity.this);
                builder.setTitle("提示");
                builder.setMessage("版本更新失败，是否重试");

                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry closes this activity and starts the download again with the name
                        // and URL that UpdateUtil kept from its last call, using the current
                        // activity as context; if either value is empty, no download starts.
                        mDownloadDialog.dismiss();
                        finish();
                        String apkName = UpdateUtil.getInstance().getmApkName();
                        String url = UpdateUtil.getInstance().getMurl();
                        if (!TextUtils.isEmpty(apkName) && !TextUtils.isEmpty(url)) {
                            UpdateUtil.getInstance().download(HybridCore.getInstance().getCurrentActivity(), url, apkName, null);
                        }
                    }
                });

                builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadDialog.dismiss();
                        // If a push service is still running, it is stopped and
                        // mCheckPushStatusHandler waits for it before exiting; otherwise the pages
                        // are cleared and the process exits at once.
                        if (AbstractPushManager.getInstance() != null && !AbstractPushManager.getInstance().isStop()) {
                            AbstractPushManager.getInstance().stopPushService();
                            mCheckPushStatusHandler.sendEmptyMessage(1);
                        } else {
                            finish();
                            HybridCore.getInstance().clearAllPages();
                            System.exit(0);
                        }
                    }
                });
                // Not cancelable, so only the two buttons close this dialog.
                builder.setCancelable(false);
                if (!this.isFinishing()) {
                    mDownloadDialog = builder.show();
                }
                if (mDownloadDialog != null) {
                    mDownloadDialog.setCanceledOnTouchOutside(false);
                }

            }
        }
        //非强制更新，下载失败时提示即可
        else {
            if (flagFail) {
                flagFail = false;
                Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * 等待push服务停止后退出应用的handler
     */
    Handler mCheckPushStatusHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Every dispatched message checks the push service again: once it is stopped, or there
            // is no manager, the pages are cleared and the process exits; otherwise the check
            // repeats in 200 ms.
            if (AbstractPushManager.getInstance() == null || AbstractPushManager.getInstance().isStop()) {
                HybridCore.getInstance().getPageManager().clearAllPages();
                System.exit(0);
            } else {
                sendEmptyMessageDelayed(1, 200L);
            }
        }

    };
}
