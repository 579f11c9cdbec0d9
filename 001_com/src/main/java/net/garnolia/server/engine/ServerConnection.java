package net.garnolia.server.engine;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb2Signing;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CancelRequest;
import net.garnolia.client.smb2.Smb2ChangeNotifyRequest;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2EchoRequest;
import net.garnolia.client.smb2.Smb2EchoResponse;
import net.garnolia.client.smb2.Smb2ErrorResponse;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2LockRequest;
import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2LogoffResponse;
import net.garnolia.client.smb2.Smb2NegotiateContext;
import net.garnolia.client.smb2.Smb2NegotiateRequest;
import net.garnolia.client.smb2.Smb2NegotiateResponse;
import net.garnolia.client.smb2.Smb2OplockBreakAcknowledgment;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SessionSetupRequest;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2TransformHeader;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.smb2.Smb2TreeDisconnectRequest;
import net.garnolia.client.smb2.Smb2TreeDisconnectResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.SmbServerStats;
import net.garnolia.server.auth.KerberosServerAuthenticator;
import net.garnolia.server.auth.NtlmServerAuthenticator;
import net.garnolia.server.auth.SmbAuthResult;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbServerAuthenticator;
import net.garnolia.server.auth.SpnegoServerDispatcher;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbShareDef;

/**
 * One client connection: dialect negotiation (including the SMB1
 * multi-protocol promotion), session setup, compounded requests, signing
 * and encryption, the session/tree tables, credit grants, and pending
 * async commands (CHANGE_NOTIFY).
 *
 * <p>Frames arrive through {@link #onPacket(byte[])}. Some are served on the
 * reader thread, others on the server's request executor, so every socket
 * write is serialized by {@link #sendLock}; responses are buffered per frame
 * and signed and encrypted when the frame is written.
 */
public final class ServerConnection implements SmbTransport.Listener, Closeable {

    private static final SmbLog LOG = SmbLog.of(ServerConnection.class);
    private static final boolean LOG_TRACE = SmbLog.traceEnabled();

    /** Read/write/transact maximum without multi-credit -- the 64 KiB SMB2 ceiling. */
    private static final int SMALL_MTU_LIMIT = 64 * 1024;
    private static final long RESERVED_MESSAGE_ID = 0xFFFFFFFFFFFFFFFFL;
    /** {@code SMB_COM_NEGOTIATE} in an SMB1 multi-protocol header. */
    private static final int SMB1_COM_NEGOTIATE = 0x72;
    private static final int SMB1_MIN_SIZE = 32 + 1 + 2; // header + wordcount + bytecount
    private static final String SMB2_WILDCARD_DIALECT = "SMB 2.???";
    private static final String SMB2_002_DIALECT = "SMB 2.002";

    /** Per-session cap on back-and-forth SESSION_SETUP legs. */
    private static final int MAX_SESSION_SETUP_LEGS = 16;
    private static final int PREAUTH_SALT_LENGTH = 32;
    /** Offset of NextCommand in an SMB2 header. */
    private static final int NEXT_COMMAND_OFFSET = 20;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_PENDING = 0x00000103;
    private static final int STATUS_NOTIFY_CLEANUP = 0x0000010B;
    private static final int STATUS_NOTIFY_ENUM_DIR = 0x0000010C;
    private static final int STATUS_UNSUCCESSFUL = 0xC0000001;
    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;
    private static final int STATUS_MORE_PROCESSING_REQUIRED = 0xC0000016;
    private static final int STATUS_ACCESS_DENIED = 0xC0000022;
    private static final int STATUS_OBJECT_PATH_INVALID = 0xC0000039;
    private static final int STATUS_LOGON_FAILURE = 0xC000006D;
    private static final int STATUS_NOT_SUPPORTED = 0xC00000BB;
    private static final int STATUS_NETWORK_NAME_DELETED = 0xC00000C9;
    private static final int STATUS_BAD_NETWORK_NAME = 0xC00000CC;
    private static final int STATUS_TOO_MANY_SESSIONS = 0xC00000CE;
    private static final int STATUS_REQUEST_NOT_ACCEPTED = 0xC00000D0;
    private static final int STATUS_CANCELLED = 0xC0000120;
    private static final int STATUS_FILE_CLOSED = 0xC0000128;
    private static final int STATUS_USER_SESSION_DELETED = 0xC0000203;
    private static final int STATUS_INSUFF_SERVER_RESOURCES = 0xC0000205;
    private static final int STATUS_NETWORK_SESSION_EXPIRED = 0xC000035C;

    private final SmbServer server;
    private final SmbServerConfig config;
    private final SmbServerStats stats;
    private final SmbTransport transport;
    private final String peer;
    private final Smb2Dialect minDialect;

    private final Map<Long, ServerSession> sessions = new ConcurrentHashMap<>();
    /** Authenticators of sessions still mid-handshake. */
    private final Map<Long, SmbServerAuthenticator> pendingAuth = new ConcurrentHashMap<>();
    /** Per-session SESSION_SETUP leg counter. */
    private final Map<Long, Integer> setupLegs = new ConcurrentHashMap<>();

    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * The compounded-request chain being served on the executing thread. A
     * related operation inherits its session, tree and file id from the chain,
     * and the chain's responses are written together.
     */
    private final ThreadLocal<Chain> chain = new ThreadLocal<>();
    private volatile long lastActivity = System.currentTimeMillis();

    private volatile Smb2Dialect dialect;
    private volatile boolean negotiated;
    private volatile boolean wildcardAnswered;
    private volatile int cipherId;
    private volatile byte[] clientGuid = new byte[16];
    private volatile PreauthIntegrity connectionPreauth;
    private volatile int maxReadSize = SMALL_MTU_LIMIT;
    private volatile int maxWriteSize = SMALL_MTU_LIMIT;
    private volatile int maxTransactSize = SMALL_MTU_LIMIT;
    /** Whether READDIRATTR is advertised on this connection. */
    private volatile boolean appleReaddirAttr;

    /** Parked CHANGE_NOTIFY requests, by async id. */
    private final Map<Long, AsyncOp> pendingAsync = new ConcurrentHashMap<>();

    /**
     * Serializes all socket sends. Frames may be served on worker threads,
     * and async completions and lease breaks are sent from other threads, so
     * EVERY outbound write on this connection goes through this lock.
     */
    private final Object sendLock = new Object();

    /** Leases held on this connection. */
    private final LeaseTable leases = new LeaseTable();

    /**
     * Bounds the frames served at once; a barrier frame takes every permit to
     * wait for the frames ahead of it.
     */
    private final Semaphore inFlight;

    /** How many CHANGE_NOTIFY requests a connection may have parked at once. */
    static final int MAX_PENDING_ASYNC = 1024;

    public ServerConnection(SmbServer server, SmbTransport transport) {
        if (server == null) throw new IllegalArgumentException("server == null");
        if (transport == null) throw new IllegalArgumentException("transport == null");
        this.server = server;
        this.config = server.config();
        this.stats = server.stats();
        this.transport = transport;
        this.peer = transport.host() + ":" + transport.port();
        // Over QUIC nothing below SMB 3.1.1 is accepted.
        this.minDialect = (transport.transportType() == SmbTransportType.QUIC
                && config.minDialect().value() < Smb2Dialect.SMB_3_1_1.value())
                ? Smb2Dialect.SMB_3_1_1 : config.minDialect();

        this.inFlight = new Semaphore(config.maxRequestsInFlight());
    }

    // ---- accessors used by handlers ---------------------------------------

    /** The owning server. */
    public SmbServer server() { return server; }

    /** The server configuration. */
    public SmbServerConfig config() { return config; }

    /** The server statistics. */
    public SmbServerStats stats() { return stats; }

    /** The peer as {@code host:port}. */
    public String peer() { return peer; }

    /** The negotiated dialect, or {@code null} before NEGOTIATE completes. */
    public Smb2Dialect dialect() { return dialect; }

    /** The negotiated cipher id, or 0 for none. */
    public int cipherId() { return cipherId; }

    /** The client's GUID, or a 16-byte zero array if it sent none. */
    public byte[] clientGuid() { return clientGuid.clone(); }

    /** Whether READDIRATTR may be advertised on this connection. */
    public boolean appleReaddirAttr() { return appleReaddirAttr; }

    /** Record the decision. */
    void appleReaddirAttr(boolean on) { this.appleReaddirAttr = on; }

    /** Maximum read size granted on this connection. */
    public int maxReadSize() { return maxReadSize; }

    /** Maximum write size granted on this connection. */
    public int maxWriteSize() { return maxWriteSize; }

    /** Maximum transact size granted on this connection. */
    public int maxTransactSize() { return maxTransactSize; }

    /** Find a session by id, or {@code null}. */
    public ServerSession session(long sessionId) {
        return sessionId == 0L ? null : sessions.get(sessionId);
    }

    /** A snapshot of the live sessions. */
    public Collection<ServerSession> sessions() {
        return Collections.unmodifiableList(new ArrayList<>(sessions.values()));
    }

    /** The last time a packet arrived on this connection. */
    public long lastActivity() { return lastActivity; }

    /** Whether this connection is still usable. */
    public boolean isOpen() { return !closed.get() && transport.isConnected(); }

    // ---- transport callbacks ----------------------------------------------

    @Override
    public void onPacket(byte[] pdu) {
        lastActivity = System.currentTimeMillis();
        try {
            process(pdu);
        } catch (Throwable t) {
            failed(t);
        }
    }

    /**
     * A framing/integrity failure or an unexpected exception tears the
     * connection down.
     */
    private void failed(Throwable t) {
        if (t instanceof ProtocolViolation) {
            stats.protocolViolation();
            LOG.warn("dropping the connection from {0}: {1}", peer, t.getMessage());
        } else if (t instanceof IOException) {
            // A dropped connection is not an error worth a stack trace.
            LOG.debug("connection from {0} failed while answering: {1}", peer, String.valueOf(t));
        } else {
            LOG.error("unexpected failure serving " + peer + "; dropping the connection", t);
        }
        close();
    }

