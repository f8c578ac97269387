/*
 * Gives patch readers a skip they can rely on, because an inflating stream may skip less than it
 * was asked to on each call.
 */
package com.tencent.yybsdk.apkpatch.gzip;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The inflated patch. skip skips all that it is asked to, or throws.
 */
public class PatchGzipStream extends FilterInputStream {

    public PatchGzipStream(GZIPInputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        // Example: skip(10000) may pass 4096, 4096, then 1808. A 0 with 1808 left means the patch
        // ended, and that throws EOFException. An n of 0 or less is returned untouched.
        for (long left = n; left > 0; ) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                throw new EOFException("patch ended with " + left + " of " + n + " bytes to skip");
            }
            left -= skipped;
        }
        return n;
    }
}
