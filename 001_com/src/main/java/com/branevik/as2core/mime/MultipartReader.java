package com.branevik.as2core.mime;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Streaming splitter for a {@code multipart/*} body. {@link #next} advances part by part; each
 * part exposes its parsed headers via {@link #headers()} and its undecoded body via
 * {@link #body()} - the line break before a delimiter, transport padding and the delimiter
 * itself never enter the body stream. The caller decodes the body according to its own
 * {@code Content-Transfer-Encoding} and may tap the exact wire bytes via the raw sink passed to
 * {@link #next}. Nested multipart bodies are not descended into here; a caller builds another
 * {@code MultipartReader} on a part's body for that.
 *
 * <p>Rules applied: a delimiter must start the body or follow a line break (CRLF or LF); the
 * number of parts is bounded by {@link Limits#maxMultipartParts()}; at most {@link #MAX_PADDING}
 * spaces/tabs of transport padding after a boundary are tolerated; the epilogue after the close
 * delimiter is read to EOF and only validated when {@link #setStrictEpilogue} is on. Delimiters
 * are matched as exact bytes, and a delimiter split across reads of the source is still found.
 *
 * <p>Part bodies are consumed exactly once: starting the next part drains whatever of the
 * previous body the caller left unread (so the raw tap still sees it), and the previous body
 * stream then returns end of stream.
 */
public final class MultipartReader {

    /** Transport-padding characters tolerated after a boundary. */
    public static final int MAX_PADDING = 1000;

    private enum State { START, IN_PART, DONE, FAILED }

    private final InputStream in;
    private final Limits limits;
    /** {@code "--" + boundary} as ASCII. */
    private final byte[] dash;
    /** Bytes needed in the buffer to decide on a delimiter: dash, transport padding and line breaks. */
    private final int lookahead;
    private final byte[] buf;
    private int pos;
    private int lim;
    private boolean eof;
    private boolean atLineStart = true;
    /** the current segment ended at a delimiter. */
    private boolean segmentEnded;
    /** the last delimiter read was the close delimiter. */
    private boolean closeSeen;
    private boolean strictEpilogue;

    private State state = State.START;
    private Throwable failure;
    private int partIndex = -1;
    private MimeHeaders headers;
    private PartStream current;
    private final byte[] scratch = new byte[8192];

    /**
     * @param boundary without the leading {@code --}; printable ASCII, at most
     *                 {@link Limits#maxBoundaryLength()} characters, not ending in a space
     */
    public MultipartReader(InputStream in, String boundary, Limits limits) throws MimeException {
        this.in = Objects.requireNonNull(in, "in");
        Objects.requireNonNull(boundary, "boundary");
        this.limits = Objects.requireNonNull(limits, "limits");
        if (boundary.isEmpty()) throw new MimeException("empty multipart boundary");
        if (boundary.length() > limits.maxBoundaryLength()) {
            throw new MimeException("multipart boundary longer than maxBoundaryLength (" +
                limits.maxBoundaryLength() + ")");
        }
        for (int i = 0; i < boundary.length(); i++) {
            char c = boundary.charAt(i);
            // only printable ASCII is accepted
            if (c < 0x20 || c > 0x7e) {
                throw new MimeException("invalid character in multipart boundary");
            }
        }
        if (boundary.charAt(boundary.length() - 1) == ' ') {
            throw new MimeException("multipart boundary ends with a space");
        }
        this.dash = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        this.lookahead = dash.length + MAX_PADDING + 8;
        this.buf = new byte[Math.max(65536, lookahead * 2)];
    }

    /**
     * Validate the epilogue (bytes after the close delimiter must be CR, LF, space or tab up
     * to EOF) instead of the default of ignoring it.
     */
    public void setStrictEpilogue(boolean strict) { this.strictEpilogue = strict; }

    /**
     * Advance to the next part; returns {@code false} once the close delimiter is reached, and
     * on every later call. Everything left in the previous part's body is drained first -
     * including through {@code rawTap}, which may be {@code null}.
     */
    public boolean next(OutputStream rawTap) throws IOException {
        if (state == State.DONE) return false;
        rethrowIfFailed();
        try {
            if (state == State.START) {
                while (readSegment(scratch, 0, scratch.length) >= 0) { /* discard the preamble */ }
            } else {
                current.drain();
                // the previous body stream must not return any more bytes
                current.detached = true;
            }
            if (closeSeen) {
                consumeEpilogue();
                state = State.DONE;
                headers = null;
                current = null;
                return false;
            }
            int index = partIndex + 1;
            if (index >= limits.maxMultipartParts()) {
                throw new LimitExceededException("maxMultipartParts", limits.maxMultipartParts());
            }
            partIndex = index;
            segmentEnded = false;
            current = new PartStream(rawTap);
            state = State.IN_PART;
            headers = HeaderParser.read(current, limits, true);
            return true;
        } catch (IOException | RuntimeException e) {
            fail(e);
            throw e;
        }
    }

    /** Headers of the current part. */
    public MimeHeaders headers() {
        requirePart();
        return headers;
    }

    /**
     * Undecoded body of the current part as a stream. It ends where the part's delimiter
     * begins. The returned instance is consumed progressively and returns end of stream after
     * the next {@link #next} call.
     */
    public InputStream body() {
        requirePart();
        return current;
    }

    /** 0-based index of the current part; -1 before the first {@link #next}. */
    public int partIndex() { return partIndex; }

    private void requirePart() {
        if (state != State.IN_PART) throw new IllegalStateException("not positioned on a multipart part");
    }

    private void rethrowIfFailed() throws IOException {
        if (state != State.FAILED) return;
        // an earlier IOException is thrown again as is; anything else is wrapped
        if (failure instanceof IOException io) throw io;
        throw new IllegalStateException("multipart reader failed earlier", failure);
    }

    private void fail(Throwable e) {
        state = State.FAILED;
        failure = e;
    }

    /**
     * Copies bytes of the current segment up to the next delimiter. At the start of a line and
     * at every CR or LF the lookahead window is filled so that a delimiter is always recognized;
     * other bytes are copied in runs up to the next CR or LF. Returns -1 once the delimiter has
     * been consumed; fails if the source ends before a delimiter.
     */
    private int readSegment(byte[] b, int off, int len) throws IOException {
        if (segmentEnded) return -1;
        int n = 0;
        while (n < len) {
            if (pos == lim) {
                if (n > 0) break;
                fill(1);
                if (pos == lim) {
                    throw new MimeException(state == State.START ? "no multipart delimiter found"
                        : "multipart body ended before the close delimiter");
                }
            }
            byte c = buf[pos];
            if (atLineStart || c == '\r' || c == '\n') {
                if (lim - pos < lookahead && !eof) { // need the full comparison window
                    if (n > 0) break;
                    fill(lookahead);
                }
                int d = delimiterLength();
                if (d > 0) {
                    pos += d;
                    segmentEnded = true;
                    atLineStart = !closeSeen;
                    break;
                }
            }
            // body content: copy up to the next possible delimiter position
            int max = Math.min(lim, pos + (len - n));
            int end = pos + 1;
            if (c == '\r' && end < max && buf[end] == '\n') {
                end++;
            }
            for (; end < max; end++) {
                byte x = buf[end];
                if (x == '\r' || x == '\n') break;
            }
            System.arraycopy(buf, pos, b, off + n, end - pos);
            n += end - pos;
            pos = end;
            atLineStart = false;
        }
        return n == 0 ? -1 : n;
    }

    /**
     * Length of a delimiter at {@code pos}, or 0 if there is none: an optional leading CRLF or
     * LF (none only at the start of a line), {@code dash}, then either {@code --} or transport
     * padding and a line break. The match is an exact byte comparison.
     */
    private int delimiterLength() throws MimeException {
        if (atLineStart) {
            // a body may start with the delimiter itself
            int r = matchDash(pos, 0);
            if (r > 0) return r;
        }
        byte c = buf[pos];
        if (c == '\r') {
            return pos + 1 < lim && buf[pos + 1] == '\n' ? matchDash(pos, 2) : 0;
        }
        if (c == '\n') {
            return matchDash(pos, 1);
        }
        return 0;
    }

    /** Delimiter length starting at {@code p} with a line break of {@code breakLength} bytes, or 0. */
    private int matchDash(int p, int breakLength) throws MimeException {
        int d = p + breakLength;
        if (lim - d < dash.length) return 0;
        for (int i = 0; i < dash.length; i++) {
            if (buf[d + i] != dash[i]) return 0;
        }
        int q = d + dash.length;
        if (q + 1 < lim && buf[q] == '-' && buf[q + 1] == '-') {
            closeSeen = true;
            return q + 2 - p;
        }
        int r = q;
        while (r < lim && (buf[r] == ' ' || buf[r] == '\t')) {
            r++;
            if (r - q > MAX_PADDING) {
                throw new MimeException("transport padding after a multipart boundary exceeds " + MAX_PADDING + " bytes");
            }
        }
        if (r < lim && buf[r] == '\n') { // a bare LF is accepted as line break
            closeSeen = false;
            return r + 1 - p;
        }
        if (r + 1 < lim && buf[r] == '\r' && buf[r + 1] == '\n') {
            closeSeen = false;
            return r + 2 - p;
        }
        return 0; // no line break after the boundary: not a delimiter
    }

    private void fill(int want) throws IOException {
        if (lim - pos >= want || eof) return;
        if (pos == lim) {
            pos = lim = 0;
        } else if (buf.length - pos < want) {
            System.arraycopy(buf, pos, buf, 0, lim - pos);
            lim -= pos;
            pos = 0;
        }
        while (lim - pos < want && !eof) {
            int r = in.read(buf, lim, buf.length - lim);
            if (r < 0) eof = true;
            else lim += r;
        }
    }

    /** Reads out (and optionally validates) the epilogue until EOF, starting with the buffered bytes. */
    private void consumeEpilogue() throws IOException {
        for (;;) {
            if (strictEpilogue) {
                for (; pos < lim; pos++) {
                    byte c = buf[pos];
                    if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
                        throw new MimeException("data after the multipart close delimiter (strict epilogue)");
                    }
                }
            }
            pos = lim = 0;
            if (eof) return;
            int r = in.read(buf, 0, buf.length);
            if (r < 0) eof = true;
            else lim = r;
        }
    }

    /** Body of one part; consumed progressively, detached once the reader moves on. */
    private final class PartStream extends InputStream {
        private final OutputStream tap;
        private final byte[] one = new byte[1];
        boolean detached;

        PartStream(OutputStream tap) { this.tap = tap; }

        @Override public int read() throws IOException {
            if (detached) return -1;
            rethrowIfFailed();
            // fast path: a buffered byte that cannot start a delimiter
            if (pos < lim && !atLineStart && !segmentEnded) {
                byte c = buf[pos];
                if (c != '\r' && c != '\n') {
                    pos++;
                    if (tap != null) {
                        try {
                            tap.write(c);
                        } catch (IOException | RuntimeException e) {
                            fail(e);
                            throw e;
                        }
                    }
                    return c & 0xff;
                }
            }
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            if (len == 0) return 0;
            if (detached) return -1;
            rethrowIfFailed();
            try {
                int n = readSegment(b, off, len);
                if (n > 0 && tap != null) tap.write(b, off, n);
                return n;
            } catch (IOException | RuntimeException e) { // a failing tap also fails the reader
                fail(e);
                throw e;
            }
        }

        @Override public void close() { /* the multipart owns the source */ }

        void drain() throws IOException {
            if (detached) return;
            while (read(scratch, 0, scratch.length) >= 0) { /* discard */ }
        }
    }
}
