package net.sydavik.tls;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * What a TLS handshake needs on either side: how this endpoint authenticates itself, and
 * which application protocols it speaks.
 *
 * <p>A server has a certificate chain and the matching private key; a client has the trust
 * store it validates the peer against. The same object can configure both sides.</p>
 *
 * <p>ALPN is the one field that is mandatory for both: a QUIC handshake must negotiate an
 * application protocol (RFC 9001 section 8.1), and the credential checks refuse a
 * configuration without it.</p>
 */
public final class TlsConfig {

    private final List<String> alpnProtocols = new ArrayList<>();
    private List<X509Certificate> certificateChain = List.of();
    private PrivateKey privateKey;
    private String serverName;
    private boolean verifyPeerCertificate = true;
    private KeyStore trustStore;
    private int preferredGroup = TlsConstants.GROUP_X25519;

    /**
     * @param protocols application protocols, most preferred first — for HTTP/3 this is
     *                  typically {@code "h3"}
     */
    public TlsConfig alpn(final String... protocols) {
        this.alpnProtocols.clear();
        this.alpnProtocols.addAll(List.of(protocols));
        return this;
    }

    public List<String> alpnProtocols() {
        return List.copyOf(alpnProtocols);
    }

    /** The server's certificate chain, leaf first. */
    public TlsConfig certificateChain(final List<X509Certificate> chain) {
        this.certificateChain = List.copyOf(chain);
        return this;
    }

    public List<X509Certificate> certificateChain() {
        return certificateChain;
    }

    /** The private key for {@link #certificateChain()}. */
    public TlsConfig privateKey(final PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    /** The server name of the connection. */
    public TlsConfig serverName(final String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String serverName() {
        return serverName;
    }

    /** Whether the peer's certificate is verified. Defaults to true. */
    public TlsConfig verifyPeerCertificate(final boolean verify) {
        this.verifyPeerCertificate = verify;
        return this;
    }

    public boolean verifyPeerCertificate() {
        return verifyPeerCertificate;
    }

    /** The trust anchors the peer's chain is validated against. */
    public TlsConfig trustStore(final KeyStore trustStore) {
        this.trustStore = trustStore;
        return this;
    }

    public KeyStore trustStore() {
        return trustStore;
    }

    /** The key-exchange group a client tries first. */
    public TlsConfig preferredGroup(final int group) {
        this.preferredGroup = group;
        return this;
    }

    public int preferredGroup() {
        return preferredGroup;
    }

    /** Checks that a server has what it needs to accept a client, failing early and explicitly. */
    void requireServerCredentials() {
        if (certificateChain.isEmpty()) {
            throw new IllegalStateException("a server needs a certificate chain");
        }
        if (privateKey == null) {
            throw new IllegalStateException("a server needs a private key");
        }
        if (alpnProtocols.isEmpty()) {
            throw new IllegalStateException("ALPN is mandatory in QUIC (RFC 9001 section 8.1)");
        }
    }

    /** Checks that a client can send a ClientHello a QUIC server will accept. */
    void requireClientCredentials() {
        if (alpnProtocols.isEmpty()) {
            throw new IllegalStateException("ALPN is mandatory in QUIC (RFC 9001 section 8.1)");
        }
    }
}
