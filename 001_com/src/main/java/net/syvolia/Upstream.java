package net.syvolia;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.sydavik.tls.Keystores;

/**
 * Where forwarded requests are sent, as a scheme and an authority.
 *
 * <p>Plain {@code http://} and {@code https://} are supported. A path on the origin URI is not
 * allowed, since this proxy forwards whatever path the client asked for.
 */
public final class Upstream {

    private final URI uri;
    private final boolean tls;
    private final String host;
    private final int port;

    // Built on the first TLS connect, or replaced by trustStore(); connections already made keep
    // the factory they started with.
    private volatile SSLSocketFactory socketFactory;

    // Whether the cached factory was built to trust every certificate.
    private volatile boolean factoryTrustsAll;

    // Whether the upstream's certificate, including the hostname, is verified. Default on.
    private boolean verifyCertificate = true;

    // The name the certificate is verified against, defaulting to the host being dialled.
    private String expectedHostName;

    private Upstream(URI uri, boolean tls, String host, int port) {
        this.uri = uri;
        this.tls = tls;
        this.host = host;
        this.port = port;
        this.expectedHostName = host;
    }

    public static Upstream parse(String text) {
        String normalised = text.contains("://") ? text : "http://" + text;
        URI uri = URI.create(normalised);
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean tls = switch (scheme) {
            case "http" -> false;
            case "https" -> true;
            default -> throw new IllegalArgumentException(
                    "upstream scheme must be http or https, got " + scheme);
        };
        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("upstream has no host: " + text);
        }
        int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
        if (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/")) {
            throw new IllegalArgumentException(
                    "upstream must be an origin with no path, got " + uri.getPath()
                    + "; this proxy forwards the client's own path");
        }
        return new Upstream(uri, tls, host, port);
    }

    public boolean isTls() {
        return tls;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    /** The socket address to connect to. */
    public InetSocketAddress address() {
        return new InetSocketAddress(host, port);
    }

    /** The host and port for an absolute request URI, omitting the port when it is the default. */
    public String authority() {
        boolean defaultPort = (tls && port == 443) || (!tls && port == 80);
        return defaultPort ? host : host + ":" + port;
    }

    /**
     * Whether the upstream's certificate is verified against the default trust store, including the
     * hostname. Default true.
     */
    public Upstream verifyCertificate(boolean verify) {
        verifyCertificate = verify;
        return this;
    }

    public boolean verifiesCertificate() {
        return verifyCertificate;
    }

    /** Verifies the certificate against {@code name} instead of the dialled host. */
    public Upstream expectedHostName(String name) {
        expectedHostName = name;
        return this;
    }

    public String expectedHostName() {
        return expectedHostName;
    }

    /**
     * Verifies the upstream's certificate against the trust anchors in this key store, for every
     * connection made from now on. For an origin whose certificate is issued by a private CA, or
     * self-signed, which the default trust store rejects.
     */
    public Upstream trustStore(Path file, char[] password, String type)
            throws GeneralSecurityException, IOException {

        KeyStore store = Keystores.loadTrustStore(file, password, type);
        this.socketFactory = buildFactory(store, true);
        this.factoryTrustsAll = false;
        return this;
    }


    /**
     * A connected upstream socket. {@code socket} is what callers read and write - for TLS, the
     * handshaken SSL socket. {@code raw} is the underlying TCP socket; the two are the same object
     * for a cleartext upstream. {@code local} is the address this connection bound, or null when
     * no listener was given.
     */
    public record Connection(Socket socket, Socket raw, InetSocketAddress local) {
    }

    /** Opens a connection to the upstream, with the given connect and read timeouts. */
    public Connection connect(int connectTimeoutMs, int readTimeoutMs) throws IOException {
        return connect(connectTimeoutMs, readTimeoutMs, null);
    }

    /**
     * Opens a connection to the upstream, reporting the socket's lifecycle to {@code listener}
     * when it is not null.
     */
    public Connection connect(int connectTimeoutMs, int readTimeoutMs,
            UpstreamSocketListener listener) throws IOException {

        // The context is built once and shared by every connection to this upstream, and built
        // again if verification is turned on after a trust-everything context. Resolved
        // before anything is bound, so a factory that cannot be built leaves no socket behind.
        SSLSocketFactory factory = null;
        if (tls) {
            factory = socketFactory;
            if (factory == null || (verifyCertificate && factoryTrustsAll)) {
                boolean verify = verifyCertificate;
                try {
                    factory = buildFactory(null, verify);
                } catch (GeneralSecurityException e) {
                    throw new IOException("cannot build the upstream TLS context", e);
                }
                factoryTrustsAll = !verify;
                socketFactory = factory;
            }
        }

        Socket plain = new Socket();
        InetSocketAddress local = null;
        boolean connected = false;
        try {
            plain.setTcpNoDelay(true);

            if (listener != null) {
                bindToSource(plain);

                // Bound before connecting so the local address can be reported; closed() is
                // only promised once opening() has returned.
                InetSocketAddress bound = (InetSocketAddress) plain.getLocalSocketAddress();
                listener.opening(bound);
                local = bound;
            }

            plain.connect(address(), connectTimeoutMs);
            plain.setSoTimeout(readTimeoutMs);

            if (local != null) {
                listener.connected(local, (InetSocketAddress) plain.getRemoteSocketAddress());
            }

            if (!tls) {
                connected = true;
                return new Connection(plain, plain, local);
            }

            String verifyAs = expectedHostName != null ? expectedHostName : host;
            SSLSocket ssl = (SSLSocket) factory.createSocket(plain, verifyAs, port, true);
            ssl.setUseClientMode(true);
            SSLParameters parameters = ssl.getSSLParameters();
            if (verifyCertificate) {
                // Checks the certificate against the expected name, not just the chain.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
            }
            if (isHostName(verifyAs)) {
                // SNI carries the name the certificate is verified against; IP literals are not
                // sent as SNI.
                parameters.setServerNames(List.of(new SNIHostName(verifyAs)));
            }
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            connected = true;
            return new Connection(ssl, plain, local);
        } finally {
            if (!connected) {
                // Report and close a connection that failed part way.
                if (local != null) {
                    try {
                        listener.closed(local);
                    } catch (RuntimeException ignored) {
                    }
                }
                try {
                    plain.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /*
     * Binds to the target's own address when that address is a local one, otherwise to the
     * wildcard address, always on an ephemeral port.
     */
    private void bindToSource(Socket socket) throws IOException {
        InetSocketAddress target = address();
        InetAddress source = target.getAddress();
        if (source != null && !source.isAnyLocalAddress()) {
            try {
                socket.bind(new InetSocketAddress(source, 0));
                return;
            } catch (BindException ignored) {
            }
        }

        socket.bind(new InetSocketAddress(0));
    }

    /*
     * Whether the value can be sent as an SNI host name: not empty, not an IPv6 literal and not
     * a dotted IPv4 address.
     */
    private static boolean isHostName(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        if (value.indexOf(':') >= 0) {
            return false;
        }
        // RFC 6066 does not allow IP literals as SNI host names.
        return !value.matches("\\d{1,3}(\\.\\d{1,3}){3}");

    }

    /**
     * Builds an SSL socket factory. Verifying with {@code trustStore} null uses the platform default
     * trust roots. Non-verifying trusts everything. Hostname verification is set on the socket.
     */
    private static SSLSocketFactory buildFactory(KeyStore trustStore, boolean verify)
            throws GeneralSecurityException {

        SSLContext context = SSLContext.getInstance("TLS");

        if (!verify) {
            context.init(null, new TrustManager[] { TRUST_EVERYTHING }, new SecureRandom());
            return context.getSocketFactory();
        }

        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        context.init(null, factory.getTrustManagers(), new SecureRandom());
        return context.getSocketFactory();
    }

    private static final X509TrustManager TRUST_EVERYTHING = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) {
        }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) {
        }
        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /*
     * Names the origin and says when its certificate is not verified, or verified under another name.
     */
    @Override
    public String toString() {
        String verifying = "";
        if (tls && !verifyCertificate) {
            verifying = " (certificate NOT verified)";
        } else if (tls && expectedHostName != null && !expectedHostName.equals(host)) {
            verifying = " (certificate verified as " + expectedHostName + ")";
        }
        return (tls ? "https://" : "http://") + authority() + verifying;
    }
}
