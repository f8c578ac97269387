/*
 * Free-space lookup for a path that may not exist yet.
 */
package com.tencent.yybsdk.apkpatch.util.space;

import java.io.File;

public class StorageUtil {

    /** The bytes usable where path lies: on the file system of its nearest existing folder. */
    public static long getAvailableBytes(String path) {
        // Example: if only /data exists on the way to /data/x/new.apk, this walks up to /data. A
        // path with no existing ancestor gives 0.
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }
}