    @Override
    public void onDisconnect(Throwable cause) {
        if (cause != null && !closed.get()) {
            LOG.debug("connection from {0} ended: {1}", peer, String.valueOf(cause));
        }
        close();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;

        for (ServerSession s : new ArrayList<>(sessions.values())) {
            sessions.remove(s.sessionId());
            closeQuietly(pendingAuth.remove(s.sessionId()));
            setupLegs.remove(s.sessionId());
            try {
                s.close();
            } catch (RuntimeException e) {
                LOG.warn("closing session 0x" + Long.toHexString(s.sessionId()) + " failed", e);
            }
            stats.sessionClosed();
        }
        for (SmbServerAuthenticator a : new ArrayList<>(pendingAuth.values())) {
            closeQuietly(a);
        }
        pendingAuth.clear();
        setupLegs.clear();
        pendingAsync.clear();
        leases.clear();

        transport.close();
        server.connectionClosed(this);
    }

    // ---- the request path --------------------------------------

    private void process(byte[] pdu) throws IOException {
        stats.bytesReceived(pdu.length);
        if (pdu.length < 4) {
            throw new ProtocolViolation("a " + pdu.length + "-byte frame is too short to identify");
        }

        boolean encrypted = false;
        byte[] plain;
        if (Smb2TransformHeader.isTransformed(pdu)) {
            plain = decrypt(pdu);
            encrypted = true;
            stats.requestEncrypted();
        } else if ((pdu[0] & 0xFF) == 0xFF && pdu[1] == 'S' && pdu[2] == 'M' && pdu[3] == 'B') {
            Chain smb1 = begin();
            try {
                handleSmb1(pdu);
            } finally {
                chain.remove();
            }
            flush(smb1);
            return;
        } else {
            plain = pdu;
        }

        if (!Smb2Header.looksLikeSmb2(plain) || plain.length < 64) {
            throw new ProtocolViolation("a " + plain.length
                    + "-byte frame is neither an SMB2 header nor a transform header");
        }

        // Walk the NextCommand chain up front: a malformed chain is a protocol
        // violation and drops the connection before a single message is served.
        int[] msgs = splitChain(plain, config.maxCompoundRequests());
        if (encrypted) {
            // Every independent message of a sealed frame must name the
            // session whose key sealed it; related ones inherit that session.
            long sealedFor = (readIntLe(pdu, 44) & 0xFFFFFFFFL) | ((long) readIntLe(pdu, 48) << 32);
            for (int i = 0; i < msgs.length; i += 2) {
                int off = msgs[i];
                boolean related = (readIntLe(plain, off + 16) & 4 /* SMB2_FLAGS_RELATED_OPERATIONS */) != 0;
                long sid = (readIntLe(plain, off + 40) & 0xFFFFFFFFL) | ((long) readIntLe(plain, off + 44) << 32);
                if (!related && sid != sealedFor) {
                    throw new ProtocolViolation("an encrypted PDU for session 0x" + Long.toHexString(sealedFor)
                            + " carried a message for session 0x" + Long.toHexString(sid));
                }
            }
        }
        if (msgs.length > 2) {
            stats.compoundedRequest();
        }

        int limit = config.maxRequestsInFlight();
        int frame = (limit <= 1) ? FRAME_INLINE : frameKind(plain, msgs);

        // A barrier frame waits until every frame handed to a worker before it
        // has finished: taking all the permits drains them.
        if (frame == FRAME_BARRIER) {
            inFlight.acquireUninterruptibly(limit);
            inFlight.release(limit);
        }

        if (frame != FRAME_OFFLOAD) {
            serveFrame(plain, msgs, encrypted);
            return;
        }

        // Served on a worker; the permit is held until the worker is done.
        inFlight.acquireUninterruptibly();
        final byte[] frameCopy = plain;
        final boolean enc = encrypted;
        try {
            server.requestExecutor().execute(() -> {
                try {
                    serveFrame(frameCopy, msgs, enc);
                } catch (Throwable t) {
                    failed(t);
                } finally {
                    inFlight.release();
                }
            });
        } catch (RuntimeException e) {
            // Worker pool rejected work. Give the permit back.
            inFlight.release();
            throw new IOException("no thread for a request: " + e, e);
        }
    }

    /**
     * The three ways to serve a frame: {@link #FRAME_INLINE} on the reader
     * thread at once, {@link #FRAME_BARRIER} on the reader thread after every
     * frame in flight has finished, and {@link #FRAME_OFFLOAD} on a worker
     * after taking a single permit.
     */
    private static final int FRAME_INLINE = 0;
    private static final int FRAME_BARRIER = 1;
    private static final int FRAME_OFFLOAD = 2;

    /**
     * How a frame must be ordered relative to the worker pool, by its
     * commands: any handshake command makes it a barrier, a frame of only
     * CANCEL, ECHO and CHANGE_NOTIFY is served inline, and anything else is
     * offloaded.
     */
    private static int frameKind(byte[] pdu, int[] msgs) {
        boolean quick = true;
        for (int i = 0; i < msgs.length; i += 2) {
            int off = msgs[i];
            int command = (pdu[off + 12] & 0xFF) | (pdu[off + 13] & 0xFF) << 8;
            switch (command) {
                case 0:  case 1: case 2: case 3: case 4:
                    return FRAME_BARRIER;
                case 12: case 13: case 15:
                    // cancel, echo, change notify
                    break;
                default:
                    quick = false;
                    break;
            }
        }
        return quick ? FRAME_INLINE : FRAME_OFFLOAD;
    }

    /**
     * Process one received frame: each constituent message, then one flush,
     * and finally the final answers of async operations completed before
     * their interim response was written.
     */
    private void serveFrame(byte[] plain, int[] msgs, boolean encrypted) throws IOException {
        Chain c = begin();
        try {
            for (int i = 0; i < msgs.length; i += 2) {
                byte[] message = (msgs[i] == 0 && msgs[i + 1] == plain.length)
                        ? plain : Arrays.copyOfRange(plain, msgs[i], msgs[i] + msgs[i + 1]);
                c.last = (i + 2 >= msgs.length);
                serveMessage(message, encrypted, c, i == 0);
            }
        } finally {
            chain.remove();
        }
        flush(c);
        // Response first, parked operation second.
        for (AsyncOp op : c.async) {
            int deferred;
            synchronized (op) {
                op.interimSent = true;
                deferred = op.deferredStatus;
            }
            if (deferred != 0) sendFinal(op, deferred);
        }
    }

    /**
     * Split a PDU into its constituent messages by {@code NextCommand}.
     *
     * Every offset and length is validated against the PDU: a
     * {@code NextCommand} that runs past the end, is not 8-byte aligned, does
     * not advance, or a chain longer than {@code maxCompounded} is a
     * {@link ProtocolViolation}.
     *
     * @return the message boundaries as {@code {offset0, len0, offset1, len1, ...}}
     */
    static int[] splitChain(byte[] plain, int maxCompounded) throws ProtocolViolation {
        long firstNext = readIntLe(plain, NEXT_COMMAND_OFFSET) & 0xFFFFFFFFL;
        if (firstNext == 0) {
            // A single, unchained message.
            return new int[] {0, plain.length};
        }
        int[] out = new int[16];
        int n = 0;
        int offset = 0;
        int messages = 0;
        while (true) {
            int remaining = plain.length - offset;
            if (remaining < 64) {
                throw new ProtocolViolation("compounded message " + (messages + 1) + " at offset "
                        + offset + " is truncated: " + remaining + " bytes remain and an SMB2 header is 64");
            }
            messages++;
            if (messages > maxCompounded) {
                throw new ProtocolViolation("a compounded request chained more than the "
                        + maxCompounded + " messages this server accepts");
            }
            long next = readIntLe(plain, offset + NEXT_COMMAND_OFFSET) & 0xFFFFFFFFL;

            final int length;
            if (next == 0) {
                length = remaining;
            } else {
                if (next < 64) {
                    throw new ProtocolViolation("NextCommand " + next + " at offset " + offset
                            + " does not advance past this message's own 64-byte header");
                }
                if ((next & 0x7) != 0) {
                    throw new ProtocolViolation("NextCommand " + next + " at offset " + offset
                            + " is not 8-byte aligned");
                }
                if (offset + next > plain.length) {
                    throw new ProtocolViolation("NextCommand " + next + " at offset " + offset
                            + " points past the end of a " + plain.length + "-byte PDU");
                }
                length = (int) next;
            }
            if (n + 2 > out.length) out = Arrays.copyOf(out, out.length * 2);
            out[n++] = offset;
            out[n++] = length;

            if (next == 0) return Arrays.copyOf(out, n);
            offset += length;
        }
    }

    /**
     * Serve one decoded message. Every response buffers on the chain and goes
     * out when the frame is flushed.
     */
    private void serveMessage(byte[] plain, boolean encrypted, Chain c, boolean first) throws IOException {
        Buf b = new Buf(plain);
        final Smb2Header h;
        try {
            h = Smb2Header.decode(b);
        } catch (RuntimeException malformed) {
            throw new ProtocolViolation("undecodable SMB2 header: " + malformed.getMessage());
        }
        // Traced after decryption.
        if (LOG_TRACE) {
            LOG.trace("<< {0} {1}{2}\n{3}",
                    Smb2Command.name(h.command), h,
                    encrypted ? " [was encrypted]" : "",
                    Hex.dump(plain, 0, plain.length, 512));
        }
        if (h.isResponse()) {
            throw new ProtocolViolation("client sent a message with SMB2_FLAGS_SERVER_TO_REDIR set");
        }
        if (h.messageId == RESERVED_MESSAGE_ID) {
            throw new ProtocolViolation("client used the MessageId reserved for oplock breaks");
        }

        final boolean related = (h.flags & 4 /* SMB2_FLAGS_RELATED_OPERATIONS */) != 0;
        if (related) {
            if (first) {
                // A related operation must FOLLOW a request -- there is no
                // predecessor to inherit from.
                sendError(h, null, h.sessionId, STATUS_INVALID_PARAMETER, encrypted);
                return;
            }
            // A related operation inherits the session and tree of the chain.
            h.sessionId = c.sessionId;
            h.treeId = c.treeId;
            if (NtStatus.isError(c.lastStatus)) {
                // A failed operation breaks the chain; the related op carries
                // the same error instead of executing.
                LOG.debug("skipping a related {0} from {1}: its predecessor returned {2}",
                        Smb2Command.name(h.command), peer, NtStatus.name(c.lastStatus));
                skip(h, c.lastStatus, encrypted);
                return;
            }
        } else {
            // Only an INDEPENDENT operation establishes the context.
            c.sessionId = h.sessionId;
            c.treeId = h.treeId;
        }

        if (c.responseBytes >= config.maxCompoundResponseBytes()) {
            LOG.debug("refusing the rest of a chain from {0}: its answers already total {1} bytes",
                    peer, c.responseBytes);
            skip(h, STATUS_INSUFF_SERVER_RESOURCES, encrypted);
            return;
        }

        stats.requestHandled();

        if (h.command == 0 /* NEGOTIATE */) {
            doNegotiate(h, b, plain);
            return;
        }
        if (!negotiated) {
            throw new ProtocolViolation(Smb2Command.name(h.command) + " arrived before NEGOTIATE");
        }

        if (h.command == 12 /* CANCEL */) {
            doCancel(h, plain, encrypted);
            return;
        }

        if (h.command == 1 /* SESSION_SETUP */) {
            doSessionSetup(h, b, plain, encrypted);
            return;
        }

        ServerSession session = session(h.sessionId);
        if (session == null || !session.isEstablished()) {
            sendError(h, null, h.sessionId, STATUS_USER_SESSION_DELETED, encrypted);
            return;
        }
        if (!checkProtection(h, session, plain, encrypted)) return;
        session.touch();

        switch (h.command) {
            case 2 -> doLogoff(h, b, session, encrypted);             // LOGOFF
            case 3 -> c.treeId = doTreeConnect(h, b, plain, session, encrypted); // TREE_CONNECT
            case 4 -> doTreeDisconnect(h, b, session, encrypted);     // TREE_DISCONNECT
            default -> dispatch(h, b, plain, session, encrypted, c);
        }
    }

