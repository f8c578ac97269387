/*
 * Holds public, mutable counters that the patch stages advance as they go; only the paths and the
 * algorithm are final. The Bspatch loop updates the diff counters. TaskAssemblyListener updates
 * assembledCount, mergeOffset and stage on the executor's worker thread.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * How far a task got, as ProgressStore keeps it for a resume. Algorithm 32 counts entries;
 * algorithm 64 keeps its stage (0 assembling, 1 assembled, 2 bspatch done, 3 deflate done) and the
 * counters of each stage.
 */
public class PatchProgress {
    public final String oldApkPath;
    public final String patchPath;
    public final String newApkPath;
    public final int algorithm;
    public int status;
    /** Entries fully written (algorithm 32). */
    public int successEntryCount;
    /** The merging Apk's length after those entries. */
    public long successFilePosition;
    /**
     * Set to 1 by TaskAssemblyListener when assembledCount reaches blockCount, and to 2 by Bspatch
     * once diffLength reaches the total. Set to 3 when mergeOffset reaches blockCount. diffOffset
     * adds 12 header bytes per diff record plus that record's data, so a resume skips exactly the
     * records already applied.
     */
    public int stage;
    /** Old blocks inflated into the old entry file. */
    public int assembledCount;
    /** Diff bytes read. */
    public int diffOffset;
    /** New entry file bytes written. */
    public int diffLength;
    /** New blocks reported as patched. */
    public int diffIndex;
    /** New blocks deflated into the merging Apk. */
    public int mergeOffset;

    public PatchProgress(String oldApkPath, String patchPath, String newApkPath, int algorithm) {
        this.oldApkPath = oldApkPath;
        this.patchPath = patchPath;
        this.newApkPath = newApkPath;
        this.algorithm = algorithm;
    }

    @Override
    public String toString() {
        return "PatchProgress{algorithm=" + algorithm + ", status=" + status
                + ", successEntryCount=" + successEntryCount + ", successFilePosition=" + successFilePosition
                + ", stage=" + stage + ", assembledCount=" + assembledCount + ", diffOffset=" + diffOffset
                + ", diffLength=" + diffLength + ", diffIndex=" + diffIndex + ", mergeOffset=" + mergeOffset + "}";
    }
}
