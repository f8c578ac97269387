/*
 * Caches one FileChannel per file, opened lazily under the object's lock, so every inflate or
 * deflate job reuses the same channels. onInflateFinished and onDeflateFinished close one stage's
 * pair and clear it, so a later get reopens the file. release closes everything and makes every
 * later get throw.
 */
package com.tencent.yybsdk.apkpatch.assembly;

import com.tencent.yybsdk.apkpatch.PatchPaths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The files that a task's assembly tasks share. The old Apk is opened at once; the others when
 * first used, and never created: a temporary file deleted under a stopping task stays deleted.
 */
public class IOPool {
    private final PatchPaths paths;
    private FileChannel oldApk;
    private FileChannel oldEntryFile;
    private FileChannel newEntryFile;
    private FileChannel mergingApk;
    private boolean released;

    public IOPool(PatchPaths paths) throws FileNotFoundException {
        this.paths = paths;
        // Opened at once, so a missing old Apk fails when the pool is built.
        this.oldApk = new RandomAccessFile(paths.oldApkPath, "r").getChannel();
    }

    private FileChannel open(FileChannel channel, String path, StandardOpenOption mode) throws IOException {
        // Checked even when the channel is already open, so no job gets a channel after release.
        if (released) {
            throw new IOException("IOPool released");
        }
        // Only READ or WRITE is passed, never CREATE, so FileChannel.open throws
        // NoSuchFileException when the file is gone.
        return channel != null ? channel : FileChannel.open(Paths.get(path), mode);
    }

    public synchronized FileChannel getOldApk() throws IOException {
        // Assigning the result back caches the channel opened here.
        return oldApk = open(oldApk, paths.oldApkPath, StandardOpenOption.READ);
    }

    public synchronized FileChannel getOldEntryFile() throws IOException {
        return oldEntryFile = open(oldEntryFile, paths.getOldEntryFilePath(), StandardOpenOption.WRITE);
    }

    public synchronized FileChannel getNewEntryFile() throws IOException {
        return newEntryFile = open(newEntryFile, paths.getNewEntryFilePath(), StandardOpenOption.READ);
    }

    public synchronized FileChannel getMergingApk() throws IOException {
        return mergingApk = open(mergingApk, paths.getMergingApkPath(), StandardOpenOption.WRITE);
    }

    public synchronized void onInflateFinished() {
        close(oldApk);
        close(oldEntryFile);
        // Nulling lets a later get reopen the file instead of returning a closed channel.
        oldApk = oldEntryFile = null;
    }

    public synchronized void onDeflateFinished() {
        close(newEntryFile);
        close(mergingApk);
        newEntryFile = mergingApk = null;
    }

    public synchronized void release() {
        onInflateFinished();
        onDeflateFinished();
        // Set after the closes; since every get is synchronized, none can slip in between.
        released = true;
    }

    private static void close(FileChannel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
            // closing is all that is left to do with it
        }
    }
}
