/*
 * Decodes LZMA2 data, the chunked form of LZMA used inside .xz blocks and 7z folders. Each chunk
 * starts with a control byte: 0 ends the data, 1 and 2 carry up to 64 KiB stored (1 also resets
 * the dictionary), and 0x80 and up carry an LZMA chunk whose bits 5 and 6 say whether the state,
 * the properties and the dictionary are reset. A chunk's packed bytes are read whole before it is
 * decoded, so the stream never reads past the end marker and the caller's framing follows at once.
 * The window may be taken over from an earlier stream of the same data (the next .xz block).
 */
package com.branevik.utils.compress.compressors.lzma;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LZMA2InputStream extends InputStream {
    private final InputStream in;
    private final LzmaDecoder lzma;
    private final RangeDecoder rc = new RangeDecoder();
    private final byte[] chunk = new byte[1 << 16];
    private boolean needDictReset = true;
    private boolean needProps = true;
    /** true while the current chunk is stored, not LZMA */
    private boolean stored = false;
    private int storedPos = 0;
    /** unpacked bytes still to come from the current chunk */
    private int remaining = 0;
    private boolean end = false;

    public LZMA2InputStream(InputStream in, int dictSize, int memoryLimitInKb) throws IOException {
        this(in, dictSize, memoryLimitInKb, null);
    }

    public LZMA2InputStream(InputStream in, int dictSize, int memoryLimitInKb, LZMA2InputStream previous)
            throws IOException {
        // LZMA2 allows at most lc + lp = 4.
        LzmaMemory.check(dictSize, 4, memoryLimitInKb);
        this.in = in;
        if (previous != null) {
            this.lzma = previous.lzma;
            lzma.reuse(dictSize);
        } else {
            this.lzma = new LzmaDecoder(dictSize);
        }
    }

    /** Dictionary size from the LZMA2 properties byte: 2^(p/2 + 12), or 3 * 2^(p/2 + 11) for odd p. */
    public static int dictSizeFromProps(int props) throws IOException {
        if (props > 40) throw new IOException("corrupt LZMA2 dictionary size byte " + props);
        if (props == 40) return Integer.MAX_VALUE;
        return (2 | (props & 1)) << (props / 2 + 11);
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
            if (lzma.pending() > 0) {
                done += lzma.flushTo(b, off + done, len - done);
                continue;
            }
            if (end) break;
            if (remaining == 0) {
                nextChunk();
                continue;
            }
            if (stored) {
                lzma.wrapIfDone();
                int n = Math.min(remaining, lzma.room());
                lzma.putUncompressed(chunk, storedPos, n);
                storedPos += n;
                remaining -= n;
            } else {
                remaining -= lzma.decode(rc, remaining, false);
                if (remaining == 0 && (lzma.hasPendingMatch() || !rc.isFinishedOK() || !rc.usedAll())) {
                    throw new IOException("corrupt LZMA2 data: chunk does not end where its size says");
                }
            }
        }
        return done == 0 && end ? -1 : done;
    }

    private void nextChunk() throws IOException {
        int control = in.read();
        if (control < 0) throw new EOFException("truncated LZMA2 data");
        if (control == 0) {
            end = true;
            return;
        }
        if (control == 1 || control >= 0xE0) {
            needDictReset = false;
            lzma.resetDict();
        } else if (needDictReset) {
            throw new IOException("corrupt LZMA2 data: the first chunk must reset the dictionary");
        }
        if (control < 0x80) {
            if (control > 2) throw new IOException("corrupt LZMA2 control byte 0x" + Integer.toHexString(control));
            stored = true;
            storedPos = 0;
            remaining = u16() + 1;
            readChunk(remaining);
            return;
        }
        stored = false;
        remaining = ((control & 0x1F) << 16) + u16() + 1;
        int packed = u16() + 1;
        if (control >= 0xC0) {
            int props = in.read();
            if (props < 0) throw new EOFException("truncated LZMA2 data");
            int[] p = LzmaDecoder.decodeProps(props);
            if (p[0] + p[1] > 4) throw new IOException("corrupt LZMA2 data: lc + lp above 4");
            lzma.setProps(p[0], p[1], p[2]);
            needProps = false;
        } else if (needProps) {
            throw new IOException("corrupt LZMA2 data: no properties before the first LZMA chunk");
        } else if (control >= 0xA0) {
            lzma.resetState();
        }
        readChunk(packed);
        rc.init(chunk, 0, packed);
    }

    private int u16() throws IOException {
        int a = in.read();
        int b = in.read();
        if ((a | b) < 0) throw new EOFException("truncated LZMA2 data");
        return (a << 8) | b;
    }

    private void readChunk(int n) throws IOException {
        if (in.readNBytes(chunk, 0, n) < n) throw new EOFException("truncated LZMA2 data");
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
