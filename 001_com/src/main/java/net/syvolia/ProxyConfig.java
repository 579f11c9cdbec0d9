package net.syvolia;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import net.sydavik.tls.Keystores;
import net.sydavik.tls.Pem;
import net.sydavik.tls.SignatureSchemes;

/**
 * Everything needed to run the proxy: where to listen, where to send traffic, which certificate
 * to present, and the timeouts and window sizes it works with.
 *
 * <p>The certificate is the server's own identity on the HTTP/3 edge and is unrelated to whatever
 * certificate the upstream server presents. The upstream connection is cleartext or TLS depending
 * on the scheme in {@link Upstream}.
 */
public final class ProxyConfig {

    private InetSocketAddress listenAddress = new InetSocketAddress(443);
    private Upstream upstream = Upstream.parse("http://127.0.0.1:8080");

    private List<X509Certificate> certificateChain = List.of();
    private PrivateKey privateKey;

    private int upstreamConnectTimeoutMs = 5_000;
    private int upstreamReadTimeoutMs = 60_000;
    private boolean addForwardedHeaders = true;
    private String altSvcPort;

    private long idleTimeoutMs = 60_000;

    // These windows bound how much memory a single exchange can hold: upload is buffered at most
    // this much, download at most this many chunks of this size.
    private int chunkBytes = 64 * 1024;
    private long uploadWindowBytes = 1024 * 1024;
    private long downloadWindowBytes = 1024 * 1024;
    private int downloadQueueChunks = 16;

    private long streamWindowBytes = 4 * 1024 * 1024;
    private long connectionWindowBytes = 16 * 1024 * 1024;

    // The alias of the keystore entry loaded by keystore(); unset for PEM credentials.
    private String keystoreAlias;

    /** The UDP address the HTTP/3 edge listens on, defaulting to port 443 on the wildcard address. */
    public InetSocketAddress listenAddress() {
        return listenAddress;
    }

    public ProxyConfig listenAddress(InetSocketAddress address) {
        this.listenAddress = address;
        return this;
    }

    public Upstream upstream() {
        return upstream;
    }

    public ProxyConfig upstream(Upstream upstream) {
        this.upstream = upstream;
        return this;
    }

    public ProxyConfig upstream(String url) {
        this.upstream = Upstream.parse(url);
        return this;
    }

