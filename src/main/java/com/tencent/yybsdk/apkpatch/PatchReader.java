/*
 * Parses the patch in the order its fields appear: the file header, a flag int, the entry records,
 * then the per-block record lists. position counts every byte taken from the stream, and dataEnd
 * marks where the current entry's data stops. The next* methods skip any unread data first, so a
 * caller may read part of an entry and move on. The framing is big-endian, while the ZIP header
 * fields inside a record are read little-endian.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.gzip.PatchGzipStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the patch's framing (big-endian) straight from the gzip stream, never ahead of what it
 * returns, so Bspatch can read the diff from the same stream. ZIP structures are kept raw.
 */
public class PatchReader {
    /**
     * The optional signature that may open a ZIP data descriptor, compared as a little-endian int.
     */
    private static final int DATA_DESCRIPTOR_SIGNATURE = 0x08074b50;
    private final PatchGzipStream in;
    private PatchHeader header;
    /**
     * Advanced by every read and skip, so dataEnd - position is the current entry's unread data.
     */
    private long position;
    /** The position where the current entry's data ends. */
    private long dataEnd;
    private int entryIndex;

    public PatchReader(PatchGzipStream in) {
        this.in = in;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Fills the range unless the stream ends first.
     *
     * @return the bytes read, or -1 when the stream had already ended
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            // The stream may return fewer bytes than asked, so the loop runs until the range is
            // full or the stream ends.
            int n = in.read(b, off + done, len - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        position += done;
        // A short count means the stream ended partway: asking for 4 bytes with 2 left returns 2,
        // and the next call returns -1. A zero-length request returns 0, not -1.
        return done == 0 && len > 0 ? -1 : done;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] b = new byte[length];
        // Both a short count and -1 are below length, so any early end throws here.
        if (read(b, 0, length) < length) {
            throw new EOFException("patch ended at " + position);
        }
        return b;
    }

    public int readInt() throws IOException {
        return ByteBuffer.wrap(readBytes(4)).getInt();
    }

    public PatchHeader readFileHeader() throws IOException {
        PatchHeader h = new PatchHeader();
        h.signature = readInt();
        h.versionCode = readInt();
        h.algorithm = readInt();
        h.entryCount = readInt();
        h.blockCount = readInt();
        // The two sizes are 8-byte longs; the other header fields are 4-byte ints.
        h.oldEntryFileSize = ByteBuffer.wrap(readBytes(8)).getLong();
        h.newApkSize = ByteBuffer.wrap(readBytes(8)).getLong();
        // The extra bytes are prefixed by their int length; a negative length makes the array
        // allocation throw NegativeArraySizeException.
        h.extra = readBytes(readInt());
        // Kept because the entry and record readers use entryCount and blockCount, so those
        // readers must run after this one.
        header = h;
        return h;
    }

    public int readPatchFlag() throws IOException {
        return readInt();
    }

    /** The next entry of an algorithm 32 patch, or null after the header's entryCount. */
    public PatchEntry nextEntryV2() throws IOException {
        // Skips the previous entry's unread data first, so the stream stands at the next record.
        skipEntryData();
        // Returns null once entryCount records have been read; nextEntry64 has no such check.
        return entryIndex < header.entryCount ? nextEntry(false) : null;
    }

    public PatchEntry nextEntry64() throws IOException {
        skipEntryData();
        return nextEntry(true);
    }

