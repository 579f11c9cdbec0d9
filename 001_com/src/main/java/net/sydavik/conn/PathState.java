package net.sydavik.conn;

import java.security.SecureRandom;
import java.util.ArrayDeque;

import net.sydavik.util.Bytes;

/**
 * State of a single network path within a {@link QuicConnection}.
 *
 * <p>Before a path is validated, an endpoint must not send more than three
 * times the bytes it has received there, so that a spoofed source address
 * cannot turn the stack into an amplifier.
 *
 * <p>Validation is demonstrated by a PATH_CHALLENGE/PATH_RESPONSE round trip
 * (8 bytes of unpredictable data each).
 *
 * <p>Instances are not thread-safe and are only touched by the event loop.
 */
public final class PathState {

    /** Anti-amplification limit. */
    private static final int AMPLIFICATION_FACTOR = 3;

    /** Cap on outstanding challenges, so a flood of packets cannot balloon state. */
    private static final int MAX_OUTSTANDING_CHALLENGES = 3;

    private final Object peerAddress;
    private boolean validated;

    private long bytesReceived;
    private long bytesSent;

    /** Challenge data already sent, awaiting a matching response. */
    private final ArrayDeque<byte[]> outstanding = new ArrayDeque<>();

    /** Milliseconds of the most recent challenge, or -1 if none was sent. */
    private long lastChallengeSentMs = -1;
    private int challengesSent;

    public PathState(Object peerAddress, boolean validated) {
        this.peerAddress = peerAddress;
        this.validated = validated;
    }

    public Object peerAddress() {
        return peerAddress;
    }

    public boolean isValidated() {
        return validated;
    }

    public void markValidated() {
        validated = true;
        outstanding.clear();
    }

    // ------------------------------------------------------------------
    // amplification accounting

    public void onBytesReceived(long bytes) {
        bytesReceived += bytes;
    }

    public void onBytesSent(long bytes) {
        bytesSent += bytes;
    }

    /** Bytes that may still be sent before the amplification limit bites. */
    public long sendAllowance() {
        if (validated) {
            return Long.MAX_VALUE;
        }
        return (long) AMPLIFICATION_FACTOR * bytesReceived - bytesSent;
    }

    // ------------------------------------------------------------------
    // path validation

    /**
     * Generates a new challenge, or {@code null} when the outstanding
     * allowance is exhausted. The caller is responsible for transmitting it.
     */
    public byte[] newChallenge(SecureRandom random, long nowMs) {
        if (outstanding.size() >= MAX_OUTSTANDING_CHALLENGES) {
            return null;
        }
        byte[] data = new byte[8];
        random.nextBytes(data);
        outstanding.addLast(data);
        lastChallengeSentMs = nowMs;
        challengesSent++;
        return data;
    }

    /**
     * Processes a PATH_RESPONSE and validates the path on a match.
     *
     * @return {@code true} if the response matched an outstanding challenge
     */
    public boolean onPathResponse(byte[] data) {
        for (byte[] challenge : outstanding) {
            if (Bytes.constantTimeEquals(challenge, data)) {
                validated = true;
                outstanding.clear();
                return true;
            }
        }
        return false;
    }

    public boolean hasOutstandingChallenge() {
        return !outstanding.isEmpty();
    }

    public long lastChallengeSentMs() {
        return lastChallengeSentMs;
    }

    public int challengesSent() {
        return challengesSent;
    }

    /** Whether the probe budget is spent without the path ever validating. */
    public boolean isExhausted() {
        return !validated && challengesSent >= MAX_OUTSTANDING_CHALLENGES;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathState other && peerAddress.equals(other.peerAddress);
    }

    @Override
    public int hashCode() {
        return peerAddress.hashCode();
    }

    @Override
    public String toString() {
        return "Path[" + peerAddress + (validated ? " validated" : " probing")
                + " rx=" + bytesReceived + " tx=" + bytesSent + "]";
    }
}
