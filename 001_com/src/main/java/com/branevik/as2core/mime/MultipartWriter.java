package com.branevik.as2core.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * Serializer for one {@code multipart/*} body - the mirror of {@link MultipartReader}. Emits
 * delimiters as CRLF and the boundary, and the terminating close delimiter; each part's payload
 * is written into the {@link OutputStream} that {@link #startPart} returns.
 */
public final class MultipartWriter {

    /** Maximum boundary length. */
    private static final int MAX_BOUNDARY_LENGTH = 70;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALNUM =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final String BCHARS_NOSPACE =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz'()+_,-./:=?";
    private static final byte[] CRLF = {'\r', '\n'};

    private final OutputStream out;
    private final byte[] dash;
    private int parts;
    private PartOutput current;
    private boolean finished;

    /** @param boundary the RFC 2046 boundary without the leading {@code --}; see {@link #newBoundary}. */
    public MultipartWriter(OutputStream out, String boundary) {
        this.out = Objects.requireNonNull(out, "out");
        Objects.requireNonNull(boundary, "boundary");
        // an invalid boundary is a programming error, not payload-dependent input
        if (boundary.isEmpty() || boundary.length() > MAX_BOUNDARY_LENGTH || boundary.endsWith(" ")) {
            throw new IllegalArgumentException(
                "boundary must be 1.." + MAX_BOUNDARY_LENGTH + " characters, not ending in a space");
        }
        for (int i = 0; i < boundary.length(); i++) {
            char c = boundary.charAt(i);
            if (c != ' ' && BCHARS_NOSPACE.indexOf(c) < 0) {
                throw new IllegalArgumentException("boundary character outside RFC 2046 bchars");
            }
        }
        this.dash = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Write the delimiter and headers of a new part; returns its body stream. The previously
     * returned part stream is ended. Closing the part stream is optional and writes nothing -
     * the CRLF that ends a part's body is emitted by the next {@code startPart} or by
     * {@link #finish()} as part of the following delimiter.
     */
    public OutputStream startPart(MimeHeaders headers) throws IOException {
        if (finished) throw new IllegalStateException("multipart already finished");
        endCurrent();
        ByteArrayOutputStream head = new ByteArrayOutputStream(256);
        // the CRLF right before a delimiter is not part of the body, so it is emitted as part of the delimiter
        if (parts > 0) head.write(CRLF, 0, CRLF.length);
        head.write(dash, 0, dash.length);
        head.write(CRLF, 0, CRLF.length);
        byte[] h = (headers == null ? new MimeHeaders() : headers).toBytes();
        head.write(h, 0, h.length);
        head.writeTo(out);
        parts++;
        current = new PartOutput();
        return current;
    }

    /** Terminate the multipart ({@code CRLF --boundary-- CRLF}). At least one part is required. */
    public void finish() throws IOException {
        if (finished) throw new IllegalStateException("multipart already finished");
        if (parts == 0) throw new IllegalStateException("a multipart needs at least one part");
        endCurrent();
        ByteArrayOutputStream tail = new ByteArrayOutputStream(dash.length + 6);
        tail.write(CRLF, 0, CRLF.length);
        tail.write(dash, 0, dash.length);
        tail.write('-');
        tail.write('-');
        tail.write(CRLF, 0, CRLF.length);
        tail.writeTo(out);
        finished = true;
    }

    /** A fresh boundary: {@code as2core_} followed by 32 random {@code [A-Za-z0-9]} characters. */
    public static String newBoundary() {
        StringBuilder sb = new StringBuilder(40).append("as2core_");
        for (int i = 0; i < 32; i++) {
            sb.append(ALNUM[RANDOM.nextInt(ALNUM.length)]);
        }
        return sb.toString();
    }

    private void endCurrent() {
        if (current != null) {
            current.ended = true;
            current = null;
        }
    }

    /** The body of one part; writes pass through to the multipart, {@code close()} detaches it. */
    private final class PartOutput extends OutputStream {
        boolean ended;

        @Override public void write(int b) throws IOException {
            check();
            out.write(b);
        }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            check();
            out.write(b, off, len);
        }

        @Override public void flush() throws IOException {
            out.flush();
        }

        @Override public void close() {
            ended = true;
        }

        private void check() throws IOException {
            if (ended) throw new IOException("multipart part already ended");
        }
    }
}
