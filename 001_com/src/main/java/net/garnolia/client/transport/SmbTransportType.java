package net.garnolia.client.transport;

/** How SMB2 messages travel: direct TCP, or one QUIC stream. */
public enum SmbTransportType {
    TCP,
    QUIC
}
