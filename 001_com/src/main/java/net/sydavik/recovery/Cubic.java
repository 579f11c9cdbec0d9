package net.sydavik.recovery;

/**
 * CUBIC congestion control (RFC 9438), with HyStart++ (RFC 9406) during slow start.
 * <p>
 * <b>Recovery periods.</b> A burst of losses within one round trip is a single congestion event (RFC 9002 §7.3.2): only packets sent
 * after recovery began can start a new one. Without this, each loss in the batch would reduce the window again.
 */
public final class Cubic implements CongestionControl {

    /** CUBIC scaling constant C (RFC 9438 §4.2). */
    private static final double C = 0.4;

    /**
     * Multiplicative decrease factor β (RFC 9438 §4.6 and §5.1).
     */
    private static final double BETA = 0.7;

    private final int maxDatagramSize;
    private final long minimumWindow;

    private long congestionWindow;
    private long bytesInFlight;
    private long slowStartThreshold = Long.MAX_VALUE;
    private long recoveryStartTime = -1;

    /** Window at the last congestion event, the target of the cubic curve (RFC 9438 §4.5). */
    private double windowMax;

    /** Start of the current congestion avoidance epoch. */
    private long epochStartMs = -1;

    /** The window when the epoch began, the origin of the Reno-friendly estimate (RFC 9438 §4.3). */
    private double windowAtEpochStart;

    private double timeToOrigin;
    private double ackedThisEpoch;

    private static final long MIN_RTT_THRESH_MS = 4;          // lower threshold of the HyStart++ RTT-increase test (RFC 9406 §4.3)
    private static final long MAX_RTT_THRESH_MS = 16;         // upper threshold
    private static final long MIN_RTT_DIVISOR = 8;            // min_rtt / 8 scales the threshold (RFC 9406 §4.2)
    private static final int N_RTT_SAMPLE = 8;                // samples per round before the RTT-increase test

    /** CSS grows the window at 1/4 the slow start rate (RFC 9406 §4.3). */
    private static final int CSS_GROWTH_DIVISOR = 4;
    /** CSS runs five rounds before slow start exit (RFC 9406 §4.3). */
    private static final int CSS_ROUNDS = 5;

    /** Total bytes acknowledged, advancing the round counter. */
    private long ackedTotal;

    /** The byte total at which the current round ends. */
    private long roundEndAckedTotal;

    /** Minimum RTT of the current round, and of the previous round (RFC 9406 §4.2). */
    private long currentRoundMinRtt = Long.MAX_VALUE;
    private long lastRoundMinRtt = Long.MAX_VALUE;
    private int rttSamplesThisRound;

    /** In conservative slow start: slow-starting at a reduced rate to find the exit point (RFC 9406 §4.3). */
    private boolean conservativeSlowStart;
    private int cssRoundsRemaining;


    public Cubic(int maxDatagramSize) {
        this.maxDatagramSize = maxDatagramSize;
        this.congestionWindow = Math.min(10L * maxDatagramSize, Math.max(14720L, 2L * maxDatagramSize));
        this.minimumWindow = 2L * maxDatagramSize;
    }


    @Override
    public long congestionWindow() {
        return congestionWindow;
    }


    @Override
    public long bytesInFlight() {
        return bytesInFlight;
    }


    @Override
    public long slowStartThreshold() {
        return slowStartThreshold;
    }


    @Override
    public boolean inSlowStart() {
        return congestionWindow < slowStartThreshold;
    }


    @Override
    public boolean inRecovery(long sentTimeMs) {
        return recoveryStartTime >= 0 && sentTimeMs <= recoveryStartTime;
    }


    @Override
    public void onPacketSent(int bytes) {
        bytesInFlight += bytes;
    }


    @Override
    public void onPacketAcked(int bytes, long sentTimeMs) {
        bytesInFlight = Math.max(0, bytesInFlight - bytes);

        if (inRecovery(sentTimeMs)) {
            // Acks of pre-recovery packets do not grow the window (RFC 9002 §7.3.2).
            return;
        }

        ackedTotal += bytes;

        if (ackedTotal >= roundEndAckedTotal) {
            endRound();
        }

        if (congestionWindow < slowStartThreshold) {
            // In conservative slow start the window grows at a quarter of the normal rate (RFC 9406 §4.3).
            congestionWindow += conservativeSlowStart ? bytes / CSS_GROWTH_DIVISOR : bytes;  // slow start
        } else {
            congestionAvoidance(bytes, sentTimeMs);
        }
    }


