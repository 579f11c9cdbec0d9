package com.branevik.as2core.http;

import com.branevik.as2core.util.Streams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A progress watchdog for outbound socket writes: a single write that stays blocked for
 * longer than the configured timeout gets the socket closed, which unblocks the writer,
 * and the write is reported as a {@link SocketTimeoutException}.
 *
 * <p>Array writes are split into {@value #SLICE}-byte slices, each guarded on its own,
 * so the timeout bounds the time without progress rather than the whole write.
 */
final class WriteWatchdog extends OutputStream {

    /** The write-slice size. */
    static final int SLICE = 16 * 1024;

    /** No write in flight */
    private static final long IDLE = 0;
    /** Terminal: the abort already ran (or is running) */
    private static final long TRIPPED = Long.MIN_VALUE;

    /** The socket to close on a stall. */
    private final Socket socket;
    /** The outbound stream. */
    private final OutputStream target;
    /** The configured stall bound, quoted in the error message. */
    private final int timeoutMillis;

    /** {@link #timeoutMillis} in nanoseconds, for comparison with {@link System#nanoTime()}. */
    private final long timeoutNanos;

    /** {@link System#nanoTime()} at the current write's start, shifted clear of
     *  {@link #IDLE} and {@link #TRIPPED}; see {@link #guarded}. */
    private final AtomicLong writeStarted = new AtomicLong(IDLE);

    /** The pending check, or {@code null} when none is scheduled. */
    private ScheduledFuture<?> pending;

    /** Set by {@link #disarm} so no further check is scheduled. */
    private boolean disarmed;

    /**
     * @param socket        the socket closed when a write stalls
     * @param target        the outbound stream
     * @param timeoutMillis the stall bound; 0 disables the watchdog
     */
    WriteWatchdog(Socket socket, OutputStream target, int timeoutMillis) {
        this.socket = socket;
        this.target = target;
        this.timeoutMillis = timeoutMillis;
        timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    /**
     * Tells whether the watchdog tripped and closed the socket.
     *
     * @return whether the abort ran
     */
    boolean tripped() {
        return writeStarted.get() == TRIPPED;
    }

    /**
     * Stops supervision: cancels the pending check and prevents new ones from being
     * scheduled.
     */
    synchronized void disarm() {
        disarmed = true;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    @Override
    public void write(int b) throws IOException {
        guarded(() -> target.write(b));
    }

    /**
     * Writes one slice at a time, each guarded separately.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        int pos = off, left = len;
        while (left > 0) {
            int n = Math.min(left, SLICE);
            int at = pos;
            guarded(() -> target.write(b, at, n));
            pos += n;
            left -= n;
        }
    }

    @Override
    public void flush() throws IOException {
        guarded(target::flush);
    }

    /**
     * Disarms and does not close {@code target} (the caller owns the outbound stream).
     */
    @Override
    public void close() {
        disarm();
    }

    /**
     * Runs one write under supervision: records its start, makes sure a check is
     * scheduled, and reports a stall if the watchdog tripped before or during the write.
     *
     * <p>Timeout 0 disables the watchdog.
     */
    private void guarded(Write write) throws IOException {
        if (timeoutNanos == 0) {
            write.run();
            return;
        }
        long start = System.nanoTime();
        if (start == IDLE || start == TRIPPED) {
            start += 1; // keep the start clear of both sentinels
        }
        if (!writeStarted.compareAndSet(IDLE, start)) {
            // Already tripped
            throw stalled(null);
        }
        ensureScheduled();
        try {
            write.run();
        } catch (IOException | RuntimeException e) {
            if (writeStarted.compareAndSet(start, IDLE)) {
                throw e; // a genuine failure, not caused by the watchdog
            }
            // The watchdog closed the socket during this write
            throw stalled(e);
        }
        if (!writeStarted.compareAndSet(start, IDLE)) { // tripped while the write
            throw stalled(null); //                    was finishing
        }
    }

    private SocketTimeoutException stalled(Throwable cause) {
        var e = new SocketTimeoutException("socket write made no progress for "
                + timeoutMillis + " ms; the connection was closed");
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /**
     * Schedules the first check unless one is pending or the watchdog is disarmed.
     */
    private synchronized void ensureScheduled() {
        if (pending == null && !disarmed) {
            pending = Scheduler.INSTANCE.schedule(this::check, timeoutNanos,
                    TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Trips when the current write has been blocked for the full timeout; otherwise
     * schedules the next check for the moment the current write would reach it, or a
     * full timeout ahead when no write is in flight.
     */
    private void check() {
        long started = writeStarted.get();
        if (started == TRIPPED) {
            return;
        }
        long delay = timeoutNanos;
        if (started != IDLE) {
            long blocked = System.nanoTime() - started;
            if (blocked < timeoutNanos) {
                delay = timeoutNanos - blocked; // re-check exactly at the line
            } else if (writeStarted.compareAndSet(started, TRIPPED)) {
                abort();
                return;
            }
        }
        synchronized (this) {
            if (!disarmed) {
                pending = Scheduler.INSTANCE.schedule(this::check, delay,
                        TimeUnit.NANOSECONDS);
            }
        }
    }

    /**
     * Closes the socket from a separate daemon thread, with SO_LINGER(on, 0) first so the
     * close resets the connection instead of waiting behind the unsent bytes.
     */
    private void abort() {
        Thread closer = new Thread(null, () -> {
            try {
                socket.setSoLinger(true, 0);
            } catch (IOException | RuntimeException ignored) {
                // Best effort — the close below is the part that matters.
            }
            Streams.closeQuietly(socket);
        }, "as2core-http-write-abort", 0, false);
        closer.setDaemon(true);
        closer.start();
    }

    /**
     * An operation under the watchdog.
     */
    @FunctionalInterface
    private interface Write {

        /**
         * Performs the write.
         *
         * @throws IOException if the write fails
         */
        void run() throws IOException;
    }

    /**
     * The single-threaded daemon scheduler shared by every watchdog; its thread times
     * out when idle.
     */
    private static final class Scheduler {

        static final ScheduledThreadPoolExecutor INSTANCE = create();

        private static ScheduledThreadPoolExecutor create() {
            var e = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(null, r, "as2core-http-write-watchdog", 0, false);
                t.setDaemon(true);
                t.setContextClassLoader(null);
                return t;
            });
            e.setRemoveOnCancelPolicy(true);
            e.setKeepAliveTime(30, TimeUnit.SECONDS);
            e.allowCoreThreadTimeOut(true);
            return e;
        }
    }
}
