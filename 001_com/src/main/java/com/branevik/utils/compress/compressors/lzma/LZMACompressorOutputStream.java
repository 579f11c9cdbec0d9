/*
 * Compresses into the .lzma format, or into headerless raw LZMA. The constructor builds an
 * LzmaEncoder from a preset and, in header mode, writes the 13-byte header at once. write hands
 * bytes to the encoder and from time to time encodes them into the RangeEncoder's buffer, which
 * drain copies to the underlying stream. finish encodes the rest, adds the end marker in header
 * mode and flushes the range coder; after that write fails, and close always calls finish before
 * closing the output.
 */
package com.branevik.utils.compress.compressors.lzma;

import com.branevik.utils.compress.compressors.CompressorOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class LZMACompressorOutputStream extends CompressorOutputStream {
    private final OutputStream out;
    private final LzmaEncoder enc;
    private final RangeEncoder rc = new RangeEncoder();
    private boolean finished = false;
    private boolean closed = false;
    /**
     * True only in header mode: the header states an unknown size, so the end marker is what tells
     * a decoder where the data stops.
     */
    private final boolean endMarker;

    public LZMACompressorOutputStream(OutputStream out) throws IOException {
        this(out, 6);
    }

    public LZMACompressorOutputStream(OutputStream out, int preset) throws IOException {
        this(out, preset, -1, true);
    }

    private LZMACompressorOutputStream(OutputStream out, int preset, long knownSize, boolean header) throws IOException {
        this.out = out;
        // knownSize is -1 in header mode and the caller's value in raw mode.
        this.enc = LzmaPreset.encoder(preset, knownSize);
        this.endMarker = header; // raw streams have no end marker
        if (!header) return;
        // header; the size field is the unknown marker, the end marker carries it
        byte[] h = new byte[13];
        h[0] = (byte) enc.propsByte();
        int d = enc.dictSize;
        // Dictionary size goes into bytes 1 to 4, little-endian, matching what the input stream
        // reads back.
        for (int x = 0; x < 4; x++) h[1 + x] = (byte) (d >>> (8 * x));
        for (int x = 5; x < 13; x++) h[x] = -1;
        out.write(h);
    }

    /** raw mode: no header is written; the caller takes the 5 properties
     * from {@link #getRawProperties()} */
    public static LZMACompressorOutputStream raw(OutputStream out, int preset, long knownSize)
            throws IOException {
        return new LZMACompressorOutputStream(out, preset, knownSize, false);
    }

    /** the props a decoder needs to decode what this wrote */
    public byte[] getRawProperties() {
        int d = enc.dictSize;
        // The same five bytes as header bytes 0 to 4, in the layout LZMACompressorInputStream.raw
        // takes.
        return new byte[] {(byte) enc.propsByte(), (byte) d, (byte) (d >>> 8),
                (byte) (d >>> 16), (byte) (d >>> 24)};
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) throw new IOException(".lzma stream already finished");
        while (len > 0) {
            int n = enc.fill(b, off, len);
            off += n;
            len -= n;
            // encode in chunks so the output buffer drains as we go
            if (n == 0 || enc.available() > (1 << 20)) {
                enc.encode(rc, false, Integer.MAX_VALUE, Long.MAX_VALUE);
                drain();
            }
        }
    }

    private void drain() throws IOException {
        out.write(rc.out, 0, rc.outPos);
        // Resetting outPos lets the range encoder refill its buffer from the start.
        rc.outPos = 0;
    }

    /** Terminates the stream without closing the underlying output. */
    @Override
    public void finish() throws IOException {
        if (finished) return;
        finished = true;
        // Order matters: remaining input, then the end marker, then the range coder's last bytes,
        // then drain; draining before rc.flush would leave those last bytes unwritten.
        enc.encode(rc, true, Integer.MAX_VALUE, Long.MAX_VALUE);
        if (endMarker) enc.encodeEndMarker(rc);
        rc.flush();
        drain();
    }

    @Override
    public void flush() throws IOException {
        // only the underlying stream is flushed; the range coder is flushed by finish()
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        try {
            // finished is set before encoding starts, so a failing finish is not retried, and the
            // finally block still closes out.
            finish();
        } finally {
            closed = true;
            out.close();
        }
    }
}
