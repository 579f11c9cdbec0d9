package net.garnolia.server;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import net.garnolia.client.smb2.Smb2Dialect;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * The configuration of an SMB server and of every connection it accepts: listen
 * address, dialect floor and ceiling, security, limits and server identity.
 *
 * <p>A {@code SmbServerConfig} is plain data - mutable and copyable. Two starting points are provided:</p>
 * <ul>
 *   <li>{@link #defaults()} - negotiates the full dialect range from SMB 2.0.2 up to SMB 3.1.1,
 *       accepts an SMB 1 NEGOTIATE, enables the Apple extensions, signs but does not require
 *       signing, enables encryption but does not require it, and listens on port 445;</li>
 *   <li>{@link #secure()} - a server that requires encryption (with a floor of SMB 3.0),
 *       requires signing, and does not accept an SMB 1 NEGOTIATE.</li>
 * </ul>
 *
 * <p>Everything is overridable; setters return {@code this} so a configuration reads as a chain.
 * Call {@link #validate()} to catch contradictions - for example requiring encryption while the
 * highest permitted dialect predates SMB 3.0 - encryption is an SMB 3.0 feature.</p>
 */
public final class SmbServerConfig {

    public static final int DEFAULT_PORT = 445;

    public static final int SMALL_MTU_LIMIT = 65536;

    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- listener ----

    private String bindAddress;          // null = all interfaces
    private int port = 445;
    private int backlog = 128;

    // ---- QUIC transport (SMB over QUIC, SMB 3.1.1 only) ------------------------------

    /** The default port for SMB over QUIC. */
    public static final int DEFAULT_QUIC_PORT = 443;

    private boolean quicEnabled;
    private int quicPort = DEFAULT_QUIC_PORT;
    private String quicBindAddress;
    private List<X509Certificate> quicCertificateChain = List.of();
    private PrivateKey quicPrivateKey;

    // ---- dialects and security ----

    private Smb2Dialect minDialect = Smb2Dialect.SMB_2_0_2;
    private Smb2Dialect maxDialect = Smb2Dialect.SMB_3_1_1;
    private boolean smb1NegotiateEnabled = true;
    private boolean appleExtensions = true;
    private boolean signingEnabled = true;
    private boolean signingRequired;
    // Responses are signed by default.
    private boolean signResponses = true;
    private boolean encryptionEnabled = true;
    private boolean encryptionRequired;

    // ---- limits ----

    private int maxConnections = 64;
    private int maxSessionsPerConnection = 16;
    private int maxTreesPerSession = 64;
    private int maxOpenFilesPerSession = 4096;
    private int requestTimeoutMs = 60_000;
    private int idleTimeoutMs = 15 * 60_000;
    private int maxReadSize = 1 << 20;
    private int maxWriteSize = 1 << 20;
    private int maxTransactSize = 1 << 20;
    private int creditCeiling = 512;
    private int maxCompoundRequests = 64;
    // Per-connection in-flight request budget; 1 keeps requests strictly serial.
    private int maxRequestsInFlight = 1;
    // Offer READ leases; opt-in, off by default.
    private boolean readLeases;
    private int maxCompoundResponseBytes = 8 << 20;

    // ---- server identity ----

    private byte[] serverGuid;
    private String netbiosName;
    private String netbiosDomain;
    private String dnsName;
    private String dnsDomain;

    // ---- security providers ----

    private boolean kerberosEnabled = true;
    // NTLM is on by default; disable it to push clients onto Kerberos exclusively.
    private boolean ntlmEnabled = true;

    // ---- socket ----

    private boolean tcpNoDelay = true;
    private int soRcvBuf;
    private int soSndBuf;

    public SmbServerConfig() {
        serverGuid = randomGuid();
        netbiosName = defaultNetbiosName();
        // default NetBIOS workgroup name
        netbiosDomain = "WORKGROUP";
        dnsName = defaultDnsName();
        dnsDomain = defaultDnsDomain();
    }

    /** The default configuration: a functional server, signing on but not required, SMB 2.0.2 - 3.1.1. */
    public static SmbServerConfig defaults() {
        return new SmbServerConfig();
    }

    /** Requires SMB 3.0+, mandatory encryption and signing, and shuts out SMB 1.0. */
    public static SmbServerConfig secure() {
        return new SmbServerConfig().minDialect(Smb2Dialect.SMB_3_0).signingRequired(true).encryptionRequired(true)
                .smb1NegotiateEnabled(false);
    }

    private static byte[] randomGuid() {
        byte[] guid = new byte[16];
        RANDOM.nextBytes(guid);
        return guid;
    }

    /** The local host name, or an empty string when it cannot be determined. */
    private static String hostName() {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            return host == null ? "" : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** The first label of the host name, upper-cased and cut to the 15 characters NetBIOS allows. */
    private static String defaultNetbiosName() {
        String host = hostName();
        int dot = host.indexOf('.');
        String label = dot > 0 ? host.substring(0, dot) : host;
        if (label.isEmpty()) label = "SMBSERVER";
        if (label.length() > 15) label = label.substring(0, 15);
        return label.toUpperCase(Locale.ROOT);
    }

    private static String defaultDnsName() {
        String host = hostName();
        return host.isEmpty() ? defaultNetbiosName() : host;
    }

    /** Everything after the first label of the host name, or an empty string. */
    private static String defaultDnsDomain() {
        String host = hostName();
        int dot = host.indexOf('.');
        return dot > 0 ? host.substring(dot + 1) : "";
    }

    // ---------------- listener ----------------

    public String bindAddress() { return bindAddress; }
    /** The address to listen on, or {@code null} for all interfaces. */
    public SmbServerConfig bindAddress(String address) {
        this.bindAddress = (address == null || address.isEmpty()) ? null : address;
        return this;
    }

    public int port() { return port; }
    public SmbServerConfig port(int port) {
        if (port < 0 || port > 0xFFFF) throw new IllegalArgumentException("bad port " + port);
        this.port = port;
        return this;
    }

    public int backlog() { return backlog; }
    public SmbServerConfig backlog(int backlog) {
        if (backlog < 1) throw new IllegalArgumentException("backlog must be at least 1: " + backlog);
        this.backlog = backlog;
        return this;
    }

    // ---------------- QUIC transport ----------------

    /**
     * Whether the server also listens for SMB over QUIC. Requires dialect 3.1.1 and a certificate chain -
     * QUIC has no unauthenticated mode. {@link #validate()} fails fast on a configuration
     * that enables it without the material to serve it.
     */
    public boolean quicEnabled() { return quicEnabled; }
    public SmbServerConfig quicEnabled(boolean quicEnabled) {
        this.quicEnabled = quicEnabled;
        return this;
    }

    /** The port SMB over QUIC listens on; defaults to {@value #DEFAULT_QUIC_PORT}. */
    public int quicPort() { return quicPort; }
    public SmbServerConfig quicPort(int quicPort) {
        if (quicPort < 0 || quicPort > 0xFFFF) throw new IllegalArgumentException("bad QUIC port " + quicPort);
        this.quicPort = quicPort;
        return this;
    }

    /** The QUIC bind address, defaulting to {@link #bindAddress()}. */
    public String quicBindAddress() { return quicBindAddress != null ? quicBindAddress : bindAddress; }
    public SmbServerConfig quicBindAddress(String quicBindAddress) {
        this.quicBindAddress = quicBindAddress;
        return this;
    }

    /**
     * The TLS certificate chain SMB over QUIC serves with; mandatory when {@link #quicEnabled()}.
     */
    public List<X509Certificate> quicCertificateChain() { return quicCertificateChain; }
    public SmbServerConfig quicCertificateChain(List<X509Certificate> chain) {
        this.quicCertificateChain = chain == null ? List.of() : List.copyOf(chain);
        return this;
    }

    public PrivateKey quicPrivateKey() { return quicPrivateKey; }
    public SmbServerConfig quicPrivateKey(PrivateKey quicPrivateKey) {
        this.quicPrivateKey = quicPrivateKey;
        return this;
    }

    // ---------------- dialect range ----------------

    public Smb2Dialect minDialect() { return minDialect; }
    /** The oldest dialect the server will negotiate. */
    public SmbServerConfig minDialect(Smb2Dialect minDialect) {
        if (minDialect == null || minDialect == Smb2Dialect.SMB_2_WILDCARD)
            throw new IllegalArgumentException("minDialect must be a real dialect");
        this.minDialect = minDialect;
        return this;
    }

    public Smb2Dialect maxDialect() { return maxDialect; }
    public SmbServerConfig maxDialect(Smb2Dialect maxDialect) {
        if (maxDialect == null || maxDialect == Smb2Dialect.SMB_2_WILDCARD)
            throw new IllegalArgumentException("maxDialect must be a real dialect");
        this.maxDialect = maxDialect;
        return this;
    }

    /**
     * Whether the server accepts a legacy SMB 1 NEGOTIATE. On by default.
     */
    public boolean smb1NegotiateEnabled() { return smb1NegotiateEnabled; }
    public SmbServerConfig smb1NegotiateEnabled(boolean smb1NegotiateEnabled) {
        this.smb1NegotiateEnabled = smb1NegotiateEnabled;
        return this;
    }

    /**
     * Whether to advertise and serve the Apple extensions. On by default.
     */
    public boolean appleExtensions() { return appleExtensions; }
    public SmbServerConfig appleExtensions(boolean appleExtensions) {
        this.appleExtensions = appleExtensions;
        return this;
    }

    // ---------------- signing and encryption ----------------

    public boolean signingEnabled() { return signingEnabled; }
    /** Whether the server supports signing; turning it off also turns off {@link #signingRequired()}. */
    public SmbServerConfig signingEnabled(boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
        if (!signingEnabled) signingRequired = false;
        return this;
    }

    public boolean signingRequired() { return signingRequired; }
    /** Whether unsigned requests are rejected, and responses always signed. */
    public SmbServerConfig signingRequired(boolean signingRequired) {
        this.signingRequired = signingRequired;
        if (signingRequired) { signingEnabled = true; signResponses = true; }
        return this;
    }

    /**
     * Whether the server signs its responses. Defaults to {@code true}. Turning it off also turns off
     * {@link #signingRequired()}, since required signing implies signed responses.
     */
    public boolean signResponses() { return signResponses; }
    public SmbServerConfig signResponses(boolean signResponses) {
        this.signResponses = signResponses;
        if (!signResponses) signingRequired = false;
        return this;
    }

    public boolean encryptionEnabled() { return encryptionEnabled; }
    /** Whether the server can encrypt sessions (SMB 3.0 and up). */
    public SmbServerConfig encryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        if (!encryptionEnabled) encryptionRequired = false;
        return this;
    }

    public boolean encryptionRequired() { return encryptionRequired; }
    /** Whether unencrypted requests are rejected. Validation then requires a maxDialect of SMB 3.0 or higher. */
    public SmbServerConfig encryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
        if (encryptionRequired) encryptionEnabled = true;
        return this;
    }

    // ---------------- limits ----------------

    public int maxConnections() { return maxConnections; }
    public SmbServerConfig maxConnections(int maxConnections) {
        if (maxConnections < 1) throw new IllegalArgumentException("maxConnections must be at least 1: " + maxConnections);
        this.maxConnections = maxConnections;
        return this;
    }

    public int maxSessionsPerConnection() { return maxSessionsPerConnection; }
    public SmbServerConfig maxSessionsPerConnection(int maxSessionsPerConnection) {
        if (maxSessionsPerConnection < 1)
            throw new IllegalArgumentException("maxSessionsPerConnection must be at least 1: " + maxSessionsPerConnection);
        this.maxSessionsPerConnection = maxSessionsPerConnection;
        return this;
    }

    public int maxTreesPerSession() { return maxTreesPerSession; }
    public SmbServerConfig maxTreesPerSession(int maxTreesPerSession) {
        if (maxTreesPerSession < 1)
            throw new IllegalArgumentException("maxTreesPerSession must be at least 1: " + maxTreesPerSession);
        this.maxTreesPerSession = maxTreesPerSession;
        return this;
    }

    public int maxOpenFilesPerSession() { return maxOpenFilesPerSession; }
    public SmbServerConfig maxOpenFilesPerSession(int maxOpenFilesPerSession) {
        if (maxOpenFilesPerSession < 1)
            throw new IllegalArgumentException("maxOpenFilesPerSession must be at least 1: " + maxOpenFilesPerSession);
        this.maxOpenFilesPerSession = maxOpenFilesPerSession;
        return this;
    }

    /** The per-request timeout in milliseconds; must not be negative. */
    public int requestTimeoutMs() { return requestTimeoutMs; }
    public SmbServerConfig requestTimeoutMs(int requestTimeoutMs) {
        if (requestTimeoutMs < 0)
            throw new IllegalArgumentException("requestTimeoutMs must not be negative: " + requestTimeoutMs);
        this.requestTimeoutMs = requestTimeoutMs;
        return this;
    }

    /** The idle timeout of a connection in milliseconds; must not be negative. */
    public int idleTimeoutMs() { return idleTimeoutMs; }
    public SmbServerConfig idleTimeoutMs(int idleTimeoutMs) {
        if (idleTimeoutMs < 0)
            throw new IllegalArgumentException("idleTimeoutMs must not be negative: " + idleTimeoutMs);
        this.idleTimeoutMs = idleTimeoutMs;
        return this;
    }

    public int maxReadSize() { return maxReadSize; }
    public SmbServerConfig maxReadSize(int maxReadSize) {
        this.maxReadSize = requirePositive(maxReadSize, "maxReadSize");
        return this;
    }

    public int maxWriteSize() { return maxWriteSize; }
    public SmbServerConfig maxWriteSize(int maxWriteSize) {
        this.maxWriteSize = requirePositive(maxWriteSize, "maxWriteSize");
        return this;
    }

    public int maxTransactSize() { return maxTransactSize; }
    public SmbServerConfig maxTransactSize(int maxTransactSize) {
        this.maxTransactSize = requirePositive(maxTransactSize, "maxTransactSize");
        return this;
    }

    private static int requirePositive(int value, String what) {
        if (value < 1) throw new IllegalArgumentException(what + " must be at least 1: " + value);
        return value;
    }

    public int creditCeiling() { return creditCeiling; }
    /**
     * The most credits the server grants a client, no matter how many it asks for.
     */
    public SmbServerConfig creditCeiling(int creditCeiling) {
        if (creditCeiling < 1) throw new IllegalArgumentException("creditCeiling must be at least 1: " + creditCeiling);
        this.creditCeiling = creditCeiling;
        return this;
    }

    /** The most requests a compound chain may carry. */
    public int maxCompoundRequests() { return maxCompoundRequests; }

    /**
     * Whether READ leases are offered. Off by default.
     */
    public boolean readLeases() { return readLeases; }
    public SmbServerConfig readLeases(boolean readLeases) { this.readLeases = readLeases; return this; }

    public SmbServerConfig maxCompoundRequests(int maxCompoundRequests) {
        if (maxCompoundRequests < 1) throw new IllegalArgumentException("maxCompoundRequests must be at least 1: " + maxCompoundRequests);
        this.maxCompoundRequests = maxCompoundRequests;
        return this;
    }

    /**
     * How many requests from one connection may be in flight at once, from 1 to 64. The default is 1,
     * which keeps a connection's requests serial.
     */
    public int maxRequestsInFlight() { return maxRequestsInFlight; }

    public SmbServerConfig maxRequestsInFlight(int maxRequestsInFlight) {
        if (maxRequestsInFlight < 1 || maxRequestsInFlight > 64)
            throw new IllegalArgumentException("maxRequestsInFlight must be 1 to 64: " + maxRequestsInFlight);
        this.maxRequestsInFlight = maxRequestsInFlight;
        return this;
    }

    /**
     * The most bytes a compound chain may answer with. A chain can be small on the wire and
     * produce very large responses, so this limits the responses rather than the request size.
     */
    public int maxCompoundResponseBytes() { return maxCompoundResponseBytes; }
    public SmbServerConfig maxCompoundResponseBytes(int maxCompoundResponseBytes) {
        if (maxCompoundResponseBytes < 64 * 1024)
            throw new IllegalArgumentException(
                "maxCompoundResponseBytes must be at least 65536: " + maxCompoundResponseBytes);
        this.maxCompoundResponseBytes = maxCompoundResponseBytes;
        return this;
    }

    // ---------------- server identity ----------------

    /** The 16-byte server GUID. */
    public byte[] serverGuid() { return serverGuid.clone(); }
    public SmbServerConfig serverGuid(byte[] serverGuid) {
        if (serverGuid == null || serverGuid.length != 16)
            throw new IllegalArgumentException("GUID must be 16 bytes");
        this.serverGuid = serverGuid.clone();
        return this;
    }

    public String netbiosName() { return netbiosName; }
    public SmbServerConfig netbiosName(String netbiosName) {
        this.netbiosName = normaliseName(netbiosName, "SMBSERVER", 15);
        return this;
    }

    public String netbiosDomain() { return netbiosDomain; }
    public SmbServerConfig netbiosDomain(String netbiosDomain) {
        this.netbiosDomain = normaliseName(netbiosDomain, "WORKGROUP", 15);
        return this;
    }

    public String dnsName() { return dnsName; }
    public SmbServerConfig dnsName(String dnsName) {
        this.dnsName = dnsName == null ? "" : dnsName;
        return this;
    }

    public String dnsDomain() { return dnsDomain; }
    public SmbServerConfig dnsDomain(String dnsDomain) {
        this.dnsDomain = dnsDomain == null ? "" : dnsDomain;
        return this;
    }

    private static String normaliseName(String value, String fallback, int max) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) v = fallback;
        if (v.length() > max) v = v.substring(0, max);
        return v.toUpperCase(Locale.ROOT);
    }

    // ---------------- socket ----------------

    public boolean tcpNoDelay() { return tcpNoDelay; }
    public SmbServerConfig tcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }

    /** The {@code SO_RCVBUF} to request; negative values are stored as 0. */
    public int soRcvBuf() { return soRcvBuf; }
    public SmbServerConfig soRcvBuf(int soRcvBuf) {
        this.soRcvBuf = Math.max(0, soRcvBuf);
        return this;
    }

    /** The {@code SO_SNDBUF} to request; negative values are stored as 0. */
    public int soSndBuf() { return soSndBuf; }
    public SmbServerConfig soSndBuf(int soSndBuf) {
        this.soSndBuf = Math.max(0, soSndBuf);
        return this;
    }

    // ---------------- security providers ----------------

    /**
     * The Kerberos acceptor (server) credential the server authenticates clients against -
     * typically a keytab service principal such as {@code cifs/host@REALM}. When
     * {@code null}, Kerberos is unavailable. The caller owns the credential's lifecycle.
     */
    private GSSCredential acceptorCredential;

    public GSSCredential acceptorCredential() { return acceptorCredential; }
    public SmbServerConfig acceptorCredential(GSSCredential acceptorCredential) {
        // Reject an INITIATE_ONLY credential up front: it may be valid for outbound client
        // connections elsewhere, but it cannot accept inbound traffic.
        if (acceptorCredential != null) {
            final int usage;
            try {
                usage = acceptorCredential.getUsage();
            } catch (GSSException e) {
                throw new IllegalArgumentException(
                    "the Kerberos acceptor credential could not be inspected: " + e, e);
            }
            if (usage == GSSCredential.INITIATE_ONLY) {
                throw new IllegalArgumentException(
                    "the credential supplied is INITIATE_ONLY, which is an outbound client credential; "
                  + "a server needs one with ACCEPT_ONLY or INITIATE_AND_ACCEPT usage");
            }
        }
        this.acceptorCredential = acceptorCredential;
        return this;
    }

    public boolean kerberosEnabled() { return kerberosEnabled; }
    /** Whether Kerberos authentication is offered when an acceptor credential is set. */
    public SmbServerConfig kerberosEnabled(boolean kerberosEnabled) {
        this.kerberosEnabled = kerberosEnabled;
        return this;
    }

    /** Whether Kerberos authentication is actually available (enabled and a credential is set). */
    public boolean kerberosAvailable() {
        return kerberosEnabled && acceptorCredential != null;
    }

    public boolean ntlmEnabled() { return ntlmEnabled; }
    /**
     * Whether NTLM authentication is permitted at all. {@code true} by default; set it to
     * {@code false} together with a usable Kerberos acceptor credential to accept Kerberos only.
     */
    public SmbServerConfig ntlmEnabled(boolean ntlmEnabled) {
        this.ntlmEnabled = ntlmEnabled;
        return this;
    }

    // ---------------- derived ----------------

    /**
     * @throws IllegalStateException if the configuration is internally inconsistent
     */
    public void validate() {
        if (minDialect.value() > maxDialect.value())
            throw new IllegalStateException(
                "minDialect " + minDialect + " exceeds maxDialect " + maxDialect);

        if (encryptionRequired && !maxDialect.isSmb3())
            throw new IllegalStateException(
                "encryption is required but the highest permitted dialect " + maxDialect
              + " has no encryption; raise maxDialect to SMB 3.0 or higher");

        if (serverGuid == null || serverGuid.length != 16)
            throw new IllegalStateException("serverGuid must be exactly 16 bytes");

        // With no usable authentication protocol no client could ever get a session.
        if (!ntlmEnabled && !kerberosAvailable()) {
            throw new IllegalStateException(
                kerberosEnabled
                  ? "NTLM is disabled and Kerberos has no acceptor credential, so no client "
                    + "could authenticate; supply acceptorCredential or re-enable NTLM"
                  : "both NTLM and Kerberos are disabled, so no client could authenticate");
        }

        // SMB over QUIC has no unauthenticated mode and is dialect 3.1.1 only; a server that
        // enables it without a certificate and key, or that caps below 3.1.1, could never
        // serve a single connection.
        if (quicEnabled) {
            if (quicCertificateChain.isEmpty())
                throw new IllegalStateException(
                    "SMB over QUIC is enabled but no certificate chain is configured, "
                  + "and QUIC has no unauthenticated mode to fall back to");
            if (quicPrivateKey == null)
                throw new IllegalStateException(
                    "SMB over QUIC is enabled but the certificate chain has no private key");
            if (maxDialect.value() < Smb2Dialect.SMB_3_1_1.value())
                throw new IllegalStateException(
                    "SMB over QUIC is dialect 3.1.1 only, but the highest permitted dialect is "
                  + maxDialect);
        }
    }

    /** A copy with its own server GUID array; other references are shared. */
    public SmbServerConfig copy() {
        SmbServerConfig c = new SmbServerConfig();
        c.bindAddress = bindAddress;
        c.port = port;
        c.backlog = backlog;
        c.minDialect = minDialect;
        c.maxDialect = maxDialect;
        c.smb1NegotiateEnabled = smb1NegotiateEnabled;
        c.appleExtensions = appleExtensions;
        c.maxRequestsInFlight = maxRequestsInFlight;
        c.readLeases = readLeases;
        c.signingEnabled = signingEnabled;
        c.signingRequired = signingRequired;
        c.signResponses = signResponses;
        c.encryptionEnabled = encryptionEnabled;
        c.encryptionRequired = encryptionRequired;
        c.maxConnections = maxConnections;
        c.maxSessionsPerConnection = maxSessionsPerConnection;
        c.maxTreesPerSession = maxTreesPerSession;
        c.maxOpenFilesPerSession = maxOpenFilesPerSession;
        c.requestTimeoutMs = requestTimeoutMs;
        c.idleTimeoutMs = idleTimeoutMs;
        c.maxReadSize = maxReadSize;
        c.maxWriteSize = maxWriteSize;
        c.maxTransactSize = maxTransactSize;
        c.creditCeiling = creditCeiling;
        c.maxCompoundRequests = maxCompoundRequests;
        c.maxCompoundResponseBytes = maxCompoundResponseBytes;
        c.serverGuid = serverGuid.clone();
        c.netbiosName = netbiosName;
        c.netbiosDomain = netbiosDomain;
        c.dnsName = dnsName;
        c.dnsDomain = dnsDomain;
        c.acceptorCredential = acceptorCredential;
        c.kerberosEnabled = kerberosEnabled;
        c.ntlmEnabled = ntlmEnabled;
        c.tcpNoDelay = tcpNoDelay;
        c.soRcvBuf = soRcvBuf;
        c.soSndBuf = soSndBuf;
        c.quicEnabled = quicEnabled;
        c.quicPort = quicPort;
        c.quicBindAddress = quicBindAddress;
        c.quicCertificateChain = quicCertificateChain;
        c.quicPrivateKey = quicPrivateKey;
        return c;
    }

    @Override
    public String toString() {
        return "SmbServerConfig[" + (bindAddress == null ? "*" : bindAddress) + ":" + port
            + " " + minDialect + ".." + maxDialect
            + (signingRequired ? " signingRequired" : (signingEnabled ? " signingEnabled" : ""))
            + (signResponses ? "" : " unsignedResponses")
            + (encryptionRequired ? " encryptionRequired" : (encryptionEnabled ? " encryptionEnabled" : ""))
            + " maxConnections=" + maxConnections
            + " credits=" + creditCeiling + "]";
    }
}
