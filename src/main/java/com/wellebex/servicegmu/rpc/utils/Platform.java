package com.wellebex.servicegmu.rpc.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 请求结果回调所在的线程：主线程
 */
public class Platform {

    private final Executor mCallbackExecutor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // post only queues the runnable. It runs later on the main thread, even when called
            // from that thread.
            handler.post(runnable);
        }
    };

    public static Platform get() {
        // Each call creates a new Platform and Handler, and all of them post to the same main
        // looper.
        return new Platform();
    }

    public Executor defaultCallbackExecutor() {
        return mCallbackExecutor;
    }

    public void execute(Runnable runnable) {
        mCallbackExecutor.execute(runnable);
    }
}
