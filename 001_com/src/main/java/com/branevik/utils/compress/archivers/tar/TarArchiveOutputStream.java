/*
 * Writes a tar archive. putArchiveEntry emits any GNU long-name records and any pax record, then
 * the ustar header. The caller then writes exactly the declared size through write, and
 * closeArchiveEntry pads the data to a 512-byte record. finish appends two zero records and pads
 * the total to a multiple of 10240 bytes; close calls finish if needed and then closes the target
 * stream. Names and numbers too large for the fixed header fields are handled according to
 * longFileMode and bigNumberMode.
 */
package com.branevik.utils.compress.archivers.tar;

import com.branevik.utils.compress.archivers.ArchiveEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sequential-access TAR writer (POSIX ustar layout with pax extended
 *  headers). Usage: putArchiveEntry, the entry data written as the
 *  stream, closeArchiveEntry, ... finish, close. The output is padded to
 *  10240-byte blocks. */
public class TarArchiveOutputStream extends OutputStream {
    /**
     * Long-name policies: fail, cut to 100 bytes, write GNU 'L'/'K' records, or write a pax
     * path/linkpath record.
     */
    public static final int LONGFILE_ERROR = 0;
    public static final int LONGFILE_TRUNCATE = 1;
    public static final int LONGFILE_GNU = 2;
    public static final int LONGFILE_POSIX = 3;

    /**
     * Oversized-number policies: fail, write star base-256 in the header, or write pax records
     * while the header field saturates.
     */
    public static final int BIGNUMBER_ERROR = 0;
    public static final int BIGNUMBER_STAR = 1;
    public static final int BIGNUMBER_POSIX = 2;

    private static final int RECORD = 512, BLOCK = RECORD * 20;
    /**
     * Largest value that fits in 11 octal digits, used as the limit for the size and mtime fields:
     * 8589934591.
     */
    private static final long MAX_OCTAL_11 = (1L << 33) - 1;
    /**
     * Largest value that fits in 7 octal digits, used as the limit for the uid and gid fields:
     * 2097151.
     */
    private static final long MAX_OCTAL_7 = (1 << 21) - 1;

    private final OutputStream out;
    /**
     * Counts every byte passed to the target, and finish uses it to pad the last block.
     */
    private long written = 0;
    private int longFileMode = LONGFILE_POSIX, bigNumberMode = BIGNUMBER_POSIX;
    private boolean addPaxHeadersForNonAsciiNames = false;
    private TarArchiveEntry current;
    /**
     * entryLeft is the number of bytes still owed for the current entry; entrySize is the declared
     * size, used for padding and in messages.
     */
    private long entryLeft, entrySize;
    private boolean finished = false, closed = false;
    /** Number of pax headers written. */
    private int paxCount = 0;

    public TarArchiveOutputStream(OutputStream out) { this.out = out; }

    public void setLongFileMode(int mode) { this.longFileMode = mode; }
    public void setBigNumberMode(int mode) { this.bigNumberMode = mode; }
    public void setAddPaxHeadersForNonAsciiNames(boolean b) { this.addPaxHeadersForNonAsciiNames = b; }
    public long getBytesWritten() { return written; }

    public TarArchiveEntry createArchiveEntry(File file, String name) {
        return new TarArchiveEntry(file, name);
    }

