/*
 * Serves one byte range of a file at a time: seek to the start, call setLimit with the range's
 * length, then read until -1.
 */
package com.tencent.yybsdk.apkpatch.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file from a position up to a limit.
 */
public class RafStream {
    private final RandomAccessFile raf;
    /**
     * Long.MAX_VALUE until setLimit is called, so reads stop only at the end of the file.
     */
    private long left = Long.MAX_VALUE;

    public RafStream(String path) throws IOException {
        raf = new RandomAccessFile(path, "r");
    }

    public void seek(long position) throws IOException {
        raf.seek(position);
    }

    /** Reads end n bytes after the position. */
    public void setLimit(long n) {
        left = n;
    }

    /** @return the bytes read, or -1 at the limit or the end of the file */
    public int read(byte[] b) throws IOException {
        if (left <= 0) {
            return -1;
        }
        // The cast can't overflow because the minimum is at most b.length. Example: with a limit
        // of 10 and an 8-byte buffer, reads return 8, then 2, then -1.
        int n = raf.read(b, 0, (int) Math.min(b.length, left));
        if (n > 0) {
            left -= n;
        }
        return n;
    }

    public void close() throws IOException {
        raf.close();
    }
}
