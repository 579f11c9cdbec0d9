/*
 * Encodes LZMA2 data for .xz blocks and 7z folders. Input goes to an LzmaEncoder; each LZMA chunk
 * is cut at 2 MiB unpacked (or the dictionary size, if smaller, so its bytes stay in the window) or
 * just under 64 KiB packed, and gets a fresh range coder. A chunk that did not get smaller is
 * written stored instead, and the next LZMA chunk resets the state. The first chunk resets the
 * dictionary and the first LZMA chunk carries the properties. flush ends the current chunk;
 * finish also writes the end byte, without closing the output.
 */
package com.branevik.utils.compress.compressors.lzma;

import java.io.IOException;
import java.io.OutputStream;

public class LZMA2OutputStream extends OutputStream {
    private static final int MAX_PACKED = (1 << 16) - 256;
    private final OutputStream out;
    private final LzmaEncoder enc;
    private final RangeEncoder rc = new RangeEncoder();
    private final int maxUnpacked;
    private int chunkUnpacked = 0;
    private boolean needDictReset = true;
    private boolean needProps = true;
    private boolean needStateReset = false;
    private boolean finished = false;

    public LZMA2OutputStream(OutputStream out, int preset) {
        this(out, preset, -1);
    }

    public LZMA2OutputStream(OutputStream out, int preset, long knownSize) {
        this.out = out;
        this.enc = LzmaPreset.encoder(preset, knownSize);
        this.maxUnpacked = Math.min(1 << 21, enc.dictSize);
    }

    /** The LZMA2 properties byte: the smallest dictionary size code that covers the encoder's dictionary. */
    public int getPropsByte() {
        int p = 0;
        while (p < 40 && ((2 | (p & 1)) << (p / 2 + 11)) < enc.dictSize) p++;
        return p;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) throw new IOException("LZMA2 stream already finished");
        while (len > 0) {
            int n = enc.fill(b, off, len);
            off += n;
            len -= n;
            encode(false);
        }
    }

    /** Encodes what the encoder holds, writing every chunk that reaches a limit. */
    private void encode(boolean all) throws IOException {
        while (true) {
            int before = enc.pos;
            int stopAt = enc.pos + (maxUnpacked - chunkUnpacked);
            enc.encode(rc, all, stopAt, MAX_PACKED);
            chunkUnpacked += enc.pos - before;
            if (enc.pos <= stopAt - LzmaEncoder.MATCH_LEN_MAX - 1 && rc.pendingSize() < MAX_PACKED) return;
            writeChunk();
        }
    }

    private void writeChunk() throws IOException {
        if (chunkUnpacked == 0) return;
        rc.flush();
        int u = chunkUnpacked - 1;
        if (rc.outPos < chunkUnpacked) {
            int control = 0x80 | (u >>> 16) | (needDictReset ? 0x60 : needProps ? 0x40 : needStateReset ? 0x20 : 0);
            out.write(control);
            out.write(u >>> 8);
            out.write(u);
            out.write((rc.outPos - 1) >>> 8);
            out.write(rc.outPos - 1);
            if (needDictReset || needProps) out.write(enc.propsByte());
            out.write(rc.out, 0, rc.outPos);
            needProps = false;
            needStateReset = false;
        } else {
            // stored chunks of at most 64 KiB, taken back out of the encoder's window
            byte[] buf = new byte[1 << 16];
            int at = enc.pos - chunkUnpacked;
            for (int left = chunkUnpacked; left > 0; ) {
                int n = Math.min(left, buf.length);
                enc.copyOut(at, buf, 0, n);
                out.write(needDictReset ? 1 : 2);
                out.write((n - 1) >>> 8);
                out.write(n - 1);
                out.write(buf, 0, n);
                needDictReset = false;
                at += n;
                left -= n;
            }
            enc.resetState();
            needStateReset = true;
        }
        needDictReset = false;
        chunkUnpacked = 0;
        rc.reset();
    }

    @Override
    public void flush() throws IOException {
        if (!finished) {
            encode(true);
            writeChunk();
        }
        out.flush();
    }

    public void finish() throws IOException {
        if (finished) return;
        encode(true);
        writeChunk();
        out.write(0);
        finished = true;
    }
}
