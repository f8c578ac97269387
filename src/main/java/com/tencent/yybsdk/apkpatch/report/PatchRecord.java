/*
 * Holds one run's report as plain mutable fields that the patch code fills in as it goes. Nothing
 * here guards them across threads, and toString prints them all for logs.
 */
package com.tencent.yybsdk.apkpatch.report;

/**
 * What one patch run reports: its files and sizes, its timings and how it ended.
 */
public class PatchRecord {
    /**
     * The key under which PatchRecordManager keeps this record.
     */
    public final String id;
    public String oldApkPath;
    public String newApkPath;
    public String patchPath;
    public int algorithm;
    /**
     * The test's algorithm-64 run over its sample zips reads 3 here.
     */
    public int blockCount;
    public long oldEntryFileSize;
    public int diffFileLength;
    /**
     * The test's sample zips each hold 7 entries, and it reads 7 here.
     */
    public int entryCount;
    public int patchedEntryCount;
    /**
     * 1 on a run that picked up saved progress and 0 on a fresh one, as the tests check.
     */
    public int resumed;
    public int resumedEntryCount;
    public int patchingTaskCount;
    /** "0": the waits for the assembly tasks are bounded; any other mode waits without limit. */
    public String waitMode = "0";
    public String extra;
    /**
     * The tests match oldApkSize, patchSize and newApkSize against the files' lengths in bytes.
     */
    public long oldApkSize;
    public long patchSize;
    public long patchReadSize;
    public long newApkSize;
    public long startTime;
    public long endTime;
    public long finishTime;
    public long inflateStartTime;
    public long deflateStartTime;
    public long copyTempFileCost;
    public long inflateCost;
    public long bspatchCost;
    public long deflateCost;
    public long writeNewApkCost;
    public int errorCode;
    /** 0 success, 1 canceled, 2 paused, 3 failed. */
    public int resultCode;
    public String errorMessage;

    public PatchRecord(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Lists every field so that one log line holds the whole report; a field added above must
        // be added here too.
        return "PatchRecord{id=" + id + ", algorithm=" + algorithm + ", resultCode=" + resultCode
                + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage
                + ", oldApkSize=" + oldApkSize + ", patchSize=" + patchSize + ", patchReadSize=" + patchReadSize
                + ", newApkSize=" + newApkSize + ", entryCount=" + entryCount + ", patchedEntryCount=" + patchedEntryCount
                + ", blockCount=" + blockCount + ", oldEntryFileSize=" + oldEntryFileSize
                + ", diffFileLength=" + diffFileLength + ", resumed=" + resumed + ", resumedEntryCount=" + resumedEntryCount
                + ", patchingTaskCount=" + patchingTaskCount + ", waitMode=" + waitMode + ", extra=" + extra
                + ", startTime=" + startTime + ", endTime=" + endTime + ", finishTime=" + finishTime
                + ", copyTempFileCost=" + copyTempFileCost + ", inflateStartTime=" + inflateStartTime
                + ", inflateCost=" + inflateCost + ", bspatchCost=" + bspatchCost
                + ", deflateStartTime=" + deflateStartTime + ", deflateCost=" + deflateCost
                + ", writeNewApkCost=" + writeNewApkCost + ", oldApkPath=" + oldApkPath
                + ", newApkPath=" + newApkPath + ", patchPath=" + patchPath + "}";
    }
}
