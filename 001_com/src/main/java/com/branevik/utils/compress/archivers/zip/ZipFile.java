/*
 * Reads a ZIP archive from a seekable channel by locating the end-of-central-directory record near
 * the file's end, optionally following it to the Zip64 end record, and then parsing every central
 * directory record into a ZipArchiveEntry kept both in directory order and in a name index. All of
 * this happens in the constructor, so a built ZipFile is already fully indexed, and a failure
 * closes any channel the instance opened itself. getInputStream later reads an entry's local
 * header, opens a region of the same channel at the entry's data, wraps it in the decoder for its
 * method, and returns a Checked stream that compares byte count and CRC-32 with the central
 * directory at end of stream. The channel is shared by all these reads, and close releases it only
 * when this instance opened it.
 */
package com.branevik.utils.compress.archivers.zip;

import com.branevik.utils.compress.compressors.bzip2.BZip2CompressorInputStream;
import com.branevik.utils.compress.compressors.deflate64.Deflate64CompressorInputStream;
import com.branevik.utils.compress.compressors.lzma.LZMACompressorInputStream;
import com.branevik.utils.compress.compressors.xz.XZCompressorInputStream;
import com.branevik.utils.compress.utils.BoundedInputStream;
import com.branevik.utils.compress.utils.ChannelRegionInputStream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Reads ZIP archives via the central directory. Every entry's stream is
 * checked against the size and CRC-32 recorded in the central directory.
 *
 * <p>Supports Zip64 (end records and per-entry extra fields),
 * self-extracting archives whose recorded offsets do not count a
 * prepended stub, and Unicode extra fields for names.
 *
 * <p>Not supported: encryption and compression methods other than
 * stored, deflate, deflate64, bzip2, LZMA and XZ.
 */
public class ZipFile implements Closeable {

    /**
     * Little-endian record signatures compared against the first four bytes of the central header,
     * end record, Zip64 locator, Zip64 end record and local header.
     */
    private static final long CFH = 0x02014b50L,  EOCD = 0x06054b50L,
            Z64_LOC = 0x07064b50L, Z64_EOCD = 0x06064b50L, LFH = 0x04034b50L;

    private final SeekableByteChannel channel;
    /**
     * True only when the File constructors opened the channel, so a channel handed in by the
     * caller is never closed here.
     */
    private final boolean own;
    private final Charset encoding;
    private final boolean useUnicodeExtraFields;
    /**
     * Entries in central directory order, which is the order getEntries returns.
     */
    private final List<ZipArchiveEntry> entries = new ArrayList<>();
    /**
     * Name index whose lists keep duplicates in central directory order, so the first element is
     * the earliest entry with that name.
     */
    private final Map<String, List<ZipArchiveEntry>> byName = new HashMap<>();

    public ZipFile(final File f) throws IOException {
        this(f, StandardCharsets.UTF_8.name());
    }

    public ZipFile(final String name) throws IOException {
        this(new File(name));
    }

    public ZipFile(final String name, final String encoding) throws IOException {
        this(new File(name), encoding);
    }

    public ZipFile(final File f, final String encoding) throws IOException {
        // The channel opened here is owned, so both a failed parse and close() release it.
        this(FileChannel.open(f.toPath(), StandardOpenOption.READ), true, encoding, true);
    }

    public ZipFile(final SeekableByteChannel channel) throws IOException {
        this(channel, false, StandardCharsets.UTF_8.name(), true);
    }

    public ZipFile(final SeekableByteChannel channel, final String encoding) throws IOException {
        this(channel, false, encoding, true);
    }

    private ZipFile(final SeekableByteChannel channel, final boolean own,
                    final String encoding, final boolean useUnicodeExtraFields) throws IOException {
        this.channel = channel;
        this.own = own;
        // A null encoding falls back to UTF-8; it only decodes names and comments that carry
        // neither the UTF-8 flag nor a matching Unicode extra field.
        final Charset cs;
        try {
            cs = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        } catch (RuntimeException ex) {
            if (own) {
                channel.close();
            }
            throw ex;
        }
        this.encoding = cs;
        this.useUnicodeExtraFields = useUnicodeExtraFields;
        try {
            readCentralDirectory();
        } catch (IOException | RuntimeException e) {
            if (own) {
                channel.close();
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            // Runtime failures during parsing, such as a buffer index out of range on malformed
            // data, surface to callers as a ZipException.
            throw new ZipException("corrupt zip archive: " + e);
        }
    }

    /** Absolute little-endian read. */
    private ByteBuffer at(final long pos, final int len) throws IOException {
        // Loops until the buffer is full, because a single channel read may return fewer bytes
        // than asked.
        final ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            final int n;
            if (channel instanceof FileChannel) {
                // The positional FileChannel read leaves the channel position untouched; other
                // channels are repositioned on every pass instead.
                n = ((FileChannel) channel).read(b, pos + b.position());
            } else {
                channel.position(pos + b.position());
                n = channel.read(b);
            }
            if (n < 0) {
                throw new EOFException("truncated zip archive");
            }
        }
        b.flip();
        return b;
    }

