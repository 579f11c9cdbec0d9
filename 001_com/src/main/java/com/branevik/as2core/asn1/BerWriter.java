/*
 * Streams BER elements to an OutputStream and counts every byte, so nested definite-length
 * elements can be checked as they fill. Each begin call emits a header and pushes a level onto the
 * parallel ends and limits stacks. end() pops that level, writing the end-of-contents pair for an
 * indefinite one or checking that a definite one is full. The two open-string methods hand out an
 * inner stream and block every other call until it is closed, because its bytes feed the same
 * count. Each write first passes room(), so nothing lands past the end of the nearest definite
 * element.
 */
package com.branevik.as2core.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Streaming BER encoder.
 *
 * <p>Where the {@link Der} builders assemble a value in memory and return it,
 * this writer emits straight to a stream. A constructed element is either
 * opened with indefinite length (identifier followed by {@code 0x80}) and
 * closed with {@code 0x00 0x00}, or opened with a definite length that is
 * checked against the bytes actually written.</p>
 *
 * <p>Strings may be emitted in the constructed segmented form, where the value
 * is a series of primitive OCTET STRING segments each of at most a given size,
 * so only one segment is held at a time.</p>
 *
 * <p>Output is written incrementally to the stream, so a failure part way
 * through leaves a truncated, undecodable stream. The writer does not try to
 * undo the damage; after a definite-length string is closed short it refuses
 * further writes.</p>
 *
 * <p>A writer is not thread-safe.</p>
 */
public final class BerWriter {
    /** Default segment size for chunked strings. */
    public static final int DEFAULT_SEGMENT = 1000;

    /** Limit used when no definite-length element encloses the current position. */
    private static final long NO_LIMIT = Long.MAX_VALUE;

    private final OutputStream out;
    /**
     * Reused scratch space for headers. Ten bytes suffice because encodeLength of any non-negative
     * long yields at most nine octets: one count octet plus eight.
     */
    private final byte[] small = new byte[10];          // one header position: identifier + up to 9 octets of length
    /**
     * Running total of bytes handed to out. The ends and limits stacks hold absolute positions on
     * this count, so it must change only through emit.
     */
    private long written;

    /**
     * Where a definite level must finish, or -1 for an indefinite level, which end() closes with
     * two zero octets instead of checking a count.
     */
    private long[] ends = new long[8];                 // end per nesting level (-1 = indefinite); parallel to limits
    /**
     * An indefinite level copies its parent's limit, so a definite element's bound still applies
     * to everything nested under indefinite ones.
     */
    private long[] limits = new long[8];               // nearest enclosing definite element's end (Long.MAX_VALUE if unbounded)
    /**
     * Number of open levels; open strings are never pushed and never count here.
     */
    private int depth;

    /** A stream currently open in place of element bytes, or null. */
    private OutputStream string;

    /** Set when the output has become undecodable; the writer then refuses all work. */
    private boolean broken;

    /**
     * The writer itself never closes the stream; it is flushed only through an open string's
     * flush().
     */
    public BerWriter(OutputStream out) {
        if (out == null) {
            throw new IllegalArgumentException("null output stream");
        }
        this.out = out;
    }

    /** Write pre-encoded element bytes verbatim. */
    public void writeRaw(byte[] encoded) throws IOException {
        if (encoded == null) {
            throw new IllegalArgumentException("null bytes");
        }
        writeRaw(encoded, 0, encoded.length);
    }

    /**
     * Verbatim bytes count toward written and against the enclosing limit like any header, so a
     * pre-encoded child can fill part of a definite element. The slice test is written as off >
     * b.length - len so that off + len is never formed and cannot overflow.
     */
    public void writeRaw(byte[] b, int off, int len) throws IOException {
        checkIdle();
        if (b == null || off < 0 || len < 0 || off > b.length - len) {
            throw new IllegalArgumentException("bad slice");
        }
        room(len);
        emit(b, off, len);
    }

