/*
 * Turns bspatch's block reports into deflate jobs in block order. Each block's start in the new
 * entry file is tracked by summing the record sizes.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.assembly.PatchAssembly;
import com.tencent.yybsdk.apkpatch.bsdiff.BspatchListener;

/**
 * Hands each patched new block to the task's executor for deflate: blocks that an earlier run
 * already deflated (below mergeOffset) are only counted as skipped.
 */
public class TaskBspatchListener implements BspatchListener {
    private final ApkPatchTask task;
    /** The first block not yet handed on, and where it starts in the new entry file. */
    private int next;
    private int offset;

    public TaskBspatchListener(ApkPatchTask task) {
        this.task = task;
    }

    @Override
    public void onBlockPatched(int index) {
        ApkPatchInfo info = task.patchInfo;
        if (index == info.header.blockCount - 1) {
            // bspatch is done: its timer ends and the deflate timer starts
            task.costTracker.stopTimer(2, 10003);
            task.costTracker.startTimer(2, 10004);
        }
        // index may jump several blocks at once, and every block up to it is handled. With sizes
        // 100 and 200, next 0 and index 1, block 0 starts at 0 and block 1 at 100.
        for (; next <= index; next++) {
            CompressRecord record = info.compressRecords.get(next);
            if (next < task.progress.mergeOffset) {
                // A skipped block still counts toward the executor's round, so its wait can
                // finish.
                info.executor.skipTask();
            } else {
                PatchAssembly deflate = PatchAssembly.deflate(next, offset, record.size, record.offset, record.level);
                deflate.setIOPool(info.ioPool);
                deflate.setListener(task.assemblyListener);
                info.executor.execute(deflate);
            }
            // Advances for skipped blocks too, so the starts of later blocks stay right.
            offset += record.size;
        }
    }
}
