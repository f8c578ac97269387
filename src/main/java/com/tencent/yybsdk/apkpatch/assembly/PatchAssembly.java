/*
 * Each instance is one block job run by AssemblyExecutor. It reads the block from a shared IOPool
 * channel with positional reads, inflates or deflates it wholly in memory, then writes it with
 * positional writes. Jobs therefore never move a channel's own position. The listener and pool
 * must be set before run.
 */
package com.tencent.yybsdk.apkpatch.assembly;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * One block's job. Inflate: the block's deflated bytes in the old Apk, inflated into the old entry
 * file at offset. Deflate: the block's bytes in the new entry file at offset, raw-deflated at its
 * level into the merging Apk at mergeOffset.
 */
public class PatchAssembly implements Runnable {
    public final int id;
    private final int offset;
    /**
     * oldOffset and compressedSize are used only by inflate, mergeOffset and level only by
     * deflate; deflate jobs pass 0 for the inflate-only fields.
     */
    private final int oldOffset;
    private final int compressedSize;
    private final int size;
    private boolean deflate;
    private int mergeOffset;
    private int level;
    private IOPool ioPool;
    private AssemblyListener listener;

    public PatchAssembly(int id, int offset, int oldOffset, int compressedSize, int size) {
        this.id = id;
        this.offset = offset;
        this.oldOffset = oldOffset;
        this.compressedSize = compressedSize;
        this.size = size;
    }

    public static PatchAssembly deflate(int id, int offset, int size, int mergeOffset, int level) {
        PatchAssembly assembly = new PatchAssembly(id, offset, 0, 0, size);
        assembly.deflate = true;
        assembly.mergeOffset = mergeOffset;
        assembly.level = level;
        return assembly;
    }

    public boolean isDeflate() {
        return deflate;
    }

    public void setIOPool(IOPool ioPool) {
        this.ioPool = ioPool;
    }

    public void setListener(AssemblyListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            if (deflate) {
                deflateBlock();
            } else {
                inflateBlock();
            }
            // onSuccess runs inside the try, so if it throws, onFailure is called for the same
            // job.
            listener.onSuccess(this);
        } catch (Throwable e) {
            listener.onFailure(this, e);
        }
    }

    private void inflateBlock() throws IOException, DataFormatException {
        // one byte past the data, as a raw inflate may ask for it
        byte[] input = new byte[compressedSize + 1];
        readFully(ioPool.getOldApk(), ByteBuffer.wrap(input, 0, compressedSize), oldOffset);
        // One spare output byte lets an over-long block show up: a block declared as 100 bytes
        // that inflates to 101 gives n of 101 and fails the check.
        byte[] output = new byte[size + 1];
        int n = 0;
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(input);
            // Stops at the end of the stream, when the output is full, or when nothing more comes
            // out because input or a dictionary is needed.
            while (!inflater.finished() && n < output.length) {
                int k = inflater.inflate(output, n, output.length - n);
                if (k == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += k;
            }
            // Both must hold: the deflate stream reached its end, and exactly size bytes came out.
            if (!inflater.finished() || n != size) {
                throw new ZipException("block " + id + " inflated to " + n + " bytes, not " + size);
            }
        } finally {
            // end frees the inflater's native memory whether or not inflating succeeded.
            inflater.end();
        }
        // Only size bytes are written, never the spare byte.
        writeFully(ioPool.getOldEntryFile(), ByteBuffer.wrap(output, 0, size), offset);
    }

    private void deflateBlock() throws IOException {
        byte[] input = new byte[size];
        readFully(ioPool.getNewEntryFile(), ByteBuffer.wrap(input), offset);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // nowrap true gives raw deflate without a zlib header or trailer, the form a ZIP entry
        // body takes.
        Deflater deflater = new Deflater(level, true);
        try {
            deflater.setInput(input);
            // finish is called before the loop, so deflate keeps producing output until all input
            // is flushed and finished turns true.
            deflater.finish();
            while (!deflater.finished()) {
                output.write(buffer, 0, deflater.deflate(buffer));
            }
        } finally {
            deflater.end();
        }
        // The whole compressed block is held in memory, then written with positional writes.
        writeFully(ioPool.getMergingApk(), ByteBuffer.wrap(output.toByteArray()), mergeOffset);
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            // A -1 before the buffer fills means the file is shorter than the block needs.
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException("file ended at " + (position + buffer.position()));
            }
        }
    }

    private static void writeFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            // A positional write may be partial, so the loop continues from buffer.position.
            channel.write(buffer, position + buffer.position());
        }
    }
}
