/*
 * Every caller posts to the same single-thread pool, so reports run one at a time, in the order
 * they were posted.
 */
package com.tencent.yybsdk.apkpatch.report;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs reports in order on one worker thread, which ends once idle: a program that exits waits
 * for the reports it posted, and no longer.
 */
public class ReportExecutor {
    private static final ReportExecutor INSTANCE = new ReportExecutor();
    /**
     * The queue is unbounded, so post never blocks or rejects. With allowCoreThreadTimeOut, the
     * thread stops after 1 second idle, and a new one starts on the next post.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private ReportExecutor() {
        worker.allowCoreThreadTimeOut(true);
    }

    public static ReportExecutor getInstance() {
        return INSTANCE;
    }

    public void post(Runnable task) {
        worker.execute(task);
    }
}
