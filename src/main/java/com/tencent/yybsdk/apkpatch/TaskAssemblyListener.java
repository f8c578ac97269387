/*
 * Called on the executor's worker thread for each finished inflate or deflate block. A success
 * increments assembledCount or mergeOffset, and the success that reaches blockCount advances the
 * stage.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.assembly.AssemblyListener;
import com.tencent.yybsdk.apkpatch.assembly.PatchAssembly;
import com.tencent.yybsdk.apkpatch.util.PatchLog;

/**
 * Counts a task's finished blocks into its progress; the counters are prefixes, as the executor
 * runs blocks in order. A failure, unless the task is stopping or has failed already, sets the
 * task's error.
 */
public class TaskAssemblyListener implements AssemblyListener {
    public static final int INFLATE_FAILED = -43;
    public static final int DEFLATE_FAILED = -48;
    private final ApkPatchTask task;

    public TaskAssemblyListener(ApkPatchTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(PatchAssembly assembly) {
        PatchProgress progress = task.progress;
        int blockCount = task.patchInfo.header.blockCount;
        if (assembly.isDeflate()) {
            // Pre-increment: with blockCount 5, the fifth deflate makes mergeOffset 5 and sets
            // stage 3.
            if (++progress.mergeOffset == blockCount) {
                progress.stage = 3;
                task.costTracker.stopTimer(2, 10004);
            }
        } else if (++progress.assembledCount == blockCount) {
            progress.stage = 1;
        }
    }

    @Override
    public void onFailure(PatchAssembly assembly, Throwable e) {
        // Failures while pausing or canceling are ignored, and only the first failure is recorded,
        // so later ones can't overwrite its message or code.
        if (task.isPausedOrCanceled() || task.errorCode != 0) {
            return;
        }
        task.errMsg = (assembly.isDeflate() ? "deflate" : "inflate") + " failed, block = " + assembly.id
                + " " + PatchLog.stackTraceOf(e);
        task.errorCode = assembly.isDeflate() ? DEFLATE_FAILED : INFLATE_FAILED;
    }
}