    public List<X509Certificate> certificateChain() {
        return certificateChain;
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    /** Loads the server's certificate chain and private key from PEM files. */
    public ProxyConfig credentials(Path certificateFile, Path keyFile) throws Exception {
        this.certificateChain = Pem.readCertificates(certificateFile);
        this.privateKey = Pem.readPrivateKey(keyFile);
        return this;
    }

    /** Loads the server's identity from a Java keystore. */
    public ProxyConfig keystore(Path file, char[] storePassword, char[] keyPassword,
            String alias, String type) throws Exception {
        var credentials = Keystores.load(file, storePassword, keyPassword, alias, type);
        this.certificateChain = credentials.chain();
        this.privateKey = credentials.privateKey();
        this.keystoreAlias = credentials.alias();
        return this;
    }

    /** The alias of the keystore entry last loaded by {@link #keystore}, or {@code null} if none was. */
    public String keystoreAlias() {
        return keystoreAlias;
    }

    /** Sets the server's certificate chain and private key directly, leaf first. */
    public ProxyConfig credentials(List<X509Certificate> chain, PrivateKey key) {
        this.certificateChain = List.copyOf(chain);
        this.privateKey = key;
        return this;
    }

    public int upstreamConnectTimeoutMs() {
        return upstreamConnectTimeoutMs;
    }

    public ProxyConfig upstreamConnectTimeoutMs(int ms) {
        this.upstreamConnectTimeoutMs = ms;
        return this;
    }

    public int upstreamReadTimeoutMs() {
        return upstreamReadTimeoutMs;
    }

    public ProxyConfig upstreamReadTimeoutMs(int ms) {
        this.upstreamReadTimeoutMs = ms;
        return this;
    }

    public boolean addForwardedHeaders() {
        return addForwardedHeaders;
    }

    public ProxyConfig addForwardedHeaders(boolean add) {
        this.addForwardedHeaders = add;
        return this;
    }

    /** Whether the client's address is forwarded to the upstream. */
    public boolean forwardClientAddress() {
        return forwardClientAddress;
    }

    public ProxyConfig forwardClientAddress(boolean forward) {
        this.forwardClientAddress = forward;
        return this;
    }

    private boolean forwardClientAddress = true;

    /** The lowercase header-name prefixes the proxy removes from every request it forwards. */
    public List<String> strippedRequestHeaders() {
        return strippedRequestHeaders;
    }

    public ProxyConfig stripRequestHeaders(String... prefixes) {
        ArrayList<String> all = new ArrayList<>(strippedRequestHeaders);
        for (String prefix : prefixes) {
            if (prefix == null || prefix.isEmpty()) {
                continue;
            }
            all.add(prefix.toLowerCase(Locale.ROOT));
        }
        strippedRequestHeaders = List.copyOf(all);
        return this;
    }

    private List<String> strippedRequestHeaders = List.of();

    /** The Alt-Svc port to advertise, or {@code null} to advertise the listen port. */
    public String altSvcPort() {
        return altSvcPort;
    }

    public ProxyConfig altSvcPort(String port) {
        this.altSvcPort = port;
        return this;
    }

    /** The Alt-Svc value announcing the HTTP/3 edge to clients reached over TCP. */
    public String altSvcHeaderValue() {
        String port = altSvcPort != null ? altSvcPort : Integer.toString(listenAddress.getPort());
        return "h3=\":" + port + "\"; ma=86400";
    }

    public long idleTimeoutMs() {
        return idleTimeoutMs;
    }

    public ProxyConfig idleTimeoutMs(long ms) {
        this.idleTimeoutMs = ms;
        return this;
    }

    public int chunkBytes() {
        return chunkBytes;
    }

    public ProxyConfig chunkBytes(int bytes) {
        this.chunkBytes = bytes;
        return this;
    }

    public long uploadWindowBytes() {
        return uploadWindowBytes;
    }

    public ProxyConfig uploadWindowBytes(long bytes) {
        this.uploadWindowBytes = bytes;
        return this;
    }

    public long downloadWindowBytes() {
        return downloadWindowBytes;
    }

    public ProxyConfig downloadWindowBytes(long bytes) {
        this.downloadWindowBytes = bytes;
        return this;
    }

    public int downloadQueueChunks() {
        return downloadQueueChunks;
    }

    public ProxyConfig downloadQueueChunks(int chunks) {
        this.downloadQueueChunks = chunks;
        return this;
    }

    public long streamWindowBytes() {
        return streamWindowBytes;
    }

    public ProxyConfig streamWindowBytes(long bytes) {
        this.streamWindowBytes = bytes;
        return this;
    }

    public long connectionWindowBytes() {
        return connectionWindowBytes;
    }

    public ProxyConfig connectionWindowBytes(long bytes) {
        this.connectionWindowBytes = bytes;
        return this;
    }

    /**
     * The most bytes a single in-flight exchange can hold: the upload and download windows plus
     * the download queue.
     */
    public long approximateBytesPerExchange() {
        return uploadWindowBytes + downloadWindowBytes + (long) downloadQueueChunks * chunkBytes;
    }

    /**
     * Names the congestion-control algorithm the edge uses, stored in lowercase; {@code null}
     * selects {@code "cubic"}, the default.
     */
    public ProxyConfig congestionControl(String name) {
        this.congestionControlName = name == null ? "cubic" : name.toLowerCase(Locale.ROOT);
        return this;
    }

    public String congestionControlName() {
        return congestionControlName;
    }

    private String congestionControlName = "cubic";

    /** The most idle connections the upstream pool keeps open. */
    public int maxIdleUpstreamConnections() {
        return maxIdleUpstreamConnections;
    }

    public ProxyConfig maxIdleUpstreamConnections(int count) {
        this.maxIdleUpstreamConnections = count;
        return this;
    }

    /** How long an idle upstream connection is kept before it is closed. */
    public long upstreamIdleTimeoutMs() {
        return upstreamIdleTimeoutMs;
    }

    public ProxyConfig upstreamIdleTimeoutMs(long ms) {
        this.upstreamIdleTimeoutMs = ms;
        return this;
    }

    /**
     * The largest request body that will be buffered so it can be replayed on a fresh connection.
     * Defaults to 256 KiB.
     */
    public long replayableBodyBytes() {
        return replayableBodyBytes;
    }

    public ProxyConfig replayableBodyBytes(long bytes) {
        this.replayableBodyBytes = bytes;
        return this;
    }

    private int maxIdleUpstreamConnections = 64;
    private long upstreamIdleTimeoutMs = 10_000;
    private long replayableBodyBytes = 256 * 1024;

    /** Whether to write one access-log line per forwarded request. On by default. */
    public boolean accessLog() {
        return accessLog;
    }

    /** Turns the access log on or off. */
    public ProxyConfig accessLog(boolean enabled) {
        this.accessLog = enabled;
        return this;
    }

    private boolean accessLog = true;

    /** Where the proxy writes its messages; defaults to {@link ProxyLog#standardOut()}. */
    public ProxyConfig log(ProxyLog log) {
        this.log = Objects.requireNonNull(log, "log");
        return this;
    }

    public ProxyLog log() {
        return log;
    }

    private ProxyLog log = ProxyLog.standardOut();

    /** The name of this proxy. Defaults to {@code syvolia}. */
    public String name() {
        return name;
    }

    public ProxyConfig name(String name) {
        this.name = Objects.requireNonNull(name, "name");
        return this;
    }

    private String name = "syvolia";

    /** Whether the proxy runs as a daemon. Off by default. */
    public boolean daemon() {
        return daemon;
    }

    public ProxyConfig daemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    private boolean daemon;

    /** Decides which clients may connect, by peer address. */
    public Predicate<InetSocketAddress> admission() {
        return admission;
    }

    public ProxyConfig admission(Predicate<InetSocketAddress> admission) {
        this.admission = admission;
        return this;
    }

    private Predicate<InetSocketAddress> admission;

    /** Observes the proxy's own connections to its upstream, at the socket level and before TLS. */
    public UpstreamSocketListener upstreamSocketListener() {
        return upstreamSocketListener;
    }

    public ProxyConfig upstreamSocketListener(UpstreamSocketListener listener) {
        this.upstreamSocketListener = listener;
        return this;
    }

    private UpstreamSocketListener upstreamSocketListener;

    /** Caps the proxy's own open connections to the upstream; 0 (the default) is no limit. */
    public int maxUpstreamConnections() {
        return maxUpstreamConnections;
    }

    public ProxyConfig maxUpstreamConnections(int count) {
        this.maxUpstreamConnections = count;
        return this;
    }

    private int maxUpstreamConnections;

    // The field prime and group order of P-256 (secp256r1).
    private static final BigInteger P256_PRIME = new BigInteger(
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    private static final BigInteger P256_ORDER = new BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);

    void validate() {
        if (certificateChain.isEmpty() || privateKey == null) {
            throw new IllegalStateException(
                    "the proxy needs a certificate chain and private key");
        }
        if (maxUpstreamConnections < 0) {
            throw new IllegalArgumentException(
                    "maxUpstreamConnections must be 0 (no limit) or more, got " + maxUpstreamConnections);
        }
        validateKey(privateKey, certificateChain.get(0));
    }

    /**
     * Rejects a signing key that can never produce a signature a client will accept, at start-up
     * rather than at the first handshake. The certificate's key gets the same curve checks as the
     * private key.
     */
    static void validateKey(PrivateKey key, X509Certificate leaf) {
        // A key TLS 1.3 has no signature scheme for is refused here.
        try {
            SignatureSchemes.forKey(key);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("the server key cannot be used for HTTP/3: TLS 1.3 "
                    + "has no signature scheme for a " + key.getAlgorithm()
                    + " key; use an RSA, EC P-256 or Ed25519 key", e);
        }

        // EC keys must be on P-256, in both the private key and the certificate.
        if (key.getAlgorithm().equals("EC")) {
            for (Key data : new Key[] { key, leaf.getPublicKey() }) {
                if (data instanceof ECKey ec) {
                    var params = ec.getParams();
                    if (params != null && !isP256(params)) {
                        throw new IllegalArgumentException(
                                "the server key cannot be used for HTTP/3: it is an EC key on a "
                                + "curve other than P-256 (secp256r1), the only curve this TLS "
                                + "implementation signs with");
                    }
                }
            }
        }

        // The curve is read from the key's parameters; only Ed25519 is accepted.
        if (key.getAlgorithm().equals("EdDSA") || key.getAlgorithm().equals("Ed25519")) {
            for (Key data : new Key[] { key, leaf.getPublicKey() }) {
                if (data instanceof EdECKey ed
                        && !ed.getParams().getName().equalsIgnoreCase("Ed25519")) {
                    throw new IllegalArgumentException(
                            "the server key cannot be used for HTTP/3: it is an "
                            + ed.getParams().getName() + " key, and only Ed25519 is supported");
                }
            }
        }

    }

    /** Whether the parameters are those of P-256. */
    private static boolean isP256(ECParameterSpec params) {
        return params.getCurve().getField() instanceof ECFieldFp field
                && field.getP().equals(P256_PRIME) && params.getOrder().equals(P256_ORDER);
    }

}
