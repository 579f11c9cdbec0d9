/*
 * Compresses bytes into the bzip2 format as they are written. write groups equal bytes into runs,
 * flushRun stores each run in the block buffer and updates the block CRC, and endBlock seals a
 * full block, folds its CRC into the stream CRC and hands it to compressBlock. compressBlock sorts
 * the block's rotations, turns the last column into move-to-front symbols with coded zero runs,
 * builds two to six Huffman tables, and emits everything through putBits, which shares one bit
 * buffer with the stream trailer. The header is written lazily on first write or finish, and
 * finish must come last: it seals the final block, writes the end marker and combined CRC, and
 * pads to a byte.
 */
package com.branevik.utils.compress.compressors.bzip2;

import com.branevik.utils.compress.compressors.CompressorOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.PriorityQueue;

public class BZip2CompressorOutputStream extends CompressorOutputStream {
    public static final int MIN_BLOCKSIZE = 1;
    public static final int MAX_BLOCKSIZE = 9;

    /**
     * Symbols 0 and 1 code runs of move-to-front zeros, so a nonzero front position k is sent as k
     * + 1.
     */
    private static final int RUNA = 0;
    private static final int RUNB = 1;
    /**
     * Each run of 50 consecutive move-to-front symbols shares one table, chosen by one selector.
     */
    private static final int GROUP_SIZE = 50;
    private static final int MAX_LEN = 17;
    private static final int N_ITERS = 4;

    private final OutputStream out;
    private final int blockSize100k;
    /**
     * The 19-byte margin exceeds the at most five bytes one flushRun adds, so the block array
     * cannot overflow before endBlock runs.
     */
    private final int blockMax;
    private final byte[] block;
    private int nblock = 0;
    private final BZip2CRC crc = new BZip2CRC();
    private int combinedCrc = 0;
    /**
     * A value of -1 means no run is pending; otherwise runLength stays in 1..255.
     */
    private int runChar = -1;
    private int runLength = 0;
    /**
     * Only the low bitCount bits of the buffer are still unwritten, and putBits keeps bitCount
     * below 8 on return.
     */
    private long bitBuffer = 0;
    private int bitCount = 0;
    private boolean headerWritten = false;
    private boolean finished = false;
    private boolean closed = false;

    public BZip2CompressorOutputStream(OutputStream out) throws IOException {
        this(out, MAX_BLOCKSIZE);
    }

    public BZip2CompressorOutputStream(OutputStream out, int blockSize) throws IOException {
        if (blockSize < MIN_BLOCKSIZE || blockSize > MAX_BLOCKSIZE) {
            throw new IllegalArgumentException("bzip2 block size must be 1..9");
        }
        this.out = out;
        this.blockSize100k = blockSize;
        this.blockMax = blockSize * 100000 - 19;
        this.block = new byte[blockSize * 100000];
    }

    private void header() throws IOException {
        if (headerWritten) {
            return;
        }
        headerWritten = true;
        // The last header byte is the block size as an ASCII digit, so size 9 gives '9'.
        out.write(new byte[]{'B', 'Z', 'h', (byte) ('0' + blockSize100k)});
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Once finish has run, every further write fails instead of adding data after the trailer.
        if (finished) {
            throw new IOException("bzip2 stream already finished");
        }
        header();
        for (int x = 0; x < len; x++) {
            int c = b[off + x] & 0xff;
            // For input "aaab", the three a's stay pending until b arrives, and b then waits for a
            // different byte or finish. A 256th equal byte fails the length test, so it closes the
            // 255-byte run and starts a new one.
            if (c == runChar && runLength < 255) {
                runLength++;
            } else {
                if (runChar >= 0) {
                    flushRun();
                }
                runChar = c;
                runLength = 1;
            }
        }
    }

    /**
     * Emits one bzip2 run token into the current block, then closes the block
     * when it is full.  Runs of 4..255 bytes are represented as four literal
     * bytes followed by an extra byte set to runLength minus four.
     */
    private void flushRun() throws IOException {
        crc.update(runChar, runLength);
        if (runLength < 4) {
            for (int x = 0; x < runLength; x++) {
                block[nblock++] = (byte) runChar;
            }
        } else {
            for (int x = 0; x < 4; x++) {
                block[nblock++] = (byte) runChar;
            }
            // A run of 10 equal bytes is stored as four copies followed by the value 6, five bytes
            // in all.
            block[nblock++] = (byte) (runLength - 4);
        }
        runChar = -1;
        runLength = 0;
        if (nblock >= blockMax) {
            endBlock();
        }
    }

