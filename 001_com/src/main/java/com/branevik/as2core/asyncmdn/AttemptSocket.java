package com.branevik.as2core.asyncmdn;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * One delivery attempt's view of a connected socket, held to an overall time budget: each read
 * waits at most what is left of it, whatever read timeout the HTTP client sets, and neither a
 * read nor a write starts once the budget is spent. A single stalled write is the HTTP client's
 * write watchdog's to end.
 */
final class AttemptSocket extends Socket {
    private final Socket raw;
    private final long budgetMillis;
    private final long deadlineNanos;
    private volatile boolean exceeded;
    private int soTimeout;
    private InputStream in;
    private OutputStream out;

    /** @param budgetMs the whole exchange's budget; 0 or less means none */
    AttemptSocket(Socket raw, long budgetMs) {
        this.raw = raw;
        this.budgetMillis = budgetMs;
        this.deadlineNanos = System.nanoTime() + Math.max(0, budgetMs) * 1_000_000L;
    }

    long budgetMillis() {
        return budgetMillis;
    }

    /** Whether the attempt ran out of its budget. */
    boolean deadlineExceeded() {
        return exceeded || (budgetMillis > 0 && System.nanoTime() - deadlineNanos >= 0);
    }

    /** The milliseconds left, at least 1; throws once none are. */
    private int remaining() throws SocketTimeoutException {
        long left = (deadlineNanos - System.nanoTime()) / 1_000_000L;
        if (left <= 0) {
            exceeded = true;
            throw new SocketTimeoutException("the attempt deadline of " + budgetMillis + " ms has passed");
        }
        return (int) Math.min(Integer.MAX_VALUE, left);
    }

    /** Sets the read timeout to the lesser of the client's and what the budget leaves. */
    private void arm() throws IOException {
        if (budgetMillis <= 0) {
            return;
        }
        int left = remaining();
        raw.setSoTimeout(soTimeout == 0 ? left : Math.min(soTimeout, left));
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            in = new FilterInputStream(raw.getInputStream()) {
                @Override
                public int read() throws IOException {
                    arm();
                    return timed(() -> super.read());
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    arm();
                    return timed(() -> super.read(b, off, len));
                }
            };
        }
        return in;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = new FilterOutputStream(raw.getOutputStream()) {
                @Override
                public void write(int b) throws IOException {
                    if (budgetMillis > 0) {
                        remaining();
                    }
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (budgetMillis > 0) {
                        remaining();
                    }
                    out.write(b, off, len);
                }
            };
        }
        return out;
    }

    private interface Read {
        int run() throws IOException;
    }

    /** A timeout that the budget, not the client's read timeout, set is recorded as the budget's. */
    private int timed(Read r) throws IOException {
        try {
            return r.run();
        } catch (SocketTimeoutException e) {
            if (deadlineExceeded()) {
                exceeded = true;
            }
            throw e;
        }
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        soTimeout = timeout;
        raw.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() {
        return soTimeout;
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        raw.setSoLinger(on, linger);
    }

    @Override
    public boolean isConnected() {
        return raw.isConnected();
    }

    @Override
    public boolean isClosed() {
        return raw.isClosed();
    }

    @Override
    public void shutdownOutput() throws IOException {
        raw.shutdownOutput();
    }

    @Override
    public void close() throws IOException {
        raw.close();
    }

    @Override
    public String toString() {
        return "AttemptSocket[" + raw + ", budget " + budgetMillis + " ms]";
    }
}
