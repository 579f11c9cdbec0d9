package net.sydavik.stream;

import net.sydavik.QuicException;
import net.sydavik.TransportError;

/**
 * Per-entity flow control: a limit on the data that may be sent / received by one
 * stream (RFC 9000 §4.1) or across all streams ("connection-level", §4.1 and
 * MAX_DATA / DATA_BLOCKED).
 *
 * <p>The same mechanism is used at both levels and in both directions, just with
 * different accounting; this class keeps the bookkeeping for one direction of one
 * entity: the peer's limit for us (sending) or our limit for the peer (receiving).
 *
 * <p>Receive side: {@link #recordReceived} enforces the limit (§4.1) and
 * {@link #limitToAdvertise} decides when to send a new {@code MAX_STREAM_DATA} /
 * {@code MAX_DATA}. Send side: {@link #available} bounds how much we may send.
 *
 * <p>Not synchronized.
 */
public final class FlowController {

    /**
     * Fraction of the initial window below which the remaining credit triggers a fresh
     * limit to be advertised.
     */
    private static final double UPDATE_THRESHOLD = 0.5;

    private final String what;   // for error messages / logging
    private long limit;          // the currently-advertised / known limit
    private long used;           // bytes sent (send side) or received (receive side)
    private final long initialWindow; // initial limit, used as the size of each new window

    public FlowController(final String what, final long initialLimit) {
        this.what = what;
        this.limit = initialLimit;
        this.initialWindow = initialLimit;
    }

    /** The current limit (overall byte offset that may be reached, exclusive). */
    public long limit() {
        return limit;
    }

    /** Bytes used so far. */
    public long used() {
        return used;
    }

    /** Bytes we may still send/receive before hitting the limit. */
    public long available() {
        return Math.max(0, limit - used);
    }

    /** True once no more data may be sent/received without raising the limit. */
    public boolean isBlocked() {
        return available() == 0;
    }

    /** Raise the limit; ignored if it does not advance (limits only grow, RFC 9000 §4.1). */
    public void raiseLimit(final long newLimit) {
        if (newLimit > limit) {
            limit = newLimit;
        }
    }

    /**
     * Account {@code bytes} as sent (send side). Does not enforce the limit — callers are
     * expected to size data to {@link #available()} first.
     */
    public void consume(final long bytes) {
        used += bytes;
    }

    /**
     * Account for the peer receiving up to {@code highestOffset} (receive side). Enforces the
     * limit and throws a {@code FLOW_CONTROL_ERROR} if the peer overran it (RFC 9000 §4.1).
     * {@code highestOffset} is an absolute high-water mark (largest end-offset seen), so we set
     * {@code used} to it rather than adding a delta.
     */
    public void recordReceived(final long highestOffset) throws QuicException {
        if (highestOffset > limit) {
            throw new QuicException(TransportError.FLOW_CONTROL_ERROR,
                what + ": peer sent data to offset " + highestOffset + " but its limit is " + limit);
        }
        if (highestOffset > used) {
            used = highestOffset;
        }
    }

    /**
     * Given the application-consumed offset ({@code consumedOffset}), decide the new limit to
     * advertise to the peer, or {@code -1} if no update is due. A new limit is due once less than
     * {@link #UPDATE_THRESHOLD} × {@link #initialWindow} of credit remains.
     *
     * @return the new limit to advertise, or {@code -1} if none is needed yet
     */
    public long limitToAdvertise(final long consumedOffset) {
        final long proposed = consumedOffset + initialWindow;
        if (proposed > limit && (limit - consumedOffset) < initialWindow * UPDATE_THRESHOLD) {
            return proposed;
        }
        return -1;
    }

    /** Note that we advertised {@code newLimit} to the peer. */
    public void advertised(final long newLimit) {
        raiseLimit(newLimit);
    }

    @Override
    public String toString() {
        return what + "[used=" + used + " limit=" + limit + " available=" + available() + "]";
    }
}
