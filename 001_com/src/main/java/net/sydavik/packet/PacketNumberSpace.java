package net.sydavik.packet;

/**
 * The packet-number space (RFC 9000, section 12.3). Each space numbers its packets independently
 * and acknowledges them independently.
 */
public enum PacketNumberSpace {
    INITIAL("Initial"),
    HANDSHAKE("Handshake"),
    APPLICATION("Application");

    private final String label;

    PacketNumberSpace(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