    /**
     * Answer a request that is not served with the given status. A CANCEL
     * never produces a response, so it is dropped silently instead.
     */
    private void skip(Smb2Header h, int status, boolean encrypted) throws IOException {
        if (h.command == 12 /* CANCEL */) return;
        sendError(h, session(h.sessionId), h.sessionId, status, encrypted);
    }

    // ---- multi-protocol negotiation (SMB1) ----------------

    /**
     * Answer the one SMB1 frame this server takes: the multi-protocol
     * {@code NEGOTIATE}.
     *
     * <p>Anything else is a protocol violation -- in particular, an SMB1
     * frame after the SMB2 handshake has begun. The request is scanned rather
     * than byte-compared so a request listing other dialects as well is still
     * answered.
     */
    private void handleSmb1(byte[] pdu) throws IOException {
        if (!config.smb1NegotiateEnabled()) {
            throw new ProtocolViolation("SMB1 frame received but SMB1 negotiation is disabled");
        }
        if (negotiated || wildcardAnswered) {
            throw new ProtocolViolation("SMB1 frame after the SMB2 handshake had begun");
        }
        if (pdu.length < SMB1_MIN_SIZE) {
            throw new ProtocolViolation("truncated SMB1 frame of " + pdu.length + " bytes");
        }
        int command = pdu[4] & 0xFF;
        if (command != SMB1_COM_NEGOTIATE) {
            throw new ProtocolViolation(String.format(
                    "SMB1 command 0x%02X received; this server never speaks SMB1", command));
        }

        // Request layout after the 32-byte header: a word-count byte and its
        // words, then a byte count, then a run of (0x02, NUL-terminated
        // dialect string) entries.
        int p = 32;
        int wordCount = pdu[p] & 0xFF;
        p += 1 + 2 * wordCount;
        if (p + 2 > pdu.length) {
            throw new ProtocolViolation("SMB1 NEGOTIATE truncated before its ByteCount");
        }
        int byteCount = (pdu[p] & 0xFF) | ((pdu[p + 1] & 0xFF) << 8);
        p += 2;
        int end = (int) Math.min(pdu.length, (long) p + byteCount);

        boolean wildcard = false;
        boolean smb2002 = false;
        while (p < end && (pdu[p] & 0xFF) == 0x02) {
            p++;
            int start = p;
            while (p < end && pdu[p] != 0) p++;
            String name = new String(pdu, start, p - start, StandardCharsets.US_ASCII);
            if (p < end) p++;
            if (SMB2_WILDCARD_DIALECT.equals(name)) {
                wildcard = true;
            } else if (SMB2_002_DIALECT.equals(name)) {
                smb2002 = true;
            }
        }

        if (wildcard) {
            stats.smb1Negotiate();
            Smb2NegotiateResponse resp = buildNegotiateResponse(Smb2Dialect.SMB_2_WILDCARD.value());
            sendResponse(resp, syntheticNegotiateHeader(), 0L, 0, STATUS_SUCCESS, null, null);
            wildcardAnswered = true;
            LOG.debug("answered an SMB1 multi-protocol NEGOTIATE from {0} with dialect 0x02FF", peer);
        } else if (smb2002 && inRange(Smb2Dialect.SMB_2_0_2)) {
            stats.smb1Negotiate();
            applyNegotiated(Smb2Dialect.SMB_2_0_2, 0, null);
            Smb2NegotiateResponse resp = buildNegotiateResponse(Smb2Dialect.SMB_2_0_2.value());
            sendResponse(resp, syntheticNegotiateHeader(), 0L, 0, STATUS_SUCCESS, null, null);
            LOG.debug("completed an SMB1 multi-protocol NEGOTIATE from {0} at SMB 2.0.2", peer);
        } else {
            throw new ProtocolViolation("SMB1 NEGOTIATE offered no SMB2 dialect this server accepts");
        }
    }

    /** The header of the answer to the SMB1 promotion: MessageId zero, credit one. */
    private static Smb2Header syntheticNegotiateHeader() {
        Smb2Header h = new Smb2Header(0 /* NEGOTIATE */);
        h.messageId = 0L;
        h.credits = 1;
        h.creditCharge = 0;
        return h;
    }

    // ---- NEGOTIATE ---------------------------------------------