    private void readCentralDirectory() throws IOException {
        final long size = channel.size();
        // 22 bytes is the size of an end record with an empty comment, the smallest possible
        // archive.
        if (size < 22) {
            throw new ZipException("not a zip archive (too short)");
        }
        // The comment is limited to 65535 bytes, so the signature is within
        // the last 22 + 65535 bytes. Take the LAST match that is consistent
        // with its comment length.
        final int tail = (int) Math.min(size, 65577);
        final ByteBuffer t = at(size - tail, tail);
        int eocd = -1;
        // Scanning starts at the last offset where a 22-byte record fits and moves toward the file
        // start, so the first hit is the last match; for a 100-byte file the scan starts at index
        // 78.
        for (int i = tail - 22; i >= 0; i--) {
            // The comment length sits at record offset 20, and a match is only accepted if that
            // comment ends inside the bytes that were read.
            if (t.getInt(i) == (int) EOCD && i + 22 + (t.getShort(i + 20) & 0xffff) <= tail) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new ZipException("not a zip archive (no end of central directory)");
        }
        // Entry total at offset 10, directory size at 12 and directory offset at 16, all unsigned,
        // so 0xffff and 0xffffffff stay positive.
        long count = t.getShort(eocd + 10) & 0xffff;
        long cdSize = t.getInt(eocd + 12) & 0xffffffffL;
        long cdOffset = t.getInt(eocd + 16) & 0xffffffffL;
        // Zip64: the end-of-central-directory locator is immediately
        // before the EOCD record.
        final long eocdPos = size - tail + eocd;
        // The Zip64 locator is 20 bytes long, so an end record starting earlier than byte 20
        // cannot have one.
        if (eocdPos >= 20) {
            final ByteBuffer loc = at(eocdPos - 20, 20);
            if ((loc.getInt(0) & 0xffffffffL) == Z64_LOC) {
                // The locator's eight bytes at offset 8 give the absolute position of the Zip64
                // end record.
                final long z64 = loc.getLong(8);
                // The record is fixed-size, so 56 bytes must fit inside the file.
                if (z64 < 0 || z64 + 56 > size) {
                    throw new ZipException("corrupt zip archive: Zip64 end record outside the file");
                }
                final ByteBuffer z = at(z64, 56);
                if ((z.getInt(0) & 0xffffffffL) != Z64_EOCD) {
                    throw new ZipException("corrupt zip archive: bad Zip64 end record");
                }
                // Once a locator is found, the 64-bit entry total, size and offset from the Zip64
                // record replace the 16- and 32-bit values.
                count = z.getLong(32);
                cdSize = z.getLong(40);
                cdOffset = z.getLong(48);
            }
        }
        // Both values can be negative here only when they came from the signed 64-bit Zip64
        // fields.
        if (cdOffset < 0 || cdSize < 0 || cdOffset + cdSize > size) {
            throw new ZipException("corrupt zip archive: central directory outside the file");
        }
        // SFX: a prepended stub may not be counted into the recorded
        // offsets. Re-derive the shift from the position of the EOCD.
        long shift = 0;
        // A gap between the recorded end of the directory and the end record's real position
        // suggests bytes were prepended; for example a recorded offset 5000, size 200 and end
        // record at 6200 give a shift of 1000.
        if (cdOffset + cdSize < eocdPos) {
            final long derived = eocdPos - cdSize - cdOffset;
            // Apply the correction only when the recorded offset does not
            // already point at a central directory entry.
            if (derived >= 0 && cdSize > 0) {
                final ByteBuffer probe = at(cdOffset, 4);
                // If the recorded offset already holds a central header signature, the gap is not
                // treated as a prefix and the shift stays zero.
                if ((probe.getInt(0) & 0xffffffffL) != CFH) {
                    shift = derived;
                }
            }
        }
        // A central directory entry is at least 46 bytes, so the entry
        // count can never exceed (cdSize / 46) + 1. Reject impossible
        // counts before allocating the central directory buffer, so a
        // corrupt EOCD cannot provoke a huge allocation.
        if (count > cdSize / 46 + 1) {
            throw new ZipException("corrupt zip archive: " + count + " entries cannot fit");
        }
        // The central directory is read into a single ByteBuffer, whose size
        // is an int.
        if (cdSize > Integer.MAX_VALUE - 64) {
            throw new ZipException("central directory larger than 2 GiB");
        }
        // The shift moves the read onto the directory's actual position in the file.
        final ByteBuffer cd = at(cdOffset + shift, (int) cdSize);
        int p = 0;
        long x = 0;
        // Parsing continues while records carry the central header signature, so extra records
        // beyond the declared count are accepted and a shortfall is caught after the loop.
        while (p + 4 <= cd.limit() && (cd.getInt(p) & 0xffffffffL) == CFH) {
            if (p + 46 > cd.limit()) {
                throw new ZipException("corrupt zip archive: bad central directory entry " + x);
            }
            final ZipArchiveEntry e = new ZipArchiveEntry();
            final int madeBy = cd.getShort(p + 4) & 0xffff;
            final int flags = cd.getShort(p + 8) & 0xffff;
            e.setVersionMadeBy(madeBy);
            // The high byte of version-made-by identifies the host platform.
            e.setPlatform(madeBy >>> 8);
            e.setVersionRequired(cd.getShort(p + 6) & 0xffff);
            e.setGeneralPurposeBits(flags);
            e.setMethod(cd.getShort(p + 10) & 0xffff);
            e.setDosTime(cd.getInt(p + 12) & 0xffffffffL);
            long crc = cd.getInt(p + 16) & 0xffffffffL;
            long csize = cd.getInt(p + 20) & 0xffffffffL;
            long usize = cd.getInt(p + 24) & 0xffffffffL;
            final int nameLen = cd.getShort(p + 28) & 0xffff;
            final int extraLen = cd.getShort(p + 30) & 0xffff;
            final int commentLen = cd.getShort(p + 32) & 0xffff;
            e.setInternalAttributes(cd.getShort(p + 36) & 0xffff);
            e.setExternalAttributes(cd.getInt(p + 38) & 0xffffffffL);
            // Offsets 16, 20, 24 and 42 hold CRC, compressed size, uncompressed size and local
            // header offset, any of which may be the 0xffffffff Zip64 placeholder handled below.
            long offset = cd.getInt(p + 42) & 0xffffffffL;
            // Bounds-check the whole variable-length record before touching it,
            // so a crafted file cannot make the reads run past the end of the
            // central directory.
            if (p + 46 + nameLen + extraLen + commentLen > cd.limit()) {
                throw new ZipException("corrupt zip archive: central directory entry runs past its end");
            }
            final byte[] raw = new byte[nameLen];
            cd.get(p + 46, raw);
            final byte[] extra = new byte[extraLen];
            cd.get(p + 46 + nameLen, extra);
            final byte[] cm = new byte[commentLen];
            cd.get(p + 46 + nameLen + extraLen, cm);
            e.setExtra(extra);
            // The raw bytes are kept with the decoded name, which decode derives from flag bit 11
            // or a Unicode extra field.
            e.setName(decode(raw, flags, extra), raw);
            if (commentLen > 0) {
                // Bit 11 (0x800) marks the comment as UTF-8, matching how the name is decoded.
                e.setComment(new String(cm, (flags & 0x800) != 0 ? StandardCharsets.UTF_8 : encoding));
            }
            // Zip64 extra field: values that were 0xffffffff live there,
            // in a fixed order (usize, csize, offset). Each field is only
            // present if its central-directory sibling field holds the
            // 0xffffffff sentinel.
            final byte[] z64 = ZipArchiveEntry.extraField(extra, 0x0001);
            if (z64 != null) {
                int q = 0;
                // Each field is read only when its placeholder is set, so the cursor q skips
                // absent fields; if only the offset is 0xffffffff it is read from position 0.
                if (usize == 0xffffffffL && z64.length >= q + 8) {
                    usize = ZipArchiveEntry.le64(z64, q);
                    q += 8;
                }
                if (csize == 0xffffffffL && z64.length >= q + 8) {
                    csize = ZipArchiveEntry.le64(z64, q);
                    q += 8;
                }
                if (offset == 0xffffffffL && z64.length >= q + 8) {
                    offset = ZipArchiveEntry.le64(z64, q);
                }
                // Our getters return long: a Zip64 field above
                // Long.MAX_VALUE must be a corrupt archive, not a
                // negative size that slips through.
                if (usize < 0 || csize < 0 || offset < 0) {
                    throw new ZipException("corrupt zip archive: " + e.getName()
                            + " has a negative size or offset in its Zip64 field");
                }
            }
            // The CRC never has a Zip64 form and is stored exactly as recorded.
            e.setCrc(crc);
            e.setSize(usize);
            e.setCompressedSize(csize);
            // Adding the shift makes the stored offset absolute in the file, which getInputStream
            // and the physical-order sort rely on.
            e.setLocalHeaderOffset(offset + shift);
            entries.add(e);
            byName.computeIfAbsent(e.getName(), k -> new ArrayList<>()).add(e);
            // The next record starts after the fixed 46 bytes and the three variable-length parts.
            p += 46 + nameLen + extraLen + commentLen;
            x++;
        }
        // Fewer valid records than the end record declared means the directory stopped early at a
        // bad signature or ran out of bytes.
        if (x < count) {
            throw new ZipException("corrupt zip archive: bad central directory entry " + x);
        }
    }

