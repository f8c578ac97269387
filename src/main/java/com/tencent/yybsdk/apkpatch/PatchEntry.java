/*
 * Plain data filled by PatchReader.nextEntry. The header and descriptor keep their raw bytes so
 * they can be written back unchanged, plus only the parsed fields the reader needs.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * One entry record of the patch: how its data is had (0 directory, 1 from the patch, 2 from the old
 * Apk, 3 deflated by a task), its local file header and data descriptor as raw bytes.
 */
public class PatchEntry {
    public byte dataType;
    /** Bytes of data that follow the record in the patch. */
    public int dataSize;
    public LocalHeader localHeader;
    /** Set when bit 3 of the header's flags is. */
    public DataDescriptor dataDescriptor;
    /** Where a type 2 entry's data lies in the old Apk (algorithm 64). */
    public int oldDataOffset;
    public int oldDataLength;

    /**
     * The header's full length: 30 fixed bytes plus the file name and the extra field.
     */
    public int getHeaderSize() {
        return localHeader.raw.length;
    }

    public static class LocalHeader {
        public byte[] raw;
        /**
         * The general-purpose flags, read little-endian at offset 6 of the header.
         */
        public int flags;
        public int compressedSize;
        public byte[] fileName;
    }

    public static class DataDescriptor {
        public byte[] raw;
        /**
         * Read at offset 8 when the descriptor begins with its signature, otherwise at offset 4.
         */
        public int compressedSize;
    }
}
