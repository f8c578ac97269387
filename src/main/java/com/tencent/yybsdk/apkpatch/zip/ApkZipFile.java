/*
 * Indexes a zip's central directory once, in the constructor, keeping only the compressed size and
 * local header offset for each name. getEntryDataOffset then reads that entry's local header on
 * demand, because the header's own name and extra lengths fix where the data begins. Every read
 * seeks the one RandomAccessFile first.
 */
package com.tencent.yybsdk.apkpatch.zip;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;

/**
 * The old Apk's central directory: where each entry's data lies, by name.
 */
public class ApkZipFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    public final RandomAccessFile raf;
    /** Per name: compressed size, local header offset. */
    private final Map<String, int[]> entries = new HashMap<>();

    public ApkZipFile(String path) throws IOException {
        raf = new RandomAccessFile(path, "r");
        try {
            // The fixed part of the end record is 22 bytes. In it, offset 12 holds the central
            // directory's size and offset 16 its start, which is read unsigned.
            ByteBuffer end = read(findEndRecord(), 22);
            ByteBuffer central = read(end.getInt(16) & 0xffffffffL, end.getInt(12));
            // Each central header has 46 fixed bytes. The walk stops at the first record that
            // lacks the signature or is too short to hold one.
            while (central.remaining() >= 46 && central.getInt(central.position()) == CENTRAL_SIGNATURE) {
                int at = central.position();
                int nameLength = central.getShort(at + 28) & 0xffff;
                byte[] name = new byte[nameLength];
                central.position(at + 46);
                central.get(name);
                // Names decode as UTF-8, and a repeated name keeps the last entry's data. Offset
                // 20 is the compressed size and offset 42 the local header offset.
                entries.put(new String(name, StandardCharsets.UTF_8),
                        new int[] {central.getInt(at + 20), central.getInt(at + 42)});
                central.position(at + 46 + nameLength + (central.getShort(at + 30) & 0xffff)
                        + (central.getShort(at + 32) & 0xffff));
            }
        } catch (IOException | RuntimeException e) {
            // Closes the file before rethrowing so that a failed parse doesn't leave it open.
            raf.close();
            throw e;
        }
    }

    /** The end record lies in the last 22 bytes, or before them when the zip has a comment. */
    private long findEndRecord() throws IOException {
        long length = raf.length();
        // A zip comment is at most 65535 bytes, so the record starts within the last 65557 bytes.
        // Example: a 100000-byte file reads from 34443, and a match at tail index i returns 34443
        // + i. A file under 22 bytes finds nothing and throws.
        ByteBuffer tail = read(Math.max(0, length - 0xffff - 22), (int) Math.min(length, 0xffff + 22));
        for (int at = tail.limit() - 22; at >= 0; at--) {
            if (tail.getInt(at) == END_SIGNATURE) {
                return length - tail.limit() + at;
            }
        }
        throw new ZipException("no end of central directory record");
    }

    private ByteBuffer read(long position, int length) throws IOException {
        byte[] b = new byte[length];
        raf.seek(position);
        raf.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int[] entry(String name) throws ZipException {
        int[] entry = entries.get(name);
        if (entry == null) {
            throw new ZipException("no entry " + name);
        }
        return entry;
    }

    /** The entry's compressed size. */
    public int getEntryDataLength(String name) throws IOException {
        return entry(name)[0];
    }

    /** Where the entry's data starts: after its local header, with that header's own lengths. */
    public int getEntryDataOffset(String name) throws IOException {
        int headerOffset = entry(name)[1];
        ByteBuffer header = read(headerOffset, 30);
        return headerOffset + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
    }

    public void close() throws IOException {
        raf.close();
    }
}