    /**
     * Start a constructed element of indefinite length whose content follows until the matching
     * {@link #end()}. The identifier must be constructed.
     */
    public void beginIndefinite(int identifier) throws IOException {
        checkIdle();
        Ber.checkEncodable(identifier);
        // Bit 0x20 is the constructed flag, and indefinite length is allowed only for constructed
        // encodings, so 0x30 passes and 0x04 is refused.
        if ((identifier & 0x20) == 0) {
            throw new IllegalArgumentException("indefinite length needs a constructed identifier, not "
                    + Asn1.describe(identifier));
        }
        room(2);
        small[0] = (byte) identifier;
        small[1] = (byte) 0x80;
        emit(small, 0, 2);
        // The new level has no end of its own (-1) and inherits its parent's limit.
        push(-1, currentLimit());
    }

    /**
     * Open an element of a definite, known length whose content follows. {@code contentLength}
     * is checked against the bytes actually written before the element is closed, and a write of
     * more than this many bytes is an error — so a length-determined value can be streamed
     * without ever being buffered.
     */
    public void beginDefinite(int identifier, long contentLength) throws IOException {
        checkIdle();
        Ber.checkEncodable(identifier);
        if (contentLength < 0) {
            throw new IllegalArgumentException("negative content length: " + contentLength);
        }
        // header() fills small before the overflow and room checks, so small must not be touched
        // between here and the emit below.
        int hl = header(identifier, contentLength);
        // Testing it this way never forms the sum written + hl + contentLength, so a huge declared
        // length is rejected instead of wrapping negative.
        if (contentLength > Long.MAX_VALUE - written - hl) {
            throw new IllegalArgumentException("content length too large: " + contentLength);
        }
        // The whole element, header plus declared content, must fit the enclosing limit now. For
        // example, 10 bytes of content behind a 2-byte header need 12 bytes left.
        room(hl + contentLength);
        emit(small, 0, hl);
        // After the emit, written sits just past the header, so written + contentLength is the
        // exact end. It is also the new limit, so room() refuses any write beyond it.
        push(written + contentLength, written + contentLength);
    }

    /**
     * Close the innermost open element.
     *
     * @throws IllegalStateException if nothing is open, a string stream is still open, or a
     *                               definite-length element is short of its declared content
     */
    public void end() throws IOException {
        checkIdle();
        if (depth == 0) {
            throw new IllegalStateException("end() without an open element");
        }
        int top = depth - 1;
        // For an indefinite level, room(2) still applies, because an enclosing definite element
        // must also hold the two end-of-contents octets.
        if (ends[top] < 0) {
            room(2);
            small[0] = 0;
            small[1] = 0;
            emit(small, 0, 2);
        } else if (written != ends[top]) {
            throw new IllegalStateException("definite-length element is "
                    + (ends[top] - written) + " bytes short of its declared length");
        }
        depth--;
    }

    /**
     * Open a constructed string whose content is sent as OCTET STRING segments of at most
     * {@code segmentSize} bytes, closed by an end-of-contents marker on
     * {@link OutputStream#close()}.
     *
     * <p>Only one string may be open at once, and the writer must not be used until it is
     * closed.</p>
     */
    public OutputStream openChunkedString(int constructedIdentifier, int segmentSize) throws IOException {
        checkIdle();
        Ber.checkEncodable(constructedIdentifier);
        if ((constructedIdentifier & 0x20) == 0) {
            throw new IllegalArgumentException("a chunked string needs a constructed identifier, not "
                    + Asn1.describe(constructedIdentifier));
        }
        if (segmentSize < 1) {
            throw new IllegalArgumentException("segment size must be positive: " + segmentSize);
        }
        // Opened like beginIndefinite, but nothing is pushed. Instead, each segment and the final
        // 00 00 are checked one at a time against the current limit.
        room(2);
        small[0] = (byte) constructedIdentifier;
        small[1] = (byte) 0x80;
        emit(small, 0, 2);
        ChunkedString s = new ChunkedString(segmentSize);
        // While string is set, checkIdle rejects every writer call, so segment bytes cannot
        // interleave with other elements.
        string = s;
        return s;
    }

