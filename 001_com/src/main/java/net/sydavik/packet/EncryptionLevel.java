package net.sydavik.packet;

/**
 * The encryption level of a packet (RFC 9001, section 2).
 */
public enum EncryptionLevel {

    INITIAL("Initial", PacketNumberSpace.INITIAL),
    /** application data sent before the handshake completes */
    ZERO_RTT("0-RTT", PacketNumberSpace.APPLICATION),
    HANDSHAKE("Handshake", PacketNumberSpace.HANDSHAKE),
    ONE_RTT("1-RTT", PacketNumberSpace.APPLICATION);

    private final String label;
    private final PacketNumberSpace space;

    EncryptionLevel(String label, PacketNumberSpace space) {
        this.label = label;
        this.space = space;
    }

    public PacketNumberSpace space() {
        return space;
    }

    @Override
    public String toString() {
        return label;
    }
}
