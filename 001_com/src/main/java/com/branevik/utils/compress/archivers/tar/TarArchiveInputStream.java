/*
 * Reads a tar archive as a series of entries from one underlying stream. getNextTarEntry consumes
 * header records, including any pax, long-name or long-link records that come before a real entry,
 * and leaves entryLeft and entryPad describing the data that follows. The read, skip and available
 * methods then serve only that entry's data from the same position. Calling getNextTarEntry again
 * first skips whatever remains of the current entry plus its padding, so a caller may stop reading
 * partway through an entry. Global pax values persist across entries in globalPax, while per-entry
 * metadata is rebuilt on each call.
 */
package com.branevik.utils.compress.archivers.tar;

import com.branevik.utils.compress.archivers.ArchiveEntry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Sequential-access TAR reader (POSIX ustar + GNU long-name/sparse
 *  extensions, star-base-256 numbers, header checksum verification).
 *  Reads the next entry, then the stream as its contents. Sparse entries
 *  are returned without readable content. */
public class TarArchiveInputStream extends InputStream {
    /**
     * Tar headers and data are laid out in 512-byte records, and entry data is zero-padded up to
     * the next multiple.
     */
    private static final int RECORD = 512;
    /** Metadata (pax / long-name) payloads are bounded in size. */
    private static final int MAX_META = 1024 * 1024;

    private final InputStream in;
    private final Charset encoding;
    private TarArchiveEntry current;
    /**
     * entryLeft is the number of data bytes of the current entry not yet read or skipped; entryPad
     * is the zero padding after that data, which is skipped only when the next entry is requested.
     */
    private long entryLeft = 0, entryPad = 0;
    /**
     * Set once an empty read or an all-zero header record is seen; every later getNextTarEntry
     * call then returns null without touching the stream.
     */
    private boolean eof = false;
    /**
     * Values from 'g' headers, applied beneath any per-entry pax values of each following entry.
     */
    private final Map<String, String> globalPax = new HashMap<String, String>();
    /**
     * Counts every byte taken from the underlying stream, including headers, metadata, padding and
     * skipped data.
     */
    private long bytesRead = 0;

    public TarArchiveInputStream(InputStream in) { this(in, StandardCharsets.UTF_8.name()); }

