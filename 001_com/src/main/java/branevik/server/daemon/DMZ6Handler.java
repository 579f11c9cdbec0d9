package branevik.server.daemon;

import java.net.Socket;

public interface DMZ6Handler {
    /**
     * A new channel has arrived from the peer.
     * @param spec what the peer asked to be connected to
     * @param socket the local end of the channel, read or write it as normal
     * @param channel the channel behind the socket
     */
    void onChannel(String spec, Socket socket, DMZ6Channel channel);

    /**
     * A control payload from the peer.
     * @param payload exactly what was sent
     */
    void onControl(byte[] payload);

    /**
     * The peer has reset the session.
     * @param newSessionId the session id that now applies
     */
    void onSessionReset(String newSessionId);
}
