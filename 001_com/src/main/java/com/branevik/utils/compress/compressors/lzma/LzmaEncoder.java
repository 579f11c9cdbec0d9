package com.branevik.utils.compress.compressors.lzma;

import java.util.Arrays;

/**
 * Hash-chain match finder plus a greedy/lazy LZMA encoder.
 */
final class LzmaEncoder {
    static final int MATCH_LEN_MAX = 273;

    /** Number of repeated-match distances tracked. */
    private static final int NUM_REPS = 4;

    final int lc, lp, pb;
    final int dictSize;
    private final int niceLen;
    private final int depth;

    // Probabilities.
    private final short[] literal;
    private final short[] isMatch = new short[12 << 4];
    private final short[] isRep = new short[12];
    private final short[] isRepG0 = new short[12];
    private final short[] isRepG1 = new short[12];
    private final short[] isRepG2 = new short[12];
    private final short[] isRep0Long = new short[12 << 4];
    private final short[] posSlot
            = new short[4 * (1 << 6)];
    private final short[] posEncoders
            = new short[115];
    private final short[] align = new short[1 << 4];
    private final LenEncoder len = new LenEncoder();
    private final LenEncoder repLen = new LenEncoder();

    // Packing state.
    private int state;
    private final int[] reps = new int[NUM_REPS];

    // Sliding window.
    private final byte[] buf;
    private int bufStart = 0;
    private int writeEnd = 0;
    /** Absolute position of the next byte to encode. */
    int pos = 0;
    /** Bytes skipped off the left edge, so positions stay absolute. */
    private long posOffset = 0;

    // Match finder: heads and chain links store position + 1, so 0 means empty.
    private static final int HASH2 = 1 << 10;
    private static final int HASH3 = 1 << 16;
    private final int hash4Bits;
    private final int[] head2 = new int[HASH2];
    private final int[] head3 = new int[HASH3];
    private final int[] head4;
    private final int[] chain;
    private final int cyclic;
    /** Positions inserted into the hash heads so far. */
    private int inserted = 0;

    // Per-position match scratch.
    private final int[] mLen = new int[MATCH_LEN_MAX + 2];
    private final int[] mDist = new int[MATCH_LEN_MAX + 2];
    private int mCount;
    private final int[] nLen = new int[MATCH_LEN_MAX + 2];
    private final int[] nDist = new int[MATCH_LEN_MAX + 2];
    private int nCount;
    private boolean haveNext = false;

    LzmaEncoder(int lc, int lp, int pb, int dictSize, int niceLen, int depth) {
        this(lc, lp, pb, dictSize, niceLen, depth, 4 * 1024 * 1024);
    }

    LzmaEncoder(int lc, int lp, int pb, int dictSize, int niceLen, int depth, int peekSize) {
        this.lc = lc;
        this.lp = lp;
        this.pb = pb;
        this.dictSize = Math.max(dictSize, 4096);
        this.niceLen = Math.max(8, Math.min(niceLen, MATCH_LEN_MAX));
        this.depth = Math.max(1, depth);

        literal = new short[0x300 << (lc + lp)];
        buf = new byte[this.dictSize + Math.max(peekSize, 610)];
        cyclic = this.dictSize + 1;
        chain = new int[cyclic];
        // Hash size ~ dictSize, within [16, 24] bits.
        int h = 32 - Integer.numberOfLeadingZeros(this.dictSize - 1);
        hash4Bits = Math.max(16, Math.min(h - 1, 24));
        head4 = new int[1 << hash4Bits];

        resetState();
    }

    int propsByte() {
        return (pb * 5 + lp) * 9 + lc;
    }

    void resetState() {
        Arrays.fill(literal, (short) 1024);
        for (short[] p : new short[][] {isMatch, isRep, isRepG0, isRepG1, isRepG2,
                isRep0Long, posSlot, posEncoders, align}) {
            Arrays.fill(p, (short) 1024);
        }
        len.reset();
        repLen.reset();
        state = 0;
        Arrays.fill(reps, 0);
    }

