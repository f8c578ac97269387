/*
 * Plain data that PatchReader.readCompressRecords reads as three big-endian ints per block.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * A new block: its size in the new entry file, where its deflated bytes go in the merging Apk, and
 * the level that deflates it.
 */
public class CompressRecord {
    public int size;
    public int offset;
    public int level;
}
