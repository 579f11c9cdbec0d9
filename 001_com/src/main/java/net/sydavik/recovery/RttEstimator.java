package net.sydavik.recovery;

/**
 * Round-trip-time estimator. Maintains the minimum, smoothed and
 * variance RTT samples from ACK frames and exposes the probe-timeout (PTO)
 * computation used by the recovery mechanism.
 */
public final class RttEstimator {

    /** Timer granularity. */
    public static final long GRANULARITY_MS = 1;
    /** Initial RTT. */
    public static final long INITIAL_RTT_MS = 333;

    private long latestRtt;
    private long smoothedRtt = INITIAL_RTT_MS;
    private long rttVariance = INITIAL_RTT_MS / 2;
    private long minRtt = Long.MAX_VALUE;
    private boolean hasSample;

    /**
     * Add a new RTT sample.
     *
     * @param latestRttMs         raw RTT sample: now - time the largest acked was sent
     * @param ackDelayMs          the peer-reported ACK delay from the ACK frame
     * @param maxAckDelayMs       the peer's advertised max_ack_delay
     */
    public void addSample(long latestRttMs, long ackDelayMs, long maxAckDelayMs) {
        if (latestRttMs < 0) return;
        latestRtt = latestRttMs;
        if (!hasSample) {
            minRtt = latestRttMs;
            smoothedRtt = latestRttMs;
            rttVariance = latestRttMs / 2;
            hasSample = true;
            return;
        }
        minRtt = Math.min(minRtt, latestRttMs);
        long adjusted = latestRttMs;
        long effectiveDelay = Math.min(ackDelayMs, maxAckDelayMs);
        if (latestRttMs >= minRtt + effectiveDelay) adjusted = latestRttMs - effectiveDelay;
        // EWMA
        rttVariance = (3 * rttVariance + Math.abs(smoothedRtt - adjusted)) / 4;
        smoothedRtt = (7 * smoothedRtt + adjusted) / 8;
    }

    public boolean hasSample() {
        return hasSample;
    }

    /** Reset to initial values after a path change. */
    public void resetForPathChange() {
        latestRtt = 0;
        smoothedRtt = INITIAL_RTT_MS;
        rttVariance = INITIAL_RTT_MS / 2;
        minRtt = Long.MAX_VALUE;
        hasSample = false;
    }

    public long latestRtt() { return latestRtt; }
    public long smoothedRtt() { return smoothedRtt; }
    public long rttVariance() { return rttVariance; }
    public long minRtt() { return hasSample ? minRtt : 0; }

    /** Loss delay {@code 9/8 * max(smoothedRtt, latestRtt)} for time-threshold loss. */
    public long lossDelayMs() {
        long base = hasSample ? Math.max(smoothedRtt, latestRtt) : INITIAL_RTT_MS;
        return Math.max(GRANULARITY_MS, base * 9 / 8);
    }

    /** Base PTO period {@code smoothedRtt + max(4*var, granularity) + maxAckDelay}. */
    public long probeTimeoutMs(long maxAckDelayMs) {
        return smoothedRtt + Math.max(4 * rttVariance, GRANULARITY_MS) + maxAckDelayMs;
    }

    @Override
    public String toString() {
        return "Rtt[latest=" + latestRtt + "ms smoothed=" + smoothedRtt + "ms var=" + rttVariance
                + "ms min=" + minRtt() + "ms]";
    }
}
