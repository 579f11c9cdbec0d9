/*
 * Immutable record of one sent packet, kept in loss detection until it is acknowledged, declared
 * lost or discarded.
 */
package net.sydavik.recovery;

import java.util.List;

import net.sydavik.frame.Frame;
import net.sydavik.packet.PacketNumberSpace;

/** An unacknowledged packet kept for loss detection and retransmission. */
public record SentPacket(long packetNumber,
                         PacketNumberSpace space,
                         long sentTimeMs,
                         int sizeInBytes,
                         List<Frame> frames,
                         boolean ackEliciting,
                         boolean inFlight) {

    /** Retransmittable frames from this packet (everything except ACK, PADDING, CONNECTION_CLOSE and DATAGRAM). */
    public List<Frame> retransmittableFrames() {
        // Stream.toList returns a new unmodifiable list; it is empty when the packet held only
        // excluded frames, and if every lost packet yields nothing, detectLostPackets skips
        // onFramesLost.
        return frames.stream()
                .filter(f -> !(f instanceof Frame.Ack) && !(f instanceof Frame.Padding)
                        && !(f instanceof Frame.ConnectionClose) && !(f instanceof Frame.Datagram))
                .toList();
    }

    @Override
    public String toString() {
        // Prints only the frame count, not the frames, and leaves out the inFlight flag.
        return "SentPacket[" + space + " #" + packetNumber + " " + sizeInBytes + "B"
                + (ackEliciting ? " ack-eliciting" : "")
                + " frames=" + frames.size() + "]";
    }
}
