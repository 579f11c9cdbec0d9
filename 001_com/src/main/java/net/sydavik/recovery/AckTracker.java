package net.sydavik.recovery;

import net.sydavik.frame.AckRanges;
import net.sydavik.frame.Frame;

/**
 * Tracks the packets received in one packet number space, and decides when an ACK frame for them is due.
 * <p>
 * <b>Policy.</b> ACKs are delayed (RFC 9000 §13.2.1), except in two cases that are serviced immediately:
 * <ul>
 *   <li><b>Reordering.</b> If a gap has appeared since the last ACK, an ACK is queued <i>immediately</i>.
 *       Acknowledging promptly repairs the peer's view of which packets are in flight.</li>
 *   <li><b>Every second ack-eliciting packet.</b></li>
 * </ul>
 * The ACK delay field reflects how long the largest acknowledged packet was <i>held</i> here, not when the ACK frame goes out, since
 * the peer subtracts it from the RTT sample it measures (RFC 9002 §5.3).
 */
public final class AckTracker {

    /** An ACK is sent immediately once this many ack-eliciting packets go unacknowledged. */
    private static final int ACK_ELICITING_THRESHOLD = 2;

    /** The most ranges one ACK frame will carry. Older gaps are dropped rather than growing the frame without bound. */
    private static final int MAX_ACK_RANGES = 32;

    private final AckRanges received = new AckRanges();
    private final boolean immediate;
    private final long maxAckDelayMs;

    private long largestReceived = -1;
    private long largestReceivedTimeMs;
    private int ackElicitingSinceLastAck;
    private boolean ackQueued;
    private long ackDueAtMs = Long.MAX_VALUE;
    private boolean sawGap;


    /**
     * @param immediate     true to acknowledge every ack-eliciting packet without delay.
     * @param maxAckDelayMs the longest an ack-eliciting packet may wait for an ACK to carry it.
     */
    public AckTracker(boolean immediate, long maxAckDelayMs) {
        this.immediate = immediate;
        this.maxAckDelayMs = maxAckDelayMs;
    }


    /**
     * Records a received packet and decides whether an ACK is now due. Duplicates are recorded too.
     */
    public void onPacketReceived(long packetNumber, boolean ackEliciting, long nowMs) {
        if (largestReceived >= 0 && packetNumber != largestReceived + 1) {
            sawGap = true;
        }

        if (packetNumber > largestReceived) {
            largestReceived = packetNumber;
            largestReceivedTimeMs = nowMs;
        }

        received.add(packetNumber);

        if (!ackEliciting) {
            // Non-ack-eliciting packets neither queue an ACK nor reset one already pending.
            return;
        }

        ackElicitingSinceLastAck++;

        if (immediate || sawGap || ackElicitingSinceLastAck >= ACK_ELICITING_THRESHOLD) {
            ackQueued = true;
            ackDueAtMs = nowMs;
        } else if (ackDueAtMs == Long.MAX_VALUE) {
            ackDueAtMs = nowMs + maxAckDelayMs;
        }
    }


    /** True when the delayed-ACK timer has expired or an ACK is owed outright. */
    public boolean shouldSendAck(long nowMs) {
        return !received.isEmpty() && (ackQueued || nowMs >= ackDueAtMs);
    }


    /** When the delayed-ACK timer fires, or {@link Long#MAX_VALUE} when no ACK is pending. */
    public long ackDueAtMs() {
        return received.isEmpty() ? Long.MAX_VALUE : ackDueAtMs;
    }


    /** True when there is anything at all to acknowledge, so a caller can piggy-back it on outgoing data. */
    public boolean hasAnythingToAck() {
        return !received.isEmpty();
    }


    /**
     * Produces the ACK frame for the packets still tracked, and resets the pending state. The ACK delay is measured from the receive
     * time of the largest packet received (RFC 9002 §5.3).
     *
     * @param ackDelayExponent the exponent agreed in transport parameters; the delay is encoded divided by 2^exponent microseconds.
     * @return the frame, or null when nothing has been received.
     */
    public Frame.Ack buildAck(long nowMs, int ackDelayExponent) {
        if (received.isEmpty()) {
            return null;
        }

        long delayMs = Math.max(0, nowMs - largestReceivedTimeMs);
        long scaledDelay = (delayMs * 1000L) >> ackDelayExponent;

        AckRanges snapshot = new AckRanges();

        for (AckRanges.Range range : received.ranges()) {
            snapshot.addRange(range.lo(), range.hi());
        }

        snapshot.truncateTo(MAX_ACK_RANGES);

        ackQueued = false;
        ackElicitingSinceLastAck = 0;
        sawGap = false;
        ackDueAtMs = Long.MAX_VALUE;

        return Frame.Ack.of(snapshot, scaledDelay);
    }


    /**
     * Forgets received packets up to {@code largestAckedByPeer} once the peer has confirmed receiving an ACK that covered them
     * (RFC 9000 §13.2.4); they never need acknowledging again.
     */
    public void onAckAcknowledged(long largestAckedByPeer) {
        received.removeUpTo(largestAckedByPeer);
    }


    public long largestReceived() {
        return largestReceived;
    }


    @Override
    public String toString() {
        return "AckTracker[" + received + " pending=" + ackQueued + "]";
    }
}