    /**
     * Writes one compressed bzip2 block and folds its uncompressed CRC into the
     * running stream CRC.  The running CRC is rotated left by one bit before
     * the block CRC is XORed in.
     */
    private void endBlock() throws IOException {
        // Skipping empty blocks means finish on empty input writes only the header, the end marker
        // and a combined CRC of 0.
        if (nblock == 0) {
            return;
        }
        int blockCrc = crc.value();
        combinedCrc = ((combinedCrc << 1) | (combinedCrc >>> 31)) ^ blockCrc;
        compressBlock(blockCrc);
        // The count and CRC are cleared only after compressBlock has read them, so the next block
        // starts fresh.
        nblock = 0;
        crc.reset();
    }

    private void putBits(int n, int v) throws IOException {
        // The mask keeps only the low n bits of v. For example, with 6 bits pending and n = 3,
        // bitCount reaches 9, one byte is written and one bit stays in the buffer.
        bitBuffer = (bitBuffer << n) | ((long) v & ((1L << n) - 1));
        bitCount += n;
        while (bitCount >= 8) {
            bitCount -= 8;
            out.write((int) (bitBuffer >>> bitCount) & 0xff);
        }
    }

    private void putInt(int v) throws IOException {
        // The value is sent most significant half first, in two 16-bit pieces.
        putBits(16, v >>> 16);
        putBits(16, v & 0xffff);
    }

