/*
 * Wraps the task's fillRecord in a Runnable. Any Throwable it raises goes to ExceptionReporter
 * instead of propagating out of run.
 */
package com.tencent.yybsdk.apkpatch;

import support.ExceptionReporter;

/**
 * Fills and submits a finished task's PatchRecord, on the ReportExecutor.
 */
public class PatchReportTask implements Runnable {
    private final ApkPatchTask task;
    private final ApkPatchInfo info;

    public PatchReportTask(ApkPatchTask task, ApkPatchInfo info) {
        this.task = task;
        this.info = info;
    }

    @Override
    public void run() {
        try {
            task.fillRecord(info);
        } catch (Throwable e) {
            ExceptionReporter.report(e);
        }
    }
}