    public TarArchiveInputStream(InputStream in, String encoding) {
        this.in = in;
        // A null encoding falls back to UTF-8; this charset decodes the ustar text fields and GNU
        // long names, while pax records are always decoded as UTF-8.
        this.encoding = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    public ArchiveEntry getNextEntry() throws IOException { return getNextTarEntry(); }

    public TarArchiveEntry getCurrentEntry() { return current; }

    public TarArchiveEntry getNextTarEntry() throws IOException {
        if (eof) return null;
        // Skipping the unread data plus its padding puts the stream on the next header boundary;
        // for example, a 1000-byte entry of which 200 bytes were read leaves 800 + 24 bytes to
        // skip.
        if (current != null) { skipFully(entryLeft + entryPad); current = null; }
        // Metadata entries ("x", "g", "L", "K") may precede the real entry.
        Map<String, String> local = new HashMap<String, String>();
        byte[] longName = null, longLink = null;
        // Each pass consumes one header; metadata headers loop with continue and a real entry
        // returns, so at most 64 headers are read per call.
        for (int hop = 0; hop < 64; hop++) {
            byte[] h = new byte[RECORD];
            int n = in.readNBytes(h, 0, RECORD);
            bytesRead += n;
            // An empty read or a zero-filled record marks the end; only the first of the usual two
            // trailing zero records is consumed.
            if (n == 0 || isZero(h, n)) { eof = true; return null; }
            if (n < RECORD) throw new EOFException("truncated tar header");
            // Checked before any field is trusted, which is also how non-tar input is rejected.
            if (!checksumOk(h)) throw new IOException("tar header checksum mismatch (not a tar archive, or damaged)");

            byte type = h[156];
            long size = number(h, 124, 12);
            if (size < 0) throw new IOException("negative tar entry size");

            if (type == 'x' || type == 'g' || type == 'X') {
                // pax extended header for the next entry ('g' = global, changes defaults)
                boolean global = (type == 'g');
                // Several 'x' headers before one entry accumulate in local; for 'g', an empty
                // value deletes the global key instead of storing it.
                for (Map.Entry<String, String> en : parsePax(readMeta(size)).entrySet()) {
                    if (!global) local.put(en.getKey(), en.getValue());
                    else if (en.getValue().isEmpty()) globalPax.remove(en.getKey());
                    else globalPax.put(en.getKey(), en.getValue());
                }
                continue;
            }
            // The GNU long name or link payload replaces the header's 100-byte field, with
            // trailing NULs removed.
            if (type == 'L') { longName = trimNul(readMeta(size)); continue; }
            if (type == 'K') { longLink = trimNul(readMeta(size)); continue; }

            // Real entry: pax values override the ustar header fields.
            Map<String, String> pax = new HashMap<String, String>(globalPax);
            for (Map.Entry<String, String> en : local.entrySet()) {
                if (en.getValue().isEmpty()) pax.remove(en.getKey());
                else pax.put(en.getKey(), en.getValue());
            }

            TarArchiveEntry e = new TarArchiveEntry();
            boolean ustar = h[257] == 'u' && h[258] == 's' && h[259] == 't' && h[260] == 'a' && h[261] == 'r';
            // POSIX ustar has a NUL after the magic, while old GNU has two spaces and a NUL there;
            // only the POSIX form uses the 155-byte prefix field.
            boolean posix = ustar && h[262] == 0;
            boolean oldGnu = ustar && h[262] == ' ' && h[263] == ' ' && h[264] == 0;

            String name = string(h, 0, 100);
            if (posix) { String prefix = string(h, 345, 155); if (!prefix.isEmpty()) name = prefix + "/" + name; }
            if (longName != null) name = new String(longName, encoding);
            // Name precedence is pax path first, then the GNU long name, then prefix plus header
            // name.
            if (pax.containsKey("path")) name = pax.get("path");

            e.setLinkFlag(type);
            // Directory names always end in '/'.
            if (type == '5' && !name.endsWith("/")) name = name + "/";
            e.setNameAsStored(name);
            e.setMode((int) number(h, 100, 8));
            e.setUserId(number(h, 108, 8));
            e.setGroupId(number(h, 116, 8));
            e.setSize(size);
            // The header holds seconds, and the entry stores milliseconds.
            e.setModTime(number(h, 136, 12) * 1000);
            e.setLinkName(longLink != null ? new String(longLink, encoding) : pax.getOrDefault("linkpath", string(h, 157, 100)));
            if (ustar) {
                e.setUserName(string(h, 265, 32));
                e.setGroupName(string(h, 297, 32));
                if (type == '3' || type == '4') { e.setDevMajor((int) number(h, 329, 8)); e.setDevMinor((int) number(h, 337, 8)); }
            }

            // Applied after the header fields so that pax values override them.
            applyPax(e, pax);
            if (type == 'S' || pax.containsKey("GNU.sparse.map") || pax.containsKey("GNU.sparse.major")) e.setSparse(true);
            // Old GNU sparse headers may be followed by extension blocks;
            // skip them until one has its continuation flag cleared.
            if (type == 'S' && oldGnu && h[482] != 0) {
                byte[] x = new byte[RECORD];
                do {
                    int got = in.readNBytes(x, 0, RECORD);
                    bytesRead += got;
                    if (got < RECORD) throw new EOFException("truncated tar sparse header");
                } while (x[504] != 0);
            }

            current = e;
            // Directory, link, device and FIFO types carry no data in the archive even when their
            // size field is nonzero, so nothing is readable or skipped for them.
            boolean hasData = !(type == '5' || type == '1' ||
                    type == '2' || type == '3' || type == '4' || type == '6');
            long dataSize = hasData ? e.getSize() : 0;
            // Sparse entries: the physical size from the header, or from a pax
            // size, is what is stored; the logical size is GNU.sparse.realsize.
            if (type == 'S' || pax.containsKey("GNU.sparse.realsize"))
                dataSize = pax.containsKey("size") ? paxSize(pax.get("size")) : size;
            entryLeft = dataSize;
            // For example, 1000 bytes of data gives (512 - 488) % 512 = 24 padding bytes, while
            // 1024 gives 0.
            entryPad = (RECORD - dataSize % RECORD) % RECORD;
            return e;
        }
        // Reached only after 64 metadata headers with no real entry among them.
        throw new IOException("too many tar metadata headers in a row");
    }

    /**
     * A failed number parse surfaces as IOException, because NumberFormatException is an
     * IllegalArgumentException.
     */
    private static void applyPax(TarArchiveEntry e, Map<String, String> pax) throws IOException {
        try {
            if (pax.containsKey("size")) e.setSize(paxSize(pax.get("size")));
            if (pax.containsKey("uid")) e.setUserId(Long.parseLong(pax.get("uid").trim()));
            if (pax.containsKey("gid")) e.setGroupId(Long.parseLong(pax.get("gid").trim()));
            if (pax.containsKey("uname")) e.setUserName(pax.get("uname"));
            if (pax.containsKey("gname")) e.setGroupName(pax.get("gname"));
            // mtime may carry a fractional part; for example, "1.5" becomes 1500 ms.
            if (pax.containsKey("mtime")) e.setModTime((long) (new BigDecimal(pax.get("mtime").trim()).doubleValue() * 1000));
            // Runs after "size", so a sparse entry reports its logical size rather than its stored
            // size.
            if (pax.containsKey("GNU.sparse.realsize")) e.setSize(paxSize(pax.get("GNU.sparse.realsize")));
        } catch (IllegalArgumentException x) { throw new IOException("corrupt tar pax header: " + x.getMessage()); }
        // Keys not consumed above are kept on the entry.
        for (Map.Entry<String, String> p : pax.entrySet()) {
            // GNU.sparse.* keys and any unknown keys pass through to the entry unchanged.
            if (!p.getKey().equals("path") && !p.getKey().equals("linkpath")
                    && !p.getKey().equals("size") && !p.getKey().equals("uid")
                    && !p.getKey().equals("gid")
                    && !p.getKey().equals("uname") && !p.getKey().equals("gname")
                    && !p.getKey().equals("mtime"))
                e.addPaxHeader(p.getKey(), p.getValue());
        }
    }

    private static long paxSize(String v) throws IOException {
        long n = Long.parseLong(v.trim());
        if (n < 0) throw new IOException("corrupt tar pax header: negative size " + n);
        return n;
    }

    private byte[] readMeta(long size) throws IOException {
        // The size check comes before the allocation, so a huge size field cannot force a huge
        // array.
        if (size > MAX_META) throw new IOException("tar metadata entry of " + size + " bytes is too large");
        byte[] d = new byte[(int) size];
        int n = in.readNBytes(d, 0, d.length);
        bytesRead += n;
        if (n < d.length) throw new EOFException("truncated tar metadata");
        // Skips the payload's record padding so that the next read starts on a header.
        skipFully((RECORD - size % RECORD) % RECORD);
        return d;
    }

    private static byte[] trimNul(byte[] b) {
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) n--;
        return Arrays.copyOf(b, n);
    }