    private String decode(final byte[] raw, final int flags, final byte[] extra) {
        if ((flags & 0x800) != 0) {
            return new String(raw, StandardCharsets.UTF_8);
        }
        if (useUnicodeExtraFields) {
            final byte[] up = ZipArchiveEntry.extraField(extra, 0x7075);
            // The Unicode path field holds a version byte that must be 1, the CRC-32 of the raw
            // name in bytes 1 to 4, then the UTF-8 name, so a length above 5 requires a non-empty
            // name.
            if (up != null && up.length > 5 && up[0] == 1) {
                final CRC32 c = new CRC32();
                c.update(raw);
                // Trust the Unicode name only if its CRC matches the entry
                // name; otherwise the name was changed after the field was written.
                if (c.getValue() == ZipArchiveEntry.le32(up, 1)) {
                    return new String(up, 5, up.length - 5, StandardCharsets.UTF_8);
                }
            }
        }
        // Without the UTF-8 flag or a usable Unicode field, the raw name is decoded with the
        // configured charset.
        return new String(raw, encoding);
    }

    public Enumeration<ZipArchiveEntry> getEntries() {
        return Collections.enumeration(entries);
    }

    public Enumeration<ZipArchiveEntry> getEntriesInPhysicalOrder() {
        final List<ZipArchiveEntry> l = new ArrayList<>(entries);
        // Sorting by the shifted local header offset lists entries in the order their data lies in
        // the file, which may differ from directory order.
        l.sort(Comparator.comparingLong(ZipArchiveEntry::getLocalHeaderOffset));
        return Collections.enumeration(l);
    }

