/*
 * Decodes LZMA range-coded input from either a fixed byte slice or a stream that is refilled in
 * 8192-byte reads. Either init consumes a leading zero byte and four code bytes. After that, bit,
 * bitTree, reverseBitTree and directBits all narrow the shared range and code, and normalize pulls
 * in one more byte whenever range's top byte becomes zero. bit also adapts the probability it was
 * given, in place.
 */
package com.branevik.utils.compress.compressors.lzma;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class RangeDecoder {
    static final int TOP = 1 << 24;
    static final int BIT_MODEL_TOTAL = 1 << 11;
    /**
     * Half of 2048, so a fresh model starts at even odds for 0 and 1.
     */
    static final short PROB_INIT = (short) (BIT_MODEL_TOTAL / 2);

    private byte[] buf;
    private int pos;
    private int limit;
    private InputStream in;
    private long consumed = 0;

    int range;
    int code;

    /** Initialization when all input is known up front. */
    void init(byte[] data, int off, int len) throws IOException {
        this.buf = data;
        this.pos = off;
        this.limit = off + len;
        this.in = null;
        start();
    }

    /** Streaming initialization; reads as needed. */
    void init(InputStream source) throws IOException {
        this.in = source;
        this.buf = new byte[8192];
        this.pos = 0;
        this.limit = 0;
        start();
    }

    private void start() throws IOException {
        if (next() != 0) {
            throw new IOException("corrupt LZMA data: range coder must start with a zero byte");
        }
        code = 0;
        // -1 sets every bit, so range starts at the largest unsigned 32-bit value.
        range = -1;
        for (int x = 0; x < 4; ++x) {
            code = (code << 8) | next();
        }
        if (code == range) {
            throw new IOException("corrupt LZMA data: bad range coder start");
        }
    }

    private int next() throws IOException {
        if (pos >= limit) {
            if (in == null) {
                throw new IOException("corrupt LZMA data: chunk ended early");
            }
            // A read may fill only part of buf; pos is always checked against limit, so only the
            // bytes actually read are used.
            limit = in.read(buf, 0, buf.length);
            pos = 0;
            if (limit <= 0) {
                limit = 0;
                throw new EOFException("truncated LZMA data");
            }
        }
        ++consumed;
        return buf[pos++] & 0xFF;
    }

    long consumed() {
        return consumed;
    }

    /** Whether all buffered input has been read. */
    boolean usedAll() {
        return pos == limit;
    }

    boolean isFinishedOK() {
        return code == 0;
    }

    private void normalize() throws IOException {
        // Only the top byte is tested, so this shifts by at most one byte per call.
        if ((range & ~(TOP - 1)) == 0) {
            range <<= 8;
            code = (code << 8) | next();
        }
    }

    int bit(short[] probs, int i) throws IOException {
        int p = probs[i];
        // range and code are treated as unsigned. For example, range 0xFFFFFFFF with p 1024 gives
        // bound 0x1FFFFF * 1024 = 0x7FFFFC00, close to half.
        int bound = (range >>> 11) * p;
        int b;
        if (Integer.compareUnsigned(code, bound) < 0) {
            range = bound;
            // The probability moves 1/32 of the way toward 2048, so 1024 becomes 1056; a 1 bit
            // makes it 992 instead.
            probs[i] = (short) (p + ((BIT_MODEL_TOTAL - p) >>> 5));
            b = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[i] = (short) (p - (p >>> 5));
            b = 1;
        }
        normalize();
        return b;
    }

    /** MSB-first bit tree; returns the plain tree value of numBits bits. */
    int bitTree(short[] probs, int base, int numBits) throws IOException {
        int m = 1;
        for (int x = 0; x < numBits; ++x) {
            // Nodes are indexed from 1. With numBits 3 and bits 1, 0, 1, m goes 1, 3, 6, 13, and
            // the result is 13 - 8 = 5.
            m = (m << 1) + bit(probs, base + m);
        }
        return m - (1 << numBits);
    }

    /** LSB-first bit tree rooted at probs[base + 1]. */
    int reverseBitTree(short[] probs, int base, int numBits) throws IOException {
        int m = 1;
        int sym = 0;
        for (int x = 0; x < numBits; ++x) {
            int b = bit(probs, base + m);
            m = (m << 1) + b;
            // The first decoded bit becomes the least significant one.
            sym |= b << x;
        }
        return sym;
    }

    /** numBits equiprobable bits. */
    int directBits(int numBits) throws IOException {
        int res = 0;
        do {
            range >>>= 1;
            code -= range;
            // If code went negative, t = -1 adds range back and yields bit 0; otherwise t = 0 and
            // the bit is 1.
            int t = 0 - (code >>> 31); // all ones if code was below range, else 0
            code += range & t;
            if (code == range) {
                throw new IOException("corrupt LZMA data: direct bits");
            }
            normalize();
            res = (res << 1) + (t + 1);
        } while (--numBits != 0);
        return res;
    }
}
