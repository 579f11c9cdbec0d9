package net.garnolia.server.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.util.SmbLog;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.SmbPrincipal;

/**
 * One {@code SessionId}: the authenticated principal, the signing and encryption keys, the
 * trees it may reach, and the open handles it owns.
 *
 * <p>A session is created unestablished and becomes {@link #establish established} once
 * authentication has completed.
 */
public final class ServerSession {

    private static final SmbLog LOG = SmbLog.of(ServerSession.class);

    private final ServerConnection connection;
    private final long sessionId;
    private final Smb2Dialect dialect;
    private final HandleTable handles;
    private final Map<Integer, ServerTree> trees = new ConcurrentHashMap<Integer, ServerTree>();
    private final AtomicInteger nextTreeId = new AtomicInteger(1);
    private final int maxTrees;
    private final long createdAt = System.currentTimeMillis();

    /** The counter handed out by {@link #nextNonce()}. */
    private final AtomicLong nonceCounter = new AtomicLong();

    private volatile SmbPrincipal principal;
    private volatile boolean established;
    private volatile boolean closed;
    private volatile long lastActivity = System.currentTimeMillis();

    /** The preauth-integrity chain; cleared when the session closes. */
    private volatile PreauthIntegrity preauth;

    /** The raw session key; it is the signing key outside the 3.x dialects. */
    private volatile byte[] sessionKey;

    /** The 3.x key set, or {@code null}. */
    private volatile Smb3Keys keys;

    private volatile AeadCipher cipher;
    private volatile int cipherId;

    private volatile boolean signingRequired;
    private volatile boolean clientSigningRequired;
    private volatile boolean encryptData;

    private volatile int sessionFlags;

    /**
     * A session in its setup state.
     *
     * @param connection the owning connection (never null)
     * @param sessionId the nonzero {@code SessionId} just allocated
     * @param dialect the dialect negotiated on the connection
     * @param config the server configuration, or {@code null} for built-in limits
     */
    public ServerSession(ServerConnection connection, long sessionId, Smb2Dialect dialect, SmbServerConfig config) {
        if (connection == null) {
            throw new IllegalArgumentException("connection == null");
        }
        if (sessionId == 0) {
            throw new IllegalArgumentException("session id 0 is reserved");
        }
        this.connection = connection;
        this.sessionId = sessionId;
        this.dialect = dialect;
        this.maxTrees = config == null ? 64 : config.maxTreesPerSession();
        this.handles =
            new HandleTable(
                    config == null ? 4096 : config.maxOpenFilesPerSession(),
                    connection.stats());
    }

    public ServerConnection connection() {
        return connection;
    }

    public long sessionId() {
        return sessionId;
    }

    public Smb2Dialect dialect() {
        return dialect;
    }

    /** @return the authenticated user, or {@code null} before establishment */
    public SmbPrincipal principal() {
        return principal;
    }

    public boolean isEstablished() {
        return established;
    }

    public boolean isClosed() {
        return closed;
    }

    /** @return whether this session is a guest identity */
    public boolean isGuest() {
        return principal != null && principal.isGuest();
    }

    /** @return whether this session is an anonymous (null) identity */
    public boolean isAnonymous() {
        return principal != null && principal.isAnonymous();
    }

    /**
     * The {@code SessionFlags} answered on the wire: guest and null bits as above, and the
     * encrypt-data bit when this session travels encrypted.
     */
    public int sessionFlags() {
        return sessionFlags;
    }

    public long createdAt() {
        return createdAt;
    }

    /** @return when this session last did anything */
    public long lastActivity() {
        return lastActivity;
    }

    /** Refreshes the idle clock. */
    public void touch() {
        this.lastActivity = System.currentTimeMillis();
    }

    // =================================================================================
    // Negotiation
    // =================================================================================

    /** @return the running preauth-integrity chain, cleared by {@link #close()} */
    public PreauthIntegrity preauth() {
        return preauth;
    }

    public void preauth(PreauthIntegrity chain) {
        this.preauth = chain;
    }

    /** @return whether the client requires signing on this session */
    public boolean clientSigningRequired() {
        return clientSigningRequired;
    }

    public void clientSigningRequired(boolean required) {
        this.clientSigningRequired = required;
    }

    // =================================================================================
    // Establishment
    // =================================================================================

    /**
     * Establishes the session from a completed authentication and switches on protection.
     *
     * <p>Encryption needs both a negotiated cipher and the derived keys, and is otherwise
     * switched off rather than treated as an error. Signing is only required when a signing
     * key is available.
     *
     * @param principal the authenticated user
     * @param sessionKey the raw session key (may be {@code null})
     * @param keys the 3.x key set, or {@code null} for a pre-3.x dialect
     * @param cipherId the negotiated cipher, or {@code 0} for none
     * @param signingRequired whether the server requires signed requests
     * @param encryptData whether this session must encrypt everything on the wire
     */
    public void establish(
            SmbPrincipal principal,
            byte[] sessionKey,
            Smb3Keys keys,
            int cipherId,
            boolean signingRequired,
            boolean encryptData) {
        this.principal = principal;
        this.sessionKey = sessionKey == null
            ? null
            : sessionKey.clone();
        this.keys = keys;

        this.cipherId = cipherId;
        this.cipher = cipherId == 0
            ? null
            : Smb3Ciphers.forId(cipherId);
        this.signingRequired = signingRequired && signingKey() != null;
        this.encryptData = encryptData && canEncrypt();

        int flags = 0;
        if (principal != null && principal.isGuest()) {
            flags |= 0x0001; // IS_GUEST
        }
        if (principal != null && principal.isAnonymous()) {
            flags |= 0x0002; // IS_NULL
        }
        if (this.encryptData) {
            flags |= 0x0004; // ENCRYPT_DATA
        }
        this.sessionFlags = flags;
        this.established = true;
        touch();
    }

