/*
 * Decodes a filtered byte stream as it is read, either by undoing a delta filter or by running a
 * BranchFilter in decoding mode. Delta mode transforms each read directly in the caller's array
 * using a 256-byte history ring. Branch mode reads into buf, converts in place, and hands out only
 * converted bytes, carrying any unconverted tail to the next read, with done ≤ converted ≤ filled.
 */
package com.branevik.utils.compress.compressors.xz;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streaming wrapper that decodes bytes read from the underlying stream with
 * either a {@link BranchFilter} or a delta filter. Branch-filtered data is
 * buffered so that bytes the filter could not yet convert are kept for the
 * next read() call.
 */
public final class FilterInputStream2 extends InputStream {
    private final InputStream in;
    private final BranchFilter branch;
    private final int delta;
    /**
     * Ring of the last 256 output bytes, indexed modulo 256; before any output it holds zeros.
     */
    private final byte[] history = new byte[256];
    private int historyPos = 0;

    private final byte[] buf = new byte[8 * 1024];
    private int done = 0; // start of not-yet-emitted converted bytes
    private int filled = 0; // number of valid bytes in buf
    private int converted = 0; // number of bytes already converted in place
    private boolean eof = false;

    private FilterInputStream2(final InputStream in, final BranchFilter branch, final int delta) {
        this.in = in;
        this.branch = branch;
        this.delta = delta;
    }

    public static InputStream branch(final InputStream in, final BranchFilter f) {
        return new FilterInputStream2(in, f, 0);
    }

    public static InputStream delta(final InputStream in, final int distance) {
        return new FilterInputStream2(in, null, distance);
    }

    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        final int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        if (delta > 0) {
            final int n = in.read(b, off, len);
            for (int x = off; x < off + Math.max(n, 0); x++) {
                // Adds the output byte from delta positions back, so with delta 2 output byte 5 is
                // input byte 5 plus output byte 3.
                b[x] += history[historyPos - delta & 0xFF];
                history[historyPos & 0xFF] = b[x];
                historyPos++;
            }
            return n;
        }

        while (done == converted) {
            // No output available yet.
            if (done > 0) {
                // Moves unemitted bytes to the front to make room, shifting converted and filled
                // by the same amount.
                System.arraycopy(buf, done, buf, 0, filled - done);
                filled -= done;
                converted -= done;
                done = 0;
            }
            if (!eof) {
                final int n = in.read(buf, filled, buf.length - filled);
                if (n < 0) {
                    eof = true;
                } else {
                    filled += n;
                }
                // The filter may leave a tail it cannot finish yet; that tail stays past converted
                // and is retried once more bytes arrive.
                converted += branch.code(buf, converted, filled - converted, /* encoding= */ false);
            } else {
                if (filled == 0) {
                    return -1;
                }
                // flush trailing bytes as-is
                converted = filled;
                break;
            }
        }

        final int n = Math.min(len, converted - done);
        System.arraycopy(buf, done, b, off, n);
        done += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
