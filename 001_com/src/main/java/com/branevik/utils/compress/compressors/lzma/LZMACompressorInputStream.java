/*
 * Decompresses the .lzma format. The public constructor reads the 13-byte header: a props byte, a
 * 4-byte little-endian dictionary size and an 8-byte little-endian uncompressed size. From these
 * it sizes an LzmaDecoder and primes the RangeDecoder on the same input. read then alternates
 * between handing out bytes the decoder has already placed in its window and asking it to decode
 * more, bounded by the stated size when it is known. The raw factory skips the header and takes
 * the five property bytes and the size from the caller, in the layout
 * LZMACompressorOutputStream.getRawProperties returns. matches recognises the header in a peeked
 * signature.
 */
package com.branevik.utils.compress.compressors.lzma;

import com.branevik.utils.compress.compressors.CompressorInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LZMACompressorInputStream extends CompressorInputStream {
    private final InputStream in;
    private final RangeDecoder rc = new RangeDecoder();
    private final LzmaDecoder lzma;
    /** the stated uncompressed size, or -1 if unknown */
    private final long size;
    /**
     * Bytes still owed when the size is stated; it stays negative when the size is unknown, so the
     * decrement in read only ever applies to a known size.
     */
    private long remaining;
    /**
     * Set once the decoder will produce nothing more; read still hands out whatever the window
     * holds before it returns -1.
     */
    private boolean end = false;

    public LZMACompressorInputStream(InputStream in) throws IOException {
        this(in, -1);
    }

    public LZMACompressorInputStream(InputStream in, int memoryLimitInKb) throws IOException {
        this.in = in;
        byte[] h = new byte[13];
        int got = in.readNBytes(h, 0, 13);
        if (got < 13) throw new EOFException("truncated .lzma header");
        int[] p = LzmaDecoder.decodeProps(h[0] & 0xFF);
        long dictSize = (h[1] & 0xFFL) | (h[2] & 0xFFL) << 8 | (h[3] & 0xFFL) << 16 | (h[4] & 0xFFL) << 24;
        long s = 0;
        // The size field is little-endian, and eight 0xFF bytes assemble to -1, the unknown-size
        // value.
        for (int x = 0; x < 8; x++) s |= (h[5 + x] & 0xFFL) << (8 * x);
        this.size = s;
        // Any value below -1 has its top bit set, so a stated size of 2^63 or more is rejected
        // instead of being taken as negative.
        if (size < -1) throw new IOException(".lzma uncompressed size is too large");
        // the decoder's dictionary is the file's dictionary, but no larger than
        // the data it will actually be asked to produce
        long dict = (size >= 0 && size < dictSize) ? Math.max(size, 4096) : dictSize;
        LzmaMemory.check(dict, p[0] + p[1], memoryLimitInKb);
        // The int cast below needs dict to fit, so larger dictionaries are refused here.
        if (dict > 0x7FFFFFBFL) throw new LzmaMemory.MemoryLimitException(dict / 1024, 0x1FFFFF);
        this.lzma = new LzmaDecoder((int) dict);
        lzma.setProps(p[0], p[1], p[2]);
        this.remaining = size;
        // An empty stream has no range-coder data, so the decoder is never primed and the first
        // read returns -1.
        if (size == 0) {
            end = true;
        } else {
            rc.init(in);
        }
    }

    /** raw mode: properties and size are supplied by the caller */
    private LZMACompressorInputStream(InputStream in, byte[] props, long size, int memoryLimitInKb)
            throws IOException {
        this.in = in;
        if (props.length != 5) throw new IOException("LZMA coder properties must be 5 bytes");
        int[] p = LzmaDecoder.decodeProps(props[0] & 0xFF);
        long dictSize = (props[1] & 0xFFL) | (props[2] & 0xFFL) << 8 | (props[3] & 0xFFL) << 16
                | (props[4] & 0xFFL) << 24;
        this.size = size;
        // Same sizing as the header constructor; a negative unpackedSize counts as unknown.
        long dict = (size >= 0 && size < dictSize) ? Math.max(size, 4096) : dictSize;
        LzmaMemory.check(dict, p[0] + p[1], memoryLimitInKb);
        if (dict > 0x7FFFFFBFL) throw new LzmaMemory.MemoryLimitException(dict / 1024, 0x1FFFFF);
        this.lzma = new LzmaDecoder((int) dict);
        lzma.setProps(p[0], p[1], p[2]);
        this.remaining = size;
        if (size == 0) {
            end = true;
        } else {
            rc.init(in);
        }
    }

    public static LZMACompressorInputStream raw(InputStream in, byte[] props, long unpackedSize, int memoryLimitInKb)
            throws IOException {
        return new LZMACompressorInputStream(in, props, unpackedSize, memoryLimitInKb);
    }

    public long getUncompressedSize() {
        return size;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int done = 0;
        while (done < len) {
            // Unflushed window bytes are always copied out first, so decode is only called once
            // start has caught up with pos, and that is what allows the window to wrap.
            if (lzma.pending() > 0) {
                done += lzma.flushTo(b, off + done, len - done);
                continue;
            }
            if (end) break;
            // Each decode call asks for no more than the bytes still owed, so a known-size stream
            // never produces more than its size.
            int want = remaining < 0 ? Integer.MAX_VALUE : (int) Math.min(remaining, Integer.MAX_VALUE);
            int n = lzma.decode(rc, want, true);
            if (remaining > 0) remaining -= n;
            if (lzma.endMarker) {
                // With a known size, an end marker is accepted only exactly at that size, and the
                // range coder must also finish cleanly.
                if (remaining > 0) throw new IOException("corrupt .lzma data: end marker before the stated size");
                if (!rc.isFinishedOK()) throw new IOException("corrupt .lzma data after the end marker");
                end = true;
                continue;
            }
            if (remaining == 0) {
                // the full stated size is decoded; the datastream should end here
                if (lzma.hasPendingMatch()) throw new IOException("corrupt .lzma data: match runs past the stated size");
                end = true;
            }
        }
        count(done);
        // Returns -1 only when nothing was copied and the stream has ended; a read that reaches
        // the end part way through still returns its count.
        return done == 0 && end ? -1 : done;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /** A .lzma file starts with the props byte, a dictionary size of 2^n or
     * 2^n + 2^(n-1) and a little-endian 64-bit size, -1 meaning unknown. */
    public static boolean matches(byte[] sig, int length) {
        if (length < 13) return false;
        // 9 * 5 * 5 is the number of lc, lp, pb combinations that decodeProps accepts.
        if ((sig[0] & 0xFF) >= 9 * 5 * 5) return false;
        long dict = (sig[1] & 0xFFL) | (sig[2] & 0xFFL) << 8 | (sig[3] & 0xFFL) << 16 | (sig[4] & 0xFFL) << 24;
        // The two-bit case needs adjacent bits: 0x3000 has 12 trailing zeros and its top bit at
        // 13, so 12 + 1 == 13 passes.
        boolean pow2 = Long.bitCount(dict) == 1 || (Long.bitCount(dict) == 2
                && Long.numberOfTrailingZeros(dict) + 1 == 63 - Long.numberOfLeadingZeros(dict))
                || dict == 0xFFFFFFFFL;
        boolean sizeOk = true;
        long s = 0;
        for (int x = 0; x < 8; x++) s |= (sig[5 + x] & 0xFFL) << (8 * x);
        // Apart from -1, sizes above 2^50 are treated as not this format.
        if (s != -1 && (s < 0 || s > (1L << 50))) sizeOk = false;
        return pow2 && sizeOk && dict >= 4096;
    }
}
