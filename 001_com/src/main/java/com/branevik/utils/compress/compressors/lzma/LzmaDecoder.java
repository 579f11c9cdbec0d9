/*
 * Decodes LZMA symbols into a window buffer that is also the output. decode reads bits from a
 * RangeDecoder through adaptive probability arrays and writes literals and match copies into dict
 * at pos; the caller drains them through pending and flushTo, which advance start. The window
 * starts at 64 KiB, or the dictionary size if that is smaller, and grows toward dictSize; it wraps
 * only at full size and only after start has caught up with pos. A match cut off by the output
 * limit is kept in pendingLen and finished by the next decode call. setProps must run before
 * decode, since it allocates the literal table and resets the model.
 */
package com.branevik.utils.compress.compressors.lzma;

import java.io.IOException;
import java.util.Arrays;

/**
 * The LZMA decoder core: the probability model plus the window buffer,
 * working against a persistent {@link RangeDecoder}.
 */
final class LzmaDecoder {
    static final int NUM_STATES = 12;
    static final int POS_BITS_MAX = 4;
    static final int MATCH_MIN_LEN = 2;
    static final int END_POS_MODEL_INDEX = 14;
    /**
     * Distances below 128 use the posDecoders trees; slots from 14 up use direct bits plus the
     * align tree.
     */
    static final int NUM_FULL_DISTANCES = 1 << (END_POS_MODEL_INDEX / 2);
    static final int ALIGN_BITS = 4;
    static final int LEN_TO_POS_STATES = 4;
    private static final int FIRST_SIZE = 1 << 16;

    // properties
    private int lc;
    private int lp;
    private int pb;

    // coder state
    private short[] literal;
    private final short[] isMatch = new short[NUM_STATES << POS_BITS_MAX];
    private final short[] isRep = new short[NUM_STATES];
    private final short[] isRepG0 = new short[NUM_STATES];
    private final short[] isRepG1 = new short[NUM_STATES];
    private final short[] isRepG2 = new short[NUM_STATES];
    private final short[] isRep0Long = new short[NUM_STATES << POS_BITS_MAX];
    private final short[] posSlot = new short[LEN_TO_POS_STATES << 6];
    private final short[] posDecoders = new short[1 + NUM_FULL_DISTANCES - END_POS_MODEL_INDEX];
    private final short[] align = new short[1 << ALIGN_BITS];
    private final LenDecoder len = new LenDecoder();
    private final LenDecoder repLen = new LenDecoder();
    private int state;
    /**
     * The last four match distances, stored as distance minus one (0 is the previous byte); rep0
     * also gives the context for matched literals.
     */
    private int rep0, rep1, rep2, rep3;

    // window buffer. dict.length may be smaller than dictSize: the buffer grows
    // on demand so a tiny stream does not pay for a many-megabyte dictionary.
    private byte[] dict;
    private int dictSize;
    private int size;
    private int pos = 0;
    /**
     * Set once the window has wrapped; until then a distance must stay below processed.
     */
    private boolean full = false;
    /**
     * Total bytes produced; its low bits give posState and the literal position context.
     */
    private long processed = 0;
    // bytes before `start` are already flushed to the caller
    private int start = 0;
    // the rest of a match that did not fit before the output limit
    private int pendingLen = 0;
    boolean endMarker = false;

    LzmaDecoder(int dictSize) {
        // A dictionary below 4096 is raised to 4096; the buffer starts at FIRST_SIZE, or at the
        // dictionary size if that is smaller.
        this.dictSize = Math.max(dictSize, 4096);
        this.size = Math.min(this.dictSize, FIRST_SIZE);
        this.dict = new byte[size];
    }

