/*
 * Thin wrappers over File and RandomAccessFile for making, renaming and deleting files by path.
 */
package com.tencent.yybsdk.apkpatch.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtil {

    /** Makes the file exactly size bytes long, keeping the bytes already there. */
    public static void createFile(String path, long size) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            // Creates the file when absent. Growing it leaves the content of the new bytes
            // unspecified, and shrinking cuts bytes off the end.
            raf.setLength(size);
        }
    }

    public static boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }
}