    private void compressBlock(int blockCrc) throws IOException {
        int n = nblock;
        int[] sa = sortRotations(block, n);
        int origPtr = -1;
        boolean[] inUse = new boolean[256];
        for (int i = 0; i < n; i++) {
            inUse[block[i] & 0xff] = true;
        }
        // Used byte values are renumbered densely in byte order, so a block holding only 'a' and
        // 'z' maps them to 0 and 1.
        int[] unseqToSeq = new int[256];
        int nInUse = 0;
        for (int i = 0; i < 256; i++) {
            if (inUse[i]) {
                unseqToSeq[i] = nInUse++;
            }
        }
        // The alphabet holds RUNA, RUNB, the positions 2..nInUse and the end-of-block symbol
        // nInUse + 1.
        int alphaSize = nInUse + 2;
        int eob = nInUse + 1;

        // Each byte adds at most one symbol and zero runs add fewer, so n slots plus one for
        // end-of-block suffice.
        char[] mtfv = new char[n + 1];
        int[] mtfFreq = new int[alphaSize];
        int[] yy = new int[nInUse];
        for (int i = 0; i < nInUse; i++) {
            yy[i] = i;
        }
        int wr = 0;
        int zPend = 0;
        for (int i = 0; i < n; i++) {
            // The byte before each sorted rotation forms the last column of the transform. The
            // rotation starting at 0 wraps to n - 1, and its row is recorded as origPtr for the
            // decoder.
            int j = sa[i] - 1;
            if (j < 0) {
                j += n;
                origPtr = i;
            }
            int ll = unseqToSeq[block[j] & 0xff];
            if (yy[0] == ll) {
                zPend++;
            } else {
                if (zPend > 0) {
                    wr = putZeroRun(mtfv, wr, mtfFreq, zPend);
                    zPend = 0;
                }
                int k;
                // The search always ends, because ll is an in-use symbol and so appears in yy, and
                // k is at least 1 here.
                for (k = 1; yy[k] != ll; k++) {
                }
                System.arraycopy(yy, 0, yy, 1, k);
                yy[0] = ll;
                mtfv[wr++] = (char) (k + 1);
                mtfFreq[k + 1]++;
            }
        }
        if (zPend > 0) {
            wr = putZeroRun(mtfv, wr, mtfFreq, zPend);
        }
        mtfv[wr++] = (char) eob;
        mtfFreq[eob]++;
        int nMTF = wr;

        // Larger symbol counts get more tables, from 2 below 200 symbols up to 6 from 2400.
        int nGroups = nMTF < 200 ? 2 : nMTF < 600 ? 3 : nMTF < 1200 ? 4 : nMTF < 2400 ? 5 : 6;
        int[][] len = new int[nGroups][alphaSize];
        int nPart = nGroups;
        int remF = nMTF;
        int gs = 0;
        // Initial tables split the alphabet into consecutive ranges of roughly equal total
        // frequency, filled from the last table backwards. Symbols in a range cost 0 and all
        // others 15, so the first pass picks the table whose range covers a group best.
        while (nPart > 0) {
            int tFreq = remF / nPart;
            int ge = gs - 1;
            int aFreq = 0;
            while (aFreq < tFreq && ge < alphaSize - 1) {
                ge++;
                aFreq += mtfFreq[ge];
            }
            // On alternating middle partitions the range gives back its last symbol, which then
            // falls to the next range.
            if (ge > gs && nPart != nGroups && nPart != 1 && (nGroups - nPart) % 2 == 1) {
                aFreq -= mtfFreq[ge];
                ge--;
            }
            for (int v = 0; v < alphaSize; v++) {
                len[nPart - 1][v] = (v >= gs && v <= ge) ? 0 : 15;
            }
            nPart--;
            gs = ge + 1;
            remF -= aFreq;
        }

        // This rounds up, so 120 symbols need 3 selectors.
        int nSelectors = (nMTF + GROUP_SIZE - 1) / GROUP_SIZE;
        byte[] selector = new byte[nSelectors];
        // Each pass gives every group the table that is cheapest under the current lengths, counts
        // symbol use per table, then rebuilds each table's lengths from those counts.
        for (int iter = 0; iter < N_ITERS; iter++) {
            int[][] rfreq = new int[nGroups][alphaSize];
            int sel = 0;
            for (int g = 0; g < nMTF; g += GROUP_SIZE) {
                int ge = Math.min(g + GROUP_SIZE, nMTF);
                int bt = 0;
                int bc = Integer.MAX_VALUE;
                for (int t = 0; t < nGroups; t++) {
                    int cost = 0;
                    int[] lt = len[t];
                    for (int i = g; i < ge; i++) {
                        cost += lt[mtfv[i]];
                    }
                    // A strict comparison makes ties keep the lower-numbered table.
                    if (cost < bc) {
                        bc = cost;
                        bt = t;
                    }
                }
                selector[sel++] = (byte) bt;
                for (int i = g; i < ge; i++) {
                    rfreq[bt][mtfv[i]]++;
                }
            }
            for (int t = 0; t < nGroups; t++) {
                makeCodeLengths(len[t], rfreq[t], alphaSize);
            }
        }

        // Codes are canonical, assigned by increasing length and then by symbol. For lengths a =
        // 1, b = 2, c = 2 this gives a = 0, then vec shifts to 2, so b = 10 and c = 11.
        int[][] code = new int[nGroups][alphaSize];
        for (int t = 0; t < nGroups; t++) {
            int minLen = 32;
            int maxLen = 0;
            for (int i = 0; i < alphaSize; i++) {
                minLen = Math.min(minLen, len[t][i]);
                maxLen = Math.max(maxLen, len[t][i]);
            }
            int vec = 0;
            for (int l = minLen; l <= maxLen; l++) {
                for (int i = 0; i < alphaSize; i++) {
                    if (len[t][i] == l) {
                        code[t][i] = vec++;
                    }
                }
                vec <<= 1;
            }
        }

        // A fixed 48-bit marker opens each compressed block, followed by its CRC.
        putBits(24, 0x314159);
        putBits(24, 0x265359);
        putInt(blockCrc);
        putBits(1, 0);
        putBits(24, origPtr);

        // Used bytes are sent as a two-level bitmap: 16 bits mark which 16-byte ranges occur, then
        // 16 bits follow for each marked range.
        boolean[] inUse16 = new boolean[16];
        for (int i = 0; i < 16; i++) {
            for (int j2 = 0; j2 < 16; j2++) {
                if (inUse[i * 16 + j2]) {
                    inUse16[i] = true;
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            putBits(1, inUse16[i] ? 1 : 0);
        }
        for (int i = 0; i < 16; i++) {
            if (inUse16[i]) {
                for (int j2 = 0; j2 < 16; j2++) {
                    putBits(1, inUse[i * 16 + j2] ? 1 : 0);
                }
            }
        }

        putBits(3, nGroups);
        putBits(15, nSelectors);

        int[] pos = new int[nGroups];
        for (int i = 0; i < nGroups; i++) {
            pos[i] = i;
        }
        // Selectors are move-to-front coded and sent in unary, so position j becomes j one-bits
        // and a zero.
        for (int i = 0; i < nSelectors; i++) {
            int v = selector[i];
            int j;
            for (j = 0; pos[j] != v; j++) {
            }
            System.arraycopy(pos, 0, pos, 1, j);
            pos[0] = v;
            for (int k = 0; k < j; k++) {
                putBits(1, 1);
            }
            putBits(1, 0);
        }

        // Lengths are delta coded: a 5-bit start, then per symbol the pair 10 to add one and 11 to
        // subtract one, and a single 0 to stop.
        for (int t = 0; t < nGroups; t++) {
            int curr = len[t][0];
            putBits(5, curr);
            for (int i = 0; i < alphaSize; i++) {
                while (curr < len[t][i]) {
                    putBits(2, 2);
                    curr++;
                }
                while (curr > len[t][i]) {
                    putBits(2, 3);
                    curr--;
                }
                putBits(1, 0);
            }
        }

        int sel = 0;
        for (int g = 0; g < nMTF; g += GROUP_SIZE) {
            int t = selector[sel++];
            int ge = Math.min(g + GROUP_SIZE, nMTF);
            for (int i = g; i < ge; i++) {
                putBits(len[t][mtfv[i]], code[t][mtfv[i]]);
            }
        }
    }

    /**
     * Runs are written in bijective base 2, least significant digit first, with RUNA worth 1 and
     * RUNB worth 2. For zPend = 5 it emits RUNA and then RUNB, giving 1 + 2 * 2 = 5.
     */
    private static int putZeroRun(char[] mtfv, int wr, int[] freq, int zPend) {
        zPend--;
        while (true) {
            if ((zPend & 1) != 0) {
                mtfv[wr++] = (char) RUNB;
                freq[RUNB]++;
            } else {
                mtfv[wr++] = (char) RUNA;
                freq[RUNA]++;
            }
            if (zPend < 2) {
                break;
            }
            zPend = (zPend - 2) / 2;
        }
        return wr;
    }

    /**
     * Computes Huffman code lengths for one bzip2 selector group.  Code lengths
     * are capped at 17 bits, so the symbol weights are halved and the tree is
     * rebuilt whenever a depth exceeds that limit.
     */
    static void makeCodeLengths(int[] len, int[] freq, int alphaSize) {
        long[] weight = new long[alphaSize];
        for (int i = 0; i < alphaSize; i++) {
            // Unused symbols get weight 1 so that every symbol still receives a code length.
            weight[i] = Math.max(1, freq[i]);
        }
        while (true) {
            int[] depth = huffmanDepths(weight, alphaSize);
            boolean tooLong = false;
            for (int i = 0; i < alphaSize; i++) {
                len[i] = depth[i];
                if (depth[i] > MAX_LEN) {
                    tooLong = true;
                }
            }
            if (!tooLong) {
                return;
            }
            for (int i = 0; i < alphaSize; i++) {
                // Adding 1 after halving keeps every weight positive while flattening the spread,
                // which shortens the deepest codes on the next build.
                weight[i] = 1 + weight[i] / 2;
            }
        }
    }

    private static int[] huffmanDepths(long[] weight, int n) {
        // n leaves need at most n - 1 merged nodes, so 2n slots are enough.
        int nodes = 2 * n;
        long[] w = new long[nodes];
        int[] parent = new int[nodes];
        Arrays.fill(parent, -1);
        System.arraycopy(weight, 0, w, 0, n);
        // Ties are broken by index, so the same weights always give the same tree.
        PriorityQueue<Integer> q = new PriorityQueue<>((a, b) -> w[a] != w[b]
                ? Long.compare(w[a], w[b]) : Integer.compare(a, b));
        for (int i = 0; i < n; i++) {
            q.add(i);
        }
        int next = n;
        while (q.size() > 1) {
            int a = q.poll();
            int b = q.poll();
            w[next] = w[a] + w[b];
            parent[a] = next;
            parent[b] = next;
            q.add(next);
            next++;
        }
        int[] depth = new int[n];
        for (int i = 0; i < n; i++) {
            int d = 0;
            for (int p = parent[i]; p >= 0; p = parent[p]) {
                d++;
            }
            // The floor of 1 covers a tree that is a single leaf, which has depth 0.
            depth[i] = Math.max(1, d);
        }
        return depth;
    }

    /**
     * Sorts all cyclic rotations of the block for the Burrows-Wheeler transform.
     * This is a cyclic prefix-doubling sort, so it provides the lexicographic
     * rotation order that bzip2 emits.
     */
    static int[] sortRotations(byte[] block, int n) {
        int[] sa = new int[n];
        int[] rank = new int[n];
        int[] tmp = new int[n];
        int[] sa2 = new int[n];
        // cnt serves both byte values and class numbers, which can reach n.
        int[] cnt = new int[Math.max(256, n) + 1];
        for (int i = 0; i < n; i++) {
            rank[i] = block[i] & 0xff;
            cnt[rank[i]]++;
        }
        for (int i = 1; i < 256; i++) {
            cnt[i] += cnt[i - 1];
        }
        for (int i = n - 1; i >= 0; i--) {
            sa[--cnt[rank[i]]] = i;
        }
        int classes = 1;
        tmp[sa[0]] = 0;
        for (int i = 1; i < n; i++) {
            if (rank[sa[i]] != rank[sa[i - 1]]) {
                classes++;
            }
            tmp[sa[i]] = classes - 1;
        }
        System.arraycopy(tmp, 0, rank, 0, n);
        // Each pass orders rotations by the pair of ranks at i and i + k, wrapping around the
        // block. Shifting the current order back by k sorts by the second key, and the stable
        // counting sort then sorts by the first. A periodic block such as "abab" never reaches n
        // classes, so the loop stops once k reaches n.
        for (int k = 1; k < n && classes < n; k <<= 1) {
            for (int i = 0; i < n; i++) {
                int p = sa[i] - k;
                sa2[i] = p < 0 ? p + n : p;
            }
            Arrays.fill(cnt, 0, classes + 1, 0);
            for (int i = 0; i < n; i++) {
                cnt[rank[sa2[i]]]++;
            }
            for (int i = 1; i < classes; i++) {
                cnt[i] += cnt[i - 1];
            }
            for (int i = n - 1; i >= 0; i--) {
                sa[--cnt[rank[sa2[i]]]] = sa2[i];
            }
            tmp[sa[0]] = 0;
            classes = 1;
            for (int i = 1; i < n; i++) {
                int a = sa[i];
                int b = sa[i - 1];
                int a2 = a + k >= n ? a + k - n : a + k;
                int b2 = b + k >= n ? b + k - n : b + k;
                if (rank[a] != rank[b] || rank[a2] != rank[b2]) {
                    classes++;
                }
                tmp[a] = classes - 1;
            }
            System.arraycopy(tmp, 0, rank, 0, n);
        }
        return sa;
    }

    @Override
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        header();
        // A pending run is flushed first so it lands in the final block.
        if (runChar >= 0) {
            flushRun();
        }
        endBlock();
        finished = true;
        // A fixed 48-bit end marker is followed by the combined CRC of all blocks.
        putBits(24, 0x177245);
        putBits(24, 0x385090);
        putInt(combinedCrc);
        // With 3 bits pending, 5 zero bits complete the last byte.
        if (bitCount > 0) {
            putBits(8 - bitCount, 0);
        }
    }

    @Override
    public void flush() throws IOException {
        // Only the underlying stream is flushed; the pending run, block bytes and partial byte
        // stay buffered until a block ends or finish runs.
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The finally block marks the stream closed and closes the underlying stream even when
        // finish throws, so a repeated close does nothing.
        try {
            finish();
        } finally {
            closed = true;
            out.close();
        }
    }
}
