/*
 * Wraps a FileInputStream that is opened lazily on the first read, and counts the bytes it returns
 * in endPosition. open and close are synchronized. A close that races the first read therefore
 * either comes first and makes the read throw, or closes the stream that the read opened.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.report.PatchRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The patch file as a stream. The file is opened at the first read, so a patch that is missing by
 * then fails the task rather than its caller; a closed stream stays closed.
 */
public class PatchInputStream extends InputStream {
    private final String patchPath;
    private InputStream in;
    private boolean closed;
    public long startPosition;
    /** The position reached. */
    public long endPosition;
    /** The patch file's length. */
    public final long totalSize;
    /** The record of the task that reads this stream; it gets the patch size when the file opens. */
    public PatchRecord record;

    public PatchInputStream(String patchPath) {
        this.patchPath = patchPath;
        // Taken once, when the stream is built; File.length gives 0 for a file that does not
        // exist.
        this.totalSize = new File(patchPath).length();
    }

    public String getPatchPath() {
        return patchPath;
    }

    private synchronized InputStream open() throws IOException {
        if (closed) {
            throw new IOException("Stream closed: " + patchPath);
        }
        if (in == null) {
            in = new FileInputStream(patchPath);
            if (record != null) {
                record.patchSize = totalSize;
            }
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        // The single-byte read goes through the array read, so endPosition counts it too. The mask
        // gives 0 to 255, and -1 only at the end.
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = open().read(b, off, len);
        // Only positive counts are added, since -1 marks the end of the stream.
        if (n > 0) {
            endPosition += n;
        }
        return n;
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        if (in != null) {
            in.close();
        }
    }
}
