/*
 * Decodes a chunked body with a small state machine. advance() reads the framing: it consumes the
 * CRLF after a chunk's data, then the next size line. It either makes a chunk with remaining bytes
 * current or, after a zero size and the trailers, moves to DONE. The read methods only consume
 * bytes inside the current chunk and never read past remaining into framing. The first IOException
 * is stored and rethrown by every later call, and close only marks this stream without touching
 * the underlying one.
 */
package com.branevik.as2core.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Decoding stream for a {@code Transfer-Encoding: chunked} body: exposes the de-chunked data
 * and stops at the end of the last chunk. Trailer sections are read to the blank line, then
 * discarded.
 *
 * <p>Read failures while the body is still incomplete surface as {@link EOFException}.
 */
public final class ChunkedInputStream extends InputStream {

    /** Limit name for the cap on one chunk size line. */
    public static final String LIMIT_LINE = "maxChunkLineBytes";

    /** Limit name for the cap on the trailer section. */
    public static final String LIMIT_TRAILER = "maxChunkTrailerBytes";

    /**
     * SIZE expects a size line. DATA means a chunk is being read, and its terminating CRLF is
     * still due once remaining reaches zero. DONE follows the trailers and is permanent.
     */
    private static final int SIZE = 0, DATA = 1, DONE = 2;

    private final InputStream in;
    private final int maxLineBytes, maxTrailerBytes;
    private final LineInput lines;
    private int state = SIZE;
    /**
     * The number of bytes left in the current chunk. Zero tells advance() that framing must be
     * read before more data.
     */
    private long remaining;
    private boolean closed;
    /**
     * Once set, ensureOpen rethrows this same exception on every later call.
     */
    private IOException failure;

    public ChunkedInputStream(InputStream in, int maxLineBytes) {
        this(in, maxLineBytes, maxLineBytes);
    }

    public ChunkedInputStream(InputStream in, int maxLineBytes, int maxTrailerBytes) {
        if (in == null) throw new IllegalArgumentException("in is null");
        if (maxLineBytes < 3 || maxTrailerBytes < 2)
            throw new IllegalArgumentException("caps too small: " + maxLineBytes + ", " + maxTrailerBytes);
        this.in = in;
        this.maxLineBytes = maxLineBytes;
        this.maxTrailerBytes = maxTrailerBytes;
        this.lines =
                new LineInput(in, maxLineBytes, LIMIT_LINE); // chunk lines and trailer lines share one buffer
    }

    /** Whether the zero-length last chunk and its trailers have been consumed. */
    public boolean isComplete() {
        return state == DONE;
    }

