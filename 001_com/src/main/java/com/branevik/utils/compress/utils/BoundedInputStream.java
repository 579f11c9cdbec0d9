/*
 * A view of at most max bytes of the wrapped stream: reads end at that limit, and close closes
 * the wrapped stream.
 */
package com.branevik.utils.compress.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends FilterInputStream {

    private long remaining;

    public BoundedInputStream(final InputStream in, final long max) {
        super(in);
        this.remaining = max;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        final int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        final int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long s = in.skip(Math.min(n, remaining));
        if (s > 0) {
            remaining -= s;
        }
        return s;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
