/*
 * Plain data whose fields are read in declaration order as big-endian ints and longs. The extra
 * bytes are prefixed by an int length.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * The patch file's header, read by PatchReader.readFileHeader.
 */
public class PatchHeader {
    public int signature;
    public int versionCode;
    public int algorithm;
    public int entryCount;
    public int blockCount;
    /** Bytes of all old blocks inflated end to end (algorithm 64). */
    public long oldEntryFileSize;
    public long newApkSize;
    public byte[] extra;
}
