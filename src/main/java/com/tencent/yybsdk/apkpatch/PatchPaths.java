/*
 * Derives each temporary path by appending a fixed suffix to the new Apk path, so a resumed run
 * finds the files an earlier run left. For a new Apk at /x/a.apk, the merging Apk is
 * /x/a.apk.merging.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * The temporary files of a task, beside the new Apk: the merging Apk (renamed to the new Apk when
 * done) and, for algorithm 64, the old and new entry files (inflated blocks).
 */
public class PatchPaths {
    public final String oldApkPath;
    private final String newApkPath;

    public PatchPaths(String oldApkPath, String newApkPath) {
        this.oldApkPath = oldApkPath;
        this.newApkPath = newApkPath;
    }

    public String getMergingApkPath() {
        return newApkPath + ".merging";
    }

    public String getOldEntryFilePath() {
        return newApkPath + ".oldentry";
    }

    public String getNewEntryFilePath() {
        return newApkPath + ".newentry";
    }
}