    public void putArchiveEntry(ArchiveEntry archiveEntry) throws IOException {
        if (finished) throw new IOException("tar stream already finished");
        // Entries are strictly sequential, so the previous entry must be closed first.
        if (current != null) throw new IOException("the previous tar entry was not closed");
        TarArchiveEntry e = (TarArchiveEntry) archiveEntry;
        Map<String, String> pax = new LinkedHashMap<String, String>(e.getExtraPaxHeaders());

        // File name: ustar (<=100 bytes), else long-name extensions.
        String name = e.getName();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // Any non-ASCII character encodes to more than one UTF-8 byte, so a length difference
        // detects it.
        boolean nonAscii = nameBytes.length != name.length();
        if (nameBytes.length > 100) {
            // GNU records are written to the target at once, so they precede the pax record and
            // the header; in LONGFILE_TRUNCATE mode nothing is added and the header keeps the
            // first 100 bytes.
            if (longFileMode == LONGFILE_POSIX) pax.put("path", name);
            else if (longFileMode == LONGFILE_GNU) gnuLong((byte) 'L', nameBytes);
            else if (longFileMode == LONGFILE_ERROR)
                throw new IllegalArgumentException("file name '" + name + "' is too long (> 100 bytes)");
        } else if (nonAscii && addPaxHeadersForNonAsciiNames) {
            // Non-ASCII names also get a pax path header.
            pax.put("path", name);
        }
        byte[] linkBytes = e.getLinkName().getBytes(StandardCharsets.UTF_8);
        if (linkBytes.length > 100) {
            if (longFileMode == LONGFILE_POSIX) pax.put("linkpath", e.getLinkName());
            else if (longFileMode == LONGFILE_GNU) gnuLong((byte) 'K', linkBytes);
            else if (longFileMode == LONGFILE_ERROR)
                throw new IllegalArgumentException("link name '" + e.getLinkName() + "' is too long (> 100 bytes)");
        }

        // Numeric fields: oversized values go to pax (POSIX) or star base-256.
        long size = e.isDirectory() ? 0 : e.getSize();
        // floorDiv rounds toward negative infinity; for example, -1500 ms becomes -2 s rather than
        // -1.
        long mtime = Math.floorDiv(e.getModTimeMillis(), 1000);
        if (bigNumberMode == BIGNUMBER_POSIX) {
            // The header field still receives a value, which octal saturates to its maximum or to
            // 0, while the pax record carries the exact number.
            if (size > MAX_OCTAL_11) pax.put("size", String.valueOf(size));
            if (e.getLongUserId() > MAX_OCTAL_7) pax.put("uid", String.valueOf(e.getLongUserId()));
            if (e.getLongGroupId() > MAX_OCTAL_7) pax.put("gid", String.valueOf(e.getLongGroupId()));
            if (mtime < 0 || mtime > MAX_OCTAL_11) pax.put("mtime", String.valueOf(mtime));
        } else if (bigNumberMode == BIGNUMBER_ERROR) {
            if (size > MAX_OCTAL_11 || e.getLongUserId() > MAX_OCTAL_7 || e.getLongGroupId() > MAX_OCTAL_7 ||
                    mtime < 0 || mtime > MAX_OCTAL_11)
                throw new IllegalArgumentException("a number of entry '" + name + "' is too big for tar (use BIGNUMBER_POSIX or BIGNUMBER_STAR)");
        }

        // The pax record is written before the header it describes.
        if (!pax.isEmpty()) paxHeader(name, pax);

        byte[] h = new byte[RECORD];
        put(h, 0, 100, truncate(nameBytes, 100));
        octal(h, 100, 8, e.getMode() & 07777777, false);
        octal(h, 108, 8, e.getLongUserId(), bigNumberMode == BIGNUMBER_STAR);
        octal(h, 116, 8, e.getLongGroupId(), bigNumberMode == BIGNUMBER_STAR);
        // In POSIX mode a size above MAX_OCTAL_11 is written saturated here, while entrySize keeps
        // the true size.
        octal(h, 124, 12, size, bigNumberMode == BIGNUMBER_STAR);
        octal(h, 136, 12, mtime, bigNumberMode == BIGNUMBER_STAR);
        // Directories always get type '5'.
        h[156] = e.isDirectory() ? (byte) '5' : e.getLinkFlag();
        put(h, 157, 100, truncate(linkBytes, 100));
        put(h, 257, 6, new byte[] {'u', 's', 't', 'a', 'r', 0});
        h[263] = '0'; h[264] = '0';   // ustar version
        put(h, 265, 32, truncate(e.getUserName().getBytes(StandardCharsets.UTF_8), 32));
        put(h, 297, 32, truncate(e.getGroupName().getBytes(StandardCharsets.UTF_8), 32));
        octal(h, 329, 8, e.getDevMajor(), false);
        octal(h, 337, 8, e.getDevMinor(), false);
        // The checksum is computed last because it covers every other byte of the header.
        checksum(h);
        record(h);

        current = e;
        entrySize = size;
        // Directories get size 0, so any data written for them is refused.
        entryLeft = size;
    }

    private static byte[] truncate(byte[] b, int max) {
        return b.length <= max ? b : Arrays.copyOf(b, max);
    }

    private static void put(byte[] h, int off, int len, byte[] v) {
        System.arraycopy(v, 0, h, off, Math.min(len, v.length));
    }

    /** Writes the value as zero-padded octal in the len-1 digit field (or
     *  star base-256 for star mode). */
    private static void octal(byte[] h, int off, int len, long v, boolean star) {
        // Values that do not fit saturate the field unless star mode is
        // on, which writes them as base-256.
        long max = (1L << (3 * (len - 1))) - 1;
        // For example, 0644 in an 8-byte field (maximum 2^21 - 1) becomes "0000644" followed by a
        // NUL.
        if (v >= 0 && v <= max) {
            String s = Long.toOctalString(v);
            int pad = len - 1 - s.length();
            for (int x = 0; x < pad; x++) h[off + x] = '0';
            for (int x = 0; x < s.length(); x++) h[off + pad + x] = (byte) s.charAt(x);
            h[off + len - 1] = 0;
            return;
        }
        // Without star mode, an out-of-range value becomes 0 if it is negative and the field
        // maximum otherwise.
        if (!star) { octal(h, off, len, v < 0 ? 0 : max, false); return; }
        long x = v;
        // The low bytes go big-endian into bytes 1 to len-1, and the first byte is 0x80 for a
        // positive value or 0xff for a negative one, which the reader takes as negative through
        // bit 6.
        for (int i = len - 1; i > 0; i--) { h[off + i] = (byte) x; x >>= 8; }
        h[off] = (byte) (v < 0 ? 0xff : 0x80);
    }

