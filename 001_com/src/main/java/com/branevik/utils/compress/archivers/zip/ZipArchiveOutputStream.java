/*
 * Writes a ZIP archive sequentially to a wrapped stream, counting every byte it emits so that
 * later headers can point back to earlier offsets. putArchiveEntry writes a local header, write
 * passes data through either unchanged (STORED) or via a raw Deflater, and closeArchiveEntry
 * drains the compressed data, adds a data descriptor for deflated entries and records the finished
 * entry. finish then writes the central directory from the recorded entries, ZIP64 end records
 * when needed, and the end-of-central-directory record. Calls must follow the order put, write,
 * close entry; putArchiveEntry and finish close an open entry themselves, and no entry can be
 * added after finish.
 */
package com.branevik.utils.compress.archivers.zip;

import com.branevik.utils.compress.archivers.ArchiveEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

/**
 * Streaming ZIP archive writer with ZIP64 support.
 */
public class ZipArchiveOutputStream extends OutputStream {
    public static final int DEFLATED = 8;
    public static final int STORED = 0;
    public static final int DEFAULT_COMPRESSION = -1;
    private static final long LFH_SIG = 0x04034b50L, CFH_SIG = 0x02014b50L, DD_SIG = 0x08074b50L;
    private static final long EOCD_SIG = 0x06054b50L, Z64_EOCD_SIG = 0x06064b50L, Z64_LOC_SIG = 0x07064b50L;
    /**
     * 0xFFFFFFFF serves both as the 32-bit size/offset limit and as the placeholder that tells
     * readers to take the real value from the ZIP64 extra field.
     */
    private static final long Z32 = 0xFFFFFFFFL;

    private final OutputStream out;
    /**
     * Archive offset of the next byte, advanced only by raw; every local header offset and
     * directory position is taken from it.
     */
    private long written = 0;
    private int level = DEFAULT_COMPRESSION;
    private int method = DEFLATED;
    private Charset encoding = StandardCharsets.UTF_8;
    private boolean useLanguageEncodingFlag = true;
    private Zip64Mode zip64 = Zip64Mode.AsNeeded;
    private String comment = "";

    private final List<ZipArchiveEntry> entries = new ArrayList<ZipArchiveEntry>();
    /**
     * Parallel to entries: index x says whether entry x got a ZIP64 extra in its local header,
     * which decides which central directory fields become placeholders.
     */
    private final List<Boolean> entryZip64Local = new ArrayList<Boolean>();
    private ZipArchiveEntry current;      // entry currently being written
    private boolean currentZip64Local;    // whether current used a ZIP64 LFH extra
    private Deflater deflater;
    private final CRC32 crc = new CRC32();
    private long entryBytes;              // bytes written for current entry
    private long entryDataStart;          // offset where current entry's data begins
    /**
     * Scratch buffer for deflater output, shared by write and closeArchiveEntry.
     */
    private final byte[] buf = new byte[65536];
    private boolean finished = false;
    private boolean closed = false;
    /**
     * Set as a side effect of encodeName, so it describes the entry whose name was encoded most
     * recently.
     */
    private boolean nameUtf8;             // whether to set the EFS bit for current entry