    /** Bytes accepted but not yet encoded. */
    int available() {
        return writeEnd - pos;
    }

    /**
     * Adds input to the window, sliding it first when full; returns the
     * number of bytes accepted.
     */
    int fill(byte[] b, int off, int n) {
        if (writeEnd - bufStart == buf.length) {
            slide();
        }
        int room = buf.length - (writeEnd - bufStart);
        int take = Math.min(room, n);
        System.arraycopy(b, off, buf, writeEnd - bufStart, take);
        writeEnd += take;
        return take;
    }

    /**
     * Drops window bytes that can no longer take part in any match, and
     * rebases the positions.
     */
    private void slide() {
        int keepFrom = Math.max(bufStart, Math.min(pos, inserted) - dictSize);
        int shift = keepFrom - bufStart;
        if (shift <= 0) {
            return;
        }
        System.arraycopy(buf, shift, buf, 0, writeEnd - keepFrom);
        bufStart = keepFrom;
        if (writeEnd > 0x40000000) {
            normalize();
        }
    }

    /** Rebase all absolute positions below bufStart so they cannot overflow. */
    private void normalize() {
        int delta = (bufStart / cyclic) * cyclic; // keep chain[] phase intact
        if (delta <= 0) {
            return;
        }
        for (int[] t : new int[][] {head2, head3, head4, chain}) {
            for (int x = 0; x < t.length; x++) {
                t[x] = t[x] > delta ? t[x] - delta : 0;
            }
        }
        bufStart -= delta;
        writeEnd -= delta;
        pos -= delta;
        inserted -= delta;
        posOffset += delta;
    }

    private int at(int p) {
        return buf[p - bufStart] & 0xFF;
    }

    private int hash4(int p) {
        int i = p - bufStart;
        int v = (buf[i] & 0xFF)
                | ((buf[i + 1] & 0xFF) << 8)
                | ((buf[i + 2] & 0xFF) << 16)
                | ((buf[i + 3] & 0xFF) << 24);
        return (v * -1640531535) >>> (32 - hash4Bits);
    }

    private int hash3(int p) {
        int i = p - bufStart;
        int v = (buf[i] & 0xFF)
                | ((buf[i + 1] & 0xFF) << 8)
                | ((buf[i + 2] & 0xFF) << 16);
        return (v * -1640531535) >>> 16;
    }

    private int hash2(int p) {
        int i = p - bufStart;
        int v = (buf[i] & 0xFF) | ((buf[i + 1] & 0xFF) << 8);
        return (v * -1640531535) >>> 22;
    }

    /** Length of the common prefix at @p candPos and @p curPos, capped. */
    private int matchLen(int candPos, int curPos, int limit) {
        int ia = candPos - bufStart;
        int ib = curPos - bufStart;
        int l = 0;
        while (l < limit && buf[ia + l] == buf[ib + l]) {
            l++;
        }
        return l;
    }

    /** Registers the position in the hash heads; needs >= 4 readable bytes. */
    private void insert(int p) {
        if (writeEnd - p >= 4) {
            int h4 = hash4(p);
            head2[hash2(p)] = p + 1; // stored +1 so 0 means empty
            head3[hash3(p)] = p + 1;
            chain[p % cyclic] = head4[h4];
            head4[h4] = p + 1;
        }
        inserted = p + 1;
    }

