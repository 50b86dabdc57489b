package com.wellebex.gmubase.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台任务线程池
 */
public class HSThreadPool {

    /**
     * A cached pool starts a new thread whenever all threads are busy, so tasks never wait in a
     * queue. Threads that stay idle for 60 seconds are released.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public Future<?> submit(Runnable task) {
        return mExecutor.submit(task);
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