    // =================================================================================
    // Protection
    // =================================================================================

    /** @return the active signing key, or {@code null} when this session cannot sign */
    public byte[] signingKey() {
        if (dialect != null && dialect.isSmb3()) {
            return keys == null ? null : keys.signingKey;
        }
        return sessionKey;
    }

    /** @return the 3.x key set, or {@code null} before establishment or on pre-3.x */
    public Smb3Keys keys() {
        return keys;
    }

    public AeadCipher cipher() {
        return cipher;
    }

    public int cipherId() {
        return cipherId;
    }

    /** @return the key that decrypts inbound frames, or {@code null} */
    public byte[] inboundKey() {
        return keys == null ? null : keys.encryptionKey;
    }

    /** @return the key that encrypts outbound frames, or {@code null} */
    public byte[] outboundKey() {
        return keys == null ? null : keys.decryptionKey;
    }

    /** @return whether this session has everything it needs to encrypt and decrypt */
    public boolean canEncrypt() {
        return cipher != null && inboundKey() != null && outboundKey() != null;
    }

    /**
     * @return whether this session requires its data to be encrypted on the wire
     */
    public boolean encryptData() {
        return encryptData;
    }

    /** @return whether this session's requests must be signed */
    public boolean signingRequired() {
        return signingRequired;
    }

    // =================================================================================
    // Nonces
    // =================================================================================

    /**
     * @return the next value of this session's nonce counter, starting at zero
     */
    public long nextNonce() {
        return nonceCounter.getAndIncrement();
    }

    // =================================================================================
    // Trees
    // =================================================================================

    /** @return the handle table of this session */
    public HandleTable handles() {
        return handles;
    }

    /** @return the tree with this id, or {@code null} */
    public ServerTree tree(int treeId) {
        return treeId == 0
            ? null
            : trees.get(treeId);
    }

    /** @return every tree currently connected */
    public Collection<ServerTree> trees() {
        return Collections.unmodifiableList(new ArrayList<ServerTree>(trees.values()));
    }

    /** @return how many trees are currently connected */
    public int treeCount() {
        return trees.size();
    }

    /** @return whether this session is at its tree limit */
    public boolean treeLimitReached() {
        return trees.size() >= maxTrees;
    }

    /**
     * Reserves the next {@code TreeId}, never {@code 0} and never {@code 0xFFFFFFFF}.
     *
     * @return a fresh id, or {@code 0} if one could not be found
     */
    public int reserveTreeId() {
        for (int attempt = 0; attempt < 64; attempt++) {
            int id = nextTreeId.getAndIncrement();
            if (id != 0 && id != -1 && !trees.containsKey(id)) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Registers a tree.
     *
     * @return whether the id was free
     */
    public boolean addTree(int treeId, ServerTree tree) {
        if (treeId == 0 || treeId == -1 || tree == null) {
            return false;
        }
        return trees.putIfAbsent(treeId, tree) == null;
    }

    /**
     * Forgets and closes a tree.
     *
     * @return whether the tree existed
     */
    public boolean removeTree(int treeId) {
        ServerTree t = trees.remove(treeId);
        if (t == null) {
            return false;
        }
        t.close();
        return true;
    }

    // =================================================================================
    // Close
    // =================================================================================

    /**
     * Closes every handle and tree this session owns, and discards its keys. Idempotent.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        established = false;

        handles.closeAll();

        for (ServerTree t : new ArrayList<ServerTree>(trees.values())) {
            trees.remove(t.treeId());
            try {
                t.close();
            } catch (RuntimeException e) {
                LOG.warn("closing tree " + t.treeId() + " of session 0x" + Long.toHexString(sessionId) + " failed", e);
            }
        }

        // Key material does not outlive the session.
        zero(sessionKey);
        if (keys != null) {
            zero(keys.signingKey);
            zero(keys.encryptionKey);
            zero(keys.decryptionKey);
            zero(keys.applicationKey);
        }

        sessionKey = null;
        keys = null;
        cipher = null;
        preauth = null;
    }

    private static void zero(byte[] key) {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** @return the handles this session owns */
    public List<OpenHandle> openHandles() {
        return handles.all();
    }

    @Override
    public String toString() {
        return "ServerSession[0x" + Long.toHexString(sessionId)
                + " " + (principal == null ? "<unauthenticated>" : principal.qualifiedName())
                + (established ? "" : " pending")
                + (signingRequired ? " signed" : "")
                + (encryptData ? " encrypted" : "")
                + " trees=" + trees.size()
                + " handles=" + handles.size()
                + "]";
    }
}
