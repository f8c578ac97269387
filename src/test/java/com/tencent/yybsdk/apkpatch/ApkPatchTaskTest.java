/*
 * Runs ApkPatchTask end to end on two small generated zips, using patches made by PatchMaker with
 * algorithms 32 and 64. Each test checks the rebuilt bytes, the final status and error code, and
 * which files remain in the temporary folder. Broken inputs come from rewriting the gzipped patch
 * or the old zip, and pauses or cancels come from StoppingStream partway through the patch. Every
 * task writes to the same output path, so the progress and temporary files from one run are what
 * the next run in a test resumes or clears.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.example.PatchExample;
import com.tencent.yybsdk.apkpatch.report.PatchRecord;
import com.tencent.yybsdk.apkpatch.report.ReportExecutor;
import com.tencent.yybsdk.apkpatch.store.progress.ProgressStore;
import com.tencent.yybsdk.apkpatch.zip.ApkZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import maker.PatchMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApkPatchTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File oldApk;
    private File newApk;
    private File patch;
    private File out;
    /**
     * A thread-safe list, so callbacks from any thread can add to it.
     */
    private final List<Integer> heard = new CopyOnWriteArrayList<>();

    /** A patch stream that pauses or cancels its task once it has read a set number of bytes. */
    private static class StoppingStream extends PatchInputStream {
        ApkPatchTask task;
        final long stopAt;
        final boolean cancel;

        StoppingStream(String path, long stopAt, boolean cancel) {
            super(path);
            this.stopAt = stopAt;
            this.cancel = cancel;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Fires once: clearing task lets later reads pass through, and the bytes just read are
            // still returned.
            if (task != null && endPosition >= stopAt) {
                if (cancel) {
                    task.cancel();
                } else {
                    task.pause();
                }
                task = null;
            }
            return n;
        }
    }

    @Before
    public void makeZips() throws IOException {
        // A fixed seed makes the zips, and so the patches, the same on every run.
        Random random = new Random(7);
        byte[] stored = bytes(random, 20000);
        byte[] same = text("same", 3000);
        // Covers each kind of change: stored.bin and same.txt are identical, a.bin keeps its size
        // with new bytes, b.txt grows, c.bin shrinks, removed.txt exists only in the old zip and
        // added.bin only in the new one.
        oldApk = zip("old.zip", "assets/", new byte[0], "stored.bin", stored, "same.txt", same,
                "a.bin", bytes(random, 40000), "b.txt", text("old", 50000), "c.bin", bytes(random, 30000),
                "removed.txt", text("gone", 2000));
        newApk = zip("new.zip", "assets/", new byte[0], "stored.bin", stored, "same.txt", same,
                "a.bin", bytes(random, 40000), "b.txt", text("new", 60000), "c.bin", bytes(random, 20000),
                "added.bin", bytes(random, 30000));
        patch = new File(tmp.getRoot(), "patch");
        out = new File(tmp.getRoot(), "out.zip");
    }

    private static byte[] bytes(Random random, int size) {
        byte[] b = new byte[size];
        random.nextBytes(b);
        return b;
    }

    private static byte[] text(String word, int size) {
        StringBuilder s = new StringBuilder();
        // Appends whole lines until the length reaches size, so the result can run up to a line
        // past it. The text is ASCII, so getBytes gives one byte per char.
        for (int i = 0; s.length() < size; i++) {
            s.append(word).append(" line ").append(i).append('\n');
        }
        return s.toString().getBytes();
    }

    /** Entries whose name ends in "/" or starts with "stored" are stored, the others deflated. */
    private File zip(String name, Object... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                byte[] data = (byte[]) entries[i + 1];
                if (entry.getName().endsWith("/") || entry.getName().startsWith("stored")) {
                    // A stored entry needs its size and CRC set before putNextEntry, or
                    // ZipOutputStream throws.
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return file;
    }

    private ApkPatchTask task(PatchInputStream in, int algorithm) {
        // Every task gets the same first two arguments and writes out.zip, so all tasks share one
        // progress file, out.zip.progress.
        PatchTaskInfo info = new PatchTaskInfo("1", "1", oldApk.getPath(), out.getPath(), algorithm, in);
        ApkPatchTask task = new ApkPatchTask(info, new PatchCallback() {
            @Override
            public void onStatusChanged(PatchTaskInfo info, int status, int errorCode, String errMsg) {
                heard.add(status);
            }
        }, new ProgressStore());
        // The stream needs the task in order to pause or cancel it, and the task exists only after
        // the stream has been passed in.
        if (in instanceof StoppingStream) {
            ((StoppingStream) in).task = task;
        }
        return task;
    }

    /** The progress kept for a task of this algorithm on the test's files. */
    private PatchProgress savedProgress(int algorithm) {
        // The task is built only for its taskInfo; it is never run.
        return new ProgressStore().load(task(new PatchInputStream(patch.getPath()), algorithm).taskInfo);
    }

    private ApkPatchTask run(PatchInputStream in, int algorithm) {
        ApkPatchTask task = task(in, algorithm);
        task.runPatch();
        return task;
    }

    private void assertRebuilt(ApkPatchTask task) throws IOException {
        assertEquals(7, task.progress.status);
        assertArrayEquals(Files.readAllBytes(newApk.toPath()), Files.readAllBytes(out.toPath()));
        // No progress or temporary file may remain after a success.
        assertFilesLeft("old.zip", "new.zip", "patch", "out.zip");
    }

    private static void assertFailed(int errorCode, ApkPatchTask task) {
        assertEquals(8, task.progress.status);
        assertEquals(errorCode, task.errorCode);
    }

    private void assertFilesLeft(String... names) {
        assertEquals(new HashSet<>(Arrays.asList(names)), new HashSet<>(Arrays.asList(tmp.getRoot().list())));
    }

    private static void awaitReports() throws InterruptedException {
        CountDownLatch reported = new CountDownLatch(1);
        // The executor runs posts in order on one thread, so once this latch opens, every report
        // posted earlier has run.
        ReportExecutor.getInstance().post(reported::countDown);
        reported.await();
    }

    @Test
    public void algorithm32RebuildsTheNewApkThroughTheExample() throws Exception {
        PatchMaker.make(32, oldApk.getPath(), newApk.getPath(), patch.getPath());
        ApkPatchTask task = PatchExample.run(oldApk.getPath(), patch.getPath(), out.getPath());
        assertRebuilt(task);
        // The record's fields are read only after the reports posted by the run have finished.
        awaitReports();
        PatchRecord record = task.patchRecord;
        assertEquals(0, record.resultCode);
        assertEquals(7, record.entryCount);
        assertEquals(oldApk.length(), record.oldApkSize);
        assertEquals(patch.length(), record.patchSize);
        assertEquals(newApk.length(), record.newApkSize);
    }

    @Test
    public void patchFaultsFailWithTheirCodes() throws Exception {
        PatchMaker.make(32, oldApk.getPath(), newApk.getPath(), patch.getPath());
        byte[] plain = gunzip(patch);
        int[][] cases = {{0, 61681, -6}, {4, 4, -7}, {8, 16, -8}};
        for (int[] c : cases) {
            byte[] changed = plain.clone();
            // Each case starts from an untouched copy and writes the big-endian int c[1] at byte
            // c[0] of the inflated patch.
            ByteBuffer.wrap(changed).putInt(c[0], c[1]);
            gzip(changed);
            ApkPatchTask task = run(new PatchInputStream(patch.getPath()), 32);
            assertFailed(c[2], task);
            // A failure leaves neither output nor progress behind.
            assertFilesLeft("old.zip", "new.zip", "patch");
        }

        // First the same patch without gzip, then no patch file at all, each failing with its own
        // code.
        Files.write(patch.toPath(), plain);
        assertEquals(-37, run(new PatchInputStream(patch.getPath()), 32).errorCode);
        assertTrue(patch.delete());
        assertEquals(-39, run(new PatchInputStream(patch.getPath()), 32).errorCode);
    }

    /**
     * Overwrites the test's patch file with the gzipped bytes.
     */
    private void gzip(byte[] plain) throws IOException {
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(patch))) {
            gz.write(plain);
        }
    }

    /**
     * Inflates a whole gzip file in memory so that tests can edit the plain patch bytes.
     */
    private static byte[] gunzip(File file) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                plain.write(buffer, 0, n);
            }
        }
        return plain.toByteArray();
    }

    @Test
    public void algorithm64RebuildsTheNewApk() throws Exception {
        PatchMaker.make(64, oldApk.getPath(), newApk.getPath(), patch.getPath());
        ApkPatchTask task = run(new PatchInputStream(patch.getPath()), 64);
        assertRebuilt(task);
        assertEquals(3, task.patchRecord.blockCount);
        assertEquals(2, (int) heard.get(0));
    }

    @Test
    public void algorithm64FailuresEndWithTheirCodes() throws Exception {
        PatchMaker.make(64, oldApk.getPath(), newApk.getPath(), patch.getPath());
        // cut in the last entry's data (10 bytes short), without the central directory after it
        byte[] plain = gunzip(patch);
        byte[] apk = Files.readAllBytes(newApk.toPath());
        // With no zip comment, the 22-byte end record ends the file, and its central directory
        // offset field sits 16 bytes into it: length - 22 + 16 = length - 6.
        int centralDirectory = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).getInt(apk.length - 6);
        gzip(Arrays.copyOf(plain, plain.length - (apk.length - centralDirectory) - 10));
        ApkPatchTask task = run(new PatchInputStream(patch.getPath()), 64);
        assertFailed(-28, task);
        gzip(plain);

        ApkZipFile zip = new ApkZipFile(oldApk.getPath());
        // The first byte of a.bin's deflated data in the old zip.
        int blockData = zip.getEntryDataOffset("a.bin");
        zip.close();
        try (RandomAccessFile raf = new RandomAccessFile(oldApk, "rw")) {
            raf.seek(blockData);
            raf.write(0xff); // a deflate block of the reserved type
        }
        task = run(new PatchInputStream(patch.getPath()), 64);
        assertFailed(TaskAssemblyListener.INFLATE_FAILED, task);
        assertFilesLeft("old.zip", "new.zip", "patch");

        assertTrue(oldApk.delete());
        task = run(new PatchInputStream(patch.getPath()), 64);
        assertFailed(-56, task);
    }

    @Test
    public void algorithm32PausesAndResumes() throws Exception {
        PatchMaker.make(32, oldApk.getPath(), newApk.getPath(), patch.getPath());
        // Pauses once the stream has read half the patch file's bytes.
        ApkPatchTask task = run(new StoppingStream(patch.getPath(), patch.length() / 2, false), 32);
        assertEquals(4, task.progress.status);
        assertEquals(2, task.errorCode);
        assertTrue(heard.contains(3));
        // A pause keeps the partial output and the progress file for the next run.
        assertFilesLeft("old.zip", "new.zip", "patch", "out.zip.merging", "out.zip.progress");

        task = run(new PatchInputStream(patch.getPath()), 32);
        assertRebuilt(task);
        // The fresh stream resumes from the saved progress instead of starting over.
        assertEquals(1, task.patchRecord.resumed);

        // a patch that ends in the data of an entry already written fails while skipping it
        run(new StoppingStream(patch.getPath(), patch.length() / 2, false), 32);
        PatchProgress saved = savedProgress(32);
        // Checked so that a.bin, the fourth entry each zip adds, counts among the entries already
        // written.
        assertTrue(saved.toString(), saved.successEntryCount >= 4);
        byte[] plain = gunzip(patch);
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset. The copy ends
        // 1000 bytes after the first "a.bin".
        gzip(Arrays.copyOf(plain, new String(plain, "ISO-8859-1").indexOf("a.bin") + 1000));
        task = run(new PatchInputStream(patch.getPath()), 32);
        assertFailed(-24, task);
    }

    @Test
    public void progressOfAnotherPatchIsNotResumed() throws Exception {
        PatchMaker.make(32, oldApk.getPath(), newApk.getPath(), patch.getPath());
        run(new StoppingStream(patch.getPath(), patch.length() / 2, false), 32);
        File other = new File(tmp.getRoot(), "other");
        // Renaming changes the patch path stored with the progress, so load finds no match.
        assertTrue(patch.renameTo(other));
        ApkPatchTask task = run(new PatchInputStream(other.getPath()), 32);
        assertEquals(7, task.progress.status);
        assertEquals(0, task.patchRecord.resumed);
        assertArrayEquals(Files.readAllBytes(newApk.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void algorithm64PausesAndResumesAtEachStage() throws Exception {
        PatchMaker.make(64, oldApk.getPath(), newApk.getPath(), patch.getPath());
        // in the diff (bspatch, stage 1), then in the entries (stage 2 or 3)
        long[] pausePoints = {patch.length() / 2, patch.length() - 30000};
        int[] stages = {1, 2};
        for (int i = 0; i < pausePoints.length; i++) {
            PatchInputStream in = new StoppingStream(patch.getPath(), pausePoints[i], false);
            ApkPatchTask task = run(in, 64);
            assertEquals(4, task.progress.status);
            PatchProgress saved = savedProgress(64);
            // The pause happens after the read that crosses the point, so the saved stage may be
            // one past the expected one.
            assertTrue(saved.toString(), saved.stage >= stages[i] && saved.stage <= stages[i] + 1);

            task = run(new PatchInputStream(patch.getPath()), 64);
            assertRebuilt(task);
            assertEquals(1, task.patchRecord.resumed);
            // Removes the output so that the next pause point starts from nothing.
            assertTrue(out.delete());
        }
    }

    @Test
    public void cancelRemovesProgressAndTemporaryFiles() throws Exception {
        PatchMaker.make(64, oldApk.getPath(), newApk.getPath(), patch.getPath());
        ApkPatchTask task = run(new StoppingStream(patch.getPath(), patch.length() / 2, true), 64);
        assertEquals(6, task.progress.status);
        assertEquals(1, task.errorCode);
        // Unlike a pause, a cancel leaves none of the run's files.
        assertFilesLeft("old.zip", "new.zip", "patch");

        // Leaves a paused run's files, then cancels a new task before it starts. runPatch still
        // ends in status 6 and removes those files.
        run(new StoppingStream(patch.getPath(), patch.length() / 2, false), 64);
        task = task(new PatchInputStream(patch.getPath()), 64);
        task.cancel();
        task.runPatch();
        assertEquals(6, task.progress.status);
        assertEquals(1, task.errorCode);
        assertFilesLeft("old.zip", "new.zip", "patch");
    }
}