    private void endRound() {
        roundEndAckedTotal = ackedTotal + congestionWindow;

        if (conservativeSlowStart && --cssRoundsRemaining <= 0) {
            // Conservative slow start ran its rounds: leave slow start without a congestion event (RFC 9406 §4.3).
            slowStartThreshold = congestionWindow;
            conservativeSlowStart = false;
        }

        lastRoundMinRtt = currentRoundMinRtt;
        currentRoundMinRtt = Long.MAX_VALUE;
        rttSamplesThisRound = 0;
    }


    @Override
    public void onRttSample(long latestRttMs, long minRttMs) {
        if (congestionWindow >= slowStartThreshold) {
            return;   // HyStart++ only works in slow start (RFC 9406 §4.2)
        }

        currentRoundMinRtt = Math.min(currentRoundMinRtt, latestRttMs);
        rttSamplesThisRound++;

        if (conservativeSlowStart) {
            if (currentRoundMinRtt < lastRoundMinRtt) {
                // The RTT dropped back below the old minimum: the earlier increase was a blip, resume normal slow start (RFC 9406 §4.3).
                conservativeSlowStart = false;
                cssRoundsRemaining = 0;
            }

            return;
        }

        if (rttSamplesThisRound >= N_RTT_SAMPLE
                && lastRoundMinRtt != Long.MAX_VALUE && currentRoundMinRtt != Long.MAX_VALUE) {
            long threshold = Math.clamp(minRttMs / MIN_RTT_DIVISOR, MIN_RTT_THRESH_MS, MAX_RTT_THRESH_MS);

            if (currentRoundMinRtt >= lastRoundMinRtt + threshold) {
                conservativeSlowStart = true;
                cssRoundsRemaining = CSS_ROUNDS;
            }
        }
    }


    public boolean inConservativeSlowStart() {
        return conservativeSlowStart;
    }


    private void congestionAvoidance(int bytes, long nowMs) {
        if (epochStartMs < 0) {
            epochStartMs = nowMs;
            windowAtEpochStart = congestionWindow;
            ackedThisEpoch = 0;

            if (windowMax <= congestionWindow) {
                // No prior maximum to regain: the curve starts at the current window (RFC 9438 §4.2).
                timeToOrigin = 0;
                windowMax = congestionWindow;
            } else {
                timeToOrigin = Math.cbrt((windowMax - congestionWindow) / (C * maxDatagramSize));
            }
        }

        ackedThisEpoch += (double) bytes * maxDatagramSize / congestionWindow;
        double elapsed = Math.max(0, nowMs - epochStartMs) / 1000.0;
        double offset = elapsed - timeToOrigin;
        double target = windowMax + C * offset * offset * offset * maxDatagramSize;

        // Reno-friendly region: never grow slower than classic congestion avoidance would (RFC 9438 §4.3).
        double renoEstimate = windowAtEpochStart
                + (3 * (1 - BETA) / (1 + BETA)) * ackedThisEpoch;

        double next = Math.max(target, renoEstimate);

        // Growth per ACK is capped at the larger of the acknowledged bytes and one datagram's share of the window.
        double ceiling = congestionWindow + bytes;

        congestionWindow = (long) Math.max(minimumWindow,
                Math.min(next, Math.max(ceiling, congestionWindow + (double) maxDatagramSize * bytes / congestionWindow)));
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
    public void onCongestionEvent(long lostSentTimeMs, long nowMs) {
        if (inRecovery(lostSentTimeMs)) {
            return;   // already reacted in this round trip
        }

        recoveryStartTime = nowMs;
        epochStartMs = -1;
        conservativeSlowStart = false;   // a congestion event ends conservative slow start
        cssRoundsRemaining = 0;

        // Fast convergence (RFC 9438 §4.7): if the window fell below the previous maximum, release some capacity so other flows can
        // converge.
        if (congestionWindow < windowMax) {
            windowMax = congestionWindow * (1 + BETA) / 2;
        } else {
            windowMax = congestionWindow;
        }

        congestionWindow = Math.max(minimumWindow, (long) (congestionWindow * BETA));
        slowStartThreshold = congestionWindow;
    }


    @Override
    public void onPersistentCongestion() {
        congestionWindow = minimumWindow;
        slowStartThreshold = Long.MAX_VALUE;
        recoveryStartTime = -1;
        epochStartMs = -1;
        windowMax = 0;
    }


    @Override
    public String name() {
        return "CUBIC";
    }


    @Override
    public String toString() {
        return "Cubic[cwnd=" + congestionWindow + " inFlight=" + bytesInFlight + " wmax=" + (long) windowMax
                + (inSlowStart() ? " slow-start" : " avoidance") + "]";
    }
}