    /**
     * Open a primitive string whose content length is known and fixed: it is written as one
     * definite-length element. The stream must receive exactly {@code length} bytes, and its
     * {@link OutputStream#close() close()} verifies that.
     */
    public OutputStream openDefiniteString(int identifier, long length) throws IOException {
        checkIdle();
        Ber.checkEncodable(identifier);
        // The reverse of the chunked case: the identifier must be primitive, because the value
        // goes out as one run of content behind a single header.
        if ((identifier & 0x20) != 0) {
            throw new IllegalArgumentException("a definite string needs a primitive identifier, not "
                    + Asn1.describe(identifier));
        }
        if (length < 0) {
            throw new IllegalArgumentException("negative length: " + length);
        }
        int hl = header(identifier, length);
        if (length > Long.MAX_VALUE - written - hl) {
            throw new IllegalArgumentException("length too large: " + length);
        }
        // Room for the header and all the content is reserved at once. This is why
        // DefiniteString.write tracks only its own remaining count.
        room(hl + length);
        emit(small, 0, hl);
        DefiniteString s = new DefiniteString(length);
        string = s;
        return s;
    }

    /** Total bytes written so far. */
    public long bytesWritten() {
        return written;
    }

    /**
     * Counts begin calls not yet matched by end(); zero means every element opened so far has been
     * closed.
     */
    public int depth() {
        return depth;
    }

    /** Refuse any write once an earlier error or an open string leaves the output unusable. */
    private void checkIdle() {
        if (broken) {
            throw new IllegalStateException("the BerWriter's output is malformed after an earlier error");
        }
        if (string != null) {
            throw new IllegalStateException("a string stream is still open");
        }
    }

    /** Fill {@link #small} with an element's header and return its length. */
    private int header(int identifier, long length) {
        // Example: identifier 0x04 with length 300 leaves small holding 04 82 01 2C and returns a
        // header length of 4.
        byte[] len = Der.encodeLength(length);
        small[0] = (byte) identifier;
        System.arraycopy(len, 0, small, 1, len.length);
        return 1 + len.length;
    }

    private long currentLimit() {
        // With nothing open the limit is Long.MAX_VALUE, so room() refuses only a write that would
        // carry written past that.
        return depth == 0 ? NO_LIMIT : limits[depth - 1];
    }

    /**
     * Check that the innermost enclosing definite element has room for {@code n} more bytes,
     * before anything is written.
     */
    private void room(long n) {
        long limit = currentLimit();
        // limit - written cannot go negative because written never passes a limit. For example,
        // with limit 50, written 40 and n 12, the call throws and reports 10 bytes left.
        if (n > limit - written) {
            throw new IllegalStateException("writing " + n
                    + " bytes would overrun the enclosing definite-length element, which has "
                    + (limit - written) + " bytes left");
        }
    }

    private void push(long end, long limit) {
        // Both stacks grow together by doubling (8, 16, 32), so a level's end and limit always
        // share an index.
        if (depth == ends.length) {
            ends = Arrays.copyOf(ends, depth * 2);
            limits = Arrays.copyOf(limits, depth * 2);
        }
        ends[depth] = end;
        limits[depth] = limit;
        depth++;
    }

    /** Count {@code len} bytes at {@code off} and write them out. */
    private void emit(byte[] b, int off, int len) throws IOException {
        // written is increased only after out.write returns, so a failed write leaves the count at
        // the last completed write.
        out.write(b, off, len);
        written += len;
    }

    /** Streams the contents of a constructed (segmented) string. */
    private final class ChunkedString extends OutputStream {
        /**
         * Largest content per segment, at least 1; openChunkedString checks this before
         * constructing the stream.
         */
        private final int segment;
        private final byte[] head = new byte[10];   // identifier + up to 9 octets of length
        private final byte[] one = new byte[1];

        private byte[] buf;          // grown on demand up to `segment`, so no segment buffer is ever
                                     // sized to a value that has not been supplied
        private int size;
        private boolean closed;

        ChunkedString(int segment) {
            this.segment = segment;
        }