    /**
     * Collects matches at @p p of strictly increasing length into @p lens and
     * @p dists, and inserts @p p into the hash.
     *
     * @return entries written (0 if none)
     */
    private int findMatches(int p, int[] lens, int[] dists) {
        int count = 0;
        int avail = Math.min(writeEnd - p, MATCH_LEN_MAX);
        if (avail < 4) {
            insert(p);
            return 0;
        }
        int limit = Math.min(avail, niceLen);
        int best = 1; // last length already recorded into the outputs

        int c2 = head2[hash2(p)] - 1;
        int c3 = head3[hash3(p)] - 1;
        int h4 = hash4(p);
        int cand = head4[h4] - 1;
        int lowest = Math.max(bufStart, p - dictSize);

        // Short 2-byte match.
        if (c2 >= lowest && c2 < p && at(c2) == at(p) && at(c2 + 1) == at(p + 1)) {
            int l = matchLen(c2, p, limit);
            if (l > best) {
                best = l;
                lens[count] = l;
                dists[count++] = p - c2 - 1;
            }
        }
        // Short 3-byte match.
        if (c3 >= lowest && c3 < p && c3 != c2 && at(c3) == at(p)) {
            int l = matchLen(c3, p, limit);
            if (l > best) {
                best = l;
                lens[count] = l;
                dists[count++] = p - c3 - 1;
            }
        }

        // Walk the 4-byte hash chain, newest first.
        for (int d = 0; d < depth && cand >= lowest && cand < p && best < limit; d++) {
            if (at(cand + best) == at(p + best) && at(cand) == at(p)) {
                int l = matchLen(cand, p, limit);
                if (l > best) {
                    best = l;
                    lens[count] = l;
                    dists[count++] = p - cand - 1;
                }
            }
            int next = chain[cand % cyclic] - 1;
            // Chain links must move backwards; a self or forward link is stale.
            if (next >= cand) {
                break;
            }
            cand = next;
        }

        // Insert p.
        chain[p % cyclic] = head4[h4];
        head4[h4] = p + 1;
        head2[hash2(p)] = p + 1;
        head3[hash3(p)] = p + 1;
        inserted = p + 1;

        // Extend a match that hit the nice length up to the available length.
        if (count > 0 && best == limit && limit < avail) {
            int src = p - dists[count - 1] - 1;
            lens[count - 1] = best + matchLen(src + best, p + best, avail - best);
        }
        return count;
    }

    /** Inserts positions up to @p p into the hash (for skipped positions). */
    private void skipTo(int p) {
        while (inserted < p) {
            insert(inserted);
        }
    }

    /** A short match is usually not worth its distance. */
    private static boolean changePair(int smallDist, int bigDist) {
        return (bigDist >>> 7) > smallDist;
    }

    /** Length of the match at @p p with repeated distance @p rep, or 0. */
    private int repLength(int p, int rep, int limit) {
        int src = p - rep - 1;
        if (src >= Math.max(bufStart, 0) && src >= 0) {
            if (at(src) == at(p) && limit >= 2 && at(src + 1) == at(p + 1)) {
                return matchLen(src, p, limit);
            }
            return 0;
        }
        return 0;
    }

