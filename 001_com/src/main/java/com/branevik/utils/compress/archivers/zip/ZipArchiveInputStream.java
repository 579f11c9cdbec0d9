/*
 * Reads a ZIP archive front to back from a plain stream, one entry at a time, without seeking or
 * knowing its length. getNextZipEntry parses each local header into a ZipArchiveEntry and opens a
 * per-method stream (entryData) over the shared pushback stream Push. read passes the decoded
 * bytes through while updating a CRC-32 and a byte count, and at the entry's end finishEntry reads
 * any data descriptor and checks the size and CRC. Decoders that may read past the entry's end
 * push the surplus back into Push, so the next signature is read from the right offset. Calling
 * getNextZipEntry again drains the rest of the current entry through closeEntry.
 */
package com.branevik.utils.compress.archivers.zip;

import com.branevik.utils.compress.archivers.ArchiveEntry;
import com.branevik.utils.compress.compressors.bzip2.BZip2CompressorInputStream;
import com.branevik.utils.compress.compressors.deflate64.Deflate64CompressorInputStream;
import com.branevik.utils.compress.compressors.lzma.LZMACompressorInputStream;
import com.branevik.utils.compress.compressors.xz.XZCompressorInputStream;
import com.branevik.utils.compress.utils.BoundedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads a ZIP archive sequentially from a stream, so the entries can be read without the length of the archive.
 * Entries need to be read in order.
 *
 * <p>The {@link #getNextZipEntry} method returns a {@link ZipArchiveEntry}
 * for the next entry. To extract it, read the returned entry's
 * contents using {@link #read}.</p>
 */
public class ZipArchiveInputStream extends InputStream {

    // Record signatures, as themselves they are four-octet values
    private static final long LFH  = 0x04034b50L; // Local File Header
    private static final long CFH  = 0x02014b50L; // Central File Header
    private static final long DD   = 0x08074b50L; // Data Descriptor
    private static final long EOCD = 0x06054b50L; // End of Central Directory
    /**
     * Holds the same value as DD; it is only tested against the very first signature of the
     * archive, while DD is matched inside entry data and descriptors.
     */
    private static final long SPAN = 0x08074b50L; // Splitting marker
    private static final long SPAN2 = 0x30304b50L; // Splitting marker for ZIP files which were split across several files
    private static final long Z64EOCD = 0x06064b50L; // Zip64 End of Central Directory

    /** A pushback stream over the archive, with a position counter. */
    private static final class Push extends InputStream {
        /**
         * The archive stream; close reaches it through in.in.
         */
        final InputStream in;
        /**
         * Starts empty, so reads go straight to in until something is unread.
         */
        byte[] back = new byte[0];
        int backPos = 0;              // back[backPos..] are unread looked-ahead bytes.
        /**
         * unread subtracts from this, so bytes given back are not counted twice; compressedStart
         * and getCompressedCount take differences of it to measure an entry's compressed bytes.
         */
        long count = 0;             // Bytes this Push has returned.

        Push(InputStream in) { this.in = in; }

        /** Pushes b[off, off+len) back onto the stream and takes them off the count. */
        void unread(byte[] b, int off, int len) {
            if (len <= 0) return;
            // The pushed bytes must precede the unread tail in stream order. Example: back has
            // length 10 and backPos 6, so unreading 4 bytes copies them into back[2..6) and
            // backPos becomes 2.
            if (len <= backPos) {     // fits where previously read bytes were
                System.arraycopy(b, off, back, backPos - len, len);
                backPos -= len;
            } else {                  // otherwise prepend
                // The new array is the pushed bytes followed by the still unread tail. Example:
                // backPos 2 of 10 and 5 bytes pushed gives 5 + 8 = 13 bytes.
                byte[] nb = new byte[len + back.length - backPos];
                System.arraycopy(b, off, nb, 0, len);
                System.arraycopy(back, backPos, nb, len, back.length - backPos);
                back = nb;
                backPos = 0;
            }
            count -= len;
        }

        @Override
        public int read() throws IOException {
            if (backPos < back.length) {
                count++;
                return back[backPos++] & 0xff;
            }
            int b = in.read();
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            // Serves only from the pushback buffer in this call, even if len is larger; the short
            // read is fine because callers such as readNBytes loop.
            if (backPos < back.length) {
                int n = Math.min(len, back.length - backPos);
                System.arraycopy(back, backPos, b, off, n);
                backPos += n;
                count += n;
                return n;
            }
            int n = in.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }

        /**
         * readNBytes loops over read(byte[], int, int), so it drains pushed-back bytes first and
         * then the archive stream.
         */
        void readFully(byte[] b) throws IOException {
            int n = readNBytes(b, 0, b.length);
            if (n < b.length) throw new EOFException("truncated zip archive");
        }
    }

    private final Push in;
    private final Charset encoding;
    private final boolean useUnicodeExtraFields;
    private final boolean allowStoredWithDescriptor;

    /**
     * The entry last returned by getNextZipEntry; null before the first entry and after
     * closeEntry, which makes read return -1.
     */
    private ZipArchiveEntry current;
    private InputStream entryData;      // null, or the stream to read the current entry's data from.
    private boolean currentHasDescriptor; // That data is followed by a data descriptor.
    private boolean currentZip64;        // The local header has a Zip64 extra field.
    /**
     * Set only when the entry has a descriptor and both header sizes are usable; otherwise -1,
     * which disables the header check in StoredWithDescriptor.scan.
     */
    private long headerCsize = -1, headerUsize = -1; // The local header's sizes if real, the anchor for scanning a stored entry for its descriptor.
    private CRC32 crc = new CRC32();
    /**
     * Bytes handed out by read for the current entry; finishEntry compares it with the entry's
     * size.
     */
    private long uncompressedCount;
    private long compressedStart;     // Push.count at the current entry's data.
    /**
     * Set by finishEntry so the descriptor is read and the checks run only once per entry.
     */
    private boolean entryDone;          // Fully read.
    /**
     * Once set, getNextZipEntry returns null on every later call.
     */
    private boolean finished = false;
    /**
     * True until the first record signature is read; split markers and the signing-block check
     * depend on it.
     */
    private boolean first = true;

    /**
     * A raw-deflate inflater (no zlib header or trailer), reused for every deflated entry through
     * reset in open and released in close.
     */
    private final Inflater inflater = new Inflater(true);
    /**
     * Allocated at 64 KiB on first need and shared by every Inflating stream.
     */
    private byte[] inflateInput;

    /** Buffer for skipping entry data. */
    private byte[] skipBuffer;

    /** Buffers for {@link StoredWithDescriptor}, and for reading data without a length. */
    private byte[] storedBuffer;
    /**
     * Shared by every ByteFeed, so at most one 64 KiB buffer exists.
     */
    private byte[] feedBuffer;

    /**
     * Constructor using {@code UTF-8} with the Unicode Path Extra Field as fallback.
     *
     * @param in Stream to read the archive from.
     */
    public ZipArchiveInputStream(InputStream in) {
        this(in, StandardCharsets.UTF_8.name());
    }

    /**
     * Constructor using the {@code encoding} to decode the ZIP names.
     *
     * @see #ZipArchiveInputStream(InputStream, String, boolean) To fall back to the Unicode Path Extra Field.
     */
    public ZipArchiveInputStream(InputStream in, String encoding) {
        this(in, encoding, true);
    }

    /**
     * Constructor using an Unicode extra field as fallback name decoding.
     *
     * @param useUnicodeExtraFields If the ZIP name is not flagged as {@code UTF-8}, the Unicode Path Extra Field will be used.
     */
    public ZipArchiveInputStream(InputStream in, String encoding, boolean useUnicodeExtraFields) {
        this(in, encoding, useUnicodeExtraFields, false);
    }

    /**
     * Constructor which can read stored entries without a size in their header, by looking ahead for the data descriptor.
     */
    public ZipArchiveInputStream(InputStream in, String encoding, boolean useUnicodeExtraFields, boolean allowStoredEntriesWithDataDescriptor) {
        this.in = new Push(in);
        // A null encoding falls back to UTF-8; Charset.forName throws for a name it does not know.
        this.encoding = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        this.useUnicodeExtraFields = useUnicodeExtraFields;
        this.allowStoredWithDescriptor = allowStoredEntriesWithDataDescriptor;
    }

    public ArchiveEntry getNextEntry() throws IOException { return getNextZipEntry(); }

    public ZipArchiveEntry getNextZipEntry() throws IOException {
        if (finished) return null;
        // closeEntry reads the remaining data and any descriptor, so the stream sits on the next
        // signature.
        if (current != null) closeEntry();     // Also resets current.
        byte[] sig = new byte[4];
        int n = in.readNBytes(sig, 0, 4);
        // Fewer than four bytes is taken as a clean end of archive, not an error.
        if (n < 4) { finished = true; return null; }                  // Nothing left.
        long s = ZipArchiveEntry.le32(sig, 0);
        // A split marker is only accepted as the first record; its four bytes are dropped and the
        // real signature is read next.
        if (first && (s == SPAN || s == SPAN2)) {                       // Split zip.
            n = in.readNBytes(sig, 0, 4);
            if (n < 4) { finished = true; return null; }
            s = ZipArchiveEntry.le32(sig, 0);
        }
        boolean wasFirst = first;
        first = false;
        // Anything but a local header ends the iteration, so finished is set before returning null
        // or throwing.
        if (s != LFH) {
            finished = true;                                       // s is the central directory, EOCD, or garbage.
            if (s == CFH || s == EOCD || s == Z64EOCD) return null; // End of zip, but ok.
            // Tried only after at least one entry; apkSigningBlock consumes bytes, and when it
            // fails the exception below is still thrown.
            if (!wasFirst && apkSigningBlock(sig)) return null;           // APK Sig Block 42.
            throw new ZipException("unexpected record signature 0x" + Long.toHexString(s) + " (not a zip archive, or damaged)");
        }
        // The fixed 26 bytes after the signature; the offsets below read version, flags, method,
        // DOS time, CRC, both sizes and the name and extra lengths.
        byte[] h = new byte[26];
        in.readFully(h);
        int version = ZipArchiveEntry.le16(h, 0);
        int flags = ZipArchiveEntry.le16(h, 2);
        int method = ZipArchiveEntry.le16(h, 4);
        long dos = ZipArchiveEntry.le32(h, 6);                // DOS date-time.
        long crcField = ZipArchiveEntry.le32(h, 10);
        long csize = ZipArchiveEntry.le32(h, 14);
        long usize = ZipArchiveEntry.le32(h, 18);
        int nameLen = ZipArchiveEntry.le16(h, 22);
        int extraLen = ZipArchiveEntry.le16(h, 24);
        byte[] rawName = new byte[nameLen];
        in.readFully(rawName);
        byte[] extra = new byte[extraLen];
        in.readFully(extra);
        ZipArchiveEntry e = new ZipArchiveEntry();
        e.setName(decodeName(rawName, flags, extra), rawName);
        e.setVersionRequired(version);
        e.setGeneralPurposeBits(flags);
        e.setMethod(method);
        e.setDosTime(dos);
        e.setExtra(extra);
        // General-purpose bit 3: the CRC and sizes follow the data in a descriptor.
        currentHasDescriptor = (flags & 0x08) != 0;
        byte[] z64 = ZipArchiveEntry.extraField(extra, 0x0001); // Zip64 extended information extra field.
        currentZip64 = z64 != null;
        // The Zip64 field holds the uncompressed size first, then the compressed size, each only
        // when its header field is 0xffffffff. Example: usize 0xffffffff and csize 100 reads only
        // usize, from z64[0..8).
        if (z64 != null) {
            int p = 0;
            if (usize == 0xffffffffL && z64.length >= p + 8) { usize = ZipArchiveEntry.le64(z64, p); p += 8; }
            if (csize == 0xffffffffL && z64.length >= p + 8) { csize = ZipArchiveEntry.le64(z64, p); }
            // A 64-bit size of 2^63 or more reads as negative.
            if (usize < 0 || csize < 0) {
                throw new ZipException("zip entry " + e.getName() + " has a negative size in its Zip64 field (damaged archive)");
            }
        }
        // Without a descriptor the header's CRC and sizes are final.
        if (!currentHasDescriptor) {
            e.setCrc(crcField);
            e.setSize(usize);
            e.setCompressedSize(csize);
        } else if ((flags & 0x01) == 0 && csize != 0) { // Header sizes are only taken for unencrypted entries.
            if (usize != 0xffffffffL) e.setSize(usize);
            if (csize != 0xffffffffL) e.setCompressedSize(csize);
        }
        // The hint gives StoredWithDescriptor an expected end position, for descriptors that carry
        // no signature.
        boolean hint = currentHasDescriptor && csize != 0 && csize != 0xffffffffL && usize != 0xffffffffL;
        headerCsize = hint ? csize : -1;
        headerUsize = hint ? usize : -1;
        current = e;
        crc.reset();
        uncompressedCount = 0;
        // Taken after the name and extra field, so in.count minus this is exactly the entry's data
        // bytes, including any LZMA header that open reads.
        compressedStart = in.count;
        entryDone = false;
        entryData = open(e, csize);
        return e;
    }

    /** Gets the name in the local header: UTF-8 if flagged, else the Unicode Path Extra Field, else the encoding. */
    private String decodeName(byte[] raw, int flags, byte[] extra) {
        // General-purpose bit 11 marks the name as UTF-8.
        if ((flags & 0x800) != 0) return new String(raw, StandardCharsets.UTF_8);
        if (useUnicodeExtraFields) {
            byte[] up = ZipArchiveEntry.extraField(extra, 0x7075); // 0x7075 = Unicode Path Extra Field.
            if (up != null && up.length > 5 && up[0] == 1) {       // 1 = version, 4 = little-endian name CRC, rest is UTF-8.
                CRC32 c = new CRC32();
                c.update(raw);
                // The extra field wins only when its CRC matches the raw name, so a field left
                // over from another name is ignored. Example: a field of version 1, the name's CRC
                // and "a" (6 bytes) yields "a".
                if (c.getValue() == ZipArchiveEntry.le32(up, 1)) return new String(up, 5, up.length - 5, StandardCharsets.UTF_8);
            }
        }
        return new String(raw, encoding);
    }

    /**
     * Called after the signature was consumed, so those four bytes become the low half of the
     * 8-byte block size n. The block ends with n again and a 16-byte magic, so it skips n - 24 and
     * reads the last 24. Example: n = 100 skips 76 and reads 24 bytes. Returns false on short
     * input.
     */
    private boolean apkSigningBlock(byte[] first4) throws IOException {
        byte[] b = new byte[8];
        System.arraycopy(first4, 0, b, 0, 4);
        if (in.readNBytes(b, 4, 4) < 4) return false;
        long n = ZipArchiveEntry.le64(b, 0);
        if (n < 24) return false;
        try { in.skipNBytes(n - 24); } catch (EOFException shorter) { return false; } // The block size excludes its own 8-byte field.
        byte[] tail = new byte[24];
        if (in.readNBytes(tail, 0, 24) < 24) return false;
        return ZipArchiveEntry.le64(tail, 0) == n && new String(tail, 8, 16, StandardCharsets.US_ASCII).equals("APK Sig Block 42");
    }

    /** Can this entry's data be read ({@link #read}): a known method and not encrypted. */
    public boolean canReadEntryData(ArchiveEntry ae) {
        // Anything but a ZipArchiveEntry is never readable.
        if (!(ae instanceof ZipArchiveEntry e)) return false;
        if (e.isEncrypted() || (e.getGeneralPurposeBits() & 0x40) != 0) return false; // 0x40 is strong encryption.
        int m = e.getMethod();
        // Stored data is readable when it has no descriptor, when its size came from the header,
        // or when the descriptor look-ahead was allowed.
        if (m == 0) return (e.getGeneralPurposeBits() & 0x08) == 0 || e.getCompressedSize() != -1L || allowStoredWithDescriptor; // Stored.
        // Bit 1 marks an LZMA stream with an end marker; without it the uncompressed size must be
        // known.
        if (m == 14) return (e.getGeneralPurposeBits() & 0x02) != 0 || e.getSize() != -1L; // LZMA, needs an end marker or a size.
        return m == 8 || m == 9 || m == 12 || m == 95; // Deflate, Deflate64, BZip2, XZ.
    }

    /** A stream over the current entry's data. */
    private InputStream open(ZipArchiveEntry e, long csize) throws IOException {
        int m = e.getMethod();
        // The size is known when there is no descriptor, or when getNextZipEntry copied the
        // header's compressed size into the entry.
        boolean sizeKnown = !currentHasDescriptor || e.getCompressedSize() != -1L;
        // known is -1 when the size is unknown. Example: a descriptor entry, unencrypted with
        // header csize 500, gets known 500; with csize 0 it gets -1.
        long known = !sizeKnown ? -1 : currentHasDescriptor ? e.getCompressedSize() : csize;
        if (!canReadEntryData(e)) {
            // Unreadable data is only skipped; without a size, scan for its data descriptor.
            return known < 0 ? new StoredWithDescriptor() : new BoundedInputStream(in, known);
        }
        if (m == 0) {
            // A bounded view stops exactly at the entry's end, so nothing needs to be pushed back.
            if (known >= 0) return new BoundedInputStream(in, known);
            return new StoredWithDescriptor();                     // Size unknown, the bytes before the data descriptor are the content.
        }
        if (m == 8) {
            // Deflate data marks its own end, so it is not bounded; Inflating gives back whatever
            // it read past that end.
            inflater.reset();
            return new Inflating();
        }
        // An LZMA entry of unknown size is fed one byte at a time, so the bytes past its end can be given back.
        ByteFeed feed = known < 0 && m == 14 ? new ByteFeed() : null;
        // raw is a bounded view when the size is known, the byte feed for LZMA of unknown size,
        // and otherwise the archive stream itself.
        InputStream raw = known >= 0 ? new BoundedInputStream(in, known) : feed != null ? feed : in;
        if (m == 9) return new Deflate64CompressorInputStream(raw);
        if (m == 12) return new BZip2CompressorInputStream(raw, false);
        if (m == 95) return new XZCompressorInputStream(raw, false);
        // ZIP LZMA header: 2-byte version, 2-byte properties size, then the 5-byte properties and the data.
        byte[] head = new byte[4];
        int got = raw.readNBytes(head, 0, 4);
        if (got < 4) throw new EOFException("truncated zip LZMA entry");
        int propSize = ZipArchiveEntry.le16(head, 2);
        // Only a 5-byte properties block is accepted.
        if (propSize != 5) throw new ZipException("zip LZMA properties size " + propSize);
        byte[] props = new byte[5];
        if (raw.readNBytes(props, 0, 5) < 5) throw new EOFException("truncated zip LZMA entry");
        InputStream lzma = LZMACompressorInputStream.raw(raw, props,
                (e.getGeneralPurposeBits() & 0x02) != 0 ? -1 : e.getSize(), -1);
        // The Fed wrapper calls giveBack once the decoder ends.
        return feed == null ? lzma : new Fed(lzma, feed);
    }

    /** Reads the archive a buffer at a time and hands the bytes out one at a time. */
    private final class ByteFeed extends InputStream {
        private final byte[] b;
        private int pos = 0, lim = 0;
        ByteFeed() {
            if (feedBuffer == null) feedBuffer = new byte[65536];
            this.b = feedBuffer;
        }

        @Override
        public int read() throws IOException {
            // Refills when the buffer is used up; lim is clamped to 0 at the end of the stream, so
            // pos == lim stays true and later calls try again.
            if (pos == lim) {
                int n = in.read(b, 0, b.length);
                pos = 0;
                lim = Math.max(n, 0);
                if (n <= 0) return -1;
            }
            return b[pos++] & 0xff;
        }

        @Override
        public int read(byte[] out, int off, int len) throws IOException { // One byte per call.
            if (len == 0) return 0;
            int c = read();
            if (c < 0) return -1;
            out[off] = (byte) c;
            return 1;
        }

        /**
         * Pushes b[pos..lim) back to Push. This is exact only while nothing else has read from in
         * since the last refill.
         */
        void giveBack() { // Put the bytes not yet decoded back, when the decoder reaches its end.
            in.unread(b, pos, lim - pos);
            pos = lim = 0;
        }
    }

    /** Reads a decoder fed by a {@link ByteFeed}, giving the unused bytes back when the decoder ends. */
    private static final class Fed extends InputStream {
        private final InputStream decoder;
        private final ByteFeed feed;
        Fed(InputStream decoder, ByteFeed feed) { this.decoder = decoder; this.feed = feed; }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = decoder.read(b, off, len);
            // After the first giveBack pos and lim are 0, so later calls at the end give back
            // nothing.
            if (n < 0) feed.giveBack();
            return n;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }
    }

    /** Inflates the current entry's data, giving the input past its end back to the archive stream. */
    private final class Inflating extends InputStream {
        /**
         * inflater.getRemaining counts the unused tail of this chunk, so the chunk's length is
         * needed to find where that tail starts.
         */
        private int fed = 0;                    // Bytes of inflateInput last given to the inflater.

        @Override
        public int read(byte[] out, int off, int len) throws IOException {
            while (true) {
                int n;
                try {
                    n = inflater.inflate(out, off, len);
                } catch (DataFormatException ex) {
                    throw new ZipException("corrupt deflated data in " + current.getName() + ": " + ex.getMessage());
                }
                // Returns as soon as the inflater yields output; a zero result falls through to
                // decide between end, dictionary and more input.
                if (n > 0) return n;
                if (inflater.finished()) {
                    int rest = inflater.getRemaining();
                    // Example: fed 65536 and rest 1000 pushes inflateInput[64536..65536) back, so
                    // the descriptor or the next header is read next.
                    in.unread(inflateInput, fed - rest, rest);
                    fed = 0;
                    return -1;
                }
                // A preset dictionary is never supplied, so such data cannot be inflated.
                if (inflater.needsDictionary()) throw new ZipException("deflated data needs a dictionary");
                if (inflateInput == null) inflateInput = new byte[65536];
                fed = in.read(inflateInput, 0, inflateInput.length);
                // The stream ended before the deflate data did.
                if (fed <= 0) throw new EOFException("truncated zip entry " + current.getName());
                inflater.setInput(inflateInput, 0, fed);
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }
    }

    /** Data of unknown size followed by a data descriptor; scans ahead for the descriptor and returns only the bytes before it. */
    private final class StoredWithDescriptor extends InputStream {
        private final byte[] buf;
        /**
         * Invariant: safe <= len. Bytes in [safe, len) may still belong to a descriptor, so they
         * are held back.
         */
        private int len = 0, safe = 0;            // buf[0..len) is buffered; [0..safe) is known to be data.
        /**
         * buf[0] sits total bytes into the entry's data, so total + i is the data length if the
         * entry ends at buf[i].
         */
        private long total = 0;                 // Bytes returned to the caller, against the headerCsize anchor.
        private boolean end = false;

        StoredWithDescriptor() {
            if (storedBuffer == null) storedBuffer = new byte[65536 + 64];
            this.buf = storedBuffer;
        }

        @Override
        public int read(byte[] out, int off, int want) throws IOException {
            while (safe == 0 && !end) scan();
            if (safe == 0) return -1;
            int n = Math.min(want, safe);
            System.arraycopy(buf, 0, out, off, n);
            // Compacts the buffer after each read, so buf[0] stays total bytes into the data.
            System.arraycopy(buf, n, buf, 0, len - n);       // Move the remaining buffer to the front.
            len -= n;
            safe -= n;
            total += n;
            return n;
        }

        // Reads more and looks for the data descriptor that ends the entry.
        private void scan() throws IOException {
            // Appends to the buffered bytes; the buffer's extra 64 bytes leave room beyond the 64
            // KiB held data.
            int r = in.read(buf, len, buf.length - len);
            boolean eof = r < 0;
            if (r > 0) len += r;
            // May be negative or past len; it is only compared with i. Example: headerCsize 1000
            // and total 960 gives h = 40.
            long h = headerCsize < 0 ? -1 : headerCsize - total; // Where the header's size puts the end, in buf.
            // Each candidate needs 20 bytes after it to test a Zip64 descriptor, except at the end
            // of the stream, where 4 suffice.
            for (int i = 0; eof ? i + 4 <= len : i + 20 <= len; i++) {
                if (buf[i] == 'P' && buf[i + 1] == 'K') {
                    long sig = ZipArchiveEntry.le32(buf, i);
                    if (sig == DD) {
                        // A signed descriptor has the CRC at i + 4 and the compressed size at i +
                        // 8; it is accepted only when that size equals the data length before i,
                        // in the 32-bit or the 64-bit form.
                        if (records(i + 8, total + i, false) || records(i + 8, total + i, true)) { finishAt(i); return; } // Descriptor with its signature.
                    } else if (sig == LFH || sig == CFH) { // A descriptor without signature may end right before the next record.
                        for (boolean wide : currentZip64 ? new boolean[]{true, false} : new boolean[]{false, true}) {
                            int d = i - (wide ? 20 : 12);
                            if (d >= 0 && records(d + 4, total + d, wide)) { finishAt(d); return; }
                        }
                    }
                }
                if (i != h) continue;
                // A descriptor without signature, at the position the header predicts, counts when
                // both sizes equal the header's; its CRC is not checked.
                if (header(i, false) || header(i, true)) { finishAt(i); return; } // A descriptor with the local header's sizes.
            }
            if (eof) {
                // At the end of the stream, the descriptor may be the last bytes.
                for (boolean wide : currentZip64 ? new boolean[]{true, false} : new boolean[]{false, true}) {
                    // With no record after it, the descriptor can only be the last 12 or 20 bytes.
                    int d = len - (wide ? 20 : 12);
                    if (d >= 0 && records(d + 4, total + d, wide)) { finishAt(d); return; }
                }
                // Data is left but no descriptor matched.
                if (len > 0) throw new EOFException("truncated stored zip entry " + current.getName());
                end = true;
            } else safe = Math.max(0, len - 40);         // Keep enough back to find a descriptor spanning reads.
        }

        /**
         * Tests only the compressed-size field at p against n.
         */
        private boolean records(int p, long n, boolean wide) {
            if (wide) return p + 8 <= len && ZipArchiveEntry.le64(buf, p) == n;
            return p + 4 <= len && ZipArchiveEntry.le32(buf, p) == n;
        }

        private boolean header(int p, boolean wide) {
            if (wide) return p + 20 <= len && ZipArchiveEntry.le64(buf, p + 4) == headerCsize && ZipArchiveEntry.le64(buf, p + 12) == headerUsize;
            return p + 12 <= len && ZipArchiveEntry.le32(buf, p + 4) == headerCsize && ZipArchiveEntry.le32(buf, p + 8) == headerUsize;
        }

        private void finishAt(int entryEnd) {
            // The descriptor and everything after it go back to Push, so readDescriptor reads
            // them, and the data ends at entryEnd.
            in.unread(buf, entryEnd, len - entryEnd);
            len = safe = entryEnd;
            end = true;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 before the first entry, after the entry's end and after closeEntry.
        if (current == null || entryDone) return -1;
        if (len == 0) return 0;
        // Unreadable entries still have an entryData stream, but it is used only by closeEntry to
        // skip them.
        if (!canReadEntryData(current))
            throw new UnsupportedZipFeatureException("cannot read " + current.getName() + ": "
                    + (current.isEncrypted() ? "encrypted" : "compression method " + current.getMethod()));
        int n = entryData.read(b, off, len);
        if (n > 0) {
            // The CRC runs over the decoded bytes, which finishEntry compares with the stored CRC.
            crc.update(b, off, n);
            uncompressedCount += n;
            return n;
        }
        // A result of 0 or -1 from entryData ends the entry.
        finishEntry();
        return -1;
    }

    /** Reads the data descriptor if there is one, and checks the size and CRC-32 of the finished entry. */
    private void finishEntry() throws IOException {
        if (entryDone) return;
        entryDone = true;
        boolean readable = canReadEntryData(current);
        // Push subtracts unread bytes from its count, so this is exactly the data consumed, even
        // after surplus was given back.
        long csize = in.count - compressedStart;  // The data's compressed size, in the stream.
        if (currentHasDescriptor) readDescriptor(csize, readable);
        // The size and CRC are checked only for readable entries, since only read updates
        // uncompressedCount and the CRC.
        if (readable && current.getSize() != -1L && current.getSize() != uncompressedCount)
            throw new ZipException("zip entry " + current.getName() + " is " + uncompressedCount + " bytes, the header says " + current.getSize());
        if (readable && current.getCrc() != -1L && current.getCrc() != crc.getValue())
            throw new ZipException("zip entry " + current.getName() + " has a CRC-32 mismatch");
        // Sizes still unknown, with no header or descriptor value, are filled from what was
        // measured.
        if (current.getCompressedSize() == -1L) current.setCompressedSize(csize);
        if (current.getSize() == -1L) current.setSize(uncompressedCount);
    }

    private void readDescriptor(long csize, boolean readable) throws IOException {
        byte[] d = new byte[4];
        in.readFully(d);
        long crcv = ZipArchiveEntry.le32(d, 0);
        if (crcv == DD) { in.readFully(d); crcv = ZipArchiveEntry.le32(d, 0); } // The optional PK\07\08 signature.
        byte[] s = new byte[20];
        // The sizes are 8 bytes in the 32-bit form and 16 in the Zip64 form; which one is used is
        // decided below.
        int got = in.readNBytes(s, 0, 16);      // Enough for Zip64 sizes.
        if (got < 8) throw new EOFException("truncated zip archive");
        // The expected uncompressed size is the measured one when readable, the compressed size
        // for unencrypted stored data, and otherwise -1, which skips that comparison.
        long size = readable ? uncompressedCount : current.getMethod() == 0 && !current.isEncrypted() ? csize : -1;
        boolean narrowFits = ZipArchiveEntry.le32(s, 0) == (csize & 0xffffffffL) && (size < 0 || ZipArchiveEntry.le32(s, 4) == (size & 0xffffffffL));
        boolean wideFits = got == 16 && ZipArchiveEntry.le64(s, 0) == csize && (size < 0 || ZipArchiveEntry.le64(s, 8) == size);
        boolean wide;
        // When only one form matches the measured sizes, it is used. Example: csize 10, size 20,
        // bytes 0A000000 14000000 then a header: the 32-bit form matches, while the 64-bit
        // compressed size is 0x140000000A and does not.
        if (narrowFits != wideFits) wide = wideFits;
        else if (got < 16) wide = false;        // Too short for Zip64 sizes.
        else {
            // When both or neither match, 4 more bytes show which form is followed by a record
            // signature.
            got += in.readNBytes(s, 16, 4);
            // Otherwise decide by which form is followed by a record signature.
            boolean afterNarrow = record(ZipArchiveEntry.le32(s, 8));
            // got == 16 means the stream ends right after a 16-byte size block.
            boolean afterWide = got == 16 || got == 20 && record(ZipArchiveEntry.le32(s, 16));
            boolean headerWide = csize == headerCsize && ZipArchiveEntry.le64(s, 0) == headerCsize && ZipArchiveEntry.le64(s, 8) == headerUsize;
            // Otherwise the 64-bit form is used unless a record follows the 32-bit one and there
            // is no Zip64 field, zero high size or header-size match.
            wide = afterWide || !afterNarrow && (currentZip64 || ZipArchiveEntry.le64(s, 8) == 0 || headerWide);
        }
        long cs, us;
        // The bytes beyond the chosen form are pushed back, so the next signature stays in the
        // stream.
        if (wide) { cs = ZipArchiveEntry.le64(s, 0); us = ZipArchiveEntry.le64(s, 8); in.unread(s, 16, got - 16); }
        else { cs = ZipArchiveEntry.le32(s, 0); us = ZipArchiveEntry.le32(s, 4); in.unread(s, 8, got - 8); }
        // A 64-bit size of 2^63 or more reads as negative.
        if (cs < 0 || us < 0) throw new ZipException("zip entry " + current.getName() + " has a negative size in its data descriptor (damaged archive)");
        current.setCrc(crcv);
        current.setCompressedSize(cs);
        current.setSize(us);
    }

    private static boolean record(long sig) { return sig == LFH || sig == CFH || sig == EOCD; }

    private void closeEntry() throws IOException {
        if (!entryDone) {
            if (entryData == null)
                throw new UnsupportedZipFeatureException("cannot skip " + current.getName()
                        + ": its size is not known before its data (data descriptor) and its data cannot be read");
            if (skipBuffer == null) skipBuffer = new byte[65536];
            // read calls finishEntry itself at the end; the unreadable path reads entryData
            // directly and must call finishEntry afterwards.
            if (canReadEntryData(current)) {
                while (read(skipBuffer, 0, skipBuffer.length) >= 0) { // read() completes the entry itself.
                }
            } else {
                while (entryData.read(skipBuffer) >= 0) { // Skip past.
                }
                finishEntry();
            }
        }
        current = null;
        entryData = null;
    }

    @Override
    public long skip(long n) throws IOException {
        long done = 0;
        while (done < n) {
            if (skipBuffer == null) skipBuffer = new byte[65536];
            // Skips decoded bytes of the current entry only; it stops at the entry's end,
            // returning less than n, and never crosses into the next entry.
            int r = read(skipBuffer, 0, (int) Math.min(skipBuffer.length, n - done));
            if (r < 0) break;
            done += r;
        }
        return done;
    }

    /** Compressed bytes read so far for the current entry. */
    public long getCompressedCount() { return current == null ? 0 : in.count - compressedStart; }

    /** Uncompressed bytes read so far for the entry. */
    public long getUncompressedCount() { return uncompressedCount; }

    @Override
    public void close() throws IOException {
        // Releases the inflater's native memory and closes the archive stream.
        inflater.end();
        in.in.close();
    }

    /** Checks if the signature matches what is expected for a zip file. */
    public static boolean matches(byte[] sig, int length) {
        if (length < 4) return false;
        long s = ZipArchiveEntry.le32(sig, 0);
        // EOCD lets an empty archive match; the DD value also covers the single-file split marker.
        return  s == LFH || s == EOCD || s == DD || s == SPAN2;
    }
}
