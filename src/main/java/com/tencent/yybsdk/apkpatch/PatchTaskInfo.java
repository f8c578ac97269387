/*
 * An immutable request: every field is final and set once in the constructor.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * What the caller asks for: the old Apk, the patch (as its input stream) and the new Apk to write.
 */
public class PatchTaskInfo {
    public final String id;
    public final String recordId;
    public final String oldApkPath;
    public final String newApkPath;
    /** 32 (entry by entry) or 64 (bsdiff), as the patch was made. */
    public final int algorithm;
    /**
     * The file is not opened until the first read, and its endPosition moves as the task reads it.
     */
    public final PatchInputStream patchInputStream;

    public PatchTaskInfo(String id, String recordId, String oldApkPath, String newApkPath, int algorithm,
            PatchInputStream patchInputStream) {
        this.id = id;
        this.recordId = recordId;
        this.oldApkPath = oldApkPath;
        this.newApkPath = newApkPath;
        this.algorithm = algorithm;
        this.patchInputStream = patchInputStream;
    }
}