    private static Map<String, String> parsePax(byte[] d) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        int p = 0;
        while (p < d.length) {
            int sp = p;
            while (sp < d.length && d[sp] != ' ') sp++;
            // Data with no further space, such as trailing NUL padding, ends parsing.
            if (sp >= d.length) break;
            int len;
            try { len = Integer.parseInt(new String(d, p, sp - p, StandardCharsets.US_ASCII)); }
            catch (NumberFormatException e) { throw new IOException("corrupt tar pax header"); }
            // The length counts the whole record, including its own digits, and it must extend
            // past the space while staying inside the payload.
            if (len <= sp - p + 1 || p + len > d.length) throw new IOException("corrupt tar pax record length");
            // For example, "12 path=abc\n" has len 12, and the key/value text starts at offset 3
            // for 12 - 2 - 2 = 8 bytes, giving "path=abc" without the newline.
            String kv = new String(d, sp + 1, p + len - sp - 2, StandardCharsets.UTF_8);
            int eq = kv.indexOf('=');
            // Records without '=' or with an empty key are ignored.
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
            p += len;
        }
        return m;
    }

    /**
     * A field ends at its first NUL or at its full width.
     */
    private String string(byte[] h, int off, int len) {
        int n = 0;
        while (n < len && h[off + n] != 0) n++;
        return new String(h, off, n, encoding);
    }

    /** Parses an octal field, or a big-endian base-256 value (two's
     *  complement, sign bit from bit 6 of the high byte). */
    static long number(byte[] h, int off, int len) throws IOException {
        // For example, a 12-byte field with 0x80, ten zero bytes and then 0x01 yields 1, while a
        // high byte of 0xff starts v at -1 through sign extension.
        if ((h[off] & 0x80) != 0) {
            boolean neg = (h[off] & 0x40) != 0;
            long v = h[off] & 0x3f;
            if (neg) v |= 0xffffffffffffffc0L;
            for (int x = 1; x < len; x++) {
                // Before each shift the value must fit in 56 signed bits, so shifting by 8 cannot
                // overflow a long.
                if (v > (1L << 55) - 1 || v < -(1L << 55)) throw new IOException("tar number too large");
                v = (v << 8) | (h[off + x] & 0xff);
            }
            return v;
        }
        long v = 0;
        int x = off, end = off + len;
        while (x < end && (h[x] == ' ' || h[x] == 0)) x++;
        while (x < end) {
            int c = h[x];
            if (c == ' ' || c == 0) break;
            if (c < '0' || c > '7') throw new IOException("invalid octal digit in tar header");
            v = (v << 3) + (c - '0');
            x++;
        }
        return v;
    }

    private static boolean checksumOk(byte[] h) throws IOException {
        long stored = number(h, 148, 8);
        long unsigned = 0, signed = 0;
        for (int x = 0; x < RECORD; x++) {
            // The checksum field counts as eight spaces; both unsigned and signed byte sums are
            // accepted.
            int b = (x >= 148 && x < 156) ? ' ' : h[x];
            unsigned += b & 0xff;
            signed += (byte) b;
        }
        return stored == unsigned || stored == signed;   // some writers sign it
    }

    private static boolean isZero(byte[] h, int n) { for (int x = 0; x < n; x++) if (h[x] != 0) return false; return true; }

    private void skipFully(long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            // skip may return 0 before the end of the stream, so reading one byte tells end of
            // stream apart from a stalled skip.
            if (s <= 0) { if (in.read() < 0) throw new EOFException("truncated tar archive"); s = 1; }
            n -= s;
            bytesRead += s;
        }
    }

    /** Sparse tar entries are returned without readable content. */
    public boolean canReadEntryData(ArchiveEntry e) {
        return e instanceof TarArchiveEntry && !((TarArchiveEntry) e).isSparse();
    }

    @Override
    public int read() throws IOException { byte[] b = new byte[1]; int n = read(b, 0, 1); return n < 0 ? -1 : b[0] & 0xff; }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 before the first entry, after the end marker and once the entry's data is
        // used up; padding is never returned to the caller.
        if (current == null || entryLeft <= 0) return -1;
        // The request is capped at entryLeft so that reading never crosses into the next header.
        int n = in.read(b, off, (int) Math.min(len, entryLeft));
        if (n < 0) throw new EOFException("truncated tar entry " + current.getName());
        entryLeft -= n;
        bytesRead += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips only within the current entry, so the returned count may be less than requested.
        long s = Math.min(n, entryLeft);
        skipFully(s);
        entryLeft -= s;
        return s;
    }

    @Override
    public int available() { return (int) Math.min(entryLeft, Integer.MAX_VALUE); }

    public long getBytesRead() { return bytesRead; }

    @Override
    public void close() throws IOException { in.close(); }

    /** ustar magic + passing checksum; used for format auto-detection. */
    public static boolean matches(byte[] sig, int length) {
        // A full header record is required, and a bad checksum or octal field yields false instead
        // of an exception.
        if (length < RECORD) return false;
        boolean ustar = sig[257] == 'u' && sig[258] == 's' && sig[259] == 't' && sig[260] == 'a' && sig[261] == 'r';
        try { return ustar && checksumOk(sig); } catch (IOException e) { return false; }
    }
}