    /** The first entry with this name, or null. */
    public ZipArchiveEntry getEntry(final String name) {
        final List<ZipArchiveEntry> l = byName.get(name);
        // Only the earliest duplicate is returned; getEntries(String) yields the rest.
        return l == null ? null : l.get(0);
    }

    /** All entries with this name (names can repeat). */
    public Iterable<ZipArchiveEntry> getEntries(final String name) {
        final List<ZipArchiveEntry> l = byName.get(name);
        // The unmodifiable view stops callers from altering the name index.
        return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
    }

    /** Whether this entry's data can be decompressed. */
    public boolean canReadEntryData(final ZipArchiveEntry e) {
        // Besides the entry's own encryption check, general purpose bit 6 (0x0040) marks strong
        // encryption, which is refused as well.
        if (e.isEncrypted() || (e.getGeneralPurposeBits() & 0x0040) != 0) {
            return false;
        }
        final int m = e.getMethod();
        // These are the method numbers the switch in getInputStream decodes: stored, deflate,
        // deflate64, bzip2, LZMA and XZ.
        return m == 0
                || m == 8
                || m == 9
                || m == 12
                || m == 14
                || m == 95;
    }

    /**
     * The decompressed stream of an entry, with a check of size and CRC32.
     */
    public InputStream getInputStream(final ZipArchiveEntry e) throws IOException {
        if (!canReadEntryData(e)) {
            throw new UnsupportedZipFeatureException("cannot read " + e.getName() + ": "
                    + (e.isEncrypted() ? "encrypted" : "compression method " + e.getMethod()));
        }
        final long lfh = e.getLocalHeaderOffset();
        // The offset comes from the central directory, so it is checked against the file before
        // the 30-byte local header is read.
        if (lfh < 0 || lfh + 30 > channel.size()) {
            throw new ZipException("corrupt zip archive: local header outside the file");
        }
        final ByteBuffer h = at(lfh, 30);
        if ((h.getInt(0) & 0xffffffffL) != LFH) {
            throw new ZipException("corrupt zip archive: bad local header for " + e.getName());
        }
        // Data starts after the 30-byte local header and the local name and extra lengths at
        // offsets 26 and 28, which can differ from the central ones; a header at 100 with an
        // 8-byte name and no extra gives data at 138.
        final long data = lfh + 30 + (h.getShort(26) & 0xffff) + (h.getShort(28) & 0xffff);
        // A genuine entry's data must fit inside the file.
        if (data + e.getCompressedSize() > channel.size()) {
            throw new ZipException("corrupt zip archive: data of " + e.getName() + " runs past the end");
        }
        // The compressed region is read straight from the shared channel, starting at the data
        // offset and covering the recorded compressed size.
        final InputStream raw = new ChannelRegionInputStream(channel, data, e.getCompressedSize());
        final InputStream s;
        switch (e.getMethod()) {
            case 0 -> s = raw;
            case 8 -> s = new InflaterInputStream(raw,
                    new Inflater(true), 64 * 1024) {
                // Makes sure the dummy byte is supplied only once; a second end of input
                // propagates as an EOFException.
                private boolean extra = false;

                @Override
                protected void fill() throws IOException {
                    try {
                        super.fill();
                    } catch (EOFException ex) {
                        // An Inflater in nowrap mode may need one extra
                        // dummy byte after the end of the input.
                        if (extra) {
                            throw ex;
                        }
                        extra = true;
                        buf[0] = 0;
                        len = 1;
                        // The single zero byte is fed to the Inflater directly so inflation can
                        // continue after the region is exhausted.
                        inf.setInput(buf, 0, 1);
                    }
                }

                @Override
                public void close() throws IOException {
                    // Closing only ends the Inflater, releasing its native memory.
                    inf.end();
                }
            };
            case 9 ->
                    s = new Deflate64CompressorInputStream(raw);
            case 12 ->
                    s = new BZip2CompressorInputStream(raw, false);
            case 95 ->
                    s = new XZCompressorInputStream(raw, false);
            // Only method 14 reaches this branch, because canReadEntryData has already rejected
            // every method not listed in the cases.
            default -> {
                // LZMA: version (2), properties size (2), then the properties.
                final byte[] head = raw.readNBytes(4);
                // The two-byte properties size must be 5, the length of the properties read next.
                if (head.length < 4 || ZipArchiveEntry.le16(head, 2) != 5) {
                    throw new ZipException("bad zip LZMA header");
                }
                // The end marker is mandatory when bit 1 is set.
                s = LZMACompressorInputStream.raw(raw,
                        raw.readNBytes(5),
                        (e.getGeneralPurposeBits() & 2) != 0 ? -1 : e.getSize(), -1);
            }
        }
        // The decoder is passed separately so closing the result reaches it directly, while reads
        // go through the bounded stream capped at the recorded size.
        return new Checked(new BoundedInputStream(s, e.getSize()), s, e);
    }

