package net.sydavik.packet;

import net.sydavik.util.ByteWriter;

/**
 * Packet numbers and their truncated wire encoding (RFC 9000, appendix A).
 *
 * <p>Every data packet carries a monotonically increasing number that is <em>never reused</em>:
 * a lost frame is retransmitted in a <em>new</em> packet under a larger number. The
 * packet-number space ends at 2^62-1.
 *
 * <p>Packet numbers are encoded truncated to one to four octets in the packet header. This class
 * provides both directions of that encoding.
 */
public final class PacketNumber {

    private PacketNumber() {}

    /** The maximum packet number: 2^62 - 1. Past this the connection MUST be closed. */
    public static final long MAX = (1L << 62) - 1;

    /**
     * The number of wire octets needed to encode a packet number given the largest packet number
     * that the peer has acknowledged (RFC 9000, A.2).
     *
     * @param fullPacketNumber  the number being sent
     * @param largestAcked      the largest packet number the peer has acknowledged, or -1 if none
     * @return 1, 2, 3 or 4
     */
    public static int encodedLength(long fullPacketNumber, long largestAcked) {
        if (fullPacketNumber < 0 || fullPacketNumber > MAX) {
            throw new IllegalArgumentException("packet number out of range: " + fullPacketNumber);
        }
        // The number of unacknowledged packets spanned, counting this one (RFC 9000, A.2).
        long numUnacked = largestAcked < 0 ? fullPacketNumber + 1 : fullPacketNumber - largestAcked;
        if (numUnacked < 0) {
            throw new IllegalArgumentException(
                    "largest acked " + largestAcked + " is ahead of the packet being sent, "
                            + fullPacketNumber);
        }
        // Enough octets that the wire number can cover at least twice the unacknowledged range,
        // because the receiver must see the encoded number unambiguously against the largest
        // packet number it has already processed.
        for (int bytes = 1; bytes <= 4; bytes++) {
            long range = 1L << (8 * bytes);
            if (range / 2 > numUnacked) {
                return bytes;
            }
        }
        return 4;
    }

    /**
     * Truncates a full packet number to its on-wire low bits, the inverse of {@link #decode}.
     *
     * @param fullPacketNumber the number to send
     * @param length           the wire length, 1–4 (RFC 9000, section 17.2)
     */
    public static long truncate(long fullPacketNumber, int length) {
        checkLength(length);
        return fullPacketNumber & mask(length);
    }

    /**
     * Reconstructs a full packet number from its truncated wire form (RFC 9000, appendix A.3).
     * The receiver chooses the candidate number closest to the next one it expects.
     *
     * @param largestProcessed the largest packet number successfully processed in this space, or
     *                         -1 if none has been processed yet
     * @param truncated        the packet number as it appeared on the wire (only the low bits)
     * @param length           the number of wire octets, 1–4
     */
    public static long decode(long largestProcessed, long truncated, int length) {
        checkLength(length);
        if (largestProcessed >= MAX) {
            throw new IllegalArgumentException(
                    "packet number space is exhausted at " + largestProcessed
                            + "; the connection must be closed before this point");
        }
        long expected = largestProcessed + 1;
        long pnNbits = 8L * length;
        long pnWin = 1L << pnNbits;
        long pnHwin = pnWin / 2;
        long pnMask = pnWin - 1;
        // Take the expected number's high bits, then overwrite the low bits with the truncated
        // value, which gives the candidate closest to the one expected (RFC 9000, A.3).
        long candidate = (expected & ~pnMask) | (truncated & pnMask);
        if (candidate <= expected - pnHwin && candidate < MAX + 1 - pnWin) {
            candidate += pnWin;
        } else if (candidate > expected + pnHwin && candidate >= pnWin) {
            candidate -= pnWin;
        }
        return candidate;
    }

    /**
     * Writes the packet number in {@code length} octets, big-endian, into {@code w}.
     */
    public static void write(ByteWriter w, long fullPacketNumber, int length) {
        checkLength(length);
        for (int i = length - 1; i >= 0; i--) {
            w.u8((int) ((fullPacketNumber >>> (8 * i)) & 0xFF));
        }
    }

    /**
     * Reads a truncated packet number of {@code length} octets at {@code offset}. The returned
     * value still has to be passed through {@link #decode} with a largest-processed number.
     */
    public static long readTruncated(byte[] packet, int offset, int length) {
        checkLength(length);
        long v = 0;
        for (int i = 0; i < length; i++) {
            v = (v << 8) | (packet[offset + i] & 0xFF);
        }
        return v;
    }

    private static long mask(int length) {
        return (1L << (8 * length)) - 1;
    }

    private static void checkLength(int length) {
        if (length < 1 || length > 4) {
            throw new IllegalArgumentException("packet number length must be 1..4, got " + length);
        }
    }
}