    @Override
    public int read() throws IOException {
        if (!advance()) return -1;
        // advance() returned true, so remaining is positive and this byte belongs to the chunk.
        var b = in.read();
        if (b < 0) throw fail(new EOFException("stream ended inside a chunk with " + remaining + " bytes missing"));
        remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        // A zero-length read returns 0 without calling advance(), so it never consumes framing. It
        // still fails if the stream is closed or has failed.
        if (len == 0) {
            ensureOpen();
            return 0;
        }
        if (!advance()) return -1;
        // Capping at remaining stops the read at the chunk's end. For example, len 8192 with
        // remaining 10 reads at most 10 bytes. The int cast cannot overflow because the minimum is
        // at most len.
        var n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) throw fail(new EOFException("stream ended inside a chunk with " + remaining + " bytes missing"));
        remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException {
        // Zero at a chunk boundary even if the source has bytes, because those bytes are framing
        // rather than body.
        if (closed || failure != null || state != DATA || remaining == 0) return 0;
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public void close() {
        closed = true; // never drains or closes the underlying stream
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("stream closed");
        if (failure != null) throw failure;
    }

    private IOException fail(IOException e) {
        failure = e;
        return e;
    }

    /**
     * Ensure a non-empty chunk is current. Returns false at the end of the body — the
     * terminal state sticks across repeated reads (InputStream style: no post-EOF error).
     */
    private boolean advance() throws IOException {
        ensureOpen();
        try {
            // Loops so that one call can move from a finished chunk through the next size line. On
            // the first call the state is already SIZE and no data break is read.
            while (remaining == 0) {
                if (state == DONE) return false;
                if (state == DATA) {
                    readDataBreak(); // the CRLF terminating the previous chunk's data
                    state = SIZE;
                }
                var size = readSizeLine();
                if (size == 0) {
                    readTrailers();
                    state = DONE;
                    return false;
                }
                remaining = size;
                state = DATA;
            }
            return true;
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** Read one {@code chunk-size [; ext]... CR LF} line and return the decoded size. */
    private long readSizeLine() throws IOException {
        // The cap is reset on every size line because readTrailers switches the shared buffer to
        // the trailer cap.
        lines.reset(maxLineBytes, LIMIT_LINE);
        var len = lines.readLine();
        if (len < 0) throw new EOFException("stream ended before the last chunk");
        long size = 0;
        var i = 0;
        // hexValue is negative for a non-hex byte, which ends the digit run.
        while (i < len && HttpSyntax.hexValue(lines.at(i)) >= 0) {
            // Before shifting by 4, the top five bits must be clear so the result stays below
            // 2^63. "7fffffffffffffff" is accepted; with "8000000000000000" the first 15 digits
            // already equal 2^59, so the 16th digit is rejected. Leading zeros never trip this
            // check.
            if ((size >>> 59) != 0) throw HttpSyntax.malformed("chunk size does not fit in 63 bits");
            size = (size << 4) | HttpSyntax.hexValue(lines.at(i++));
        }
        // An empty line, or one that starts with a non-hex byte, is rejected.
        if (i == 0) throw HttpSyntax.malformed("chunk size line does not start with a hex digit");
        // The size is followed by nothing, OWS or a chunk extension — and extensions are not
        // interpreted, so any tail starting with `;` is skipped through.
        while (i < len && HttpSyntax.isOws(lines.at(i))) i++;
        // Only OWS then ';' may follow the size. "1a ;n=v" gives 26, while "1a x" is rejected.
        if (i < len && lines.at(i) != ';') throw HttpSyntax.malformed("unexpected character after the chunk size");
        return size;
    }

    /** The CRLF terminating chunk data; a lone LF is tolerated, any other byte is a framing error. */
    private void readDataBreak() throws IOException {
        var b = in.read();
        // "\r\n" and a lone "\n" both pass. If "\r" is followed by end of stream, b is -1 and the
        // next check reports EOF. "\r" followed by any other byte is a bare CR.
        if (b == '\r') {
            b = in.read();
            if (b >= 0 && b != '\n') throw HttpSyntax.malformed("chunk data is followed by a bare CR");
        }
        if (b < 0) throw new EOFException("stream ended after chunk data, before its line break");
        // Any other byte here means the sender wrote more data than the chunk size declared.
        if (b != '\n') throw HttpSyntax.malformed("chunk data is longer than its declared size");
    }

    /** Skip the trailer section through its blank line; each field line must have a name and colon. */
    private void readTrailers() throws IOException {
        lines.reset(maxTrailerBytes, LIMIT_TRAILER);
        for (; ; ) {
            var len = lines.readLine();
            if (len < 0) throw new EOFException("stream ended inside the trailer section");
            // The blank line ends the trailer section, and the trailers are discarded.
            if (len == 0) return;
            if (HttpSyntax.isOws(lines.at(0))) continue; // obs-fold: part of the previous trailer
            var colon = -1;
            for (var i = 0; i < len; i++)
                if (lines.at(i) == ':') {
                    colon = i;
                    break;
                }
            // A colon at index 0 means an empty field name, and -1 means no colon, so both are
            // rejected.
            if (colon <= 0) throw HttpSyntax.malformed("trailer line without a field name and colon");
        }
    }
}
