package com.branevik.as2core.inbound;

import com.branevik.as2core.LimitExceededException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * The size bound for the whole inbound message body.
 *
 * <p>The limit counts bytes as they are <em>read</em>: a CMS envelope has no content length until
 * it is peeled, so the bytes must be consumed to find out how many there were.
 *
 * <p>It also records how the stream ended, separating a body that ran past the cap from a read
 * that failed in transit.
 */
final class BodyGuard extends InputStream {

    /** The cap's name as reported in the {@link LimitExceededException}. */
    static final String LIMIT_NAME = "maxMessageBytes";

    private final InputStream in;
    /** The largest body the inbound side will read. */
    private final long max;
    /** Bytes read so far. */
    private long count;
    /**
     * A read that failed rather than reached the end.  Sticky: every later read rethrows it.
     */
    private IOException transportFailure;
    /** A read that ran past the cap. Sticky as well. */
    private LimitExceededException capFailure;
    private final byte[] one = new byte[1];

    BodyGuard(InputStream in, long maxMessageBytes) {
        this.in = Objects.requireNonNull(in, "in");
        this.max = maxMessageBytes;
    }

    /** Bytes read so far. */
    long count() {
        return count;
    }

    /** The read failure, or {@code null} if there was none. */
    IOException transportFailure() {
        return transportFailure;
    }

    /** The cap failure, or {@code null} if the cap was never exceeded. */
    LimitExceededException capFailure() {
        return capFailure;
    }

    /** True once any read has failed. */
    boolean failed() {
        return transportFailure != null || capFailure != null;
    }

    @Override
    public int read() throws IOException {
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // InputStream.read does not check its arguments; a bad range is the caller's bug.
        Objects.checkFromIndexSize(off, len, b.length);
        rethrow();
        if (len == 0) {
            return 0;
        }
        // One byte past the cap, so an attempt to cross it is seen even when the body otherwise
        // ends on the cap.
        long left = max - count;
        int room = left >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) left + 1;
        int n;
        try {
            n = in.read(b, off, Math.min(len, room));
        } catch (IOException e) {
            transportFailure = e;
            throw e;
        } catch (RuntimeException e) {
            // An unchecked failure from the underlying stream is still a failed read.
            transportFailure = new IOException("the request body failed", e);
            throw transportFailure;
        }
        if (n > 0) {
            count += n;
            if (count > max) {
                capFailure = new LimitExceededException(LIMIT_NAME, max);
                throw capFailure;
            }
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long done = 0;
        byte[] buf = new byte[(int) Math.min(8192, Math.max(1, n))];
        while (done < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - done));
            if (r < 0) {
                break;
            }
            done += r;
        }
        return done;
    }

    @Override
    public int available() throws IOException {
        rethrow();
        try {
            return in.available();
        } catch (IOException e) {
            transportFailure = e;
            throw e;
        }
    }

    private void rethrow() throws IOException {
        if (capFailure != null) {
            throw capFailure;
        }
        if (transportFailure != null) {
            throw transportFailure;
        }
    }

    /** A no-op: the underlying stream is not closed here. */
    @Override
    public void close() {
    }
}