    public ZipArchiveOutputStream(OutputStream out) { this.out = out; }
    public void setLevel(int level) {
        // Accepts -1 (the Deflater default) through 9.
        if(level < -1 || level > 9) throw new IllegalArgumentException("invalid compression level " + level);
        this.level = level;
    }
    public void setMethod(int method) { this.method = method; }
    public void setEncoding(String enc) {
        this.encoding = enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc);
        // Switching charset also resets the language encoding flag, which is only enabled for
        // UTF-8.
        this.useLanguageEncodingFlag = this.encoding.equals(StandardCharsets.UTF_8);
    }
    public String getEncoding() { return encoding.name(); }
    /**
     * The flag can only be turned on while the charset is UTF-8; a later setEncoding call
     * overrides it again.
     */
    public void setUseLanguageEncodingFlag(boolean b) { this.useLanguageEncodingFlag = b && encoding.equals(StandardCharsets.UTF_8); }
    public void setUseZip64(Zip64Mode mode) { this.zip64 = mode; }
    public void setComment(String comment) { this.comment = comment == null ? "" : comment; }

    /**
     * Both Always modes force ZIP64 records for every entry and for the archive end.
     */
    private boolean always() { return zip64 == Zip64Mode.Always || zip64 == Zip64Mode.AlwaysWithCompatibility; }

    public ZipArchiveEntry createArchiveEntry(File file, String name) { return new ZipArchiveEntry(file, name); }

    public void putArchiveEntry(ArchiveEntry archiveEntry) throws IOException {
        if(finished) throw new IOException("zip stream already finished");
        // Starting a new entry implicitly closes the previous one.
        if(current != null) closeArchiveEntry();
        ZipArchiveEntry e = (ZipArchiveEntry)archiveEntry;
        // -1 means unset: the stream's default method and the current time are used instead.
        if(e.getMethod() == -1) e.setMethod(method);
        if(e.getTime() == -1) e.setTime(System.currentTimeMillis());
        int m = e.getMethod();
        if(m != STORED && m != DEFLATED) throw new UnsupportedZipFeatureException("writing zip method " + m + " is not supported");
        boolean directory = e.isDirectory();
        // STORED entries get no data descriptor, so the local header must already hold the final
        // size and CRC; directories are exempt.
        if(m == STORED && !directory && (e.getSize() == -1 || e.getCrc() == -1))
            throw new ZipException("size and CRC must be set for a STORED entry when writing to a stream");
        if(zip64 == Zip64Mode.Never && e.getSize() >= Z32) throw new Zip64RequiredException(e.getName() + "'s size exceeds the limit of 4 GiB");

        current = e; crc.reset(); entryBytes = 0;
        boolean dd = (m == DEFLATED);   // deflated entries get a data descriptor after the data
        byte[] name = encodeName(e);
        int flags = (dd ? 0x0008 : 0) | (nameUtf8 ? 0x0800 : 0);
        // ZIP64 in the local header is used under the Always modes, for STORED entries of at least
        // 4 GiB, or under AsNeeded when the declared size is at least 4 GiB. A deflated entry with
        // size -1 under AsNeeded gets none, so closeArchiveEntry rejects it if it grows past 4
        // GiB.
        currentZip64Local = always() || (m == STORED && e.getSize() >= Z32) || (zip64 == Zip64Mode.AsNeeded && e.getSize() != -1 && e.getSize() >= Z32);
        if(currentZip64Local && zip64 == Zip64Mode.Never) throw new Zip64RequiredException(e.getName() + " needs Zip64");
        e.setGeneralPurposeBits(flags);
        // The offset is recorded before the header is written, so it points at the header's
        // signature.
        e.setLocalHeaderOffset(written);
        int version = currentZip64Local ? 45 : 20;
        e.setVersionRequired(version);
        // Platform goes in the high byte, spec version in the low byte; 45 marks ZIP64 use, 20
        // otherwise.
        e.setVersionMadeBy((e.getPlatform() << 8) | (currentZip64Local || always() ? 45 : 20));

        // Any caller-supplied ZIP64 field (id 0x0001) is dropped so the only one present is the
        // one built here.
        byte[] extra = ZipArchiveEntry.withoutField(e.getExtra(), 0x0001);
        if(currentZip64Local) {
            // ZIP64 extra for LFH: u8 size + u8 csize. Sizes 0 if unknown (deflated) - real values in descriptor.
            ByteBuffer z = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            // Header id 1 with 16 data bytes (two 8-byte sizes), 20 bytes in total.
            z.putShort((short)0x0001).putShort((short)16);
            // Deflated sizes are unknown yet and written as 0; STORED uses the declared size for
            // both because nothing is compressed.
            long sz = (m == STORED) ? e.getSize() : 0, cs = sz;
            z.putLong(sz).putLong(cs);
            extra = concat(z.array(), extra);
        }
        // 30 is the fixed part of a local file header.
        ByteBuffer h = le(30 + name.length + extra.length);
        h.putInt((int)LFH_SIG).putShort((short)version).putShort((short)flags).putShort((short)m)
         .putInt((int)e.getDosTime());
        if(dd) {
            h.putInt(0);                                 // crc deferred
            // With a ZIP64 extra the placeholders send readers to the extra; otherwise zeros stand
            // until the descriptor, announced by flag bit 0x0008.
            h.putInt(currentZip64Local ? (int)Z32 : 0).putInt(currentZip64Local ? (int)Z32 : 0); // sizes deferred
        } else {
            // A directory without a declared size is written with size 0.
            long sz = (directory && e.getSize() == -1) ? 0 : e.getSize();
            // An unset CRC (-1) is written as 0.
            h.putInt((int)(e.getCrc() == -1 ? 0 : e.getCrc()));
            h.putInt(currentZip64Local ? (int)Z32 : (int)sz).putInt(currentZip64Local ? (int)Z32 : (int)sz);
        }
        h.putShort((short)name.length).putShort((short)extra.length).put(name).put(extra);
        raw(h.array());
        // closeArchiveEntry computes the compressed size as written minus this offset.
        entryDataStart = written;
        if(dd) {
            // nowrap=true produces raw deflate data without the zlib wrapper; one instance is
            // created once and reset per entry.
            if(deflater == null) deflater = new Deflater(level, true);
            deflater.reset(); deflater.setLevel(level);
        }
    }

    /**
     * Uses the configured charset when it can represent the name, setting the UTF-8 flag only if
     * that charset is UTF-8 and the flag is enabled. Otherwise it falls back to UTF-8 bytes and
     * always sets the flag; e.g. a name with characters outside ISO-8859-1 under that charset is
     * written as UTF-8 with bit 0x0800.
     */
    private byte[] encodeName(ZipArchiveEntry e) {
        CharsetEncoder enc = encoding.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        if(enc.canEncode(e.getName())) {
            nameUtf8 = useLanguageEncodingFlag && encoding.equals(StandardCharsets.UTF_8);
            return e.getName().getBytes(encoding);
        }
        nameUtf8 = true;
        return e.getName().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Allocates a one-byte array per call and goes through the bulk path.
     */
    @Override public void write(int b) throws IOException { write(new byte[]{(byte)b}, 0, 1); }
    @Override public void write(byte[] b, int off, int len) throws IOException {
        if(current == null) throw new IllegalStateException("no current zip entry");
        if(len == 0) return;
        // CRC and count always cover the uncompressed bytes, whatever the method.
        crc.update(b, off, len); entryBytes += len;
        if(current.getMethod() == STORED) {
            // The overshoot is detected before the bytes reach the output.
            if(entryBytes > current.getSize()) throw new IOException("more data than the STORED size of " + current.getName());
            raw(b, off, len);
        } else {
            deflater.setInput(b, off, len);
            // Drains the deflater until it wants more input, so the caller's array is fully
            // consumed before write returns; flush mode 0 is NO_FLUSH.
            while(!deflater.needsInput()) {
                int n = deflater.deflate(buf, 0, buf.length, 0);
                if(n > 0) raw(buf, 0, n);
            }
        }
    }

    public void closeArchiveEntry() throws IOException {
        if(finished) throw new IOException("zip stream already finished");
        if(current == null) return;
        ZipArchiveEntry e = current;
        if(e.getMethod() == DEFLATED) {
            deflater.finish();
            // After finish the deflater is drained until the compressed stream ends.
            while(!deflater.finished()) { int n = deflater.deflate(buf, 0, buf.length, 0); if(n > 0) raw(buf, 0, n); }
            // E.g. data starting at offset 100 and written at 1100 after draining gives csize
            // 1000.
            long csize = written - entryDataStart;
            // Without a ZIP64 local header the descriptor holds only 32-bit sizes; the data has
            // already been written when this is thrown.
            if(!currentZip64Local && (entryBytes >= Z32 || csize >= Z32))
                throw new Zip64RequiredException(e.getName() + "'s size exceeds the limit of 4 GiB; use Zip64Mode.Always when writing large entries to a stream");
            e.setSize(entryBytes); e.setCompressedSize(csize); e.setCrc(crc.getValue());
            // Signature, CRC, compressed size, then uncompressed size: 4-byte sizes give 16 bytes,
            // 8-byte sizes 24.
            ByteBuffer dd = le(currentZip64Local ? 24 : 16);
            dd.putInt((int)DD_SIG).putInt((int)crc.getValue());
            if(currentZip64Local) { dd.putLong(csize).putLong(entryBytes); }
            else { dd.putInt((int)csize).putInt((int)entryBytes); }
            raw(dd.array());
        } else {
            // A directory without a declared size counts as 0 bytes.
            long declared = (e.isDirectory() && e.getSize() == -1) ? 0 : e.getSize();
            if(entryBytes != declared) throw new IOException("STORED entry " + e.getName() + " has " + entryBytes + " bytes, " + e.getSize() + " were declared");
            if(!e.isDirectory() && crc.getValue() != e.getCrc()) throw new IOException("STORED entry " + e.getName() + " has a different CRC than declared");
            // Unset values become 0 so the central directory never writes -1 truncated to 32 bits.
            if(e.getSize() == -1) e.setSize(0);
            if(e.getCrc() == -1) e.setCrc(0);
            e.setCompressedSize(e.getSize());
        }
        // Both lists are appended together so their indices stay aligned.
        entries.add(e); entryZip64Local.add(currentZip64Local); current = null;
    }

    /** Writes the central directory and ends the archive. Idempotent. */
    public void finish() throws IOException {
        if(finished) return;
        if(current != null) closeArchiveEntry();
        // The flag is set before any directory bytes go out, so a second call returns at once even
        // if this one throws.
        finished = true;
        long cdStart = written;
        boolean anyZip64 = always();
        for(int x = 0; x < entries.size(); x++) {
            ZipArchiveEntry e = entries.get(x);
            // Decides per entry whether the central directory header needs ZIP64 because of sizes,
            // offset, mode or its local header.
            boolean needSize = e.getSize() >= Z32 || e.getCompressedSize() >= Z32;
            boolean needOffset = e.getLocalHeaderOffset() >= Z32;
            boolean z64 = always() || entryZip64Local.get(x) || needSize || needOffset;
            if(z64 && zip64 == Zip64Mode.Never) throw new Zip64RequiredException("the archive needs Zip64 (an entry over 4 GiB or past 4 GiB)");
            anyZip64 |= z64;
            byte[] name = encodeName(e);
            byte[] extra = ZipArchiveEntry.withoutField(e.getExtra(), 0x0001);
            if(z64) {
                // Zip64 CDH extra carries only the fields that are 0xFFFFFFFF in the (32-bit) CDH.
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                // With all set, all three 8-byte values are written; otherwise only overflowing
                // ones, in the fixed order size, compressed size, offset. E.g. an entry at offset
                // 5 GiB with small sizes and no ZIP64 local header gets an extra holding only the
                // offset, n = 8.
                boolean all = always() || entryZip64Local.get(x); // entries with a ZIP64 local header carry all fields
                // Room for 28 bytes; at most 24 are used.
                ByteBuffer f = le(28); int n = 0;
                if(all || e.getSize() >= Z32) { f.putLong(e.getSize()); n += 8; }
                if(all || e.getCompressedSize() >= Z32) { f.putLong(e.getCompressedSize()); n += 8; }
                if(all || needOffset) { f.putLong(e.getLocalHeaderOffset()); n += 8; }
                // Header id 0x0001 and the data length n, written little-endian byte by byte.
                z.write(0x01); z.write(0x00); z.write(n); z.write(n >>> 8); z.write(f.array(), 0, n);
                extra = concat(z.toByteArray(), extra);
            }
            // The entry comment uses the same charset choice as the name just encoded.
            byte[] cm = e.getComment() == null ? new byte[0] : e.getComment().getBytes(nameUtf8 ? StandardCharsets.UTF_8 : encoding);
            boolean all = always() || entryZip64Local.get(x);
            ByteBuffer h = le(46 + name.length + extra.length + cm.length);
            h.putInt((int)CFH_SIG).putShort((short)e.getVersionMadeBy()).putShort((short)e.getVersionRequired())
             .putShort((short)e.getGeneralPurposeBits()).putShort((short)e.getMethod()).putInt((int)e.getDosTime())
             .putInt((int)e.getCrc());
            // Each field becomes the placeholder exactly when the ZIP64 extra carries its value.
            h.putInt(z64 && (all || e.getCompressedSize() >= Z32) ? (int)Z32 : (int)e.getCompressedSize());
            h.putInt(z64 && (all || e.getSize() >= Z32) ? (int)Z32 : (int)e.getSize());
            h.putShort((short)name.length).putShort((short)extra.length).putShort((short)cm.length)
             .putShort((short)0).putShort((short)e.getInternalAttributes()).putInt((int)e.getExternalAttributes());
            h.putInt(z64 && (all || needOffset) ? (int)Z32 : (int)e.getLocalHeaderOffset());
            h.put(name).put(extra).put(cm);
            raw(h.array());
        }
        long cdSize = written - cdStart;
        int count = entries.size();
        // 0xFFFF or more entries, or a directory starting or sized past 32 bits, also require
        // ZIP64 end records.
        if(count >= 0xFFFF || cdStart >= Z32 || cdSize >= Z32) anyZip64 = true;
        if(anyZip64 && zip64 == Zip64Mode.Never) throw new Zip64RequiredException("the archive needs Zip64 (too many entries or too large)");
        if(anyZip64) {
            // Offset of the ZIP64 end record, which the locator points to.
            long eocd64 = written;
            ByteBuffer z = le(56);
            // 44 is the record length after the signature and this field (56 - 12); then versions,
            // two disk numbers, entry counts, directory size and start.
            z.putInt((int)Z64_EOCD_SIG).putLong(44).putShort((short)45).putShort((short)45).putInt(0).putInt(0)
             .putLong(count).putLong(count).putLong(cdSize).putLong(cdStart);
            raw(z.array());
            ByteBuffer loc = le(20);
            // Locator: disk holding the ZIP64 record (0), its offset, and a total of 1 disk.
            loc.putInt((int)Z64_LOC_SIG).putInt(0).putLong(eocd64).putInt(1);
            raw(loc.array());
        }
        // The archive comment always uses the configured charset, independent of the UTF-8 flag.
        byte[] cm = comment.getBytes(encoding);
        ByteBuffer e = le(22 + cm.length);
        e.putInt((int)EOCD_SIG).putShort((short)0).putShort((short)0);
        // Counts are capped at 0xFFFF; the ZIP64 record holds the real count.
        e.putShort((short)Math.min(count, 0xFFFF)).putShort((short)Math.min(count, 0xFFFF));
        e.putInt(anyZip64 && cdSize >= Z32 ? (int)Z32 : (int)cdSize).putInt(anyZip64 && cdStart >= Z32 ? (int)Z32 : (int)cdStart);
        e.putShort((short)cm.length).put(cm);
        raw(e.array());
        if(deflater != null) deflater.end();
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }
    /**
     * Joins two arrays, placing the ZIP64 field in front of the remaining extras.
     */
    private static byte[] concat(byte[] a, byte[] b) { byte[] c = new byte[a.length + b.length]; System.arraycopy(a, 0, c, 0, a.length); System.arraycopy(b, 0, c, a.length, b.length); return c; }
    private void raw(byte[] b) throws IOException { raw(b, 0, b.length); }
    /**
     * The sole path to the wrapped stream, which keeps written exact.
     */
    private void raw(byte[] b, int off, int len) throws IOException { out.write(b, off, len); written += len; }

    public long getBytesWritten() { return written; }
    @Override public void flush() throws IOException { out.flush(); }
    @Override public void close() throws IOException {
        if(closed) return;
        // The finally block marks the stream closed, releases the deflater and closes the wrapped
        // stream even if finish throws.
        try { finish(); } finally { closed = true; if(deflater != null) deflater.end(); out.close(); }
    }
}
