package net.garnolia.client.transport;

import java.io.IOException;

/** A carrier of SMB2 messages (each one a whole frame without the 4-byte framing). */
public interface SmbTransport {

    /** Receives the frames of a transport, on the transport's reader. */
    interface Listener {
        void onPacket(byte[] pdu);

        /** The transport ended; cause is null for an orderly close. */
        void onDisconnect(Throwable cause);
    }

    String host();

    int port();

    SmbTransportType transportType();

    boolean isConnected();

    /** Starts delivering frames to the listener. */
    void connect(Listener listener) throws IOException;

    /** Sends one frame. */
    void send(byte[] buf, int off, int len) throws IOException;

    void close();
}