    /** reuse for a new stream with the given dictionary size; the window is reset */
    void reuse(int dictSize) {
        this.dictSize = Math.max(dictSize, 4096);
        // a buffer smaller than the new dictionary but past the doubling range
        // is replaced by a fresh small one
        if (dict.length < this.dictSize && dict.length > Math.max(this.dictSize / 8, FIRST_SIZE)) {
            dict = new byte[FIRST_SIZE];
        }
        // If the old buffer is larger than the new dictionary, only dictSize of it is used.
        size = Math.min(dict.length, this.dictSize);
        endMarker = false;
        resetDict();
    }

    /** lc, lp, pb from the decoded props byte */
    static int[] decodeProps(int props) throws IOException {
        if (props >= (9 * 5 * 5)) throw new IOException("corrupt LZMA properties byte " + props);
        // Example: props 93 gives lc 3, then 93 / 9 = 10, so lp 0 and pb 2.
        int lc = props % 9;
        props /= 9;
        return new int[] {lc, props % 5, props / 5};
    }

    void setProps(int lc, int lp, int pb) throws IOException {
        if (lc > 8 || lp > 4 || pb > POS_BITS_MAX)
            throw new IOException("corrupt LZMA properties");
        this.lc = lc;
        this.lp = lp;
        this.pb = pb;
        // One block of 0x300 probabilities for each combination of lc and lp bits, so lc 3 and lp
        // 0 give 8 blocks.
        int n = 0x300 << (lc + lp);
        if (literal == null || literal.length != n) literal = new short[n];
        resetState();
    }

    /** state and probabilities; properties and dictionary are kept */
    void resetState() {
        Arrays.fill(literal, (short) 1024);
        for (short[] p : new short[][] {isMatch, isRep, isRepG0, isRepG1, isRepG2, isRep0Long,
                posSlot, posDecoders, align}) {
            Arrays.fill(p, (short) 1024);
        }
        len.reset();
        repLen.reset();
        state = 0;
        rep0 = rep1 = rep2 = rep3 = 0;
        pendingLen = 0;
    }

    /** forgets the window contents */
    void resetDict() {
        processed = 0;
        pos = 0;
        full = false;
        start = 0;
        pendingLen = 0;
    }

    /** If the window is full, either grows the buffer (while it is still under
     * the dictionary size) or, once it is drained, wraps. */
    void wrapIfDone() {
        if (pos < size) return;
        if (size < dictSize) {
            grow();
        } else if (start == pos) {
            pos = 0;
            start = 0;
            full = true;
        }
    }

    private void grow() {
        // double, capped at the declared dictionary size
        int n = size * 2 <= dictSize / 8 ? size * 2 : dictSize;
        // Indices do not move in the copy, so distances into already decoded data still resolve; a
        // larger buffer left over from reuse is kept.
        if (dict.length < n) dict = Arrays.copyOf(dict, n);
        size = n;
    }

    int pending() {
        return pos - start;
    }

    boolean hasRoom() {
        return pos < size;
    }

    /** copies up to len not yet flushed bytes to the caller */
    int flushTo(byte[] b, int off, int len) {
        int n = Math.min(len, pos - start);
        System.arraycopy(dict, start, b, off, n);
        start += n;
        // Wraps as soon as the caller drains a full window of the final size.
        if (start == size && pos == size && size == dictSize) {
            // a full, drained buffer of the final size: wrap around
            pos = 0;
            start = 0;
            full = true;
        }
        return n;
    }

    // --- dict byte access --- //

    private int getByte(int dist) {
        int i = pos - dist - 1;
        // Only reachable after wrapping, when the distance reaches back into the end of the
        // buffer.
        if (i < 0) i += size;
        return dict[i] & 0xFF;
    }

    private void put(int b) {
        dict[pos++] = (byte) b;
        processed++;
    }

    /**
     * Requires n to be at most room().
     */
    void putUncompressed(byte[] b, int off, int n) {
        System.arraycopy(b, off, dict, pos, n);
        pos += n;
        processed += n;
    }

    /** free room before the end of the window */
    int room() {
        return size - pos;
    }

    // --- the coder --- //

