/*
 * Rebuilds a new Apk from the command line. run builds the task info, reading the algorithm from
 * the patch's own header first, and attaches a callback that prints every status change. It then
 * calls runPatch, which returns with the task finished. main calls notifyCallback on the returned
 * task. A patch whose header can't be read still gets a task, and that task reports its own error
 * code.
 */
package com.tencent.yybsdk.apkpatch.example;

import com.tencent.yybsdk.apkpatch.ApkPatchTask;
import com.tencent.yybsdk.apkpatch.PatchCallback;
import com.tencent.yybsdk.apkpatch.PatchInputStream;
import com.tencent.yybsdk.apkpatch.PatchReader;
import com.tencent.yybsdk.apkpatch.PatchTaskInfo;
import com.tencent.yybsdk.apkpatch.gzip.PatchGzipStream;
import com.tencent.yybsdk.apkpatch.store.progress.ProgressStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Rebuilds a new Apk from an old one and a patch, printing each status change and the outcome:
 * <pre>PatchExample old.apk patch new.apk</pre>
 */
public class PatchExample {

    public static void main(String[] args) {
        // Expects three arguments; fewer throw ArrayIndexOutOfBoundsException before any task
        // exists.
        run(args[0], args[1], args[2]).notifyCallback();
    }

    /** Runs one task for the three paths and returns it, finished. */
    public static ApkPatchTask run(String oldApk, String patch, String newApk) {
        // The new Apk path also fills the first two arguments.
        PatchTaskInfo info = new PatchTaskInfo(newApk, newApk, oldApk, newApk, algorithmOf(patch),
                new PatchInputStream(patch));
        PatchCallback callback = new PatchCallback() {
            @Override
            public void onStatusChanged(PatchTaskInfo info, int status, int errorCode, String errMsg) {
                // A null or empty message is left off, so the line ends after the error code.
                System.out.println("status " + status + ", error code " + errorCode
                        + (errMsg == null || errMsg.isEmpty() ? "" : ", " + errMsg));
            }
        };
        ApkPatchTask task = new ApkPatchTask(info, callback, new ProgressStore());
        task.runPatch();
        return task;
    }

    /**
     * The algorithm that the patch's header names. When it can't be read, 32: the task then reads
     * the patch itself and fails with the code for what is wrong with it.
     */
    private static int algorithmOf(String patch) {
        try (FileInputStream in = new FileInputStream(patch)) {
            return new PatchReader(new PatchGzipStream(new GZIPInputStream(in))).readFileHeader().algorithm;
        } catch (IOException e) {
            return 32;
        }
    }
}