    private PatchEntry nextEntry(boolean is64) throws IOException {
        PatchEntry entry = new PatchEntry();
        // Record layout: one type byte and an int data size, then the 30-byte ZIP local header
        // with its name and extra. An optional data descriptor follows, and for type 2 under
        // algorithm 64, two ints that locate the old data.
        entry.dataType = readBytes(1)[0];
        entry.dataSize = readInt();
        PatchEntry.LocalHeader h = new PatchEntry.LocalHeader();
        byte[] fixed = readBytes(30);
        ByteBuffer le = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets in the fixed header: flags at 6, compressed size at 18, name length at 26 and
        // extra length at 28. The lengths are masked to unsigned 16 bits.
        h.flags = le.getShort(6) & 0xffff;
        h.compressedSize = le.getInt(18);
        h.fileName = readBytes(le.getShort(26) & 0xffff);
        byte[] extra = readBytes(le.getShort(28) & 0xffff);
        // raw rebuilds the header byte for byte, so ApkOutputStream.writeHeader can copy it out
        // unchanged.
        h.raw = ByteBuffer.allocate(fixed.length + h.fileName.length + extra.length)
                .put(fixed).put(h.fileName).put(extra).array();
        entry.localHeader = h;
        // Bit 3 means the sizes follow the data in a descriptor, which this record places right
        // after the header.
        if ((h.flags & 8) == 8) {
            byte[] first = readBytes(4);
            // The signature is optional. With it the descriptor is 16 bytes (signature, CRC and
            // two sizes), without it 12 bytes. The first four bytes therefore decide how many more
            // to read.
            boolean signed = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN).getInt() == DATA_DESCRIPTOR_SIGNATURE;
            byte[] rest = readBytes(signed ? 12 : 8);
            PatchEntry.DataDescriptor d = new PatchEntry.DataDescriptor();
            d.raw = ByteBuffer.allocate(4 + rest.length).put(first).put(rest).array();
            // The compressed size follows the CRC: at offset 8 when the signature is present, at
            // offset 4 when it is not.
            d.compressedSize = ByteBuffer.wrap(d.raw).order(ByteOrder.LITTLE_ENDIAN).getInt(signed ? 8 : 4);
            entry.dataDescriptor = d;
        }
        if (is64 && entry.dataType == 2) {
            entry.oldDataOffset = readInt();
            entry.oldDataLength = readInt();
        }
        entryIndex++;
        // Fixed once the record has been read, so the entry's data is exactly the next dataSize
        // bytes.
        dataEnd = position + entry.dataSize;
        return entry;
    }

    /**
     * Reads the current entry's data.
     *
     * @return the bytes read, or -1 when all of it was read
     */
    public int readEntryData(byte[] b, int off, int len) throws IOException {
        // Bounded by dataEnd so a caller can't read into the next record: with 10 bytes left, a
        // 64-byte request reads at most 10.
        long left = dataEnd - position;
        if (left <= 0) {
            return -1;
        }
        int n = read(b, off, (int) Math.min(len, left));
        // The stream ending inside entry data means the patch was cut short.
        if (n < 0) {
            throw new EOFException("patch ended in entry " + entryIndex);
        }
        return n;
    }

    public void skipEntryData() throws IOException {
        long left = dataEnd - position;
        if (left > 0) {
            // position moves to dataEnd, so readEntryData returns -1 afterwards.
            in.skip(left);
            position += left;
        }
    }

    /** Entries read so far: the 1-based index of the current one. */
    public int getEntryIndex() {
        return entryIndex;
    }

    /** Bytes read so far. */
    public long getPosition() {
        return position;
    }

    public List<BsdiffRecord> readBsdiffRecords() throws IOException {
        List<BsdiffRecord> records = new ArrayList<>();
        // Both list readers read header.blockCount records, so readFileHeader must have run first.
        for (int i = 0; i < header.blockCount; i++) {
            BsdiffRecord r = new BsdiffRecord();
            // Four ints per record: id, old offset, compressed size and inflated size.
            r.id = readInt();
            r.oldOffset = readInt();
            r.compressedSize = readInt();
            r.size = readInt();
            records.add(r);
        }
        return records;
    }

    public List<CompressRecord> readCompressRecords() throws IOException {
        List<CompressRecord> records = new ArrayList<>();
        for (int i = 0; i < header.blockCount; i++) {
            CompressRecord r = new CompressRecord();
            // Three ints per record: size, offset and level.
            r.size = readInt();
            r.offset = readInt();
            r.level = readInt();
            records.add(r);
        }
        return records;
    }

    public void close() throws IOException {
        in.close();
    }
}
