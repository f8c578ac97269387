/*
 * Saves a task's PatchProgress as a Properties text file named after the new Apk with ".progress"
 * added. It loads that file back only for a task with the same old Apk, patch and new Apk paths,
 * so a renamed patch starts over. Each save rewrites the whole file. Calls are synchronized on the
 * store instance, so separate ProgressStore objects don't exclude each other.
 */
package com.tencent.yybsdk.apkpatch.store.progress;

import com.tencent.yybsdk.apkpatch.PatchProgress;
import com.tencent.yybsdk.apkpatch.PatchTaskInfo;
import com.tencent.yybsdk.apkpatch.util.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps a task's progress in a small file beside its new Apk, so that a later task, in this
 * process or another, can resume it.
 */
public class ProgressStore {

    private static String fileOf(String newApkPath) {
        return newApkPath + ".progress";
    }

    public synchronized boolean save(PatchProgress progress) {
        Properties p = new Properties();
        // Properties rejects null values, so all three paths must be non-null or save throws
        // NullPointerException.
        p.setProperty("oldApkPath", progress.oldApkPath);
        p.setProperty("patchPath", progress.patchPath);
        p.setProperty("newApkPath", progress.newApkPath);
        p.setProperty("algorithm", String.valueOf(progress.algorithm));
        p.setProperty("status", String.valueOf(progress.status));
        p.setProperty("successEntryCount", String.valueOf(progress.successEntryCount));
        p.setProperty("successFilePosition", String.valueOf(progress.successFilePosition));
        p.setProperty("stage", String.valueOf(progress.stage));
        p.setProperty("assembledCount", String.valueOf(progress.assembledCount));
        p.setProperty("diffOffset", String.valueOf(progress.diffOffset));
        p.setProperty("diffLength", String.valueOf(progress.diffLength));
        p.setProperty("diffIndex", String.valueOf(progress.diffIndex));
        p.setProperty("mergeOffset", String.valueOf(progress.mergeOffset));
        // FileOutputStream truncates the old file first. A failed write returns false and leaves
        // whatever part was already written.
        try (OutputStream out = new FileOutputStream(fileOf(progress.newApkPath))) {
            p.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** @return the progress saved for the same old Apk, patch and new Apk, or null */
    public synchronized PatchProgress load(PatchTaskInfo info) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(fileOf(info.newApkPath))) {
            p.load(in);
        } catch (IOException e) {
            // A missing or unreadable file means there is nothing to resume.
            return null;
        }
        String patchPath = info.patchInputStream.getPatchPath();
        // Example: once a patch file is renamed, its path no longer matches and the task starts
        // fresh, as progressOfAnotherPatchIsNotResumed checks.
        if (!info.oldApkPath.equals(p.getProperty("oldApkPath")) || !patchPath.equals(p.getProperty("patchPath"))
                || !info.newApkPath.equals(p.getProperty("newApkPath"))) {
            return null;
        }
        PatchProgress progress = new PatchProgress(info.oldApkPath, patchPath, info.newApkPath,
                intOf(p, "algorithm"));
        progress.status = intOf(p, "status");
        progress.successEntryCount = intOf(p, "successEntryCount");
        // A key missing from the file reaches parseInt or parseLong as null and throws
        // NumberFormatException out of load. Only IOException is turned into null.
        progress.successFilePosition = Long.parseLong(p.getProperty("successFilePosition"));
        progress.stage = intOf(p, "stage");
        progress.assembledCount = intOf(p, "assembledCount");
        progress.diffOffset = intOf(p, "diffOffset");
        progress.diffLength = intOf(p, "diffLength");
        progress.diffIndex = intOf(p, "diffIndex");
        progress.mergeOffset = intOf(p, "mergeOffset");
        return progress;
    }

    private static int intOf(Properties p, String key) {
        return Integer.parseInt(p.getProperty(key));
    }

    public synchronized void remove(PatchTaskInfo info) {
        // The result of the delete is ignored, so removing when no file exists does nothing.
        FileUtil.delete(fileOf(info.newApkPath));
    }
}
