package net.sydavik.recovery;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sydavik.frame.AckRanges;
import net.sydavik.frame.Frame;
import net.sydavik.packet.PacketNumberSpace;

/**
 * Loss detection for all packet number spaces (RFC 9002). Tracks
 * sent packets, processes ACK frames, declares loss via the packet-threshold
 * and time-threshold rules, drives the Probe Timeout timer, and forwards all
 * events to a {@link CongestionControl} implementation.
 *
 * <p>Lost frames that need retransmission are returned to the caller (the
 * packet assembler) via the {@link Listener#onFramesLost} callback in the
 * {@link Listener} interface.
 */
public final class LossDetection {

    /** Packet-threshold loss detection reordering threshold. */
    private static final int PACKET_THRESHOLD = 3;

    /** Callback for loss-detection events. */
    public interface Listener {
        /** @param frames frames from lost packets that need to be retransmitted */
        void onFramesLost(PacketNumberSpace space, List<Frame> frames);
        /** Called when a packet is acknowledged (to release flow-control credit etc.). */
        void onPacketAcknowledged(net.sydavik.recovery.SentPacket packet);
    }

    private static final class SpaceState {
        final TreeMap<Long, SentPacket> sent = new TreeMap<>();
        long largestAcked = -1L;
        long lossTimeMs = Long.MAX_VALUE;     // time at which the earliest unacked packet becomes lost
        long lastAckElicitingSentTimeMs = -1L; // for PTO
        int ackElicitingInFlight;
    }

    private final Map<PacketNumberSpace, SpaceState> spaces = new EnumMap<>(PacketNumberSpace.class);
    private final RttEstimator rtt = new RttEstimator();
    private final CongestionControl congestion;
    private final Listener listener;

    private int consecutivePtoCount;
    private long peerMaxAckDelayMs;
    private boolean handshakeConfirmed;
    private long lastAckTimeMs = -1L;

    public LossDetection(CongestionControl congestion, Listener listener) {
        this.congestion = congestion;
        this.listener = listener;
        for (PacketNumberSpace s : PacketNumberSpace.values()) spaces.put(s, new SpaceState());
    }

    public RttEstimator rtt() {
        return rtt;
    }

    public CongestionControl congestion() {
        return congestion;
    }

    public void setPeerMaxAckDelayMs(long maxAckDelayMs) {
        this.peerMaxAckDelayMs = maxAckDelayMs;
    }

    public void onHandshakeConfirmed() {
        handshakeConfirmed = true;
    }

    public int consecutivePtoCount() {
        return consecutivePtoCount;
    }

    /** Record a sent packet. */
    public void onPacketSent(SentPacket packet) {
        SpaceState s = spaces.get(packet.space());
        s.sent.put(packet.packetNumber(), packet);
        if (packet.inFlight()) congestion.onPacketSent(packet.sizeInBytes());
        if (packet.ackEliciting()) {
            s.lastAckElicitingSentTimeMs = packet.sentTimeMs();
            s.ackElicitingInFlight++;
        }
    }

    /** Process a received ACK frame. */
    public void onAckReceived(PacketNumberSpace space, AckRanges ranges, long ackDelayMs, long nowMs) {
        SpaceState s = spaces.get(space);
        long largest = ranges.largest();
        // Newly acknowledged packets
        List<SentPacket> newlyAcked = new ArrayList<>();
        for (AckRanges.Range r : ranges.ranges()) {
            for (SentPacket p : new ArrayList<>(s.sent.subMap(r.lo(), true, r.hi(), true).values())) {
                newlyAcked.add(p);
                s.sent.remove(p.packetNumber());
            }
        }
        if (newlyAcked.isEmpty()) return;
        if (largest > s.largestAcked) s.largestAcked = largest;
        lastAckTimeMs = nowMs;
        // RTT sample if the largest acknowledged packet was newly acked and is ack-eliciting
        for (SentPacket p : newlyAcked) {
            if (p.packetNumber() == largest && p.ackEliciting()) {
                rtt.addSample(nowMs - p.sentTimeMs(), ackDelayMs,
                        handshakeConfirmed && space == PacketNumberSpace.APPLICATION ? peerMaxAckDelayMs : 0);
                congestion.onRttSample(rtt.latestRtt(), rtt.minRtt());
            }
        }
        // Account and notify
        for (SentPacket p : newlyAcked) {
            if (p.ackEliciting()) s.ackElicitingInFlight--;
            if (p.inFlight()) congestion.onPacketAcked(p.sizeInBytes(), p.sentTimeMs());
            listener.onPacketAcknowledged(p);
        }
        consecutivePtoCount = 0;
        detectLostPackets(space, nowMs);
    }

