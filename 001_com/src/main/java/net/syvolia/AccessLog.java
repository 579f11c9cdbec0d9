package net.syvolia;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Access logging plus a small amount of runtime bookkeeping (request/error/byte counters).
 *
 * <p>What gets written is decided by the levels its {@link ProxyLog} accepts. A level it refuses
 * causes no line to be built.
 *
 * <p>Requests, errors and bytes are counted even when nothing is logged, but {@link #maybeSummarise}
 * only writes when level 2 is enabled and something happened since the last summary.
 */
public final class AccessLog {

    private final boolean enabled;
    private final ProxyLog out;

    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong bytesToClients = new AtomicLong();
    private final AtomicLong bytesFromClients = new AtomicLong();
    private final AtomicLong connections = new AtomicLong();

    private volatile long lastSummaryMs = System.currentTimeMillis();
    private long lastSummaryRequests;

    /** Paths longer than this are truncated when logged. */
    static final int MAX_LOGGED_PATH = 2048;

    AccessLog(final boolean enabled, final ProxyLog out) {
        this.enabled = enabled;
        this.out = out;
    }

    private boolean writes(final int level) {
        return this.enabled && this.out.enabled(level);
    }

    public void onConnection(final Object peer, final String alpn) {
        this.connections.incrementAndGet();
        if (!writes(1)) {
            return;
        }

        this.out.log(1, "connect  " + peer + "  alpn=" + alpn);
    }

    public void onConnectionClosed(final Object peer, final long errorCode, final String reason) {
        if (!writes(1)) {
            return;
        }

        final String detail = reason == null || reason.isEmpty() ? "" : " " + shortened(reason, 512);
        this.out.log(1, "close    " + peer + "  0x" + Long.toHexString(errorCode) + detail);
    }

    /** {@code status} is negative when the exchange ended without a usable response. */
    public void onRequest(final Object peer, final String method, final String path, final int status,
                          final long requestBytes, final long responseBytes, final Duration took,
                          final boolean upstreamReused, final String failure) {
        this.requests.incrementAndGet();
        if (status < 0 || status >= 500 || failure != null) {
            this.failed.incrementAndGet();
        }
        this.bytesToClients.addAndGet(responseBytes);
        this.bytesFromClients.addAndGet(requestBytes);

        final int level = failure == null ? 2 : 1;
        if (!writes(level)) {
            return;
        }

        this.out.log(level, "h3  " + peer + "  " + shortened(method, 64) + " " + shortened(path)
                + "  " + (status < 0 ? "reset" : Integer.toString(status))
                + "  in=" + human(requestBytes) + " out=" + human(responseBytes)
                + "  " + took.toMillis() + "ms"
                + (upstreamReused ? "  upstream=pooled" : "  upstream=new")
                + (failure == null ? "" : "  error=" + shortened(failure, 512)));
    }

    static String shortened(final String path) {
        return shortened(path, MAX_LOGGED_PATH);
    }

    static String shortened(final String text, final int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + "...(" + text.length() + " chars)";
    }

    /**
     * Emits a summary at most every ten seconds while there is activity, so the log proves liveness
     * without one line per idle interval.
     */
    public void maybeSummarise(final long nowMs, final int activeConnections, final int activeRequests,
                               final UpstreamPool pool) {
        if (!writes(2) || nowMs - this.lastSummaryMs < 10_000) {
            return;
        }

        final long total = this.requests.get();
        if (total == this.lastSummaryRequests && activeConnections == 0) {
            this.lastSummaryMs = nowMs;
            return;
        }

        this.lastSummaryMs = nowMs;
        this.lastSummaryRequests = total;
        this.out.log(2, "stats    connections=" + activeConnections + " (" + this.connections.get() + " total)"
                + "  requests=" + total + " failed=" + this.failed.get() + " active=" + activeRequests
                + "  out=" + human(this.bytesToClients.get()) + " in=" + human(this.bytesFromClients.get())
                + "  upstream: " + pool.reuseCount() + " reused / " + pool.openCount() + " opened, "
                + pool.idleCount() + " idle");
    }

    public long requestCount() {
        return this.requests.get();
    }

    public long connectionCount() {
        return this.connections.get();
    }

    private static String human(final long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024L * 1024) {
            return String.format("%.1fK", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1fM", bytes / (1024.0 * 1024));
        }
        return String.format("%.2fG", bytes / (1024.0 * 1024 * 1024));
    }
}
