package net.sydavik.recovery;

/**
 * NewReno congestion control.
 *
 * <p>Slow start doubles the window per RTT until either loss or
 * {@code ssthresh} is reached. In congestion avoidance the window grows by
 * one MSS per RTT (approximated here per-ACK). On loss the window is halved
 * (multiplicative decrease) and congestion avoidance resumes from the new
 * value.
 */
public final class NewReno implements CongestionControl {

    /** Loss reduction factor. */
    private static final double LOSS_REDUCTION_FACTOR = 0.5;

    private final int maxDatagramSize;
    private final long minimumWindow; // 2 * MSS

    private long congestionWindow;
    private long bytesInFlight;
    private long slowStartThreshold = Long.MAX_VALUE;
    private long recoveryStartTime = -1L; // -1 == not in recovery
    private long avoidanceAccumulator; // MSS-scaled bytes acked toward the next window increase

    public NewReno(int maxDatagramSize) {
        this.maxDatagramSize = maxDatagramSize;
        this.congestionWindow = Math.min(10L * maxDatagramSize,
                Math.max(14_720L, 2L * maxDatagramSize));
        this.minimumWindow = 2L * maxDatagramSize;
    }

    @Override public long congestionWindow() { return congestionWindow; }
    @Override public long bytesInFlight() { return bytesInFlight; }
    @Override public long slowStartThreshold() { return slowStartThreshold; }
    @Override public boolean inSlowStart() { return congestionWindow < slowStartThreshold; }

    @Override
    public boolean inRecovery(long sentTimeMs) {
        return recoveryStartTime >= 0 && sentTimeMs <= recoveryStartTime;
    }

    @Override
    public long available() {
        return Math.max(0, congestionWindow - bytesInFlight);
    }

    @Override
    public boolean canSend(int bytes) {
        return bytesInFlight + bytes <= congestionWindow;
    }

    @Override
    public void onPacketSent(int bytes) {
        bytesInFlight += bytes;
    }

    @Override
    public void onPacketAcked(int bytes, long packetSentTimeMs) {
        bytesInFlight = Math.max(0, bytesInFlight - bytes);
        if (inRecovery(packetSentTimeMs)) return;
        if (congestionWindow < slowStartThreshold) {
            // Slow start: grow by the bytes acked
            congestionWindow += bytes;
        } else {
            // Congestion avoidance: ~1 MSS per RTT, approximated per ACK
            avoidanceAccumulator += (long) maxDatagramSize * bytes;
            long growth = avoidanceAccumulator / congestionWindow;
            if (growth > 0) {
                congestionWindow += growth;
                avoidanceAccumulator -= growth * congestionWindow;
                if (avoidanceAccumulator < 0) avoidanceAccumulator = 0;
            }
        }
    }

    @Override
    public void onPacketLost(int bytes) {
        bytesInFlight = Math.max(0, bytesInFlight - bytes);
    }

    @Override
    public void onPacketDiscarded(int bytes) {
        bytesInFlight = Math.max(0, bytesInFlight - bytes);
    }

    @Override
    public void onCongestionEvent(long largestLostSentTimeMs, long nowMs) {
        if (inRecovery(largestLostSentTimeMs)) return; // already reduced for this event
        recoveryStartTime = nowMs;
        slowStartThreshold = (long) (congestionWindow * LOSS_REDUCTION_FACTOR);
        congestionWindow = Math.max(slowStartThreshold, minimumWindow);
        avoidanceAccumulator = 0;
    }

    @Override
    public void onPersistentCongestion() {
        congestionWindow = minimumWindow;
        slowStartThreshold = Long.MAX_VALUE;
        recoveryStartTime = -1;
        avoidanceAccumulator = 0;
    }

    @Override public String name() { return "NewReno"; }

    @Override
    public String toString() {
        return "Congestion[cwnd=" + congestionWindow + " inFlight=" + bytesInFlight
                + " ssthresh=" + (slowStartThreshold == Long.MAX_VALUE ? "inf" : slowStartThreshold)
                + (inSlowStart() ? " slow-start" : " avoidance") + "]";
    }
}
