/*
 * Buffers bytes in a 64 KiB array and writes them to a RandomAccessFile opened read-write. The
 * logical position is the file position of the buffer start plus the bytes held. Seeking, skipping
 * and closing all flush first, so held bytes always land where they were written.
 */
package com.tencent.yybsdk.apkpatch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Buffered writes into the merging Apk. The file is not truncated: a resumed task writes on into
 * what the earlier run left, and a deflate task may already have written bytes that skipBytes
 * passes over.
 */
public class ApkOutputStream {
    private final RandomAccessFile raf;
    private final byte[] buffer = new byte[64 * 1024];
    /**
     * Bytes held in buffer, from 0 up to buffer.length; they belong at filePointer onward.
     */
    private int count;
    /** The file position of buffer[0]. */
    private long filePointer;

    public ApkOutputStream(String path) throws FileNotFoundException {
        raf = new RandomAccessFile(path, "rw");
    }

    public void writeHeader(PatchEntry.LocalHeader header) throws IOException {
        write(ByteBuffer.wrap(header.raw));
    }

    public void writeDataDescriptor(PatchEntry.DataDescriptor descriptor) throws IOException {
        write(ByteBuffer.wrap(descriptor.raw));
    }

    public void write(ByteBuffer src) throws IOException {
        while (src.hasRemaining()) {
            // The buffer is written out only when full: a 100 KiB write sends 64 KiB to the file
            // and leaves 36 KiB held.
            if (count == buffer.length) {
                flush();
            }
            int n = Math.min(src.remaining(), buffer.length - count);
            src.get(buffer, count, n);
            count += n;
        }
    }

    /** Moves on by n bytes without writing them. */
    public void skipBytes(int n) throws IOException {
        seekTo(getPosition() + n);
    }

    public void seekTo(long position) throws IOException {
        // Flushing before the seek writes the held bytes at the old position; without it they
        // would land at the new one.
        flush();
        raf.seek(position);
        filePointer = position;
    }

    public long getPosition() {
        return filePointer + count;
    }

    public void flush() throws IOException {
        raf.write(buffer, 0, count);
        filePointer += count;
        count = 0;
    }

    public void close() throws IOException {
        flush();
        raf.close();
    }
}
