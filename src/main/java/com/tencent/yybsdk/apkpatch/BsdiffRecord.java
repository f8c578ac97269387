/*
 * Plain data that PatchReader.readBsdiffRecords reads as four big-endian ints per block.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * An old block: a deflated entry body in the old Apk and its inflated size.
 */
public class BsdiffRecord {
    public int id;
    public int oldOffset;
    public int compressedSize;
    public int size;
}
