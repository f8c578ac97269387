package maker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Stand-in for the server that makes patches: writes the gzip'd patch that rebuilds new.apk from
 * old.apk, by algorithm 32 (entry by entry) or 64 (inflate, bspatch, deflate).
 *
 * <pre>PatchMaker 32|64 old.apk new.apk out.patch</pre>
 *
 * Each new entry, in file order: a directory with no data is type 0; one whose name, method, CRC
 * and compressed bytes match an old entry is type 2 (copied from the old Apk); for 64, a deflated
 * entry with a deflated old namesake, whose bytes Deflater(level, true) gives back at some level,
 * is type 3 and a block, patched from the old one; all else is type 1 (in the patch). The new
 * Apk's bytes after its last entry follow as they are.
 */
public class PatchMaker {

    private static class Entry {
        String name;
        int flags;
        int method;
        int crc;
        int headerOffset;
        int dataOffset;
        int compressedSize;
        int end;
    }

    public static void main(String[] args) throws IOException {
        make(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    }

    public static void make(int algorithm, String oldPath, String newPath, String patchPath) throws IOException {
        byte[] oldApk = Files.readAllBytes(Paths.get(oldPath));
        byte[] newApk = Files.readAllBytes(Paths.get(newPath));
        Map<String, Entry> oldEntries = new HashMap<>();
        for (Entry e : entries(oldApk)) {
            oldEntries.put(e.name, e);
        }
        List<Entry> newEntries = entries(newApk);
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        ByteArrayOutputStream compressRecords = new ByteArrayOutputStream();
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int blockCount = 0;
        int oldEntryFileSize = 0;
        for (Entry e : newEntries) {
            Entry old = oldEntries.get(e.name);
            int level = -1;
            int type;
            if (e.name.endsWith("/") && e.compressedSize == 0) {
                type = 0;
            } else if (old != null && old.method == e.method && old.crc == e.crc
                    && Arrays.equals(data(oldApk, old), data(newApk, e))) {
                type = 2;
            } else if (algorithm == 64 && old != null && old.method == 8 && e.method == 8
                    && (level = levelOf(data(newApk, e))) >= 0) {
                type = 3;
            } else {
                type = 1;
            }
            DataOutputStream record = new DataOutputStream(records);
            record.writeByte(type);
            record.writeInt(type == 1 ? e.compressedSize : 0);
            record.write(newApk, e.headerOffset, e.dataOffset - e.headerOffset);
            record.write(newApk, e.dataOffset + e.compressedSize, e.end - e.dataOffset - e.compressedSize);
            if (algorithm == 64 && type == 2) {
                record.writeInt(old.dataOffset);
                record.writeInt(old.compressedSize);
            }
            if (type == 1) {
                record.write(data(newApk, e));
            }
            if (type == 3) {
                byte[] oldBlock = inflate(data(oldApk, old));
                byte[] newBlock = inflate(data(newApk, e));
                DataOutputStream out = new DataOutputStream(blocks);
                out.writeInt(blockCount++);
                out.writeInt(old.dataOffset);
                out.writeInt(old.compressedSize);
                out.writeInt(oldBlock.length);
                out = new DataOutputStream(compressRecords);
                out.writeInt(newBlock.length);
                out.writeInt(e.dataOffset);
                out.writeInt(level);
                int addLength = Math.min(oldBlock.length, newBlock.length);
                out = new DataOutputStream(diff);
                out.writeInt(addLength);
                out.writeInt(newBlock.length - addLength);
                out.writeInt(oldEntryFileSize);
                for (int k = 0; k < addLength; k++) {
                    out.writeByte(newBlock[k] - oldBlock[k]);
                }
                out.write(newBlock, addLength, newBlock.length - addLength);
                oldEntryFileSize += oldBlock.length;
            }
        }
        int tail = newEntries.isEmpty() ? 0 : newEntries.get(newEntries.size() - 1).end;
        try (DataOutputStream patch = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(patchPath)))) {
            patch.writeInt(61680);
            patch.writeInt(3);
            patch.writeInt(algorithm);
            patch.writeInt(newEntries.size());
            patch.writeInt(blockCount);
            patch.writeLong(oldEntryFileSize);
            patch.writeLong(newApk.length);
            patch.writeInt(0);
            patch.writeInt(0);
            if (algorithm == 64) {
                blocks.writeTo(patch);
                compressRecords.writeTo(patch);
                patch.writeInt(diff.size());
                diff.writeTo(patch);
            }
            records.writeTo(patch);
            patch.write(newApk, tail, newApk.length - tail);
        }
    }

    /** The entries of a zip, from its central directory, in file order. */
    private static List<Entry> entries(byte[] zip) throws ZipException {
        ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int end = zip.length - 22;
        while (end >= 0 && b.getInt(end) != 0x06054b50) {
            end--;
        }
        if (end < 0) {
            throw new ZipException("no end of central directory record");
        }
        List<Entry> entries = new ArrayList<>();
        for (int i = 0, at = b.getInt(end + 16); i < (b.getShort(end + 10) & 0xffff); i++) {
            Entry e = new Entry();
            e.flags = b.getShort(at + 8) & 0xffff;
            e.method = b.getShort(at + 10) & 0xffff;
            e.crc = b.getInt(at + 16);
            e.compressedSize = b.getInt(at + 20);
            int nameLength = b.getShort(at + 28) & 0xffff;
            e.name = new String(zip, at + 46, nameLength, StandardCharsets.UTF_8);
            e.headerOffset = b.getInt(at + 42);
            e.dataOffset = e.headerOffset + 30 + (b.getShort(e.headerOffset + 26) & 0xffff)
                    + (b.getShort(e.headerOffset + 28) & 0xffff);
            e.end = e.dataOffset + e.compressedSize;
            if ((e.flags & 8) == 8) {
                e.end += b.getInt(e.end) == 0x08074b50 ? 16 : 12;
            }
            entries.add(e);
            at += 46 + nameLength + (b.getShort(at + 30) & 0xffff) + (b.getShort(at + 32) & 0xffff);
        }
        entries.sort(Comparator.comparingInt(e -> e.headerOffset));
        return entries;
    }

    private static byte[] data(byte[] zip, Entry e) {
        return Arrays.copyOfRange(zip, e.dataOffset, e.dataOffset + e.compressedSize);
    }

    /** The level at which a raw deflate gives these bytes back, or -1. */
    private static int levelOf(byte[] deflated) throws IOException {
        byte[] plain = inflate(deflated);
        for (int level = 0; level <= 9; level++) {
            Deflater deflater = new Deflater(level, true);
            deflater.setInput(plain);
            deflater.finish();
            byte[] out = new byte[deflated.length + 1];
            int n = 0;
            while (!deflater.finished() && n < out.length) {
                n += deflater.deflate(out, n, out.length - n);
            }
            deflater.end();
            if (n == deflated.length && Arrays.equals(Arrays.copyOf(out, n), deflated)) {
                return level;
            }
        }
        return -1;
    }

    private static byte[] inflate(byte[] deflated) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
