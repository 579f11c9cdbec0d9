package net.garnolia.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.conn.QuicServer;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.transport.QuicServerTransport;
import net.garnolia.client.util.SmbLog;
import net.garnolia.server.engine.ServerConnection;

/**
 * Serves SMB&nbsp;3 over QUIC &mdash; UDP instead of TCP.
 *
 * <p>It binds a {@link net.sydavik.conn.QuicServer}, and for each QUIC connection hands the connection's single
 * request stream to {@link SmbServer#serveTransport} through a {@link QuicServerTransport}. QUIC is just
 * another transport attachment for the server.
 *
 * <p><b>A multi-tenancy hook.</b> {@link ServerSource} lets each connection be served by a specific server
 * instead of every connection sharing one: it picks the {@code SmbServer} for a new connection from its peer
 * address, and a close callback releases what it built. With no source the listener serves every connection
 * from the one {@link SmbServer} it was given.
 */
public final class SmbQuicListener implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbQuicListener.class);

    private final SmbServer server;
    private final ServerSource source;
    private final SmbServerConfig config;
    /** The transport configuration of the server this listener was built for. */
    private final SmbConfig transportConfig;

    /** The remote address of every connection the QUIC layer has accepted (registered at creation, cleared at
     *  close), so events that do not carry the address can still be attributed to a peer. */
    private final Map<QuicConnection, Object> peers = new ConcurrentHashMap<>();

    /** The served transport for every established connection. */
    private final Map<QuicConnection, QuicServerTransport> transports = new ConcurrentHashMap<>();
    /** The server each connection is served by, kept only when a {@link ServerSource} named it (so the close
     *  callback can release it). */
    private final Map<QuicConnection, SmbServer> served = new ConcurrentHashMap<>();

    private volatile QuicServer quic;
    private volatile int boundPort;

    /**
     * Picks, and releases, the {@link SmbServer} that serves a given connection &mdash; the multi-tenancy hook
     * of {@link SmbQuicListener}.
     */
    public interface ServerSource {
        /**
         * Chooses the server for the connection from {@code peerAddress}; returning null or throwing refuses
         * the connection.
         */
        SmbServer serverFor(Object peerAddress) throws Exception;

        /**
         * Releases any resources built for a connection once it has closed, or when the listener shuts down.
         * Defaults to nothing.
         */
        default void connectionClosed(Object peerAddress, SmbServer server) {
        }
    }

    /** A QUIC listener serving {@code server} for every connection. */
    public SmbQuicListener(SmbServer server) {
        this(server, null);
    }

    /**
     * A QUIC listener that picks each connection's server through {@code source}.
     *
     * @throws IllegalStateException if {@code server}'s configuration does not enable QUIC
     */
    public SmbQuicListener(SmbServer server, ServerSource source) {
        if (server == null) {
            throw new IllegalArgumentException("server == null");
        }
        this.server = server;
        this.source = source;
        this.config = server.config();
        if (!config.quicEnabled()) {
            throw new IllegalStateException("this server's configuration does not enable SMB over QUIC;"
                    + " call quicEnabled(true) with a certificate and key");
        }
        this.transportConfig = server.transportConfig();
        this.boundPort = config.quicPort();
    }

    /** Starts serving on a background thread. An already-running listener is rejected with a clear message. */
    public void start() throws IOException {
        if (quic != null) {
            throw new IllegalStateException("this listener is already running on port " + boundPort);
        }
        String bind = config.quicBindAddress();
        // A null InetAddress lets the server bind every interface.
        InetAddress address = bind == null ? null : InetAddress.getByName(bind);
        QuicServer q = new QuicServer(new InetSocketAddress(address, config.quicPort()),
                quicConfig(), new Events());
        boolean ok = false;
        try {
            boundPort = q.localAddress().getPort();
            this.quic = q;
            q.start("smb3-quic-" + boundPort, true);
            ok = true;
        } finally {
            if (!ok) {
                this.quic = null;
                q.close();
            }
        }
        LOG.info("SMB over QUIC listening on {0}:{1} (ALPN {2}, dialect 3.1.1)",
                new Object[]{bind == null ? "*" : bind, boundPort, "smb"});
    }

    private QuicConfig quicConfig() {
        TlsConfig tls = new TlsConfig()
                .alpn("smb")
                .certificateChain(config.quicCertificateChain())
                .privateKey(config.quicPrivateKey());
        // Size the receive windows for the largest message the server allows, capped at 64 MiB.
        long perMessage = Math.max(config.maxReadSize(), config.maxWriteSize());
        perMessage = Math.max(perMessage, config.maxTransactSize()) + 65536L;
        long window = Math.min(64L << 20, perMessage * 4L);
        QuicConfig c = new QuicConfig()
                .tls(tls)
                .idleTimeoutMs(Math.max(30_000L, config.idleTimeoutMs()))
                .initialMaxData(window)
                .initialMaxStreamData(window)
                // SMB runs one request stream per connection.
                .initialMaxStreamsBidi(1)
                .initialMaxStreamsUni(0);
        return c;
    }

    /** The bound UDP port; useful when the configured QUIC port was 0. */
    public int port() {
        return boundPort;
    }

    /** Whether the underlying {@link QuicServer} is currently running. */
    public boolean isRunning() {
        QuicServer q = quic;
        return q != null && q.isRunning();
    }

    @Override
    public void close() {
        QuicServer q = quic;
        if (q == null) {
            return;
        }
        this.quic = null;
        for (QuicServerTransport t : transports.values()) {
            try {
                t.close();
            } catch (RuntimeException e) {
                LOG.warn("closing a QUIC transport failed", e);
            }
        }
        transports.clear();
        if (source != null) {
            for (Map.Entry<QuicConnection, SmbServer> e : served.entrySet()) {
                try {
                    source.connectionClosed(peers.get(e.getKey()), e.getValue());
                } catch (RuntimeException ex) {
                    LOG.warn("the server source failed to release a QUIC connection on shutdown", ex);
                }
            }
        }
        served.clear();
        peers.clear();
        q.close();
        LOG.info("SMB over QUIC listener on port {0} stopped", new Object[]{boundPort});
    }

    // The QuicServer.Acceptor: the single request stream QUIC delivers is wired into SmbServer.serveTransport.
    private final class Events implements QuicServer.Acceptor {

        @Override
        public boolean admit(Object peerAddress) {
            if (peers.size() < config.maxConnections()) {
                return true;
            }
            LOG.debug("refusing a QUIC connection from {0}: already serving {1} connections,"
                    + " the configured maximum", new Object[]{peerAddress, config.maxConnections()});
            return false;
        }

        @Override
        public void onConnectionCreated(QuicConnection connection, Object peerAddress) {
            peers.put(connection, peerAddress);
        }

        @Override
        public void onConnection(QuicConnection connection) {
            String alpn = connection.negotiatedAlpn();
            if (!"smb".equals(alpn)) {
                // SMB over QUIC requires the "smb" protocol identifier.
                LOG.warn("closing a QUIC connection from {0}: ALPN was {1}, expected {2}",
                        new Object[]{peers.get(connection), String.valueOf(alpn), "smb"});
                connection.close();
                return;
            }
            LOG.debug("QUIC handshake complete from {0}", new Object[]{peers.get(connection)});
        }

        @Override
        public void onStreamOpened(QuicConnection connection, QuicStream stream) {
            // SMB runs one request stream per connection; a client opening another is a protocol violation.
            if (transports.containsKey(connection)) {
                LOG.warn("closing the QUIC connection from {0}: it opened a second stream",
                        new Object[]{peers.get(connection)});
                connection.close();
                return;
            }
            // Choose the server for this connection here, before anything is registered, so a refusal cannot
            // leave it half-served. With no source every connection is the one server.
            SmbServer target = server;
            if (source != null) {
                try {
                    target = source.serverFor(peers.get(connection));
                } catch (Exception e) {
                    LOG.warn("could not build a server for the QUIC connection from " + peers.get(connection), e);
                    target = null;
                }
                if (target == null) {
                    connection.close();
                    return;
                }
            }
            QuicServerTransport transport = new QuicServerTransport(quicServer(), connection, stream,
                    peers.get(connection), target.transportConfig());
            transports.put(connection, transport);
            if (source != null) {
                served.put(connection, target);
            }
            // Attach the transport to the chosen server.
            try {
                ServerConnection served = target.serveTransport(transport);
                if (served == null) {
                    // The server did not take the transport, so stop tracking it.
                    transports.remove(connection);
                }
            } catch (IOException e) {
                transports.remove(connection);
                LOG.warn("could not serve the QUIC connection from " + peers.get(connection), e);
                transport.close();
            }
        }

        @Override
        public void onStreamReadable(QuicConnection connection, QuicStream stream) {
            QuicServerTransport t = transports.get(connection);
            if (t != null) {
                t.onReadable(stream);
            }
        }

        @Override
        public void onClosed(QuicConnection connection, long errorCode, String reason) {
            Object peer = peers.remove(connection);
            QuicServerTransport t = transports.remove(connection);
            if (t != null) {
                t.onConnectionClosed(errorCode, reason);
            }
            SmbServer s = served.remove(connection);
            if (s != null) {
                try {
                    source.connectionClosed(peer, s);
                } catch (RuntimeException e) {
                    LOG.warn("the server source failed to release the QUIC connection from " + peer, e);
                }
            }
        }

        @Override
        public void onLoopIteration() {
            // Push each transport's queued responses.
            for (QuicServerTransport t : transports.values()) {
                t.pumpOutbound();
            }
        }

        @Override
        public void onLoopError(String what, Throwable error) {
            // Surface a callback failure the loop survived.
            LOG.warn("the QUIC event loop on port " + boundPort + " survived a failure: " + what, error);
        }

        @Override
        public void onLoopStopped(boolean unexpected) {
            if (unexpected) {
                LOG.warn("the QUIC listener on port {0} stopped on its own; SMB over QUIC is no longer being served",
                        new Object[]{Integer.valueOf(boundPort)});
            }
        }
    }

    private QuicServer quicServer() {
        QuicServer q = quic;
        if (q == null) {
            throw new IllegalStateException("the QUIC listener is not running");
        }
        return q;
    }

    @Override
    public String toString() {
        return "SmbQuicListener[" + boundPort + (isRunning() ? " running]" : " stopped]");
    }
}