    /** Verifies size and CRC32 at the end of the entry's data. */
    private static final class Checked extends InputStream {
        private final InputStream in, decoder;

        private final ZipArchiveEntry e;
        private final CRC32 crc = new CRC32();
        /**
         * Bytes delivered so far; compared with the recorded size at end of stream.
         */
        private long n = 0;
        /**
         * Ensures the size and CRC checks run only on the first end-of-stream result, so repeated
         * reads after it simply return -1.
         */
        private boolean done = false;

        Checked(InputStream in, InputStream decoder, ZipArchiveEntry e) {
            this.in = in;
            this.decoder = decoder;
            this.e = e;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the bulk read so they are counted and checksummed too.
            final byte[] one = new byte[1];
            final int r = read(one, 0, 1);
            return r < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, final int off, final int len) throws IOException {
            final int r = in.read(b, off, len);
            // A zero-length read changes neither the count nor the CRC.
            if (r > 0) {
                crc.update(b, off, r);
                n += r;
            } else if (r < 0 && !done) {
                done = true;
                if (n != e.getSize()) {
                    throw new ZipException(e.getName() + " is " + n + " bytes, the central directory says " + e.getSize());
                }
                if (crc.getValue() != e.getCrc()) {
                    throw new ZipException(e.getName() + " has a CRC-32 mismatch");
                }
            }
            return r;
        }

        @Override
        public void close() throws IOException {
            // Close the decoder so its resources are released even when
            // the caller didn't read to EOF.
            decoder.close();
        }
    }

    @Override
    public void close() throws IOException {
        // A channel supplied by the caller stays open and remains the caller's to close.
        if (own) {
            channel.close();
        }
    }
}
