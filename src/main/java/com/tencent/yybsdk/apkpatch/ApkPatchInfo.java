/*
 * A plain holder with no logic, shared by the task, its listeners and the report tasks, so each
 * reaches the running patch's streams and records through one object.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.assembly.AssemblyExecutor;
import com.tencent.yybsdk.apkpatch.assembly.IOPool;
import com.tencent.yybsdk.apkpatch.bsdiff.Bspatch;
import com.tencent.yybsdk.apkpatch.gzip.PatchGzipStream;
import com.tencent.yybsdk.apkpatch.io.RafStream;
import com.tencent.yybsdk.apkpatch.zip.ApkZipFile;

import java.util.List;

/**
 * The streams, files and records of one running patch, set up by ApkPatchTask.initApkPatchInfo.
 */
public class ApkPatchInfo {
    public boolean initialized;
    public PatchGzipStream gzipStream;
    public PatchReader reader;
    public PatchHeader header;
    public int flag;
    public ApkOutputStream outputStream;
    /** The old Apk's central directory (algorithm 32). */
    public ApkZipFile oldApk;
    /** The old Apk read for type 2 entries (algorithm 64). */
    public RafStream oldApkStream;
    public PatchEntry entryV2;
    public PatchEntry entry64;
    /**
     * One record per block in block order; TaskBspatchListener indexes compressRecords by block
     * number.
     */
    public List<BsdiffRecord> bsdiffRecords;
    public List<CompressRecord> compressRecords;
    /**
     * The executor runs the inflate and deflate jobs, and ioPool holds the files those jobs share.
     */
    public AssemblyExecutor executor;
    public IOPool ioPool;
    public Bspatch bspatch;
}
