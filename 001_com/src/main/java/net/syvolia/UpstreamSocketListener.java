package net.syvolia;

/**
 * Hears about upstream TCP connections as the pool opens and closes them.
 *
 * <p>An outbound socket holds a source port for its whole life, so counting
 * these sockets lets a failure to bind be recognised as ephemeral-port
 * exhaustion.
 */
public interface UpstreamSocketListener {

    /**
     * A socket is being opened with the given local address. {@code local} is
     * null when the OS assigns the source.
     */
    void opening(java.net.InetSocketAddress local);

    /**
     * The connection is established, with the local address it actually uses.
     */
    default void connected(java.net.InetSocketAddress local, java.net.InetSocketAddress remote) {
    }

    /** The socket has been closed and its local port released. */
    void closed(java.net.InetSocketAddress local);
}
