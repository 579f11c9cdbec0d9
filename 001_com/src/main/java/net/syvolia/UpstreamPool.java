package net.syvolia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A pool of keep-alive connections to the upstream gateway.
 *
 * A connection goes back to the pool only when it has been marked reusable and
 * no byte the gateway sent is left unread. Anything else is discarded, so a
 * socket in an unknown state is never handed to the next request.
 *
 * The pool is not synchronized around I/O: a leased connection is owned by one
 * request and must not be touched by anyone else until released.
 */
public final class UpstreamPool {

    private final Upstream upstream;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int maxIdle;
    private final long idleTimeoutMs;
    private final ProxyLog log;
    private final UpstreamSocketListener listener;

    /**
     * A leased upstream connection. Either {@link #markReusable()} it to return
     * it to the pool, or close it to discard it.
     */
    public static final class Lease implements AutoCloseable {
        private final UpstreamPool pool;
        final java.net.Socket socket;
        /** The TCP socket underneath an SSLSocket, needed to tell whether the gateway has already sent data the TLS layer has not yet surfaced. */
        final java.net.Socket raw;
        final InputStream in;
        final OutputStream out;
        final java.net.InetSocketAddress local;
        private final boolean reused;
        private boolean reusable;
        private boolean closed;

        /** What this lease was last used for, for the discard report. */
        private String describedBy = "an earlier request";

        Lease(UpstreamPool pool, java.net.Socket socket, java.net.Socket raw, InputStream in, OutputStream out,
                java.net.InetSocketAddress local, boolean reused) {
            this.pool = pool;
            this.socket = socket;
            this.raw = raw;
            this.in = in;
            this.out = out;
            this.local = local;
            this.reused = reused;
        }

        /**
         * Record what the next use of this connection will be, so a discard can
         * say which request left it dirty.
         */
        public void describe(String what) {
            describedBy = what;
        }

        public InputStream input() {
            return in;
        }

        public OutputStream output() {
            return out;
        }

        /**
         * True if this connection was already open when it was leased, so a
         * failure before any response bytes arrive may mean the gateway dropped
         * a stale idle connection rather than refusing the request.
         */
        public boolean isReused() {
            return reused;
        }

        /** Return this connection to the pool when it is closed. */
        public void markReusable() {
            this.reusable = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (reusable) {
                pool.release(this);
            } else {
                pool.discard(socket, local);
            }
        }
    }

    private record Idle(java.net.Socket socket, java.net.Socket raw, InputStream in, OutputStream out,
            java.net.InetSocketAddress local, long returnedAtMs) {}

    private final Deque<Idle> idle = new ArrayDeque<>();
    private boolean closed;

    private final java.util.concurrent.atomic.AtomicLong reuseCount = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong openCount = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong discardedDirty = new java.util.concurrent.atomic.AtomicLong();

    public UpstreamPool(Upstream upstream, int connectTimeoutMs, int readTimeoutMs, int maxIdle, long idleTimeoutMs) {
        this(upstream, connectTimeoutMs, readTimeoutMs, maxIdle, idleTimeoutMs, ProxyLog.standardOut(), null);
    }

    public UpstreamPool(Upstream upstream, int connectTimeoutMs, int readTimeoutMs, int maxIdle, long idleTimeoutMs,
            ProxyLog log, UpstreamSocketListener listener) {
        this.upstream = upstream;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.maxIdle = maxIdle;
        this.idleTimeoutMs = idleTimeoutMs;
        this.log = SafeLog.wrap(log);
        this.listener = listener;
    }

    /**
     * Lease a connection, reusing an idle one when it is still usable.
     *
     * <p>Idle candidates are checked before they are handed out: the socket must
     * still be open in both directions, not idle past the timeout, and hold no
     * unread bytes. Rejected candidates are discarded; if none is usable a fresh
     * connection is opened.
     */
    public Lease acquire() throws IOException {
        return acquire(true);
    }

    /** Leases a connection; with {@code reuse} false a fresh one is always opened. */
    public Lease acquire(boolean reuse) throws IOException {
        long now = System.nanoTime() / 1_000_000L;
        java.util.List<Idle> rejected = new java.util.ArrayList<>();
        try {
            synchronized (idle) {
                if (closed) {
                    throw new IOException("the upstream pool has been closed");
                }
                while (reuse && !idle.isEmpty()) {
                    Idle candidate = idle.pollFirst();
                    if (isUsable(candidate, now)) {
                        reuseCount.incrementAndGet();
                        return new Lease(this, candidate.socket(), candidate.raw(), candidate.in(), candidate.out(),
                                candidate.local(), true);
                    }
                    rejected.add(candidate);
                }
            }
        } finally {
            for (Idle dead : rejected) {
                discard(dead.socket(), dead.local());
            }
        }

        openCount.incrementAndGet();
        Upstream.Connection opened = upstream.connect(connectTimeoutMs, readTimeoutMs, listener);
        java.net.Socket socket = opened.socket();
        try {
            return new Lease(this, socket, opened.raw(),
                    new BufferedInputStream(socket.getInputStream(), 16 * 1024),
                    new BufferedOutputStream(socket.getOutputStream(), 16 * 1024),
                    opened.local(), false);
        } catch (IOException | RuntimeException e) {
            discard(socket, opened.local());
            throw e;
        }
    }

