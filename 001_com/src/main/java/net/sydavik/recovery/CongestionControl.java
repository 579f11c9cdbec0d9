package net.sydavik.recovery;

/**
 * The contract every congestion controller must fulfill (RFC 9002 §7).
 * <p>
 * Congestion control limits how much data may be in flight; loss detection only says when packets are gone — the two are distinct so
 * that a controller could be replaced independently. This implementation provides {@link Cubic} (RFC 9438).
 * <p>
 * The interface is deliberately minimal: a controller sees bytes sent, acknowledged and lost, and answers with a congestion window.
 */
public interface CongestionControl {

    /** The persistent congestion threshold (RFC 9002 §7.6.1), as a multiple of the probe timeout. */
    int PERSISTENT_CONGESTION_THRESHOLD = 3;


    /** The current congestion window in bytes (RFC 9002 §7). */
    long congestionWindow();


    /** Bytes sent but not yet acknowledged or declared lost. */
    long bytesInFlight();


    /** The slow start threshold in bytes; {@link Long#MAX_VALUE} while in slow start (RFC 9002 §7.3.1). */
    long slowStartThreshold();


    /** True while the window is below the slow start threshold (RFC 9002 §7.3.1). */
    boolean inSlowStart();


    /**
     * True for packets sent before the start of the current recovery period (RFC 9002 §7.3.2): losses among these do not trigger a new
     * congestion event, because the reaction to it already happened.
     */
    boolean inRecovery(long sentTimeMs);


    /** The number of bytes that may be sent before the window is exhausted. */
    default long available() {
        return Math.max(0, congestionWindow() - bytesInFlight());
    }


    /** Whether a packet of the given size fits in the remaining window (RFC 9002 §7). */
    default boolean canSend(int bytes) {
        return bytesInFlight() + bytes <= congestionWindow();
    }


    /** Called when a packet counted in flight is sent. */
    void onPacketSent(int bytes);


    /**
     * Called for each acknowledged packet.
     *
     * @param bytes      the acknowledged packet size.
     * @param sentTimeMs when it was sent, to serve recovery bookkeeping.
     */
    void onPacketAcked(int bytes, long sentTimeMs);


    /**
     * A fresh RTT sample. CUBIC uses it for HyStart++ (RFC 9406): a developing queue shows up as rising RTT before any packet is
     * lost, and leaving slow start then avoids overshoot and loss.
     */
    default void onRttSample(long latestRttMs, long minRttMs) {
    }


    /** Called for each packet declared lost; it leaves the in-flight count immediately. */
    void onPacketLost(int bytes);


    /**
     * Called when a packet number space's keys are discarded: those packets must leave the in-flight count, or the discarded bytes
     * would count as forever in flight.
     */
    void onPacketDiscarded(int bytes);


    /**
     * A congestion event (RFC 9002 §7.3.2). Losses of packets sent before recovery began do not start another reduction, since their
     * congestion was already answered.
     *
     * @param lostSentTimeMs the send time of the most recent packet involved, to test recovery period membership.
     * @param nowMs          when the event was detected, marking the start of the new recovery period.
     */
    void onCongestionEvent(long lostSentTimeMs, long nowMs);


    /** Collapses the window to its minimum on persistent congestion (RFC 9002 §7.6). */
    void onPersistentCongestion();


    /** A short name for logs and tests, like {@code CUBIC}. */
    String name();


    /**
     * The persistent congestion duration (RFC 9002 §7.6.1).
     */
    static long persistentCongestionDuration(RttEstimator rtt, long maxAckDelayMs) {
        return PERSISTENT_CONGESTION_THRESHOLD * rtt.probeTimeoutMs(maxAckDelayMs);
    }

}