    private static void checksum(byte[] h) {
        // The checksum field counts as spaces while summing, as the reader expects.
        for (int x = 148; x < 156; x++) h[x] = ' ';
        long sum = 0;
        for (byte b : h) sum += b & 0xff;
        String s = Long.toOctalString(sum);
        int pad = 6 - s.length();
        for (int x = 0; x < pad; x++) h[148 + x] = '0';
        for (int x = 0; x < s.length(); x++) h[148 + pad + x] = (byte) s.charAt(x);
        // The result is six octal digits, then a NUL, then a space.
        h[154] = 0; h[155] = ' ';
    }

    private void paxHeader(String name, Map<String, String> pax) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<String, String> p : pax.entrySet()) {
            byte[] kv = (" " + p.getKey() + "=" + p.getValue() + "\n").getBytes(StandardCharsets.UTF_8);
            // The length prefix counts itself: iterate to a fixed point.
            int len = kv.length + 1;
            while (String.valueOf(len).length() + kv.length != len) len = String.valueOf(len).length() + kv.length;
            data.write(String.valueOf(len).getBytes(StandardCharsets.US_ASCII));
            data.write(kv);
        }
        byte[] d = data.toByteArray();
        // Only the last path segment is used; for example, "a/b/c/" gives "./PaxHeaders.X/c".
        String last = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        last = last.substring(last.lastIndexOf('/') + 1);
        String headerName = "./PaxHeaders.X/" + last;
        byte[] h = new byte[RECORD];
        put(h, 0, 100, truncate(headerName.getBytes(StandardCharsets.UTF_8), 100));
        octal(h, 100, 8, 0644, false);
        octal(h, 108, 8, 0, false); octal(h, 116, 8, 0, false);
        octal(h, 124, 12, d.length, false);
        octal(h, 136, 12, 0, false);
        h[156] = 'x';
        put(h, 257, 6, new byte[] {'u', 's', 't', 'a', 'r', 0});
        h[263] = '0'; h[264] = '0';
        checksum(h);
        record(h);
        data(d);
        paxCount++;
    }

    private void gnuLong(byte type, byte[] value) throws IOException {
        // The NUL is counted in the size field, and the reader strips trailing NULs.
        byte[] v = Arrays.copyOf(value, value.length + 1);  // trailing NUL
        byte[] h = new byte[RECORD];
        put(h, 0, 100, "././@LongLink".getBytes(StandardCharsets.US_ASCII));
        octal(h, 100, 8, 0644, false);
        octal(h, 108, 8, 0, false); octal(h, 116, 8, 0, false);
        octal(h, 124, 12, v.length, false);
        octal(h, 136, 12, 0, false);
        // The type byte 'L' or 'K' selects whether the payload replaces the next entry's name or
        // its link name.
        h[156] = type;
        put(h, 257, 8, new byte[] {});
        checksum(h);
        record(h);
        data(v);
    }

    /** Writes the data padded to a RECORD boundary. */
    private void data(byte[] d) throws IOException {
        raw(d, 0, d.length);
        // For example, a 10-byte payload is followed by 502 zero bytes.
        int pad = (RECORD - d.length % RECORD) % RECORD;
        raw(new byte[pad], 0, pad);
    }

    private void record(byte[] h) throws IOException { raw(h, 0, h.length); }

    private void raw(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        written += len;
    }

    @Override
    public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (current == null) throw new IllegalStateException("no current tar entry");
        // Writing beyond the declared size would misplace every later header, so it is refused.
        if (len > entryLeft) throw new IOException("request to write " + len + " bytes exceeds size in header of "
                + entrySize + " bytes for entry '" + current.getName() + "'");
        raw(b, off, len);
        entryLeft -= len;
    }

    public void closeArchiveEntry() throws IOException {
        if (finished) throw new IOException("tar stream already finished");
        if (current == null) throw new IOException("no current tar entry");
        // A short entry is refused for the same reason, and the entry stays open.
        if (entryLeft > 0) throw new IOException("entry '" + current.getName() + "' declared "
                + entrySize + " bytes but only " + (entrySize - entryLeft) + " were written");
        // For example, a 1000-byte entry gets 24 padding bytes, and an empty entry gets none.
        int pad = (int) ((RECORD - entrySize % RECORD) % RECORD);
        raw(new byte[pad], 0, pad);
        current = null;
    }

    public void finish() throws IOException {
        if (finished) return;
        if (current != null) throw new IOException("the last tar entry was not closed");
        // Two zero records mark the end of the archive.
        raw(new byte[RECORD * 2], 0, RECORD * 2);
        // For example, one header, 100 data bytes padded to 512 and the two end records make 2048
        // bytes written, so 8192 zero bytes follow.
        int pad = (int) ((BLOCK - written % BLOCK) % BLOCK);
        raw(new byte[pad], 0, pad);
        finished = true;
    }

    @Override
    public void flush() throws IOException { out.flush(); }

    @Override
    public void close() throws IOException {
        if (closed) return;
        try {
            // If finish throws, the target stream is still closed, and later close calls do
            // nothing.
            if (!finished) finish();
        } finally {
            closed = true;
            out.close();
        }
    }
}
