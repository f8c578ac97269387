/*
 * Wraps notifyCallback in a Runnable. Any Throwable it raises goes to ExceptionReporter instead of
 * propagating out of run.
 */
package com.tencent.yybsdk.apkpatch;

import support.ExceptionReporter;

/**
 * Tells the task's callback its status, on the ReportExecutor.
 */
public class ProgressReportTask implements Runnable {
    private final ApkPatchTask task;

    public ProgressReportTask(ApkPatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.notifyCallback();
        } catch (Throwable e) {
            ExceptionReporter.report(e);
        }
    }
}
