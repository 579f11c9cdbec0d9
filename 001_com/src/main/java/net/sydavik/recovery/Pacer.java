package net.sydavik.recovery;

/**
 * A simple token-bucket pacer. Paces packets at
 * approximately 1.25x the NewReno estimated sending rate ({@code cwnd / srtt})
 * to avoid burst losses. When no RTT sample exists yet the pacer does not
 * throttle.
 */
public final class Pacer {

    /** Pacing multiplier. */
    private static final double RATE_MULTIPLIER = 1.25;
    /** Maximum burst, in datagrams. */
    private static final int BURST_PACKETS = 10;

    private final int maxDatagramSize;
    private double tokens;
    private long lastRefillMs = -1;

    public Pacer(int maxDatagramSize) {
        this.maxDatagramSize = maxDatagramSize;
        this.tokens = BURST_PACKETS * (double) maxDatagramSize;
    }

    /** Pacing rate in bytes per second derived from the congestion window and smoothed RTT. */
    private double rateBytesPerSecond(long congestionWindow, RttEstimator rtt) {
        if (!rtt.hasSample() || rtt.smoothedRtt() <= 0) return Double.MAX_VALUE;
        return RATE_MULTIPLIER * congestionWindow * 1000.0 / rtt.smoothedRtt();
    }

    /** Tokens currently available to send (bytes). */
    public long availableBytes(long nowMs, long congestionWindow, RttEstimator rtt) {
        double rate = rateBytesPerSecond(congestionWindow, rtt);
        if (rate == Double.MAX_VALUE) return Long.MAX_VALUE;
        if (lastRefillMs < 0) lastRefillMs = nowMs;
        long elapsed = Math.max(0, nowMs - lastRefillMs);
        lastRefillMs = nowMs;
        tokens += rate * elapsed / 1000.0;
        double cap = Math.max(BURST_PACKETS * (double) maxDatagramSize, rate * 2.0 / 1000.0);
        if (tokens > cap) tokens = cap;
        return (long) tokens;
    }

    /** Consume tokens when a packet is sent. */
    public void onPacketSent(int bytes) {
        tokens -= bytes;
    }

    /**
     * Milliseconds until at least one MSS worth of tokens will be available.
     * Returns 0 if a send is allowed now.
     */
    public long millisUntilNextSend(long congestionWindow, RttEstimator rtt) {
        if (tokens >= maxDatagramSize) return 0;
        double rate = rateBytesPerSecond(congestionWindow, rtt);
        if (rate == Double.MAX_VALUE || rate <= 0) return 0;
        double needed = maxDatagramSize - tokens;
        return Math.max(1, (long) Math.ceil(needed * 1000.0 / rate));
    }
}
