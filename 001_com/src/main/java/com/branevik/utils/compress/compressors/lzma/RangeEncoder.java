/*
 * Arithmetic-codes bits into a byte buffer that doubles in size when full. bit adapts one
 * probability entry per coded bit, bitTree and reverseBitTree walk a tree of such entries, and
 * directBits codes bits at a fixed even probability. flush must run before the first outPos bytes
 * of out are complete.
 */
package com.branevik.utils.compress.compressors.lzma;

import java.util.Arrays;

/**
 * Range encoder. Output is held in the internal {@code out} buffer, of which
 * the first {@code outPos} bytes are valid.
 */
final class RangeEncoder {
    private long low = 0;
    private int range = -1;
    private int cache = 0;
    /**
     * Counts the held cache byte plus any 0xFF bytes waiting on a possible carry; starting at 1
     * makes the first shiftLow emit the initial zero cache byte.
     */
    private long cacheSize = 1L;
    byte[] out = new byte[65536];
    int outPos = 0;

    void reset() {
        low = 0;
        range = -1;
        cache = 0;
        cacheSize = 1L;
        outPos = 0;
    }

    long pendingSize() {
        // Bounds the final size: the cached bytes plus 4 more are what flush's five shiftLow calls
        // can still add to outPos.
        return outPos + cacheSize + 4L;
    }

    private void write(int b) {
        if (outPos == out.length) {
            out = Arrays.copyOf(out, out.length * 2);
        }
        out[outPos++] = (byte) b;
    }

    private void shiftLow() {
        // A byte is emitted only when no later carry can reach it, that is when low is below
        // 0xFF000000 or has already carried past 32 bits; otherwise a top byte of 0xFF joins the
        // pending run.
        if (low < 0xFF000000L || low > 0xFFFFFFFFL) {
            int carry = (int) (low >>> 32);
            int temp = cache;
            do {
                write(temp + carry & 0xFF);
                temp = 0xFF;
            } while (--cacheSize != 0);
            cache = (int) (low >>> 24 & 0xFF);
        }
        cacheSize += 1;
        low = (low & 0x00FFFFFFL) << 8;
    }

    void flush() {
        for (int x=0; x<5; x++) {
            shiftLow();
        }
    }

    void bit(short[] probs, int i, int bit) {
        int p = probs[i];
        // p is the probability of a 0, scaled so 0x800 means certain; it moves 1/32 of the way
        // toward the coded bit, e.g. p=0x400 becomes 0x420 after a 0.
        int bound = (range >>> 11) * p;
        if (bit == 0) {
            range = bound;
            probs[i] = (short) (p + (0x800 - p >>> 5));
        } else {
            low += bound & 0xFFFFFFFFL;
            range -= bound;
            probs[i] = (short) (p - (p >>> 5));
        }
        if ((range & 0xFF000000) == 0) {
            range <<= 8;
            shiftLow();
        }
    }

    void bitTree(short[] probs, int base, int numBits, int symbol) {
        int m = 1;
        for (int x=numBits-1; x >= 0; x--) {
            int b = symbol >>> x & 1;
            // Nodes are indexed from 1 by the bits coded so far, most significant first; numBits=3
            // and symbol=5 use base+1, base+3 and base+6.
            bit(probs, base + m, b);
            m = m << 1 | b;
        }
    }

    void reverseBitTree(short[] probs, int base, int numBits, int symbol) {
        int m = 1;
        for (int x=0; x<numBits; x++) {
            int b = symbol & 1;
            symbol >>>= 1;
            bit(probs, base + m, b);
            m = m << 1 | b;
        }
    }

    void directBits(int value, int numBits) {
        do {
            range >>>= 1;
            // 0 minus the bit gives all ones or zero, so the halved range is added to low only for
            // a 1 bit.
            low += range & 0 - (value >>> --numBits & 1);
            if ((range & 0xFF000000) == 0) {
                range <<= 8;
                shiftLow();
            }
        } while (numBits != 0);
    }
}