    private void doNegotiate(Smb2Header h, Buf b, byte[] plain) throws IOException {
        if (negotiated) {
            throw new ProtocolViolation("a second NEGOTIATE arrived on an already-negotiated connection");
        }
        Smb2NegotiateRequest req = new Smb2NegotiateRequest();
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, null, 0L, STATUS_INVALID_PARAMETER, false);
            return;
        }

        Smb2Dialect selected = selectDialect(req.dialects);
        if (selected == null) {
            LOG.debug("no acceptable dialect from {0}; offered {1}, this connection accepts {2} to {3}",
                    peer, Arrays.toString(req.dialects), minDialect, config.maxDialect());
            sendError(h, null, 0L, STATUS_NOT_SUPPORTED, false);
            return;
        }

        PreauthIntegrity preauth = null;
        int chosenCipher = 0;
        Smb2NegotiateResponse resp = buildNegotiateResponse(selected.value());

        if (selected.supportsNegotiateContexts()) {
            // A preauth-integrity context offering the supported hash is
            // mandatory; the encryption context is answered when present.
            Smb2NegotiateContext pre = context(req, 1 /* PREAUTH_INTEGRITY_CAPABILITIES */);
            if (pre == null) {
                sendError(h, null, 0L, STATUS_INVALID_PARAMETER, false);
                return;
            }
            if (!offersHash(pre.data, 1 /* SHA-512 */)) {
                sendError(h, null, 0L, STATUS_NOT_SUPPORTED, false);
                return;
            }
            preauth = new PreauthIntegrity();
            preauth.update(plain, 0, plain.length);

            byte[] serverSalt = Crypto.random(PREAUTH_SALT_LENGTH);
            resp.contexts.add(Smb2NegotiateContext.preauthIntegrity(serverSalt));

            Smb2NegotiateContext enc = context(req, 2 /* ENCRYPTION_CAPABILITIES */);
            if (enc != null && config.encryptionEnabled()) {
                chosenCipher = chooseCipher(enc.data);
                resp.contexts.add(Smb2NegotiateContext.encryption(new int[] {chosenCipher}));
            }
        } else if (selected.isSmb3() && config.encryptionEnabled()
                && (req.capabilities & 0x40 /* CAP_ENCRYPTION */) != 0) {
            // SMB 3.0 / 3.0.2 (no contexts): a client advertising encryption
            // gets AES-128-CCM.
            chosenCipher = 1;
        }

        clientGuid = (req.clientGuid != null && req.clientGuid.length == 16)
                ? req.clientGuid.clone() : new byte[16];

        applyNegotiated(selected, chosenCipher, preauth);

        byte[] wire = sendResponse(resp, h, 0L, 0, STATUS_SUCCESS, null, null);

        if (preauth != null) {
            // The preauth hash folds in the NegotiateResponse as sent.
            preauth.update(wire, 0, wire.length);
        }
        LOG.debug("negotiated {0} with {1} cipher={2} maxRead={3} maxWrite={4}",
                selected, peer, Smb3Ciphers.name(chosenCipher), maxReadSize, maxWriteSize);
    }

    /** Commit the negotiation state. */
    private void applyNegotiated(Smb2Dialect selected, int chosenCipher, PreauthIntegrity preauth) {
        boolean largeMtu = selected.supportsMultiCredit();
        int ceiling = largeMtu ? Integer.MAX_VALUE : SMALL_MTU_LIMIT;
        this.maxReadSize = Math.min(config.maxReadSize(), ceiling);
        this.maxWriteSize = Math.min(config.maxWriteSize(), ceiling);
        this.maxTransactSize = Math.min(config.maxTransactSize(), ceiling);
        this.cipherId = chosenCipher;
        this.connectionPreauth = preauth;
        this.dialect = selected;
        // Published last: a thread that reads negotiated=true sees all of the
        // above.
        this.negotiated = true;
    }

    /** Build the {@code SMB2 NEGOTIATE} response for a negotiated dialect. */
    private Smb2NegotiateResponse buildNegotiateResponse(int dialectRevision) {
        Smb2NegotiateResponse resp = new Smb2NegotiateResponse();
        resp.dialectRevision = dialectRevision;
        resp.securityMode = 1 /* SIGNING_ENABLED */
                | (config.signingRequired() ? 2 /* SIGNING_REQUIRED */ : 0);
        resp.serverGuid = config.serverGuid();

        Smb2Dialect d = Smb2Dialect.of(dialectRevision);
        // Large MTU is only claimed for dialects that support multi-credit.
        boolean largeMtu = (d != null) && d.supportsMultiCredit();
        int capabilities = largeMtu ? 4 /* CAP_LARGE_MTU */ : 0;
        if (d != null && (d == Smb2Dialect.SMB_3_0 || d == Smb2Dialect.SMB_3_0_2)
                && config.encryptionEnabled()) {
            capabilities |= 0x40 /* CAP_ENCRYPTION */;
        }
        if (config.readLeases() && d != null && d != Smb2Dialect.SMB_2_0_2) {
            capabilities |= 2 /* CAP_LEASING */;
        }
        resp.capabilities = capabilities;

        int ceiling = largeMtu ? Integer.MAX_VALUE : SMALL_MTU_LIMIT;
        resp.maxReadSize = Math.min(config.maxReadSize(), ceiling);
        resp.maxWriteSize = Math.min(config.maxWriteSize(), ceiling);
        resp.maxTransactSize = Math.min(config.maxTransactSize(), ceiling);
        resp.systemTime = System.currentTimeMillis();
        resp.serverStartTime = server.startTime();
        resp.securityBuffer = advertisedMechanisms();
        return resp;
    }

    /**
     * The GSS mechanism list advertised in the NEGOTIATE response: Kerberos
     * first, NTLM last. Empty when neither is available.
     */
    private byte[] advertisedMechanisms() {
        List<String> mechs = new ArrayList<>(3);
        if (config.kerberosAvailable()) {
            mechs.add("1.2.840.48018.1.2.2");
            mechs.add("1.2.840.113554.1.2.2");
        }
        if (config.ntlmEnabled()) {
            mechs.add("1.3.6.1.4.1.311.2.2.10");
        }
        if (mechs.isEmpty()) return new byte[0];
        return new SpnegoNegTokenInit(mechs).toGssToken();
    }

    /** Pick the highest offered dialect that is within range. */
    private Smb2Dialect selectDialect(int[] offered) {
        Smb2Dialect best = null;
        if (offered == null) return null;
        for (int revision : offered) {
            Smb2Dialect d = Smb2Dialect.of(revision);
            if (d == null || d == Smb2Dialect.SMB_2_WILDCARD || !inRange(d)) continue;
            if (best == null || d.value() > best.value()) best = d;
        }
        return best;
    }

    private boolean inRange(Smb2Dialect d) {
        return d.value() >= minDialect.value() && d.value() <= config.maxDialect().value();
    }

    private static Smb2NegotiateContext context(Smb2NegotiateRequest req, int type) {
        for (Smb2NegotiateContext c : req.contexts) {
            if (c.type == type) return c;
        }
        return null;
    }

    /** Whether a preauth-integrity context payload offers the given hash. */
    private static boolean offersHash(byte[] data, int wanted) {
        if (data == null || data.length < 6) return false;
        Buf b = new Buf(data);
        int count = b.readUShort();
        b.readUShort();                         // salt length (ignored)
        // A HashAlgorithmCount the remaining payload cannot contain is
        // malformed.
        if (count < 1 || count * 2L > b.remaining()) return false;
        for (int i = 0; i < count; i++) {
            if (b.readUShort() == wanted) return true;
        }
        return false;
    }

    /** Choose the most preferred offered cipher this server can provide, or 0. */
    private static int chooseCipher(byte[] data) {
        if (data == null || data.length < 4) return 0;
        Buf b = new Buf(data);
        int count = b.readUShort();
        // A count the remaining payload cannot contain is malformed.
        if (count < 1 || count * 2L > b.remaining()) return 0;
        int[] offered = new int[count];
        for (int i = 0; i < count; i++) offered[i] = b.readUShort();
        for (int preferred : Smb3Ciphers.preferred()) {
            for (int id : offered) {
                if (id == preferred && Smb3Ciphers.forId(preferred) != null) return preferred;
            }
        }
        return 0;
    }

    // ---- SESSION_SETUP -----------------------------------------

    private void doSessionSetup(Smb2Header h, Buf b, byte[] plain, boolean encrypted) throws IOException {
        Smb2SessionSetupRequest req = new Smb2SessionSetupRequest();
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, null, h.sessionId, STATUS_INVALID_PARAMETER, encrypted);
            return;
        }
        if ((req.flags & 1 /* SESSION_FLAG_BINDING */) != 0) {
            // Session binding is not supported.
            sendError(h, null, h.sessionId, STATUS_REQUEST_NOT_ACCEPTED, encrypted);
            return;
        }

        ServerSession session;
        if (h.sessionId == 0L) {
            if (sessions.size() >= config.maxSessionsPerConnection()) {
                sendError(h, null, 0L, STATUS_TOO_MANY_SESSIONS, encrypted);
                return;
            }
            session = new ServerSession(this, server.nextSessionId(), dialect, config);
            session.preauth(connectionPreauth == null ? null : connectionPreauth.copy());
            session.clientSigningRequired((req.securityMode & 2 /* SIGNING_REQUIRED */) != 0);
            sessions.put(session.sessionId(), session);
            pendingAuth.put(session.sessionId(), newAuthenticator());
            setupLegs.put(session.sessionId(), 0);
            stats.sessionStarted();
        } else {
            session = session(h.sessionId);
            if (session == null) {
                sendError(h, null, h.sessionId, STATUS_USER_SESSION_DELETED, encrypted);
                return;
            }
            if (session.isEstablished()) {
                // Re-authentication on a live session is not supported.
                sendError(h, session, h.sessionId, STATUS_REQUEST_NOT_ACCEPTED, encrypted);
                return;
            }
        }

        long sessionId = session.sessionId();
        int leg = setupLegs.merge(sessionId, 1, Integer::sum);
        if (leg > MAX_SESSION_SETUP_LEGS) {
            LOG.warn("{0} did not finish authentication in {1} SESSION_SETUP exchanges",
                    peer, MAX_SESSION_SETUP_LEGS);
            discardSession(session);
            sendError(h, null, sessionId, STATUS_LOGON_FAILURE, encrypted);
            return;
        }

        PreauthIntegrity chain = session.preauth();
        if (chain != null) chain.update(plain, 0, plain.length);

        SmbServerAuthenticator auth = pendingAuth.get(sessionId);
        if (auth == null) {
            sendError(h, null, sessionId, STATUS_USER_SESSION_DELETED, encrypted);
            return;
        }
        SmbAuthResult result = auth.accept(req.securityBuffer);

        if (result.isFailure()) {
            stats.authFailed();
            LOG.debug("authentication from {0} failed: {1}", peer, result.reason());
            // Tear the half-built session down so a failing client cannot
            // accumulate sessions within one connection.
            discardSession(session);
            sendError(h, null, sessionId, result.status(), encrypted);
            return;
        }

        if (result.isContinue()) {
            Smb2SessionSetupResponse resp = new Smb2SessionSetupResponse();
            byte[] token = result.token();
            resp.securityBuffer = token == null ? new byte[0] : token;
            // MORE_PROCESSING_REQUIRED: no signing, no cipher, and this leg IS
            // folded into the preauth hash.
            byte[] wire = sendResponse(resp, h, sessionId, 0, STATUS_MORE_PROCESSING_REQUIRED, null, null);
            if (chain != null) chain.update(wire, 0, wire.length);
            return;
        }

        finishSession(h, session, result, encrypted);
    }

    /** Establish the session keys, emit the final answer, drop the pending authenticator. */
    private void finishSession(Smb2Header h, ServerSession session, SmbAuthResult result, boolean encrypted)
            throws IOException {
        long sessionId = session.sessionId();

        SmbPrincipal principal = result.principal();
        if (principal == null) {
            stats.authFailed();
            discardSession(session);
            sendError(h, null, sessionId, STATUS_LOGON_FAILURE, encrypted);
            return;
        }

        byte[] gss = result.sessionKey();
        boolean unkeyed = (gss == null || gss.length == 0);
        byte[] sessionKey = null;
        Smb3Keys keys = null;
        boolean encrypt = false;

        if (unkeyed) {
            if (config.signingRequired() || config.encryptionRequired()) {
                LOG.debug("refusing the {0} logon from {1}: this server requires a keyed session",
                        principal.isGuest() ? "guest" : "anonymous", peer);
                stats.authFailed();
                discardSession(session);
                sendError(h, null, sessionId, STATUS_ACCESS_DENIED, encrypted);
                return;
            }
            if (principal.isAnonymous()) {
                stats.anonymousLogon();
            } else {
                stats.guestLogon();
            }
        } else {
            sessionKey = Arrays.copyOf(gss, 16);
            PreauthIntegrity chain = session.preauth();
            byte[] frozen = (chain == null) ? null : chain.value();
            keys = Smb3Keys.derive(dialect, sessionKey, gss, frozen, cipherId);
            // The keys are derived; the authenticator's copy is no longer needed.
            result.wipe();

            // Encryption needs a negotiated cipher and both derived keys.
            boolean canEncrypt = cipherId != 0
                    && keys != null && keys.encryptionKey != null && keys.decryptionKey != null;
            encrypt = canEncrypt && config.encryptionRequired();
            if (config.encryptionRequired() && !canEncrypt) {
                LOG.debug("refusing the logon from {0}: encryption is required but no cipher was negotiated", peer);
                stats.authFailed();
                discardSession(session);
                sendError(h, null, sessionId, STATUS_ACCESS_DENIED, encrypted);
                return;
            }
        }

        boolean verifyInbound = !unkeyed &&
                (config.signingRequired() || session.clientSigningRequired());
        session.establish(principal, sessionKey, keys,
                unkeyed ? 0 : cipherId,
                verifyInbound, encrypt);
        setupLegs.remove(sessionId);
        closeQuietly(pendingAuth.remove(sessionId));
        stats.sessionEstablished();

        Smb2SessionSetupResponse resp = new Smb2SessionSetupResponse();
        resp.sessionFlags = session.sessionFlags();
        byte[] token = result.token();
        resp.securityBuffer = token == null ? new byte[0] : token;

        // A signed final answer only when we have a key to sign it with AND the
        // server policy wants responses signed; an unkeyed guest answer is
        // never signed. This final answer is NOT folded into the preauth hash.
        boolean signIt = !unkeyed && config.signResponses();
        sendResponse(resp, h, sessionId, 0, STATUS_SUCCESS,
                signIt ? session.signingKey() : null, null);

        LOG.debug("session 0x{0} on {1} authenticated as {2}{3}{4}",
                Long.toHexString(sessionId), peer, principal.qualifiedName(),
                session.signingRequired() ? " signed" : "",
                session.encryptData() ? " encrypted" : "");
    }

    /**
     * A per-session {@link SpnegoServerDispatcher} over the NTLM and Kerberos
     * authenticators the configuration enables.
     */
    private SmbServerAuthenticator newAuthenticator() {
        NtlmServerAuthenticator ntlm = config.ntlmEnabled()
                ? new NtlmServerAuthenticator(server.users(),
                        config.netbiosDomain(), config.netbiosName(),
                        config.dnsDomain(), config.dnsName())
                : null;
        KerberosServerAuthenticator krb5 = config.kerberosAvailable()
                ? new KerberosServerAuthenticator(config.acceptorCredential(), server.users())
                : null;
        return new SpnegoServerDispatcher(ntlm, krb5);
    }

    /** Drop a half-built session whose authentication failed. */
    private void discardSession(ServerSession session) {
        long id = session.sessionId();
        sessions.remove(id);
        setupLegs.remove(id);
        closeQuietly(pendingAuth.remove(id));
        try {
            session.close();
        } catch (RuntimeException e) {
            LOG.warn("closing a rejected session failed", e);
        }
        stats.sessionClosed();
    }

    private static void closeQuietly(SmbServerAuthenticator auth) {
        if (auth == null) return;
        try {
            auth.close();
        } catch (RuntimeException ignored) {
            // best-effort cleanup
        }
    }

    // ---- TREE_CONNECT / TREE_DISCONNECT ------------------------

    /** Returns the new tree id, or {@code 0} when the connect was refused. */
    private int doTreeConnect(Smb2Header h, Buf b, byte[] plain, ServerSession session, boolean encrypted)
            throws IOException {
        Smb2TreeConnectRequest req = new Smb2TreeConnectRequest();
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, session, h.sessionId, STATUS_INVALID_PARAMETER, encrypted);
            return 0;
        }
        if ((req.flags & 4 /* EXTENSION_PRESENT */) != 0) {
            sendError(h, session, h.sessionId, STATUS_NOT_SUPPORTED, encrypted);
            return 0;
        }
        if (session.treeLimitReached()) {
            sendError(h, session, h.sessionId, STATUS_INSUFF_SERVER_RESOURCES, encrypted);
            return 0;
        }

        String shareName;
        try {
            shareName = SmbPaths.parseUnc(req.path)[1];
        } catch (RuntimeException malformed) {
            sendError(h, session, h.sessionId, STATUS_OBJECT_PATH_INVALID, encrypted);
            return 0;
        }

        SmbShareDef def;
        try {
            def = server.shares().lookup(shareName, session.principal());
        } catch (RuntimeException e) {
            // A broken registry must not drop the connection; the client sees
            // an ordinary "no such share" and the operator sees the log.
            LOG.warn("the share registry failed while resolving " + shareName + " for " + peer, e);
            sendError(h, session, h.sessionId, STATUS_BAD_NETWORK_NAME, encrypted);
            return 0;
        }
        if (def == null) {
            // Either it does not exist, or the caller may not see it; both
            // refusals look the same on the wire.
            LOG.debug("{0} asked for share {1}, which is not exported to {2}",
                    peer, shareName, session.principal().qualifiedName());
            sendError(h, session, h.sessionId, STATUS_BAD_NETWORK_NAME, encrypted);
            return 0;
        }

        if (def.encryptionRequired() && !session.canEncrypt()) {
            LOG.debug("share {0} requires encryption but the session from {1} negotiated no cipher",
                    shareName, peer);
            sendError(h, session, h.sessionId, STATUS_ACCESS_DENIED, encrypted);
            return 0;
        }

        final SmbFileSystem fs;
        try {
            fs = def.newFileSystem();
        } catch (RuntimeException e) {
            // A share that cannot be opened is an ordinary refusal, not a
            // connection failure.
            LOG.warn("could not open the file system of share " + shareName + " for " + peer, e);
            sendError(h, session, h.sessionId, StatusMapper.statusFor(e), encrypted);
            return 0;
        }
        if (fs == null) {
            sendError(h, session, h.sessionId, STATUS_BAD_NETWORK_NAME, encrypted);
            return 0;
        }

        int treeId = session.reserveTreeId();
        ServerTree tree = treeId == 0 ? null : new ServerTree(session, treeId, def, fs);
        if (tree != null && session.addTree(treeId, tree)) {
            stats.treeConnected();

            Smb2TreeConnectResponse resp = new Smb2TreeConnectResponse();
            resp.shareType = tree.shareType();
            resp.shareFlags = tree.shareFlags();
            resp.capabilities = 0;
            resp.maximalAccess = tree.maximalAccess();
            sendResponse(resp, h, session.sessionId(), treeId, STATUS_SUCCESS,
                    signingKeyFor(session, h, false), encryptWith(session, tree, encrypted));
            LOG.debug("{0} connected to share {1} as tree {2}", peer, shareName, treeId);
            return treeId;
        }
        // No tree id left, or the tree could not be installed.
        fs.close();
        sendError(h, session, h.sessionId, STATUS_INSUFF_SERVER_RESOURCES, encrypted);
        return 0;
    }

    private void doTreeDisconnect(Smb2Header h, Buf b, ServerSession session, boolean encrypted) throws IOException {
        Smb2TreeDisconnectRequest req = new Smb2TreeDisconnectRequest();
        if (!decodeRequest(req, h, b, null)) {
            sendError(h, session, h.sessionId, STATUS_INVALID_PARAMETER, encrypted);
            return;
        }
        ServerTree tree = session.tree(h.treeId);
        if (tree == null) {
            sendError(h, session, h.sessionId, STATUS_NETWORK_NAME_DELETED, encrypted);
            return;
        }
        // Wake NOTIFYs parked on this tree, before the tree is removed.
        completePending(session.sessionId(), h.treeId, STATUS_NOTIFY_CLEANUP);
        ServerSession enc = encryptWith(session, tree, encrypted);
        byte[] key = signingKeyFor(session, h, false);
        session.removeTree(h.treeId);
        leases.sweepClosed();
        stats.treeDisconnected();
        sendResponse(new Smb2TreeDisconnectResponse(), h, session.sessionId(), h.treeId,
                STATUS_SUCCESS, key, enc);
    }

    private void doLogoff(Smb2Header h, Buf b, ServerSession session, boolean encrypted) throws IOException {
        Smb2LogoffRequest req = new Smb2LogoffRequest();
        if (!decodeRequest(req, h, b, null)) {
            sendError(h, session, h.sessionId, STATUS_INVALID_PARAMETER, encrypted);
            return;
        }
        // Wake watches parked ANYWHERE in the session -- on any of its trees.
        completePending(session.sessionId(), -1, STATUS_NOTIFY_CLEANUP);
        ServerSession enc = encryptWith(session, null, encrypted);
        byte[] key = signingKeyFor(session, h, false);
        sendResponse(new Smb2LogoffResponse(), h, session.sessionId(), 0,
                STATUS_SUCCESS, key, enc);
        sessions.remove(session.sessionId());
        pendingAuth.remove(session.sessionId());
        setupLegs.remove(session.sessionId());
        session.close();
        // Release the leases of the handles the session just closed.
        leases.sweepClosed();
        stats.sessionClosed();
        LOG.debug("session 0x{0} on {1} logged off", Long.toHexString(session.sessionId()), peer);
    }

    // ---- command dispatch --------------------------------------

    /** Decode and dispatch every other command. */
    private void dispatch(Smb2Header h, Buf b, byte[] plain, ServerSession session,
            boolean encrypted, Chain c) throws IOException {
        Smb2Request req = newRequest(h.command);
        if (req == null) {
            sendError(h, session, h.sessionId, STATUS_NOT_SUPPORTED, encrypted);
            return;
        }

        ServerTree tree = session.tree(h.treeId);
        if (tree == null && requiresTree(h.command)) {
            sendError(h, session, h.sessionId, STATUS_NETWORK_NAME_DELETED, encrypted);
            return;
        }

        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, session, h.sessionId, STATUS_INVALID_PARAMETER, encrypted);
            return;
        }

        // Related operations resolve the all-ones file id to the one the
        // chain's CREATE produced.
        if ((h.flags & 4 /* SMB2_FLAGS_RELATED_OPERATIONS */) != 0
                && !resolveRelatedFileId(req, c)) {
            LOG.debug("a related {0} from {1} named the chain's FileId, but no CREATE in the chain produced one",
                    Smb2Command.name(h.command), peer);
            sendError(h, session, h.sessionId, STATUS_FILE_CLOSED, encrypted);
            return;
        }

        CommandHandler handler = server.handler(h.command);
        if (handler == null) {
            // Without a handler, ECHO is answered here; any other command is
            // not supported.
            if (h.command == 13 /* ECHO */) {
                sendResponse(new Smb2EchoResponse(), h, session.sessionId(), h.treeId,
                        STATUS_SUCCESS, signingKeyFor(session, h, false),
                        encryptWith(session, tree, encrypted));
                return;
            }
            sendError(h, session, h.sessionId, STATUS_NOT_SUPPORTED, encrypted);
            return;
        }

        ServerContext ctx = new ServerContext(this, session, tree);
        final Smb2Response resp;
        try {
            resp = handler.handle(ctx, req);
        } catch (Throwable t) {
            // Every thrown exception becomes a response -- none escapes up the
            // stack to tear the connection down.
            int status = StatusMapper.statusFor(t);
            if (t instanceof Error) {
                LOG.error("handler for " + Smb2Command.name(h.command)
                        + " from " + peer + " threw an Error", t);
            } else if (!(t instanceof SmbServerException)) {
                // Expected control-flow statuses stay quiet; only an unexpected
                // failure is logged.
                LOG.debug("{0} from {1} failed: {2}", Smb2Command.name(h.command), peer, String.valueOf(t));
            }
            sendError(h, session, h.sessionId, status, encrypted);
            return;
        }

        if (resp == null) {
            LOG.warn("the handler for {0} returned no response", Smb2Command.name(h.command));
            sendError(h, session, h.sessionId, STATUS_UNSUCCESSFUL, encrypted);
            return;
        }
        if (resp == MiscHandlers.PENDING) {
            goPending(h, session, tree, encrypted, c, (Smb2ChangeNotifyRequest) req);
            return;
        }

        // A pending NOTIFY on a handle that is now closed ends here.
        if (h.command == 6 /* CLOSE */ && !pendingAsync.isEmpty()) {
            completeClosedHandles();
        }
        // Release the leases of handles the CLOSE ended.
        if (h.command == 6 /* CLOSE */) leases.sweepClosed();

        if (resp.header.status != STATUS_SUCCESS) {
            stats.errorReturned();
        }

        // Track the chain's file id: a successful CREATE becomes the default
        // for related operations that follow.
        if (resp instanceof Smb2CreateResponse && NtStatus.isSuccess(resp.header.status)) {
            c.fileId = ((Smb2CreateResponse) resp).fileId;
        }

        sendResponse(resp, h, session.sessionId(), h.treeId, resp.header.status,
                signingKeyFor(session, h, false), encryptWith(session, tree, encrypted));
    }

    /**
     * Resolve a related operation's all-ones file id to the one the chain's
     * CREATE produced.
     *
     * <p>Returns false when the chained id was asked for and the chain
     * produced none.
     */
    static boolean resolveRelatedFileId(Smb2Request req, Chain c) {
        byte[] asked = fileIdOf(req);
        if (!isChainedFileId(asked)) return true;
        if (c.fileId != null && c.fileId.length == 16) {
            setFileIdOf(req, c.fileId.clone());
            return true;
        }
        return false;
    }

    /** Whether an id is the all-ones chaining marker. */
    private static boolean isChainedFileId(byte[] fileId) {
        if (fileId == null || fileId.length != 16) return false;
        for (byte v : fileId) {
            if (v != (byte) 0xFF) return false;
        }
        return true;
    }

    /** A request's file id, or {@code null} for commands that carry none. */
    private static byte[] fileIdOf(Smb2Request req) {
        switch (req.header.command) {
            case 6: return ((Smb2CloseRequest) req).fileId;
            case 7: return ((Smb2FlushRequest) req).fileId;
            case 8: return ((Smb2ReadRequest) req).fileId;
            case 9: return ((Smb2WriteRequest) req).fileId;
            case 10: return ((Smb2LockRequest) req).fileId;
            case 11: return ((Smb2IoctlRequest) req).fileId;
            case 14: return ((Smb2QueryDirectoryRequest) req).fileId;
            case 15: return ((Smb2ChangeNotifyRequest) req).fileId;
            case 16: return ((Smb2QueryInfoRequest) req).fileId;
            case 17: return ((Smb2SetInfoRequest) req).fileId;
            case 18: return ((Smb2OplockBreakAcknowledgment) req).fileId;
            default: return null;
        }
    }

    private static void setFileIdOf(Smb2Request req, byte[] fileId) {
        switch (req.header.command) {
            case 6: ((Smb2CloseRequest) req).fileId = fileId; break;
            case 7: ((Smb2FlushRequest) req).fileId = fileId; break;
            case 8: ((Smb2ReadRequest) req).fileId = fileId; break;
            case 9: ((Smb2WriteRequest) req).fileId = fileId; break;
            case 10: ((Smb2LockRequest) req).fileId = fileId; break;
            case 11: ((Smb2IoctlRequest) req).fileId = fileId; break;
            case 14: ((Smb2QueryDirectoryRequest) req).fileId = fileId; break;
            case 15: ((Smb2ChangeNotifyRequest) req).fileId = fileId; break;
            case 16: ((Smb2QueryInfoRequest) req).fileId = fileId; break;
            case 17: ((Smb2SetInfoRequest) req).fileId = fileId; break;
            case 18: ((Smb2OplockBreakAcknowledgment) req).fileId = fileId; break;
            default: break;
        }
    }

    /** Commands that must name a connected tree. */
    private static boolean requiresTree(int command) {
        return command != 13 /* ECHO */;
    }

    /** A fresh, empty request body for a command, or {@code null} for an unknown one. */
    private static Smb2Request newRequest(int command) {
        switch (command) {
            case 0:  return new Smb2NegotiateRequest();
            case 1:  return new Smb2SessionSetupRequest();
            case 2:  return new Smb2LogoffRequest();
            case 3:  return new Smb2TreeConnectRequest();
            case 4:  return new Smb2TreeDisconnectRequest();
            case 5:  return new Smb2CreateRequest();
            case 6:  return new Smb2CloseRequest();
            case 7:  return new Smb2FlushRequest();
            case 8:  return new Smb2ReadRequest();
            case 9:  return new Smb2WriteRequest();
            case 10: return new Smb2LockRequest();
            case 11: return new Smb2IoctlRequest();
            case 12: return new Smb2CancelRequest();
            case 13: return new Smb2EchoRequest();
            case 14: return new Smb2QueryDirectoryRequest();
            case 15: return new Smb2ChangeNotifyRequest();
            case 16: return new Smb2QueryInfoRequest();
            case 17: return new Smb2SetInfoRequest();
            case 18: return new Smb2OplockBreakAcknowledgment();
            default: return null;
        }
    }

    /** Decode a request, catching malformed bodies. */
    private boolean decodeRequest(Smb2Request req, Smb2Header h, Buf b, byte[] plain) {
        copyHeader(h, req.header);
        req.raw = plain;
        try {
            b.position(64);
            req.decodeBody(b);
            return true;
        } catch (RuntimeException malformed) {
            LOG.debug("malformed {0} from {1}: {2}", Smb2Command.name(h.command), peer, String.valueOf(malformed));
            return false;
        }
    }

    // ---- integrity and response emission -----------------------------------

    /**
     * Enforce signing and encryption policy for an established-session request.
     * @return {@code false} if the request was rejected (a {@code STATUS_ACCESS_DENIED}
     *         was already sent).
     */
    private boolean checkProtection(Smb2Header h, ServerSession session, byte[] plain, boolean encrypted)
            throws IOException {
        ServerTree tree = session.tree(h.treeId);
        boolean mustEncrypt = session.encryptData() || (tree != null && tree.encryptionRequired());
        if (mustEncrypt && !encrypted) {
            LOG.debug("plaintext {0} from {1} on a session or tree that requires encryption",
                    Smb2Command.name(h.command), peer);
            sendError(h, session, h.sessionId, STATUS_ACCESS_DENIED, encrypted);
            return false;
        }
        if (encrypted) return true; // an AEAD-authenticated frame needs no signature check

        byte[] key = session.signingKey();
        if (!session.signingRequired()) {
            // A keyed session verifies a client's optional signature; a
            // session without a key accepts the request as delivered.
            if (h.isSigned() && key != null) {
                if (!Smb2Signing.verify(dialect, key, plain, 0, plain.length)) {
                    stats.signatureFailed();
                    throw new ProtocolViolation("signature mismatch on a signed "
                            + Smb2Command.name(h.command) + " (message id " + h.messageId + ")");
                }
                stats.requestSigned();
            }
            return true;
        }
        if (h.isSigned() && key != null) {
            if (!Smb2Signing.verify(dialect, key, plain, 0, plain.length)) {
                stats.signatureFailed();
                throw new ProtocolViolation("signature mismatch on a required-signed "
                        + Smb2Command.name(h.command) + " (message id " + h.messageId + ")");
            }
            stats.requestSigned();
            return true;
        }
        LOG.debug("unsigned {0} from {1} on a session that requires signing",
                Smb2Command.name(h.command), peer);
        sendError(h, session, h.sessionId, STATUS_ACCESS_DENIED, encrypted);
        return false;
    }

    /**
     * The signing key to use for a response, or {@code null} to send unsigned.
     *
     * Unsigned when there is no session, no key (anonymous/guest), or the
     * configuration does not sign responses. Otherwise a response is signed
     * when forced, when the session requires signing, or when the request
     * was signed.
     */
    private byte[] signingKeyFor(ServerSession session, Smb2Header req, boolean force) {
        if (session == null) return null;
        byte[] key = session.signingKey();
        if (key == null) return null;          // anonymous/guest: never signed
        // Configuration says responses are never signed.
        if (!config.signResponses()) return null;
        return (force || session.signingRequired() || req.isSigned()) ? key : null;
    }

    /**
     * The session to encrypt a response with, or {@code null} for plaintext.
     * A response is encrypted when its session requires it (session- or
     * tree-scoped) or when it was the answer to an encrypted request.
     */
    private ServerSession encryptWith(ServerSession session, ServerTree tree, boolean requestEncrypted) {
        if (session == null || !session.canEncrypt()) return null;
        boolean required = session.encryptData() || (tree != null && tree.encryptionRequired());
        return (required || requestEncrypted) ? session : null;
    }

    /**
     * The state of the frame being served: the responses buffered for the
     * flush and what related operations inherit.
     */
    static final class Chain {
        final List<Pending> responses = new ArrayList<Pending>(4);
        long sessionId;
        int treeId;
        /** The file id of the chain's last successful CREATE. */
        byte[] fileId;
        /** Status of the last response; a related operation inherits it when it is an error. */
        int lastStatus = 0;
        /** Output already produced by this chain. */
        int responseBytes;
        boolean last = true;

        /** Operations parked by this frame; their final answers wait for the flush. */
        final List<AsyncOp> async = new ArrayList<AsyncOp>(1);

        void add(byte[] pdu, byte[] signingKey, Sealer sealer, int status) {
            responses.add(new Pending(pdu, signingKey, sealer));
            responseBytes += align8(pdu.length);
            lastStatus = status;
        }
    }

    /** One encoded response waiting to be written. */
    private static final class Pending {
        final byte[] pdu;
        final byte[] signingKey;
        final Sealer sealer;
        Pending(byte[] pdu, byte[] signingKey, Sealer sealer) {
            this.pdu = pdu;
            this.signingKey = signingKey;
            this.sealer = sealer;
        }
    }

    /** Everything needed to seal one frame, captured when the response is queued. */
    private static final class Sealer {
        final long sessionId;
        final AeadCipher cipher;
        final byte[] key;
        final long nonce;
        Sealer(long sessionId, AeadCipher cipher, byte[] key, long nonce) {
            this.sessionId = sessionId;
            this.cipher = cipher;
            this.key = key;
            this.nonce = nonce;
        }
    }

    /** The sealing fields for a session, or {@code null} for plaintext. */
    private static Sealer sealerFor(ServerSession st) {
        if (st == null) return null;
        AeadCipher cipher = st.cipher();
        byte[] key = st.outboundKey();
        if (cipher == null || key == null) return null;
        return new Sealer(st.sessionId(), cipher, key.clone(), st.nextNonce());
    }

    private byte[] sendResponse(Smb2Response resp, Smb2Header req, long sessionId, int treeId,
            int status, byte[] signingKey, ServerSession encryptWith) throws IOException {
        return sendResponse(resp, req, sessionId, treeId, status, signingKey, encryptWith, 0L,
                grantCredits(req.credits));
    }

    /**
     * Emit a response. Encoded on the calling thread, but NOT written: the PDU
     * is buffered on the request's {@link Chain} and goes out with the rest of
     * its frame. Returns the unsigned encoded PDU (some callers fold it into
     * the preauth hash).
     */
    private byte[] sendResponse(Smb2Response resp, Smb2Header req, long sessionId, int treeId,
            int status, byte[] signingKey, ServerSession encryptWith, long asyncId, int credits) throws IOException {
        byte[] pdu = encodeResponse(resp, req, sessionId, treeId, status, asyncId, credits, encryptWith != null);

        Chain c = chain.get();
        if (c == null) {
            // Only a received PDU carries a request to answer.
            throw new IllegalStateException("a response was built outside a received PDU");
        }
        c.add(pdu, signingKey == null ? null : signingKey.clone(), sealerFor(encryptWith), status);
        return pdu;
    }

    /**
     * Stamp, encode, and trace one response's header. Signs nothing and
     * encrypts nothing -- that belongs to {@link #sendFrame}.
     */
    private byte[] encodeResponse(Smb2Response resp, Smb2Header req, long sessionId, int treeId,
            int status, long asyncId, int credits, boolean encrypted) {
        Smb2Header h = resp.header;
        h.command = req.command;
        h.messageId = req.messageId;
        h.creditCharge = req.creditCharge;
        h.credits = credits;
        h.flags = 1 /* SERVER_TO_REDIR */
                | (asyncId != 0L ? 2 /* ASYNC_COMMAND */ : 0);
        h.nextCommand = 0;
        h.status = status;
        h.sessionId = sessionId;
        h.treeId = (asyncId != 0L) ? 0 : treeId;   // async variant carries AsyncId instead
        h.asyncId = asyncId;
        Arrays.fill(h.signature, (byte) 0);

        Buf b = resp.encode();
        byte[] pdu = Arrays.copyOf(b.array(), b.limit());
        if (LOG_TRACE) {
            LOG.trace(">> {0} {1}{2}\n{3}",
                    Smb2Command.name(h.command), h,
                    encrypted ? " [encrypted]" : "",
                    Hex.dump(pdu, 0, pdu.length, 512));
        }
        return pdu;
    }

    /**
     * Park a CHANGE_NOTIFY behind a {@code STATUS_PENDING} interim response
     * until a change, a cancel, or a close completes it.
     *
     * <p>Only the last request of a chain may go pending. The record is
     * armed before the interim is queued; a completion that arrives before
     * the frame is flushed is deferred until the interim has been written.
     */
    private void goPending(Smb2Header h, ServerSession session, ServerTree tree, boolean encrypted, Chain c,
            Smb2ChangeNotifyRequest req) throws IOException {
        if (!c.last) {
            sendError(h, session, h.sessionId, STATUS_CANCELLED, encrypted);
            return;
        }
        if (pendingAsync.size() >= MAX_PENDING_ASYNC) {
            LOG.debug("{0} already has {1} pending requests; refusing another CHANGE_NOTIFY",
                    peer, pendingAsync.size());
            sendError(h, session, h.sessionId, STATUS_INSUFF_SERVER_RESOURCES, encrypted);
            return;
        }
        OpenHandle handle = session.handles().get(req.fileId);
        if (handle == null) {
            sendError(h, session, h.sessionId, STATUS_FILE_CLOSED, encrypted);
            return;
        }

        // Keep a copy of the request header for the final answer.
        final Smb2Header kept = new Smb2Header(h.command);
        copyHeader(h, kept);

        long asyncId = nextAsyncId.getAndIncrement();
        AsyncOp op = new AsyncOp(asyncId, kept, session.sessionId(), h.treeId,
                handle, encrypted, (req.flags & 1 /* WATCH_TREE */) != 0);
        c.async.add(op);
        pendingAsync.put(asyncId, op);

        sendResponse(new Smb2ErrorResponse(h.command), h, session.sessionId(), h.treeId,
                STATUS_PENDING, signingKeyFor(session, h, false),
                encryptWith(session, tree, encrypted), asyncId, grantCredits(h.credits));
    }

    /** A parked CHANGE_NOTIFY. */
    private static final class AsyncOp {
        final long asyncId;
        final Smb2Header request;
        final long sessionId;
        final int treeId;
        final OpenHandle handle;
        final boolean encrypted;
        final boolean watchTree;
        final long startedAt = System.currentTimeMillis();

        /** Whether the interim response has been written. */
        boolean interimSent;
        /** A final status decided before the interim was written, or 0. */
        int deferredStatus;

        AsyncOp(long asyncId, Smb2Header request, long sessionId, int treeId,
                OpenHandle handle, boolean encrypted, boolean watchTree) {
            this.asyncId = asyncId;
            this.request = request;
            this.sessionId = sessionId;
            this.treeId = treeId;
            this.handle = handle;
            this.encrypted = encrypted;
            this.watchTree = watchTree;
        }
    }

    /** Monotonic async id source. */
    private final AtomicLong nextAsyncId = new AtomicLong(1);

    /** Round up to the next 8-byte boundary. */
    private static int align8(int n) {
        return (n + 7) & ~7;
    }

    /**
     * Write every response of a frame. Consecutive responses sealed for the
     * same session (or all in plaintext) go out together as one frame.
     */
    private void flush(Chain c) throws IOException {
        List<Pending> all = c.responses;
        synchronized (sendLock) {
            int from = 0;
            while (from < all.size()) {
                Sealer enc = all.get(from).sealer;
                int to = from + 1;
                while (to < all.size() && sameSeal(enc, all.get(to).sealer)) to++;
                sendFrame(all, from, to, enc);
                from = to;
            }
        }
    }

    private static boolean sameSeal(Sealer a, Sealer b) {
        if (a == null || b == null) return a == b; // never join a plaintext run to a sealed one
        return a.sessionId == b.sessionId;
    }

    /**
     * Write PDUs {@code from..to} as ONE frame.
     *
     * <p>Every member but the last is padded to an 8-byte boundary and
     * carries its distance to the next in NextCommand, which is set before
     * the member is signed.
     */
    private void sendFrame(List<Pending> all, int from, int to, Sealer enc) throws IOException {
        int total = 0;
        for (int i = from; i < to; i++) {
            total += (i == to - 1) ? all.get(i).pdu.length : align8(all.get(i).pdu.length);
        }
        byte[] frame = new byte[total];
        int off = 0;
        for (int i = from; i < to; i++) {
            Pending p = all.get(i);
            boolean last = (i == to - 1);
            int span = last ? p.pdu.length : align8(p.pdu.length);
            System.arraycopy(p.pdu, 0, frame, off, p.pdu.length);
            writeIntLe(frame, off + NEXT_COMMAND_OFFSET, last ? 0 : span);
            if (p.signingKey != null) {
                Smb2Signing.sign(dialect, p.signingKey, frame, off, span);
            }
            off += span;
        }
        if (enc != null) {
            byte[] wrapped = encrypt(enc, frame, total);
            transport.send(wrapped, 0, wrapped.length);
            stats.bytesSent(wrapped.length);
            stats.responseEncrypted();
        } else {
            transport.send(frame, 0, total);
            stats.bytesSent(total);
        }
    }

    private static void writeIntLe(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    /**
     * Finish a parked operation. If its interim response has not been written
     * yet, the status is deferred and the frame that writes the interim sends
     * the final answer.
     */
    private void completeAsync(AsyncOp op, int status) throws IOException {
        // The remove IS the claim: whichever caller removes the record runs
        // the completion, and every other caller sees nothing to do.
        if (pendingAsync.remove(op.asyncId) == null) return;
        synchronized (op) {
            if (!op.interimSent) {
                op.deferredStatus = status;
                return;
            }
        }
        sendFinal(op, status);
    }

    /** The final answer. Called by {@link #serveFrame} for a deferral. */
    private void sendFinal(AsyncOp op, int status) throws IOException {
        ServerSession session = sessions.get(op.sessionId);
        if (session == null || !session.isEstablished() || closed.get()) return;

        ServerTree tree = session.tree(op.treeId);
        byte[] key = signingKeyFor(session, op.request, false);
        ServerSession enc = encryptWith(session, tree, op.encrypted);

        byte[] pdu = encodeResponse(new Smb2ErrorResponse(op.request.command), op.request,
                op.sessionId, op.treeId, status, op.asyncId, 0, enc != null);
        synchronized (sendLock) {
            Sealer sealer = sealerFor(enc);
            List<Pending> one = Collections.singletonList(
                    new Pending(pdu, key == null ? null : key.clone(), sealer));
            sendFrame(one, 0, 1, sealer);
        }
    }

    /**
     * Record the directories that watches on {@code share} are waiting for,
     * with the earliest start time per directory.
     */
    public void watchedDirectories(String share, Map<String, Long> into) {
        for (AsyncOp op : pendingAsync.values()) {
            if (!onShare(op, share)) continue;
            // Keep the earliest start already recorded.
            Long had = into.get(op.handle.path());
            if (had != null && had <= op.startedAt) continue;
            into.put(op.handle.path(), op.startedAt);
        }
    }

    /**
     * Complete the watches that a change to {@code path} can satisfy.
     *
     * @return how many watches this connection answered
     */
    public int notifyChanged(String share, String path) {
        int n = 0;
        for (AsyncOp op : new ArrayList<>(pendingAsync.values())) {
            if (!onShare(op, share) || !covers(op, path)) continue;
            try {
                completeAsync(op, STATUS_NOTIFY_ENUM_DIR);
                n++;
            } catch (IOException e) {
                LOG.debug("connection from {0} failed while answering a watch: {1}", peer, String.valueOf(e));
                close();
                break;
            }
        }
        return n;
    }

    /** This connection's leases. */
    LeaseTable leases() { return leases; }

    /** Break the leases on a resource other than {@code exceptKey}; returns how many were broken. */
    int breakLeases(String share, String path, byte[] exceptKey) {
        List<LeaseTable.Snapshot> broken = leases.breakOthers(share, path, exceptKey);
        for (LeaseTable.Snapshot s : broken) {
            try {
                sendLeaseBreak(s);
            } catch (IOException e) {
                // A failed send drops the connection.
                LOG.debug("connection from {0} failed while breaking a lease: {1}", peer, String.valueOf(e));
                close();
                break;
            }
        }
        return broken.size();
    }
    /** Break without excepting anyone -- for an external writer, which has no lease of its own. */
    public int breakLeases(String share, String path) {
        return breakLeases(share, path, null);
    }

    private void sendLeaseBreak(LeaseTable.Snapshot s) throws IOException {
        // Encoded directly: an unsolicited notification with the reserved
        // MessageId, no session and no tree.
        Buf b = new Buf(64 + 44);
        Smb2Header h = new Smb2Header(18 /* OPLOCK_BREAK */);
        h.flags = 1 /* SERVER_TO_REDIR */;
        h.messageId = RESERVED_MESSAGE_ID;
        h.sessionId = 0;
        h.treeId = 0;
        h.credits = 0;
        h.encode(b);

        b.writeShort(44); // StructureSize
        b.writeShort(LeaseTable.newEpoch(s));
        b.writeInt(0);
        b.writeBytes(s.key);
        b.writeInt(s.state);
        b.writeInt(0); // NewLeaseState
        b.writeInt(0); // BreakReason
        b.writeInt(0); // AccessMaskHint
        b.writeInt(0); // ShareMaskHint

        byte[] pdu = Arrays.copyOf(b.array(), b.limit());
        if (LOG_TRACE) {
            LOG.trace(">> lease break {0}\n{1}", peer,
                    Hex.dump(pdu, 0, pdu.length, 512));
        }

        synchronized (sendLock) {
            sendFrame(Collections.singletonList(new Pending(pdu, null, null)), 0, 1, null);
        }
    }

    private boolean onShare(AsyncOp op, String share) {
        ServerSession s = sessions.get(op.sessionId);
        ServerTree t = s == null ? null : s.tree(op.treeId);
        return t != null && t.shareName().equalsIgnoreCase(share);
    }

    private static boolean covers(AsyncOp op, String path) {
        String watched = op.handle.path();
        // The watched directory itself, or -- for a watch TREE -- anything
        // beneath it.
        if (watched.equalsIgnoreCase(path)) return true;
        if (!op.watchTree) return false;
        return watched.isEmpty()
                || path.regionMatches(true, 0, watched + '\\', 0, watched.length() + 1);
    }

    /**
     * Complete a session's (or tree's) pending operations with {@code status}.
     *
     * @param treeId the tree to scope to, or {@code -1} for the whole session
     */
    private void completePending(long sessionId, int treeId, int status) throws IOException {
        for (AsyncOp op : new ArrayList<>(pendingAsync.values())) {
            if (op.sessionId != sessionId || (treeId != -1 && op.treeId != treeId)) continue;
            completeAsync(op, status);
        }
    }

    /** Complete every pending watch on a handle that is now closed. */
    private void completeClosedHandles() throws IOException {
        for (AsyncOp op : new ArrayList<>(pendingAsync.values())) {
            if (op.handle.isClosed()) {
                completeAsync(op, STATUS_NOTIFY_CLEANUP);
            }
        }
    }

    /**
     * CANCEL: complete a parked request found by its async id or, for a
     * synchronous cancel, by its message id. The CANCEL itself is never
     * answered, and one with no matching target is ignored.
     */
    private void doCancel(Smb2Header h, byte[] plain, boolean encrypted) throws IOException {
        if (pendingAsync.isEmpty()) return;

        AsyncOp op = null;
        if (h.isAsync()) {
            op = pendingAsync.get(h.asyncId);
        } else {
            for (AsyncOp o : pendingAsync.values()) {
                if (o.request.messageId == h.messageId) {
                    op = o;
                    break;
                }
            }
        }
        if (op == null || op.sessionId != h.sessionId) return;

        ServerSession session = session(h.sessionId);
        if (session == null || !session.isEstablished()) return;
        if (!encrypted) {
            ServerTree tree = session.tree(op.treeId);
            if (session.encryptData() || (tree != null && tree.encryptionRequired())) {
                LOG.debug("dropping a plaintext CANCEL from {0} on an encrypted session", peer);
                return;
            }
            byte[] key = session.signingKey();
            if (h.isSigned() && key != null) {
                if (!Smb2Signing.verify(dialect, key, plain, 0, plain.length)) {
                    stats.signatureFailed();
                    throw new ProtocolViolation("signature mismatch on a CANCEL (message id "
                            + h.messageId + ")");
                }
                stats.requestSigned();
            }
        }

        completeAsync(op, STATUS_CANCELLED);
    }

    // ---- sealing (decrypt inbound, encrypt outbound) -----------------------

    /**
     * Decrypt an SMB2 TRANSFORM_HEADER PDU to the plaintext message that
     * follows it. Throws {@link ProtocolViolation} if the PDU is malformed,
     * names an unknown or unencrypted session, declares an inconsistent
     * length, or fails its authentication tag.
     */
    private byte[] decrypt(byte[] pdu) throws IOException {
        if (pdu.length < 52) {
            throw new ProtocolViolation("truncated transform header of " + pdu.length + " bytes");
        }
        Smb2TransformHeader th;
        try {
            th = Smb2TransformHeader.decode(new Buf(pdu));
        } catch (RuntimeException e) {
            throw new ProtocolViolation("undecodable transform header: " + e.getMessage());
        }
        if (th.flags != 1 /* ENCRYPTED */) {
            throw new ProtocolViolation(String.format(
                    "transform header with Flags 0x%04X; only 0x0001 (encrypted) is defined", th.flags));
        }

        ServerSession st = session(th.sessionId);
        if (st == null) {
            throw new ProtocolViolation("encrypted PDU for session 0x"
                    + Long.toHexString(th.sessionId) + ", which does not exist here");
        }
        if (!st.canEncrypt()) {
            throw new ProtocolViolation("encrypted PDU for session 0x"
                    + Long.toHexString(th.sessionId) + ", which negotiated no cipher");
        }
        int cipherTextLength = pdu.length - 52;
        if (th.originalMessageSize != cipherTextLength) {
            throw new ProtocolViolation("transform header declares an OriginalMessageSize of "
                    + th.originalMessageSize + " for " + cipherTextLength + " bytes of ciphertext");
        }

        AeadCipher cipher = st.cipher();
        // The AAD is the transform header after its signature: bytes 20 to 52.
        byte[] aad = Arrays.copyOfRange(pdu, 20, 52);
        byte[] nonce = Arrays.copyOf(th.nonce, cipher.nonceLength());
        try {
            return cipher.decrypt(st.inboundKey(), nonce, aad, pdu,
                    52, cipherTextLength, th.signature);
        } catch (GeneralSecurityException e) {
            stats.signatureFailed();
            throw new ProtocolViolation("the authentication tag on an encrypted PDU did not verify");
        }
    }

    /**
     * Encrypt plaintext response bytes ({@code plaintextLength} bytes at
     * offset 0 of {@code plaintext}) into a framed TRANSFORM_HEADER PDU,
     * using the caller's {@link Sealer} snapshot.
     */
    private byte[] encrypt(Sealer st, byte[] plaintext, int plaintextLength) throws IOException {
        AeadCipher cipher = st.cipher;
        long counter = st.nonce;

        Smb2TransformHeader th = new Smb2TransformHeader();
        th.sessionId = st.sessionId;
        th.flags = 1 /* ENCRYPTED */;
        th.originalMessageSize = plaintextLength;
        th.nonce = new byte[16];
        for (int i = 0; i < 8; i++) {
            th.nonce[i] = (byte) (counter >>> (8 * i));
        }

        byte[] out = new byte[52 + plaintextLength];
        Buf hb = new Buf(52);
        th.encode(hb);
        System.arraycopy(hb.array(), 0, out, 0, 52);

        // Encrypt the message bytes; AAD (offsets 20..51) is now fully filled.
        byte[] aad = Arrays.copyOfRange(out, 20, 52);
        byte[] nonce = Arrays.copyOf(th.nonce, cipher.nonceLength());
        byte[] tag = new byte[16];
        try {
            byte[] ct = cipher.encrypt(st.key, nonce, aad, plaintext, 0, plaintextLength, tag);
            System.arraycopy(ct, 0, out, 52, plaintextLength);
        } catch (GeneralSecurityException e) {
            throw new IOException("failed to encrypt a response with " + cipher.name(), e);
        }
        // The tag goes into the Signature field.
        System.arraycopy(tag, 0, out, 4, tag.length);
        return out;
    }

    // ---- helpers -----------------------------------------------------------

    /** Start a new chain for the executing thread and return it. */
    private Chain begin() {
        Chain c = new Chain();
        this.chain.set(c);
        return c;
    }

    private void sendError(Smb2Header req, ServerSession session, long sessionId, int status,
            boolean requestEncrypted) throws IOException {
        stats.errorReturned();
        Smb2ErrorResponse err = new Smb2ErrorResponse(req.command);
        byte[] key = null;
        ServerSession enc = null;
        if (session != null && session.isEstablished() && !isUnprotectedStatus(status)) {
            enc = encryptWith(session, session.tree(req.treeId), requestEncrypted);
            if (enc == null) {
                key = signingKeyFor(session, req, false);
            }
        }
        sendResponse(err, req, sessionId, req.treeId, status, key, enc);
    }

    /** Statuses answered without signing or encryption. */
    private static boolean isUnprotectedStatus(int status) {
        return status == STATUS_USER_SESSION_DELETED || status == STATUS_NETWORK_NAME_DELETED
                || status == STATUS_NETWORK_SESSION_EXPIRED;
    }

    /** Grant what was asked, at least one and at most the configured ceiling. */
    private int grantCredits(int requested) {
        int want = requested <= 0 ? 1 : requested;
        return Math.max(1, Math.min(want, config.creditCeiling()));
    }

    private static void copyHeader(Smb2Header from, Smb2Header to) {
        to.creditCharge = from.creditCharge;
        to.status = from.status;
        to.command = from.command;
        to.credits = from.credits;
        to.flags = from.flags;
        to.nextCommand = from.nextCommand;
        to.messageId = from.messageId;
        to.asyncId = from.asyncId;
        to.treeId = from.treeId;
        to.sessionId = from.sessionId;
        to.signature = from.signature;
    }

    @Override
    public String toString() {
        Smb2Dialect d = dialect;
        return "ServerConnection[" + peer + (d == null ? " unnegotiated"
                : " " + d) + " sessions=" + sessions.size() + (closed.get() ? " closed" : "") + "]";
    }

    private static int readIntLe(byte[] b, int off) {
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    /** Raised for an expected protocol violation; drops the connection. */
    static final class ProtocolViolation extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolViolation(String message) {
            super(message);
        }
    }

    List<String> describeSessions() {
        List<String> out = new ArrayList<>();
        for (ServerSession s : sessions.values()) {
            out.add(s.toString());
        }
        return out;
    }
}