    /**
     * Every byte the gateway has already sent that has not been read.
     *
     * <p>This is what the stream holds plus, when the stream sits on top of a
     * different raw socket stream (as with TLS), what the raw socket holds.
     */
    private static long pendingBytes(InputStream in, java.net.Socket raw) throws IOException {
        long pending = in.available();
        InputStream rawIn = raw.getInputStream();
        if (rawIn != in) {
            pending += rawIn.available();
        }
        return pending;
    }

    private boolean isUsable(Idle candidate, long nowMs) {
        java.net.Socket socket = candidate.socket();
        if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
            return false;
        }
        if (nowMs - candidate.returnedAtMs() > idleTimeoutMs) {
            return false;
        }
        try {
            if (pendingBytes(candidate.in(), candidate.raw()) > 0) {
                // Unread bytes on an idle connection mean the gateway sent
                // something the pool did not account for. Never hand this out.
                discardedDirty.incrementAndGet();
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void release(Lease lease) {
        try {
            long pending = pendingBytes(lease.in, lease.raw);
            if (pending > 0) {
                // The response left bytes behind that were not read as part of
                // it, so this connection cannot be trusted for another request.
                discardedDirty.incrementAndGet();
                reportDirty(lease.describedBy, pending);
                discard(lease.socket, lease.local);
                return;
            }
        } catch (IOException e) {
            discard(lease.socket, lease.local);
            return;
        }

        long now = System.nanoTime() / 1_000_000L;
        synchronized (idle) {
            if (!closed && idle.size() < maxIdle) {
                idle.addLast(new Idle(lease.socket, lease.raw, lease.in, lease.out, lease.local, now));
                return;
            }
        }
        discard(lease.socket, lease.local);
    }

    /**
     * A discarded connection is this pool refusing to trust a socket that still
     * held bytes, so it is logged rather than only counted.
     */
    private void reportDirty(String usedFor, long pending) {
        if (!log.enabled(0)) {
            return;
        }
        log.log(0, "upstream connection discarded: " + pending + " unread byte(s) left after "
                + usedFor + " -- the response was not framed as the gateway sent it");
    }

    /** Close idle connections that have been unused for longer than the idle timeout. */
    public void evictExpired() {
        long now = System.nanoTime() / 1_000_000L;
        List<Idle> expired = new ArrayList<>();
        synchronized (idle) {
            while (!idle.isEmpty() && now - idle.peekFirst().returnedAtMs() > idleTimeoutMs) {
                expired.add(idle.pollFirst());
            }
        }
        for (Idle dead : expired) {
            discard(dead.socket(), dead.local());
        }
    }

    /** Number of idle pooled connections. */
    public int idleCount() {
        synchronized (idle) {
            return idle.size();
        }
    }

    /** Requests that reused a pooled connection rather than a fresh one. */
    public long reuseCount() {
        return reuseCount.get();
    }

    /** Fresh connections this pool has opened. */
    public long openCount() {
        return openCount.get();
    }

    /** Connections discarded because bytes were left unread. */
    public long discardedDirtyCount() {
        return discardedDirty.get();
    }

    /** Close every idle connection and refuse further leases. */
    public void closeAll() {
        List<Idle> all;
        synchronized (idle) {
            closed = true;
            all = new ArrayList<>(idle);
            idle.clear();
        }
        for (Idle dead : all) {
            discard(dead.socket(), dead.local());
        }
    }

    /**
     * Close a connection and report it to the listener, which has to hear about
     * every close -- including the ones this pool initiates itself: an idle
     * connection that expired or was evicted, or one discarded dirty.
     *
     * <p>The socket is closed even if the listener throws, so a failing
     * notification never becomes a connection leak.
     */
    private void discard(java.net.Socket socket, java.net.InetSocketAddress local) {
        try {
            if (local != null && listener != null) {
                listener.closed(local);
            }
        } catch (RuntimeException ignored) {
            // Observation output must not take down the close path.
        } finally {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(java.net.Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
