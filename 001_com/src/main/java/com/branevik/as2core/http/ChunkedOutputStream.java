/*
 * Buffers writes into chunks of at most chunkSize bytes. Data collects in buf until it is full,
 * flushed or closed. A write arriving while the buffer is empty sends whole chunkSize slices
 * straight from the caller's array.
 */
package com.branevik.as2core.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Encoding stream for a {@code Transfer-Encoding: chunked} body: every buffer flush becomes
 * one chunk, and {@link #close()} writes the zero-length last chunk. No trailer section is
 * ever sent. The underlying stream is flushed but never closed.
 */
public final class ChunkedOutputStream extends OutputStream {

    private static final byte[] CRLF = {'\r', '\n'};

    /** The zero-length last chunk plus the empty trailer section. */
    private static final byte[] LAST_CHUNK = {'0', '\r', '\n', '\r', '\n'};

    private final OutputStream out;
    private final byte[] buf;
    private int pending;
    /**
     * Counts payload bytes only, never the hex size lines or CRLFs.
     */
    private long count;
    private boolean closed;

    public ChunkedOutputStream(OutputStream out, int chunkSize) {
        if (out == null) throw new IllegalArgumentException("out is null");
        if (chunkSize < 1) throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
        this.out = out;
        this.buf = new byte[chunkSize];
    }

    /** Payload bytes accepted so far. */
    public long count() {
        return count;
    }

    @Override
    public void write(int b) throws IOException {
        ensureOpen();
        // pending is always below buf.length on entry, because a full buffer is emitted at once.
        buf[pending++] = (byte) b;
        count++;
        if (pending == buf.length) emitPending();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        ensureOpen();
        // The whole length is counted before the loop, so if an emit throws partway, count already
        // includes bytes that were never sent.
        count += len;
        while (len > 0) {
            // The bypass needs an empty buffer to keep byte order. Example: chunkSize 4, pending
            // 1, write 10 bytes. Three bytes are copied and a 4-byte chunk is emitted, then 4
            // bytes go out directly, and the last 3 stay buffered.
            if (pending == 0 && len >= buf.length) {
                emit(b, off, buf.length); // a full chunk straight from the caller's array
                off += buf.length;
                len -= buf.length;
                continue;
            }
            var n = Math.min(len, buf.length - pending);
            System.arraycopy(b, off, buf, pending, n);
            pending += n;
            off += n;
            len -= n;
            if (pending == buf.length) emitPending();
        }
    }

    @Override
    public void flush() throws IOException {
        // A flush after close does nothing instead of throwing.
        if (closed) return;
        emitPending();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        // Marked closed before writing, so a second close returns at once even if this one threw.
        closed = true;
        emitPending();
        out.write(LAST_CHUNK);
        out.flush();
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("stream closed");
    }

    /** Emit the buffered bytes as one chunk. Empty chunks are never sent: a zero-length chunk is the last chunk. */
    private void emitPending() throws IOException {
        if (pending > 0) {
            var n = pending;
            pending = 0;
            emit(buf, 0, n);
        }
    }

    private void emit(byte[] b, int off, int len) throws IOException {
        // The size is lowercase hex with no leading zeros; for example, 4096 is written as
        // "1000\r\n".
        out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b, off, len);
        out.write(CRLF);
    }
}