    /**
     * Decodes up to outLimit bytes into the window, stopping early at an end
     * marker; returns the number of bytes produced.
     */
    int decode(RangeDecoder rc, int outLimit, boolean allowEndMarker) throws IOException {
        wrapIfDone();
        // stop never passes the buffer end, so neither literals nor matches need a bounds check
        // inside the loop.
        int stop = pos + Math.min(outLimit, size - pos);
        int startPos = pos;
        if (pendingLen > 0) { // continue a match cut off by the last call
            int n = Math.min(pendingLen, stop - pos);
            copyMatch(n);
            pendingLen -= n;
        }
        int pbMask = (1 << pb) - 1;
        while (pos < stop) {
            // posState is the low pb bits of the output position, so pb 2 gives 0 to 3.
            int posState = ((int) processed) & pbMask;
            if (rc.bit(isMatch, (state << POS_BITS_MAX) + posState) == 0) {
                decodeLiteral(rc);
                // After a literal the state always falls back into 0 to 6.
                state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
                continue;
            }
            int l;
            if (rc.bit(isRep, state) != 0) {
                // A repeat needs earlier output to copy from.
                if (processed == 0) throw new IOException("corrupt LZMA data: repeat before any data");
                if (rc.bit(isRepG0, state) == 0) {
                    if (rc.bit(isRep0Long, (state << POS_BITS_MAX) + posState) == 0) {
                        // a one byte repeat of the last distance
                        state = state < 7 ? 9 : 11;
                        put(getByte(rep0));
                        continue;
                    }
                } else {
                    int dist;
                    if (rc.bit(isRepG1, state) == 0) dist = rep1;
                    else {
                        if (rc.bit(isRepG2, state) == 0) dist = rep2;
                        else {
                            // Picking rep1, rep2 or rep3 moves it to rep0 and shifts the entries
                            // in front of it down by one, keeping the rest in order.
                            dist = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = dist;
                }
                l = repLen.decode(rc, posState);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                l = len.decode(rc, posState);
                state = state < 7 ? 7 : 10;
                // decodeDistance gets the length before the minimum is added; a result of
                // 0xFFFFFFFF is taken as the end marker.
                rep0 = decodeDistance(rc, l);
                if (rep0 == 0xFFFFFFFF) {
                    if (!allowEndMarker) throw new IOException("corrupt LZMA data: unexpected end marker");
                    endMarker = true;
                    break;
                }
                // The unsigned compare also counts values with the top bit set as too far; before
                // the window wraps, a distance must point at data already produced.
                if (Integer.compareUnsigned(rep0, dictSize) >= 0 || (!full && rep0 >= processed)) {
                    throw new IOException("corrupt LZMA data: match distance "
                            + Integer.toUnsignedString(rep0) + " is beyond the data");
                }
            }
            // add the minimum match length; copy what fits before stop and
            // keep the rest pending for the next call
            l += MATCH_MIN_LEN;
            int n = Math.min(l, stop - pos);
            copyMatch(n);
            // A nonzero remainder is copied at the start of the next call, before any new symbol
            // is read.
            pendingLen = l - n;
        }
        return pos - startPos;
    }

    /** copying, not filling: the match may overlap itself at a one byte
     * distance, which is how runs are encoded */
    private void copyMatch(int n) {
        byte[] d = dict;
        int p = pos;
        int end = p + n;
        // Example: rep0 0 at pos 10 reads from 9, repeating the last byte as a run.
        int from = p - rep0 - 1;
        // The source lies before index 0, so the part at the end of the buffer is copied first and
        // the copy then continues from index 0.
        if (from < 0) {
            from += size;
            int k = Math.min(n, size - from);
            System.arraycopy(d, from, d, p, k);
            p += k;
            from = 0;
        }
        if (end - p <= 16) {
            while (p < end) d[p++] = d[from++];
        } else {
            // destination ahead of source: chunked forward copy with doubling
            while (p < end) {
                // Each chunk is at most the gap between destination and source, so it reads only
                // bytes already written; the gap grows each pass, giving chunks of 1, 2, 4 for
                // distance one.
                int k = Math.min(end - p, p - from);
                System.arraycopy(d, from, d, p, k);
                p += k;
            }
        }
        pos = end;
        processed += n;
    }

    boolean hasPendingMatch() {
        return pendingLen > 0;
    }

    private void decodeLiteral(RangeDecoder rc) throws IOException {
        int prev = processed == 0 ? 0 : getByte(0);
        // Picks a literal block from the low lp bits of the position and the top lc bits of the
        // previous byte: lc 3, lp 0 and previous byte 0xE5 give block 7.
        int base = 0x300 * ((((int) processed & ((1 << lp) - 1)) << lc)
                + (prev >>> (8 - lc)));
        int symbol = 1;
        // After a match (states 7 and up) the byte at rep0 guides the bits through the tables at
        // +0x100 or +0x200, until a decoded bit differs from it.
        if (state >= 7) {
            int matchByte = getByte(rep0);
            int matchBit, b;
            do {
                matchBit = (matchByte >>> 7) & 1;
                matchByte <<= 1;
                b = rc.bit(literal, base + ((1 + matchBit) << 8) + symbol);
                symbol = (symbol << 1) | b;
            } while (matchBit == b && symbol < 0x100);
        }
        // Plain bit-tree decoding of the remaining bits; symbol starts at 1, so after eight bits
        // it lies in 0x100 to 0x1FF.
        while (symbol < 0x100) {
            symbol = (symbol << 1) | rc.bit(literal, base + symbol);
        }
        put(symbol & 0xFF);
    }

    private int decodeDistance(RangeDecoder rc, int l) throws IOException {
        // Lengths 0 to 2 (match lengths 2 to 4) each get their own slot tree; longer lengths share
        // the last one.
        int lenState = Math.min(l, LEN_TO_POS_STATES - 1);
        int slot = rc.bitTree(posSlot, lenState << 6, 6);
        // Slots 0 to 3 are the distance itself.
        if (slot < 4) return slot;
        int numDirect = (slot >>> 1) - 1;
        // Example: slot 6 gives numDirect 2 and base 8, plus two reverse bits from posDecoders at
        // offset 2, so distances 8 to 11.
        int dist = (2 | (slot & 1)) << numDirect;
        if (slot < END_POS_MODEL_INDEX) {
            return dist + rc.reverseBitTree(posDecoders, dist - slot, numDirect);
        }
        // From slot 14 up, the middle bits are read directly and the low four come from the align
        // tree: slot 14 is 128 plus two direct bits times 16 plus four align bits.
        dist += rc.directBits(numDirect - ALIGN_BITS) << ALIGN_BITS;
        return dist + rc.reverseBitTree(align, 0, ALIGN_BITS);
    }

    private static final class LenDecoder {
        final short[] choice = new short[2];
        final short[] low = new short[8 << POS_BITS_MAX];
        final short[] mid = new short[8 << POS_BITS_MAX];
        final short[] high = new short[256];

        void reset() {
            Arrays.fill(choice, (short) 1024);
            Arrays.fill(low, (short) 1024);
            Arrays.fill(mid, (short) 1024);
            Arrays.fill(high, (short) 1024);
        }

        int decode(RangeDecoder rc, int posState) throws IOException {
            // Three ranges: 0 to 7 and 8 to 15 from 3-bit trees chosen by posState, and 16 to 271
            // from one 8-bit tree; decode adds MATCH_MIN_LEN to give 2 to 273.
            if (rc.bit(choice, 0) == 0) return rc.bitTree(low, posState << 3, 3);
            if (rc.bit(choice, 1) == 0) return 8 + rc.bitTree(mid, posState << 3, 3);
            return 16 + rc.bitTree(high, 0, 8);
        }
    }
}
