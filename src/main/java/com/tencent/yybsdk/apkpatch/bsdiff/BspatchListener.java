/*
 * A single callback through which Bspatch reports its progress block by block.
 */
package com.tencent.yybsdk.apkpatch.bsdiff;

/**
 * Told by Bspatch that the new entry file holds every block up to index.
 */
public interface BspatchListener {
    void onBlockPatched(int index);
}
