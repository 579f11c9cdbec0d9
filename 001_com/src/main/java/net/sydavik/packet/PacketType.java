package net.sydavik.packet;

/**
 * The kinds of QUIC packet (RFC 9000 §17). The top bit of the first byte distinguishes the long and short header forms.
 */
public enum PacketType {

    /** Long header, type bits 0x00. Carries an Initial encryption level. */
    INITIAL(0x00, EncryptionLevel.INITIAL, true, true),

    /** Long header, type bits 0x01. */
    ZERO_RTT(0x01, EncryptionLevel.ZERO_RTT, true, true),

    /** Long header, type bits 0x02. */
    HANDSHAKE(0x02, EncryptionLevel.HANDSHAKE, true, true),

    /** Long header, type bits 0x03. Carries no packet number (RFC 9000 §17.2.5). */
    RETRY(0x03, null, true, false),

    /**
     * Sent in response to a packet whose version is not supported. The version field is zero and the payload is a list of supported
     * versions rather than frames (RFC 9000 §17.2.1).
     */
    VERSION_NEGOTIATION(-1, null, true, false),

    /** Short header (RFC 9000 §17.3). The length is implied by the datagram. */
    ONE_RTT(-1, EncryptionLevel.ONE_RTT, false, true);

    private final int longHeaderTypeBits;
    private final EncryptionLevel level;
    private final boolean longHeader;
    private final boolean hasPacketNumber;

    PacketType(int longHeaderTypeBits, EncryptionLevel level, boolean longHeader, boolean hasPacketNumber) {
        this.longHeaderTypeBits = longHeaderTypeBits;
        this.level = level;
        this.longHeader = longHeader;
        this.hasPacketNumber = hasPacketNumber;
    }


    /** The type field of the first byte of a v1 long-header packet; -1 for Version Negotiation and short-header packets. */
    public int longHeaderTypeBits() {
        return longHeaderTypeBits;
    }


    /** The encryption level used to protect this packet, or {@code null} for packets with no payload ({@link #RETRY}, {@link #VERSION_NEGOTIATION}). */
    public EncryptionLevel encryptionLevel() {
        return level;
    }


    public boolean isLongHeader() {
        return longHeader;
    }


    /** Whether this packet carries a packet number. Retry and Version Negotiation do not (RFC 9000 §17.2.5). */
    public boolean hasPacketNumber() {
        return hasPacketNumber;
    }


    /** Whether this packet can be acknowledged; true exactly for packets that carry a packet number. */
    public boolean isAckEligible() {
        return hasPacketNumber;
    }


    /** Decodes the type field of a v1 long-header packet. */
    public static PacketType fromLongHeaderBits(int bits) {
        return switch (bits & 0x03) {
            case 0x00 -> INITIAL;
            case 0x01 -> ZERO_RTT;
            case 0x02 -> HANDSHAKE;
            default -> RETRY;   // only 0x03 reaches here
        };
    }

}