    /**
     * Declare lost packets in this space. Without an ACK frame
     * we still need to run loss detection on the PTO/loss timers — callers with
     * a pending timeout invoke {@link #onTimeout}.
     */
    public void detectLostPackets(PacketNumberSpace space, long nowMs) {
        SpaceState s = spaces.get(space);
        if (s.largestAcked < 0) return;
        long lossDelay = rtt.lossDelayMs();
        long lostSendTimeThreshold = nowMs - lossDelay;
        List<SentPacket> lost = new ArrayList<>();
        long nextLossTime = Long.MAX_VALUE;
        for (SentPacket p : new ArrayList<>(s.sent.values())) {
            if (p.packetNumber() > s.largestAcked) continue;
            boolean reordered = p.packetNumber() <= s.largestAcked - PACKET_THRESHOLD;
            boolean timedOut = p.sentTimeMs() <= lostSendTimeThreshold;
            if (reordered || timedOut) {
                lost.add(p);
                s.sent.remove(p.packetNumber());
            } else {
                nextLossTime = Math.min(nextLossTime, p.sentTimeMs() + lossDelay);
            }
        }
        s.lossTimeMs = nextLossTime;
        if (lost.isEmpty()) return;
        List<Frame> framesToResend = new ArrayList<>();
        long largestLostSentTime = -1;
        boolean anyInFlight = false;
        for (SentPacket p : lost) {
            if (p.ackEliciting()) s.ackElicitingInFlight--;
            if (p.inFlight()) {
                congestion.onPacketLost(p.sizeInBytes());
                anyInFlight = true;
                largestLostSentTime = Math.max(largestLostSentTime, p.sentTimeMs());
            }
            framesToResend.addAll(p.retransmittableFrames());
        }
        if (anyInFlight) congestion.onCongestionEvent(largestLostSentTime, nowMs);
        if (!framesToResend.isEmpty()) listener.onFramesLost(space, framesToResend);
    }

    /** Time at which the loss-detection or PTO timer should next fire. */
    public long nextTimerMs() {
        // Earliest loss time among spaces has priority over PTO
        long lossTime = Long.MAX_VALUE;
        for (SpaceState s : spaces.values()) lossTime = Math.min(lossTime, s.lossTimeMs);
        if (lossTime != Long.MAX_VALUE) return lossTime;
        long pt = Long.MAX_VALUE;
        for (var e : spaces.entrySet()) {
            SpaceState s = e.getValue();
            if (s.ackElicitingInFlight == 0) continue;
            long maxAckDelay = (e.getKey() == PacketNumberSpace.APPLICATION) ? peerMaxAckDelayMs : 0L;
            long pto = rtt.probeTimeoutMs(maxAckDelay) * (1L << consecutivePtoCount);
            pt = Math.min(pt, s.lastAckElicitingSentTimeMs + pto);
        }
        return pt;
    }

    /**
     * Called when the loss/PTO timer fires. Returns the packet-number space
     * for which probe packets should be sent, or null if this was a
     * loss-timer expiry.
     */
    public PacketNumberSpace onTimeout(long nowMs) {
        // Loss timer first
        PacketNumberSpace lossSpace = null;
        long earliest = Long.MAX_VALUE;
        for (var e : spaces.entrySet()) {
            if (e.getValue().lossTimeMs < earliest) {
                earliest = e.getValue().lossTimeMs;
                lossSpace = e.getKey();
            }
        }
        if (lossSpace != null && earliest <= nowMs) {
            detectLostPackets(lossSpace, nowMs);
            return null;
        }
        // PTO expiry
        consecutivePtoCount++;
        // Pick a probe space: the one with ack-eliciting packets in flight whose last one was sent earliest
        PacketNumberSpace probe = null;
        long bestSentTime = Long.MAX_VALUE;
        for (var e : spaces.entrySet()) {
            SpaceState s = e.getValue();
            if (s.ackElicitingInFlight > 0 && s.lastAckElicitingSentTimeMs < bestSentTime) {
                bestSentTime = s.lastAckElicitingSentTimeMs;
                probe = e.getKey();
            }
        }
        // Persistent congestion check on each PTO
        checkPersistentCongestion(nowMs);
        return probe;
    }

    private void checkPersistentCongestion(long nowMs) {
        if (lastAckTimeMs < 0 || consecutivePtoCount < 2) return;
        long threshold = CongestionControl.persistentCongestionDuration(rtt, peerMaxAckDelayMs);
        if (nowMs - lastAckTimeMs > threshold) congestion.onPersistentCongestion();
    }

    /** Discard a packet-number space's state (e.g. Initial keys dropped). */
    public void discardSpace(PacketNumberSpace space) {
        SpaceState s = spaces.get(space);
        for (SentPacket p : s.sent.values()) {
            if (p.inFlight()) congestion.onPacketDiscarded(p.sizeInBytes());
        }
        s.sent.clear();
        s.ackElicitingInFlight = 0;
        s.lossTimeMs = Long.MAX_VALUE;
        s.largestAcked = -1;
        consecutivePtoCount = 0;
    }

    /** Reset all RTT and congestion state on path change. */
    public void resetForPathChange() {
        congestion.onPersistentCongestion();
        rtt.resetForPathChange();
        consecutivePtoCount = 0;
        lastAckTimeMs = -1;
    }

    public int outstandingCount(PacketNumberSpace space) {
        return spaces.get(space).sent.size();
    }

    public boolean hasAckElicitingInFlight() {
        for (SpaceState s : spaces.values()) if (s.ackElicitingInFlight > 0) return true;
        return false;
    }
}