        @Override
        public void write(int b) throws IOException {
            one[0] = (byte) b;
            write(one, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException("range [" + off + ", " + off + "+" + len
                        + ") outside an array of " + b.length);
            }
            if (closed) {
                throw new IOException("stream closed");
            }
            while (len > 0) {
                // Fast path: with nothing buffered, a full segment's worth of input goes straight
                // from the caller's array. For example, with segment 1000, a 2500-byte write emits
                // two segments directly and buffers the last 500.
                if (size == 0 && len >= segment) {
                    // a whole segment available: emit it without touching the buffer
                    emitSegment(b, off, segment);
                    off += segment;
                    len -= segment;
                    continue;
                }
                // Otherwise the buffer is topped up by at most what the current segment still
                // lacks, and it is emitted once exactly full.
                int n = Math.min(len, segment - size);
                ensure(size + n);
                System.arraycopy(b, off, buf, size, n);
                size += n;
                off += n;
                len -= n;
                if (size == segment) {
                    emitSegment(buf, 0, size);
                    size = 0;
                }
            }
        }

        /** Grow the segment buffer to hold at least {@code need} bytes, never beyond the segment size. */
        private void ensure(int need) {
            if (buf == null) {
                // The first allocation is need raised to 8192 but capped at segment. A segment
                // size of 1000 gets 1000 bytes; a segment size of 100000 with a 10-byte first
                // write gets 8192.
                buf = new byte[Math.min(segment, Math.max(need, 8192))];
            } else if (need > buf.length) {
                // Doubling is done in long (2L) so that buf.length * 2 cannot overflow int before
                // the cap at segment is applied.
                buf = Arrays.copyOf(buf, (int) Math.min(segment, Math.max(need, buf.length * 2L)));
            }
        }

        private void emitSegment(byte[] b, int off, int n) throws IOException {
            // Each segment is a primitive OCTET STRING (0x04) with a definite length. For n = 1000
            // the header is 04 82 03 E8, so room() must allow 1004 bytes.
            byte[] len = Der.encodeLength(n);
            head[0] = 0x04;
            System.arraycopy(len, 0, head, 1, len.length);
            int hl = 1 + len.length;
            room((long) hl + n);
            BerWriter.this.emit(head, 0, hl);
            BerWriter.this.emit(b, off, n);
        }

        @Override
        public void flush() throws IOException {
            // Flushes only the underlying stream; a partly filled segment stays buffered until it
            // fills or the string is closed.
            out.flush();
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            // closed is set before anything is emitted, so a second close returns at once even if
            // this one fails part way.
            closed = true;
            // The final, shorter segment goes out here. A string that received no bytes emits no
            // segment, only its header and the end-of-contents pair.
            if (size > 0) {
                emitSegment(buf, 0, size);
                size = 0;
            }
            room(2);
            head[0] = 0;
            head[1] = 0;
            BerWriter.this.emit(head, 0, 2);
            // Clearing string frees the writer for further calls, and this happens only after the
            // end-of-contents pair has been written.
            if (string == this) {
                string = null;
            }
        }
    }

    /** Streams the contents of a definite-length primitive string, verifying it on close. */
    private final class DefiniteString extends OutputStream {
        /**
         * Starts at the declared length and reaches zero exactly when the content is complete.
         */
        private long left;          // content bytes still owed
        private boolean closed;
        private final byte[] one = new byte[1];

        DefiniteString(long length) {
            left = length;
        }

        @Override
        public void write(int b) throws IOException {
            one[0] = (byte) b;
            write(one, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException("range [" + off + ", " + off + "+" + len
                        + ") outside an array of " + b.length);
            }
            if (closed) {
                throw new IOException("stream closed");
            }
            if (len > left) {
                // the enclosing element's room() was already satisfied when the header was counted,
                // so without this check a write past the declared length would have nowhere to stop it
                throw new IllegalStateException("writing " + len
                        + " bytes exceeds the declared length by " + (len - left));
            }
            BerWriter.this.emit(b, off, len);
            left -= len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // A second close returns before the length check, so the short-length exception is
            // raised only once.
            closed = true;
            if (string == this) {
                string = null;
            }
            if (left != 0) {
                // the length is committed and the declared bytes are not all present: the output
                // cannot be the value the caller described, so refuse anything further
                broken = true;
                throw new IllegalStateException("definite-length string closed "
                        + left + " bytes short");
            }
        }
    }
}