    /**
     * Encodes as much as the current input allows; with @p finish false it
     * stops once no more than MATCH_LEN_MAX+1 bytes remain (the caller
     * compacts the window and refills).
     *
     * @param stopAt one past the last output byte to produce
     * @param maxPacked stop once this many compressed bytes are pending
     */
    void encode(RangeEncoder rc, boolean finish, int stopAt, long maxPacked) {
        while (pos < writeEnd) {
            int avail = writeEnd - pos;
            if (!finish && avail <= MATCH_LEN_MAX + 1) {
                return;
            }
            if (pos > stopAt - MATCH_LEN_MAX - 1) {
                return;
            }
            if (rc.pendingSize() >= maxPacked) {
                return;
            }
            int numAvail = Math.min(avail, MATCH_LEN_MAX);

            int count;
            if (haveNext && inserted == pos + 1) {
                count = nCount; // matches already found last iteration
                System.arraycopy(nLen, 0, mLen, 0, count);
                System.arraycopy(nDist, 0, mDist, 0, count);
                haveNext = false;
            } else {
                haveNext = false;
                skipTo(pos);
                count = findMatches(pos, mLen, mDist);
            }
            int longestMatchLen = count > 0 ? mLen[count - 1] : 1;

            if (numAvail < 2) {
                encodeLiteral(rc);
                continue;
            }

            int repBest = 0;
            int repIndex = 0;
            for (int i = 0; i < NUM_REPS; ++i) {
                int l = repLength(pos, reps[i], numAvail);
                if (l > repBest) {
                    repBest = l;
                    repIndex = i;
                }
            }
            if (repBest >= niceLen) {
                encodeRep(rc, repIndex, repBest);
                continue;
            }
            if (longestMatchLen >= niceLen) {
                encodeMatch(rc, mDist[count - 1], longestMatchLen);
                continue;
            }

            // Trim a short match that is outweighed by the previous one.
            int mainMatchLen = 0;
            int mainMatchDist = 0;
            if (longestMatchLen >= 2) {
                mainMatchDist = mDist[count - 1];
                int n = count;
                while (n > 1 && longestMatchLen == mLen[n - 2] + 1) {
                    int d2 = mDist[n - 2];
                    if (!changePair(d2, mainMatchDist)) {
                        break;
                    }
                    --n;
                    --longestMatchLen;
                    mainMatchDist = d2;
                }
                if (longestMatchLen == 2 && mainMatchDist >= 0x80) {
                    longestMatchLen = 1; // a plain literal is cheaper
                }
                mainMatchLen = longestMatchLen;
            }

            if (repBest >= 2 && (repBest + 1 >= mainMatchLen
                    || (repBest + 2 >= mainMatchLen && mainMatchDist >= (1 << 9))
                    || (repBest + 3 >= mainMatchLen && mainMatchDist >= (1 << 15)))) {
                encodeRep(rc, repIndex, repBest);
                continue;
            }

            if (mainMatchLen < 2 || numAvail <= 2) {
                encodeLiteral(rc);
                continue;
            }

            // Lazy match evaluation at pos+1.
            nCount = findMatches(pos + 1, nLen, nDist);
            haveNext = true;
            int newLen = nCount > 0 ? nLen[nCount - 1] : 0;
            boolean skip1;
            if (newLen >= mainMatchLen && nDist[nCount - 1] < mainMatchDist) {
                skip1 = true;
            } else if (newLen == mainMatchLen + 1 && !changePair(mainMatchDist, nDist[nCount - 1])) {
                skip1 = true;
            } else if (newLen > mainMatchLen + 1) {
                skip1 = true;
            } else if (newLen + 1 >= mainMatchLen && mainMatchLen >= 3
                    && changePair(nDist[nCount - 1], mainMatchDist)) {
                skip1 = true;
            } else {
                skip1 = false;
                int limit = Math.min(mainMatchLen - 1, writeEnd - pos - 1);
                for (int i = 0; i < NUM_REPS && !skip1; ++i) {
                    if (repLength(pos + 1, reps[i], limit) >= limit && limit >= 2) {
                        skip1 = true;
                    }
                }
            }
            if (skip1) {
                encodeLiteral(rc);
                continue;
            }

            encodeMatch(rc, mainMatchDist, mainMatchLen);
        }
    }

    private int posState() {
        return (int) ((pos + posOffset) & ((1 << pb) - 1));
    }

    private void encodeLiteral(RangeEncoder rc) {
        int ps = posState();
        rc.bit(isMatch, (state << 4) + ps, 0);

        long abs = pos + posOffset;
        int prev = abs == 0 ? 0 : at(pos - 1);
        int sub = 0x300 * (((int) (abs & ((1 << lp) - 1)) << lc) + (prev >>> (8 - lc)));
        int b = at(pos);
        int symbol = 1;

        if (state < 7) {
            for (int i = 7; i >= 0; --i) {
                int bit = (b >>> i) & 1;
                rc.bit(literal, sub + symbol, bit);
                symbol = (symbol << 1) | bit;
            }
        } else {
            int matchByte = at(pos - reps[0] - 1);
            boolean matched = true;
            for (int i = 7; i >= 0; --i) {
                int bit = (b >>> i) & 1;
                if (matched) {
                    int mb = (matchByte >>> i) & 1;
                    rc.bit(literal, sub + ((1 + mb) << 8) + symbol, bit);
                    matched = mb == bit;
                } else {
                    rc.bit(literal, sub + symbol, bit);
                }
                symbol = (symbol << 1) | bit;
            }
        }
        state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
        // The lazy-match cache for the next position stays valid.
        pos++;
    }

