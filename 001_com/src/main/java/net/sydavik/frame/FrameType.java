/*
 * Defines the QUIC frame type codes as long constants and classifies them with stateless static
 * predicates. The range, ack, close and datagram tests feed isAckEliciting, which feeds
 * isInFlight. isPermittedAt combines those tests with EncryptionLevel to decide whether a type may
 * appear at a level, and name renders a type for traces.
 */
package net.sydavik.frame;

import net.sydavik.packet.EncryptionLevel;

/**
 * The frame type codes (RFC 9000, section 19). Frame types are encoded as QUIC variable-length
 * integers; every type defined here fits in a single byte.
 */
public final class FrameType {

    private FrameType() {}

    public static final long PADDING = 0x00;
    public static final long PING = 0x01;
    public static final long ACK = 0x02;
    public static final long ACK_ECN = 0x03;
    public static final long RESET_STREAM = 0x04;
    public static final long STOP_SENDING = 0x05;
    public static final long CRYPTO = 0x06;
    public static final long NEW_TOKEN = 0x07;
    /** the 0x08–0x0f range: STREAM with the low three bits as OFF/LEN/FIN flags */
    public static final long STREAM_BASE = 0x08;
    /**
     * The STREAM base with all three flag bits set: 0x08|0x04|0x02|0x01 = 0x0f, so isStream
     * accepts exactly eight codes.
     */
    public static final long STREAM_MAX = 0x0f;
    /**
     * A STREAM type's low three bits combine these flags, for example 0x0e carries OFF and LEN but
     * not FIN.
     */
    public static final long STREAM_FLAG_OFF = 0x04;
    public static final long STREAM_FLAG_LEN = 0x02;
    public static final long STREAM_FLAG_FIN = 0x01;

    public static final long MAX_DATA = 0x10;
    public static final long MAX_STREAM_DATA = 0x11;
    public static final long MAX_STREAMS_BIDI = 0x12;
    public static final long MAX_STREAMS_UNI = 0x13;
    public static final long DATA_BLOCKED = 0x14;
    public static final long STREAM_DATA_BLOCKED = 0x15;
    public static final long STREAMS_BLOCKED_BIDI = 0x16;
    public static final long STREAMS_BLOCKED_UNI = 0x17;
    public static final long NEW_CONNECTION_ID = 0x18;
    public static final long RETIRE_CONNECTION_ID = 0x19;
    public static final long PATH_CHALLENGE = 0x1a;
    public static final long PATH_RESPONSE = 0x1b;
    public static final long CONNECTION_CLOSE_TRANSPORT = 0x1c;
    public static final long CONNECTION_CLOSE_APPLICATION = 0x1d;
    public static final long HANDSHAKE_DONE = 0x1e;

    public static final long DATAGRAM = 0x30;
    public static final long DATAGRAM_WITH_LENGTH = 0x31;

    public static boolean isStream(long type) {
        return type >= STREAM_BASE && type <= STREAM_MAX;
    }

    public static boolean isAck(long type) {
        return type == ACK || type == ACK_ECN;
    }

    public static boolean isConnectionClose(long type) {
        return type == CONNECTION_CLOSE_TRANSPORT || type == CONNECTION_CLOSE_APPLICATION;
    }

    public static boolean isDatagram(long type) {
        return type == DATAGRAM || type == DATAGRAM_WITH_LENGTH;
    }

    /**
     * Whether a frame of this type is ack-eliciting (RFC 9000, section 13.2): every frame
     * except PADDING, ACK and CONNECTION_CLOSE elicits an acknowledgment.
     */
    public static boolean isAckEliciting(long type) {
        // Only three kinds are excluded, so every other value counts as ack-eliciting, including
        // DATAGRAM and codes this class does not define, for example 0x30 gives true.
        return type != PADDING && !isAck(type) && !isConnectionClose(type);
    }

    /** Whether a packet carrying this frame counts against the congestion controller. */
    public static boolean isInFlight(long type) {
        // PADDING is added back here, so a packet with only PADDING counts as in flight, while ACK
        // or CONNECTION_CLOSE alone gives false.
        return isAckEliciting(type) || type == PADDING;
    }

    /**
     * Which encryption levels permit a frame of this type (RFC 9000, Table 3).
     */
    public static boolean isPermittedAt(long type, EncryptionLevel level) {
        // The switch expression has no default, so the compiler rejects it if EncryptionLevel
        // gains a constant without a matching case.
        return switch (level) {
            case INITIAL, HANDSHAKE ->
                type == PADDING || type == PING || isAck(type) || type == CRYPTO
                        || type == CONNECTION_CLOSE_TRANSPORT;
            // 0-RTT uses a deny-list, so STREAM, DATAGRAM and unknown codes all pass, while ACK,
            // CRYPTO and the four other named types fail.
            case ZERO_RTT -> !isAck(type) && type != CRYPTO && type != NEW_TOKEN
                    && type != HANDSHAKE_DONE && type != RETIRE_CONNECTION_ID && type != PATH_RESPONSE;
            // 1-RTT accepts any value, unknown codes included.
            case ONE_RTT -> true;
        };
    }

    /** A human-readable name, used in traces. */
    public static String name(long type) {
        // The STREAM range is checked first because 0x08–0x0f has no case in the switch below;
        // flags are appended in OFF, LEN, FIN order, so 0x0b becomes "STREAM+LEN+FIN".
        if (isStream(type)) {
            var sb = new StringBuilder("STREAM");
            if ((type & STREAM_FLAG_OFF) != 0) { sb.append("+OFF"); }
            if ((type & STREAM_FLAG_LEN) != 0) { sb.append("+LEN"); }
            if ((type & STREAM_FLAG_FIN) != 0) { sb.append("+FIN"); }
            return sb.toString();
        }
        return switch ((int) type) {
            case 0x00 -> "PADDING";
            case 0x01 -> "PING";
            case 0x02 -> "ACK";
            case 0x03 -> "ACK_ECN";
            case 0x04 -> "RESET_STREAM";
            case 0x05 -> "STOP_SENDING";
            case 0x06 -> "CRYPTO";
            case 0x07 -> "NEW_TOKEN";
            case 0x10 -> "MAX_DATA";
            case 0x11 -> "MAX_STREAM_DATA";
            case 0x12 -> "MAX_STREAMS_BIDI";
            case 0x13 -> "MAX_STREAMS_UNI";
            case 0x14 -> "DATA_BLOCKED";
            case 0x15 -> "STREAM_DATA_BLOCKED";
            case 0x16 -> "STREAMS_BLOCKED_BIDI";
            case 0x17 -> "STREAMS_BLOCKED_UNI";
            case 0x18 -> "NEW_CONNECTION_ID";
            case 0x19 -> "RETIRE_CONNECTION_ID";
            case 0x1a -> "PATH_CHALLENGE";
            case 0x1b -> "PATH_RESPONSE";
            case 0x1c -> "CONNECTION_CLOSE";
            case 0x1d -> "CONNECTION_CLOSE_APP";
            case 0x1e -> "HANDSHAKE_DONE";
            case 0x30 -> "DATAGRAM";
            case 0x31 -> "DATAGRAM_LEN";
            // Any value without a case, for example 0x20, is printed in hex as "UNKNOWN(0x20)".
            default -> String.format("UNKNOWN(0x%x)", type);
        };
    }
}
