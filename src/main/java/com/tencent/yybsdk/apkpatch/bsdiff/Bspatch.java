/*
 * Reads the diff from the same gzip stream as the patch framing, after skipping what an earlier
 * run consumed. Writes the new entry file with ApkOutputStream from the saved length onward. Each
 * record is applied whole, then flushed and counted, so progress always lands on a record bound
 * and a resume neither repeats nor loses bytes. After each record, the blocks whose end has been
 * reached are reported once, by the highest index.
 */
package com.tencent.yybsdk.apkpatch.bsdiff;

import com.tencent.yybsdk.apkpatch.ApkOutputStream;
import com.tencent.yybsdk.apkpatch.PatchProgress;
import com.tencent.yybsdk.apkpatch.gzip.PatchGzipStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Writes the new entry file from the old one and the diff. The diff is a run of records: int
 * addLength, int copyLength, int oldPosition, then addLength bytes each added to the old entry
 * file's byte at oldPosition + k, then copyLength bytes taken as they are. The progress keeps the
 * diff bytes read, the bytes written and the blocks reported, at record bounds, and a new run
 * goes on from there.
 */
public class Bspatch {
    /**
     * volatile so that a stop called on another thread is seen by the patch loop.
     */
    private volatile boolean stopped;

    /** Ends patch at the next record bound. */
    public void stop() {
        stopped = true;
    }

    /**
     * @param offsets the end of each new block in the new entry file
     */
    public void patch(String oldEntryPath, String newEntryPath, PatchGzipStream in, int[] offsets,
            BspatchListener listener, PatchProgress progress) throws IOException {
        // offsets holds cumulative ends, so the last one is the new entry file's full length; with
        // no offsets, total is 0 and the loop never runs.
        int total = offsets.length == 0 ? 0 : offsets[offsets.length - 1];
        DataInputStream diff = new DataInputStream(in);
        // diffOffset counts from wherever the stream stands when patch is called, so the stream
        // must be at the start of the diff.
        in.skip(progress.diffOffset);
        byte[] data = new byte[8192];
        byte[] old = new byte[data.length];
        RandomAccessFile oldEntry = new RandomAccessFile(oldEntryPath, "r");
        ApkOutputStream newEntry = null;
        try {
            newEntry = new ApkOutputStream(newEntryPath);
            // ApkOutputStream does not truncate, so bytes past diffLength from an earlier run stay
            // until they are overwritten.
            newEntry.seekTo(progress.diffLength);
            while (progress.diffLength < total && !stopped) {
                int addLength = diff.readInt();
                int copyLength = diff.readInt();
                // The add bytes are paired with old entry file bytes starting at this position.
                oldEntry.seek(diff.readInt());
                for (int left = addLength; left > 0; left -= data.length) {
                    int n = Math.min(left, data.length);
                    diff.readFully(data, 0, n);
                    oldEntry.readFully(old, 0, n);
                    for (int k = 0; k < n; k++) {
                        // Byte addition wraps modulo 256: a diff byte 0x05 plus an old byte 0xFE
                        // gives 0x03.
                        data[k] += old[k];
                    }
                    newEntry.write(ByteBuffer.wrap(data, 0, n));
                }
                for (int left = copyLength; left > 0; left -= data.length) {
                    int n = Math.min(left, data.length);
                    diff.readFully(data, 0, n);
                    newEntry.write(ByteBuffer.wrap(data, 0, n));
                }
                // Flushed before counting, so the saved progress never includes bytes still held
                // in the buffer.
                newEntry.flush();
                // 12 covers the three header ints: with add 10 and copy 5, diffOffset moves by 27
                // and diffLength by 15.
                progress.diffOffset += 12 + addLength + copyLength;
                progress.diffLength += addLength + copyLength;
                int patched = progress.diffIndex;
                // Moves past every block whose end has been written: with offsets 100 and 250 and
                // diffLength 260, both blocks are patched.
                while (patched < offsets.length && offsets[patched] <= progress.diffLength) {
                    patched++;
                }
                if (progress.diffLength >= total) {
                    // before the last report, so that the last deflate's stage 3 comes after it
                    progress.stage = 2;
                }
                if (patched > progress.diffIndex) {
                    // Only the highest finished index is reported; TaskBspatchListener handles
                    // every block up to it.
                    listener.onBlockPatched(patched - 1);
                    progress.diffIndex = patched;
                }
            }
        } finally {
            if (newEntry != null) {
                newEntry.close();
            }
            oldEntry.close();
        }
    }
}