    private void encodeMatch(RangeEncoder rc, int dist, int l) {
        int ps = posState();
        rc.bit(isMatch, (state << 4) + ps, 1);
        rc.bit(isRep, state, 0);
        len.encode(rc, l - 2, ps);
        encodeDistance(rc, dist, l - 2);

        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];
        reps[0] = dist;
        state = state < 7 ? 7 : 10;
        advance(l);
    }

    private void encodeDistance(RangeEncoder rc, int dist, int lenMinus2) {
        int lenState = Math.min(lenMinus2, 3);
        int slot = slot(dist);
        rc.bitTree(posSlot, lenState << 6, 6, slot);
        if (slot >= 4) {
            int footer = (slot >>> 1) - 1;
            int base = (2 | (slot & 1)) << footer;
            int reduced = dist - base;
            if (slot < 14) {
                rc.reverseBitTree(posEncoders, base - slot, footer, reduced);
            } else {
                rc.directBits(reduced >>> 4,
                        footer - 4);
                rc.reverseBitTree(align, 0, 4,
                        reduced & ((1 << 4) - 1));
            }
        }
    }

    /** Distance slot: twice the highest set bit's index plus the bit below it. */
    private static int slot(int dist) {
        if (Integer.compareUnsigned(dist, 4) < 0) {
            return dist;
        }
        int n = 31 - Integer.numberOfLeadingZeros(dist); // msb index
        return (n << 1) | ((dist >>> (n - 1)) & 1);
    }

    private void encodeRep(RangeEncoder rc, int index, int l) {
        int ps = posState();
        rc.bit(isMatch, (state << 4) + ps, 1);
        rc.bit(isRep, state, 1);
        if (index == 0) {
            rc.bit(isRepG0, state, 0);
            rc.bit(isRep0Long, (state << 4) + ps, l == 1 ? 0 : 1);
        } else {
            rc.bit(isRepG0, state, 1);
            if (index == 1) {
                rc.bit(isRepG1, state, 0);
            } else {
                rc.bit(isRepG1, state, 1);
                rc.bit(isRepG2, state, index == 2 ? 0 : 1);
            }
            int d = reps[index];
            System.arraycopy(reps, 0, reps, 1, index);
            reps[0] = d;
        }
        if (l == 1) {
            state = state < 7 ? 9 : 11;
        } else {
            repLen.encode(rc, l - 2, ps);
            state = state < 7 ? 8 : 11;
        }
        advance(l);
    }

    /** Moves past a match; the lazy-match cache is dropped. */
    private void advance(int l) {
        pos += l;
        haveNext = false;
    }

    void encodeEndMarker(RangeEncoder rc) {
        int ps = posState();
        rc.bit(isMatch, (state << 4) + ps, 1);
        rc.bit(isRep, state, 0);
        len.encode(rc, 0, ps);
        encodeDistance(rc, 0xFFFFFFFF, 0);
    }

    /** Copies window bytes starting at absolute position @p start. */
    void copyOut(int start, byte[] dst, int off, int n) {
        System.arraycopy(buf, start - bufStart, dst, off, n);
    }

    /** Length coder: low and mid trees per position state, one shared high tree. */
    private static final class LenEncoder {
        final short[] choice = new short[2];
        final short[] low = new short[16 << 3];
        final short[] mid = new short[16 << 3];
        final short[] high = new short[1 << 8];

        void reset() {
            Arrays.fill(choice, (short) 1024);
            Arrays.fill(low, (short) 1024);
            Arrays.fill(mid, (short) 1024);
            Arrays.fill(high, (short) 1024);
        }

        void encode(RangeEncoder rc, int l, int posState) {
            if (l < 8) {
                rc.bit(choice, 0, 0);
                rc.bitTree(low, posState << 3,
                        3, l);
            } else if (l < 8 + 8) {
                rc.bit(choice, 0, 1);
                rc.bit(choice, 1, 0);
                rc.bitTree(mid, posState << 3,
                        3, l - 8);
            } else {
                rc.bit(choice, 0, 1);
                rc.bit(choice, 1, 1);
                rc.bitTree(high, 0, 8,
                        l - 8 - 8);
            }
        }
    }
}
