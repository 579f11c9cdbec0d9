package net.sydavik.conn;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.crypto.PacketKeys;
import net.sydavik.frame.Frame;
import net.sydavik.frame.FrameType;
import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.packet.PacketNumberSpace;
import net.sydavik.packet.PacketProtection;
import net.sydavik.packet.PacketShape;
import net.sydavik.packet.PacketType;
import net.sydavik.recovery.AckTracker;
import net.sydavik.recovery.LossDetection;
import net.sydavik.recovery.Pacer;
import net.sydavik.recovery.SentPacket;
import net.sydavik.stream.FlowController;
import net.sydavik.stream.QuicStream;
import net.sydavik.stream.StreamId;
import net.sydavik.tls.CipherSuite;
import net.sydavik.tls.TlsEngine;
import net.sydavik.tls.TransportParameters;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * One QUIC connection's protocol logic — a sans-I/O state machine.
 *
 * <p>It never touches a socket or the clock. Datagrams arrive via
 * {@link #onDatagram}, the current time is passed in, and outbound datagrams leave via
 * {@link #poll}; {@link #nextTimeoutMs()} / {@link #onTimeout} drive the loss-detection and ACK
 * delays. Packets are filled from loss recovery's queue of lost frames and from freshly
 * produced data (TLS CRYPTO, ACKs, control frames, streams), within what the congestion
 * controller and pacer allow.
 */
public final class QuicConnection {

    /** Callbacks to the embedding server/endpoint. */
    public interface Handler {
        /** A new peer-initiated stream was opened. */
        void onStreamOpened(QuicStream stream);
        /** Data (or a FIN/reset) became available on an existing stream. */
        void onStreamReadable(QuicStream stream);
        /** The TLS handshake completed (application data may now flow). */
        void onHandshakeComplete();
        /** The connection has closed. */
        void onClosed(long errorCode, String reason);
        /** A new connection id was issued to the peer. */
        default void onConnectionIdIssued(ConnectionId cid) {}
        /** The peer migrated to a new validated path. */
        default void onPathMigrated(Object newPath) {}
    }

    private final boolean isServer;
    private final QuicConfig config;
    /** An outgoing datagram and the path (opaque peer address) it should be sent to. */
    public record Outgoing(byte[] datagram, Object path) {}

    private final KeyStore keys;
    private final TlsEngine tls;
    private final LossDetection recovery;
    private final Pacer pacer;
    private final Handler handler;
    private final SecureRandom random;

    private final Map<PacketNumberSpace, AckTracker> ackTrackers = new EnumMap<>(PacketNumberSpace.class);
    private final Map<PacketNumberSpace, Long> nextPacketNumber = new EnumMap<>(PacketNumberSpace.class);
    private final Map<PacketNumberSpace, Long> largestProcessed = new EnumMap<>(PacketNumberSpace.class);

    private ConnectionId localConnectionId;
    private ConnectionId peerConnectionId;
    private final ConnectionId originalDestinationConnectionId;
    private TransportParameters peerParameters;

    private final FlowController sendFlow;          // connection-level, what we may send
    private final FlowController receiveFlow;       // connection-level, what the peer may send us
    private final Map<Long, QuicStream> streams = new HashMap<>();
    private final ArrayDeque<Frame> controlQueue = new ArrayDeque<>();
    /** A PATH_RESPONSE owed to the peer, and the path the challenge was received on (the
     *  response goes back there). */
    private record PendingResponse(Frame.PathResponse frame, Object path) {}
    private final ArrayDeque<PendingResponse> pendingPathResponses = new ArrayDeque<>();

    private long nextLocalBidiStream;
    private long nextLocalUniStream;
    private long peerMaxStreamsBidi;                 // we may open these many stream ids
    private long peerMaxStreamsUni;
    private long localMaxStreamsBidi;                // peer may open these many (advertised)
    private long localMaxStreamsUni;

    /** Peer-opened streams reaped so far, per directional class (bidi / uni); each one raises
     *  the stream limit advertised to the peer via MAX_STREAMS. */
    private long closedPeerBidi;
    private long closedPeerUni;
    /** Read bytes of reaped streams, kept so totalBytesRead stays cumulative. */
    private long retiredBytesRead;
    /** Everything below this index has been reaped; reaped indices above it that arrived out
     *  of order live in the set. */
    private long reapedBidiBelow;
    private long reapedUniBelow;
    private final Set<Long> reapedBidiAbove = new HashSet<>();
    private final Set<Long> reapedUniAbove = new HashSet<>();

    private boolean peerConnectionIdConfirmed;      // client adopts the server's scid
    private boolean handshakeComplete;
    private boolean handshakeConfirmed;
    private boolean closed;
    private boolean draining;
    private long closeErrorCode;
    private String closeReason = "";
    private boolean closeFrameQueued;
    private long lastActivityMs;
    private long idleTimeoutMs;
    private long bytesReceivedFromPeer;
    private long bytesSentToPeer;
    /** Server side: the client's address is unproven until a Handshake packet arrives or the
     *  handshake completes; until then sending is capped at 3x what was received. */
    private boolean addressValidated;
    /** The path datagrams are sent on; probingPath is a new peer address being validated. */
    private PathState activePath;
    private PathState probingPath;
    /** Connection ids issued to the peer, by sequence number. */
    private final Map<Long, ConnectionId> issuedConnectionIds = new HashMap<>();
    private long nextConnectionIdSequence = 1;      // seq 0 is the id we started with
    private boolean peerForbidsMigration;
    /** The path the datagram currently being processed arrived on. */
    private PathState datagramPath;

    /** Path used when no peer address is known. */
    private static final Object DEFAULT_PATH = new Object() {
        @Override
        public String toString() { return "default"; }
    };

    /** Cap on datagrams assembled per poll; the remainder goes out on a later poll. */
    private static final int MAX_DATAGRAMS_PER_POLL = 64;

    // Throttled congestion diagnostics.
    private long lastPollMs;
    private long lastCwndLogMs;
    private long lostPacketCount;
    private long sentPacketCount;

    private boolean needsInitialPadding;

    public QuicConnection(boolean isServer, QuicConfig config,
                          ConnectionId localConnectionId, ConnectionId peerConnectionId,
                          ConnectionId originalDestinationConnectionId,
                          Handler handler, SecureRandom random) {
        this.isServer = isServer;
        this.config = config;
        this.handler = handler;
        this.random = random;
        this.localConnectionId = localConnectionId;
        this.peerConnectionId = peerConnectionId;
        this.originalDestinationConnectionId = originalDestinationConnectionId;

        this.keys = new KeyStore(isServer);
        keys.installInitialKeys(originalDestinationConnectionId);

        this.recovery = new LossDetection(config.newCongestionControl(), new RecoveryListener());
        this.pacer = new Pacer(config.maxDatagramSize());

        for (PacketNumberSpace space : PacketNumberSpace.values()) {
            nextPacketNumber.put(space, 0L);
            largestProcessed.put(space, -1L);
            ackTrackers.put(space, new AckTracker(space != PacketNumberSpace.APPLICATION, config.maxAckDelayMs()));
        }

        this.sendFlow = new FlowController("connection send", 0);        // raised by peer params / MAX_DATA
        this.receiveFlow = new FlowController("connection receive", config.initialMaxData());
        this.localMaxStreamsBidi = config.initialMaxStreamsBidi();
        this.localMaxStreamsUni = config.initialMaxStreamsUni();
        this.idleTimeoutMs = config.idleTimeoutMs();

        TransportParameters local = config.toTransportParameters().initialSourceConnectionId(localConnectionId);
        if (isServer) {     // echo the client's original DCID
            local.originalDestinationConnectionId(originalDestinationConnectionId);
            // Until the client's address is proven, amplification toward it is capped at 3x
            // what it sent us.
            this.addressValidated = false;
        } else {
            this.addressValidated = true;   // a client needs no address validation
        }
        this.tls = new TlsEngine(isServer, config.tls(), local, new TlsHandler(), random);
    }

    // ---- public API ----------------------------------------------------------------

    /** Starts the TLS handshake; the first flight goes out via {@link #poll}. */
    public void connect() throws QuicException {
        tls.startHandshake();
    }

    public boolean isHandshakeComplete() { return handshakeComplete; }
    public boolean isClosed() { return closed; }
    public ConnectionId localConnectionId() { return localConnectionId; }
    public ConnectionId peerConnectionId() { return peerConnectionId; }
    public String negotiatedAlpn() { return tls.selectedAlpn(); }

    // ---- inbound --------------------------------------------------------------------

    /** Process a datagram as arriving on the active path (or the default path if none is known). */
    public void onDatagram(byte[] datagram, long nowMs) {
        onDatagram(datagram, activePath == null ? DEFAULT_PATH : activePath.peerAddress(), nowMs);
    }

    /** Process one received UDP datagram arriving from {@code path}. */
    public void onDatagram(byte[] datagram, Object path, long nowMs) {
        if (closed) return;
        lastActivityMs = nowMs;
        bytesReceivedFromPeer += datagram.length;
        if (activePath == null) activePath = new PathState(path, false);
        PathState arrivedOn = pathFor(path);
        arrivedOn.onBytesReceived(datagram.length);
        // Responses to PATH_CHALLENGEs in this datagram go back where the challenge came FROM
        // — that is what lets the peer validate an address it learned on that packet.
        this.datagramPath = arrivedOn;
        for (PacketShape shape : PacketShape.parseDatagram(datagram, config.localConnectionIdLength())) {
            try {
                processPacket(datagram, shape, nowMs);
            } catch (QuicException e) {
                closeWithError(e.errorCode(), e.getMessage());
                return;
            }
        }
    }

    private PathState pathFor(Object path) {
        if (activePath != null && activePath.peerAddress().equals(path)) return activePath;
        if (probingPath != null && probingPath.peerAddress().equals(path)) return probingPath;
        // An address not yet tracked gets a fresh path state with its own byte accounting.
        return new PathState(path, false);
    }

    /** A packet carrying non-probing frames arrived from an unknown address: start probing it. */
    private void onPacketFromNewPath(PathState path, long nowMs) {
        if (peerForbidsMigration) return;       // silently ignore
        if (probingPath != null && probingPath.peerAddress().equals(path.peerAddress())) return;
        probingPath = path;
        byte[] challenge = probingPath.newChallenge(random, nowMs);
        if (challenge != null) controlQueue.addLast(new Frame.PathChallenge(challenge));
    }

    private void migrateTo(PathState path) {
        activePath = path;
        probingPath = null;
        recovery.resetForPathChange();          // fresh RTT/cwnd: the path changed
        handler.onPathMigrated(path.peerAddress());
    }

    private void processPacket(byte[] datagram, PacketShape shape, long nowMs) throws QuicException {
        if (shape.type() == PacketType.VERSION_NEGOTIATION || shape.type() == PacketType.RETRY) {
            return;                                 // not handled by this client/server
        }
        EncryptionLevel level = shape.encryptionLevel();
        if (!isServer && !peerConnectionIdConfirmed && shape.type().isLongHeader()) {
            peerConnectionId = shape.sourceConnectionId();      // first server packet carries the server scid
            peerConnectionIdConfirmed = true;
        }
        PacketKeys packetKeys = keys.readKeys(level);
        if (packetKeys == null) {
            return; // keys not yet available/discarded: drop
        }
        PacketProtection.KeySelector selector = level == EncryptionLevel.ONE_RTT
                ? new PacketProtection.KeySelector() {
                      @Override
                      public PacketKeys headerProtectionKeys() { return keys.readKeys(EncryptionLevel.ONE_RTT); }
                      @Override
                      public PacketKeys aeadKeys(boolean keyPhase, long packetNumber) { return keys.readKeysForPhase(keyPhase, packetNumber); }
                  }
                : PacketProtection.KeySelector.of(packetKeys);
        PacketProtection.Decrypted decrypted;
        try {
            decrypted = PacketProtection.unprotect(datagram, shape, selector,
                    largestProcessed.get(level.space()));
        } catch (PacketKeys.AeadBadTag e) {
            return; // forged/corrupt packet: drop, keep the connection alive
        }
        long packetNumber = decrypted.packetNumber();
        if (level == EncryptionLevel.ONE_RTT) {
            if (decrypted.keyPhase() == keys.currentKeyPhase()) {
                keys.onPacketReceivedInCurrentPhase(packetNumber);
            } else if (!keys.isPreviousPhase(packetNumber)) {
                keys.onPeerKeyUpdate(packetNumber);     // the first decryptable flip IS the authenticated peer update
            }
        }
        if (packetNumber > largestProcessed.get(level.space())) {
            largestProcessed.put(level.space(), packetNumber);
        }
        List<Frame> frames = Frame.readAll(decrypted.payload());
        if (frames.isEmpty()) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION, "packet contains no frames");
        }
        // A packet on a NEW address carrying non-probing frames triggers probing toward it
        // (challenge out, validate, migrate). Trigger at the newest packet number ONLY: an
        // old-path packet arriving reordered behind newer ones is reordering, not migration.
        boolean newPath = datagramPath != null && activePath != null
                && !datagramPath.peerAddress().equals(activePath.peerAddress());
        if (newPath && level == EncryptionLevel.ONE_RTT
                && packetNumber >= largestProcessed.get(level.space())
                && containsNonProbing(frames)) {
            onPacketFromNewPath(datagramPath, nowMs);
        }

        boolean ackEliciting = false;
        for (Frame frame : frames) {
            if (!FrameType.isPermittedAt(frame.type(), level)) {
                throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                        FrameType.name(frame.type()) + " is not permitted at " + level);
            }
            if (frame.isAckEliciting()) {
                ackEliciting = true;
            }
            handleFrame(frame, level, nowMs);
        }
        ackTrackers.get(level.space()).onPacketReceived(packetNumber, ackEliciting, nowMs);
        if (isServer && level == EncryptionLevel.HANDSHAKE) {
            addressValidated = true;   // Handshake-level keys decrypt => the address is proven
        }
    }

    private static boolean containsNonProbing(List<Frame> frames) {
        for (Frame f : frames) {
            if (!(f instanceof Frame.PathChallenge) && !(f instanceof Frame.PathResponse)
                    && !(f instanceof Frame.NewConnectionId) && !(f instanceof Frame.Padding)) {
                return true;
            }
        }
        return false;
    }

    private void handleFrame(Frame frame, EncryptionLevel level, long nowMs) throws QuicException {
        if (frame instanceof Frame.Padding || frame instanceof Frame.Ping) {
            return;                                  // PING is just ack-eliciting
        }
        if (frame instanceof Frame.Ack ack) {
            long delayMs = (ack.ackDelay() << peerAckDelayExponent()) / 1000;
            recovery.onAckReceived(level.space(), ack.ranges(), delayMs, nowMs);
            ackTrackers.get(level.space()).onAckAcknowledged(ack.ranges().largest());
            return;
        }
        if (frame instanceof Frame.Crypto crypto) {
            tls.receiveCryptoData(level, crypto.offset(), crypto.data());
            return;
        }
        if (frame instanceof Frame.Stream stream) {
            handleStreamFrame(stream);
            return;
        }
        if (frame instanceof Frame.ResetStream reset) {
            QuicStream stream = streamFor(reset.streamId(), /*mayOpen*/ true);
            if (stream != null) {
                stream.onResetStream(reset, receiveFlow);
                handler.onStreamReadable(stream);
            }
            return;
        }
        if (frame instanceof Frame.StopSending stop) {
            QuicStream stream = streamFor(stop.streamId(), true);
            if (stream != null) {
                Frame.ResetStream resetFrame = stream.onStopSending(stop);
                if (resetFrame != null) controlQueue.addLast(resetFrame);
                handler.onStreamReadable(stream);
            }
            return;
        }
        if (frame instanceof Frame.MaxData md) {
            sendFlow.raiseLimit(md.maximumData());
            return;
        }
        if (frame instanceof Frame.MaxStreamData msd) {
            QuicStream stream = streams.get(msd.streamId());
            if (stream != null) {
                stream.onMaxStreamData(msd.maximumStreamData());
            }
            return;
        }
        if (frame instanceof Frame.MaxStreams ms) {
            if (ms.bidirectional()) {
                peerMaxStreamsBidi = Math.max(peerMaxStreamsBidi, ms.maximumStreams());
            } else {
                peerMaxStreamsUni = Math.max(peerMaxStreamsUni, ms.maximumStreams());
            }
            return;
        }
        if (frame instanceof Frame.DataBlocked
                || frame instanceof Frame.StreamDataBlocked
                || frame instanceof Frame.StreamsBlocked) {
            return; // nothing to do
        }
        if (frame instanceof Frame.NewConnectionId newCid) {
            // Retire the sequence number just below retire_prior_to.
            if (newCid.retirePriorTo() > 0) {
                controlQueue.addLast(new Frame.RetireConnectionId(newCid.retirePriorTo() - 1));
            }
            return;
        }
        if (frame instanceof Frame.RetireConnectionId) {
            return;                 // nothing to do
        }
        if (frame instanceof Frame.PathChallenge challenge) {
            // Respond on the path the challenge arrived on.
            pendingPathResponses.addLast(new PendingResponse(
                    new Frame.PathResponse(challenge.data()),
                    datagramPath == null ? null : datagramPath.peerAddress()));
            return;
        }
        if (frame instanceof Frame.PathResponse response) {
            if (probingPath != null && probingPath.onPathResponse(response.data())) {
                migrateTo(probingPath);
            } else if (activePath != null) {
                activePath.onPathResponse(response.data());
            }
            return;
        }
        if (frame instanceof Frame.NewToken) {
            return;                 // tokens are not used
        }
        if (frame instanceof Frame.HandshakeDone) {
            if (isServer) {
                throw new QuicException(TransportError.PROTOCOL_VIOLATION, "a client must not send HANDSHAKE_DONE");
            }
            confirmHandshake();
            return;
        }
        if (frame instanceof Frame.ConnectionClose close) {
            draining = true;
            closed = true;
            handler.onClosed(close.errorCode(), close.reasonPhrase());
            return;
        }
        if (frame instanceof Frame.Datagram) {
            return; // ignored
        }
    }

    private void handleStreamFrame(Frame.Stream frame) throws QuicException {
        QuicStream stream = streamFor(frame.streamId(), /*mayOpen*/ true);
        if (stream == null) {
            return;                     // a reaped stream's late frame: discard, never reopen
        }
        stream.onStreamFrame(frame, receiveFlow);
        handler.onStreamReadable(stream);
    }

    /**
     * Resolve (and lazily create peer-initiated) a stream, enforcing the stream-count limit.
     *
     * @param mayOpen whether creating a peer-initiated stream is permitted
     */
    private QuicStream streamFor(long streamId, boolean mayOpen) throws QuicException {
        QuicStream existing = streams.get(streamId);
        if (existing != null) {
            return existing;
        }
        boolean locallyInitiated = StreamId.isLocallyInitiated(streamId, isServer);
        if (locallyInitiated) {
            // A local stream we opened and already reaped is benign (a late frame for it);
            // one we never opened is a protocol error.
            long allocated = StreamId.isUnidirectional(streamId) ? nextLocalUniStream : nextLocalBidiStream;
            if (StreamId.index(streamId) < allocated) {
                return null;
            }
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                    "peer referenced unopened local stream " + StreamId.describe(streamId));
        }
        if (!mayOpen) {
            return null;
        }
        if (wasReaped(streamId)) {
            return null;
        }
        long index = StreamId.index(streamId);
        long limit = StreamId.isUnidirectional(streamId) ? localMaxStreamsUni : localMaxStreamsBidi;
        if (index >= limit) {
            throw new QuicException(TransportError.STREAM_LIMIT_ERROR,
                    "peer opened stream " + StreamId.describe(streamId) + " beyond its limit of " + limit);
        }
        QuicStream created = createStream(streamId);
        handler.onStreamOpened(created);
        return created;
    }

    private QuicStream createStream(long streamId) {
        long sendLimit = peerParameters == null ? 0 : streamSendLimit(streamId);
        QuicStream stream = new QuicStream(streamId, isServer, sendLimit, config.initialMaxStreamData());
        streams.put(streamId, stream);
        return stream;
    }

    /** The send limit for a stream, from the peer's transport parameters. */
    private long streamSendLimit(long streamId) {
        if (StreamId.isUnidirectional(streamId)) {
            return peerParameters.initialMaxStreamDataUni();
        }
        return StreamId.isLocallyInitiated(streamId, isServer)
                ? peerParameters.initialMaxStreamDataBidiRemote()
                : peerParameters.initialMaxStreamDataBidiLocal();
    }

    private int peerAckDelayExponent() {
        return peerParameters == null ? 3 : peerParameters.ackDelayExponent();
    }

    // ---- outbound -------------------------------------------------------------------

    private boolean hasDataWaiting() {
        // Frames declared lost but not yet resent still count as data waiting.
        if (!lostBySpace.isEmpty()) {
            for (ArrayDeque<Frame> queue : lostBySpace.values()) {
                if (!queue.isEmpty()) return true;
            }
        }
        if (!controlQueue.isEmpty()) return true;
        for (QuicStream s : streams.values()) if (s.hasDataToSend()) return true;
        for (EncryptionLevel level : EncryptionLevel.values()) {
            if (hasUnsentCrypto(level)) return true;
        }
        return false;
    }

    /** Produce the datagrams to send at {@code nowMs}, within the pacing allowance. */
    public List<Outgoing> poll(long nowMs) {
        this.lastPollMs = nowMs;
        List<Outgoing> datagrams = new ArrayList<>();
        if ((closed && closeFrameQueued) || draining) return datagrams;
        // Drop stream objects whose life is over on both halves before deciding what to
        // send, so a MAX_STREAMS raise can go out in this same flight.
        reapClosedStreams();
        emitPathProbes(nowMs, datagrams);
        long pacingAllowance = pacer.availableBytes(nowMs, recovery.congestion().congestionWindow(), recovery.rtt());
        while (pacingAllowance >= config.maxDatagramSize() || recovery.congestion().bytesInFlight() <= 0) {
            byte[] datagram = buildDatagram(nowMs);
            if (datagram == null) break;
            Object dest = activePath == null ? DEFAULT_PATH : activePath.peerAddress();
            datagrams.add(new Outgoing(datagram, dest));
            bytesSentToPeer += datagram.length;
            if (activePath != null) activePath.onBytesSent(datagram.length);
            pacer.onPacketSent(datagram.length);
            pacingAllowance -= datagram.length;
            if (datagrams.size() >= MAX_DATAGRAMS_PER_POLL) break;
        }
        if (QuicServer.debugEnabled() && !datagrams.isEmpty()) {
            long now = nowMs;
            if (now - lastCwndLogMs >= 100) {
                lastCwndLogMs = now;
                QuicServer.debug(String.format(
                        "t=%d cwnd=%d inflight=%d ssthresh=%s rtt=%d/%d lost=%d sent=%d",
                        now % 100000, recovery.congestion().congestionWindow(),
                        recovery.congestion().bytesInFlight(),
                        recovery.congestion().slowStartThreshold() == Long.MAX_VALUE
                                ? "inf" : Long.toString(recovery.congestion().slowStartThreshold()),
                        recovery.rtt().smoothedRtt(), recovery.rtt().latestRtt(),
                        lostPacketCount, sentPacketCount));
            }
        }
        return datagrams;
    }

    /**
     * Path probes (PATH_RESPONSEs owed + the outstanding challenge), built into their own
     * datagrams outside the pacing loop; a challenge is repeated at probe-timeout cadence.
     * Bounded by the probed path's own anti-amplification allowance, and padded to 1200
     * bytes when that allowance permits.
     */
    private void emitPathProbes(long nowMs, List<Outgoing> out) {
        if (!keys.hasWriteKeys(EncryptionLevel.ONE_RTT)) return;     // probes ride 1-RTT
        while (!pendingPathResponses.isEmpty()) {
            PendingResponse pending = pendingPathResponses.pollFirst();
            byte[] packet = buildProbePacket(List.of(pending.frame()), nowMs, false);
            if (packet == null) break;
            out.add(new Outgoing(packet, pending.path() == null
                    ? (activePath == null ? DEFAULT_PATH : activePath.peerAddress())
                    : pending.path()));
        }
        if (probingPath == null) return;
        if (probingPath.isExhausted()) { probingPath = null; return; }
        if (probingPath.hasOutstandingChallenge()
                && nowMs - probingPath.lastChallengeSentMs() < recovery.rtt().probeTimeoutMs(0)) return;
        long allowance = probingPath.sendAllowance();
        if (allowance <= 0) return;                 // no anti-amplification allowance left
        byte[] challenge = probingPath.newChallenge(random, nowMs);
        if (challenge == null) return;
        boolean pad = allowance >= 1200;
        byte[] packet = buildProbePacket(List.of(new Frame.PathChallenge(challenge)), nowMs, pad);
        if (packet != null && packet.length <= allowance) {
            probingPath.onBytesSent(packet.length);
            out.add(new Outgoing(packet, probingPath.peerAddress()));
        }
    }

    /** One 1-RTT packet carrying path-validation frames, tracked by loss recovery like any
     *  other application packet. */
    private byte[] buildProbePacket(List<Frame> frames, long nowMs, boolean pad) {
        PacketNumberSpace space = PacketNumberSpace.APPLICATION;
        long packetNumber = nextPacketNumber.merge(space, 1L, Long::sum) - 1;
        try {
            PacketProtection.Builder builder = new PacketProtection.Builder(PacketType.ONE_RTT)
                    .destinationConnectionId(peerConnectionId).packetNumber(packetNumber)
                    .keyPhase(keys.currentKeyPhase());
            if (pad) builder.padTo(1200);
            byte[] packet = builder.build(Frame.writeAll(frames), keys.writeKeys(EncryptionLevel.ONE_RTT));
            recovery.onPacketSent(new SentPacket(
                    packetNumber, space, nowMs, packet.length, frames, true, true));
            return packet;
        } catch (QuicException e) {
            return null;
        }
    }

    /** Mint + queue a NEW_CONNECTION_ID for each id the peer's active_connection_id_limit
     *  allows; called at handshake completion. Sequence 0 is the id the handshake used. */
    private void issueConnectionIds() {
        long limit = peerParameters == null ? 2 : peerParameters.activeConnectionIdLimit();
        // Absolute cap too: a peer advertising a huge limit must not make us allocate
        // without bound.
        while (issuedConnectionIds.size() + 1 < limit && issuedConnectionIds.size() < 8) {
            ConnectionId cid = ConnectionId.random(random, config.localConnectionIdLength());
            long sequence = nextConnectionIdSequence++;
            byte[] token = new byte[16];     // stateless-reset token
            random.nextBytes(token);
            issuedConnectionIds.put(sequence, cid);
            controlQueue.addLast(new Frame.NewConnectionId(sequence, 0, cid, token));
            handler.onConnectionIdIssued(cid);
        }
    }

    /** Build at most one datagram; returns null if there is nothing to send. */
    private byte[] buildDatagram(long nowMs) {
        long amplificationBudget = amplificationBudget();
        if (amplificationBudget <= 0) {
            return null;
        }
        int budget = (int) Math.min(config.maxDatagramSize(), amplificationBudget);
        ByteWriter datagram = new ByteWriter(budget);
        EncryptionLevel[] spaces = {EncryptionLevel.INITIAL, EncryptionLevel.HANDSHAKE, EncryptionLevel.ONE_RTT};
        for (EncryptionLevel level : spaces) {
            if (!keys.hasWriteKeys(level)) {
                continue;
            }
            int remaining = budget - datagram.position();
            if (remaining < 64) {
                break;
            }
            byte[] packet = buildPacket(level, remaining, nowMs,
                    datagram.position() == 0 && level == EncryptionLevel.INITIAL);
            if (packet != null) {
                datagram.bytes(packet);
            }
        }
        if (datagram.position() == 0) {
            return null;
        }
        byte[] out = datagram.toByteArray();
        // A datagram led by an Initial packet must reach 1200 bytes — pad the whole
        // datagram, not each packet.
        if (needsInitialPadding && out.length < 1200) {
            out = new ByteWriter(1200)
                    .bytes(out).padTo(1200).toByteArray();
        }
        needsInitialPadding = false;
        return out;
    }

    private long amplificationBudget() {
        if (isServer && !addressValidated) {
            return 3L * bytesReceivedFromPeer - bytesSentToPeer;
        }
        return Long.MAX_VALUE;
    }

    private int packetOverhead(EncryptionLevel level) {
        int tag = 16, pn = 4;
        if (level.equals(EncryptionLevel.ONE_RTT)) {
            return 1 + peerConnectionId.length() + pn + tag;
        }
        // long header: flags + version + cid lengths + cids + token length + Length + PN + tag
        return 1 + 4 + 1 + peerConnectionId.length() + 1 + localConnectionId.length() + 1 + 4 + pn + tag;
    }

    private byte[] buildPacket(EncryptionLevel level, int budget, long nowMs, boolean isFirstInitial) {
        PacketNumberSpace space = level.space();
        List<Frame> frames = new ArrayList<>();
        int used = 0;
        // ACK frames are not congestion-gated: withholding ACKs would stall the peer and,
        // through it, this connection.
        boolean congestionBlocked = !recovery.congestion().canSend(config.maxDatagramSize());
        int payloadBudget = budget - packetOverhead(level);
        if (payloadBudget <= 0) {
            return null;
        }

        // 1. ACK frame, if due (ACK-only — not congestion-gated).
        AckTracker tracker = ackTrackers.get(space);
        if (tracker.shouldSendAck(nowMs)) {
            Frame.Ack ack = tracker.buildAck(nowMs, config.ackDelayExponent());
            if (ack != null && ack.encodedSize() <= payloadBudget - used) {
                frames.add(ack);
                used += ack.encodedSize();
            }
        }
        // 2. Frames declared lost in this space, gated by the congestion window.
        ArrayDeque<Frame> lost = congestionBlocked ? null : lostBySpace.get(space);
        while (lost != null && !lost.isEmpty() && used < payloadBudget) {
            Frame frame = lost.peekFirst();
            int room = payloadBudget - used;
            if (frame.encodedSize() <= room) {
                lost.pollFirst();
                if (frame instanceof Frame.Crypto crypto) {
                    // Rewind the send cursor so addCryptoFrame re-produces it.
                    long position = cryptoSendPosition.getOrDefault(level, 0L);
                    if (crypto.offset() < position) {
                        cryptoSendPosition.put(level, crypto.offset());
                    }
                    continue;           // re-read from the crypto stream at step 3
                }
                frames.add(frame);
                used += frame.encodedSize();
                continue;
            }
            // A stream frame split for the remaining room: the tail (which keeps the FIN) is
            // re-queued for the next packet, so loss repair can span several datagrams; a
            // frame that cannot be split stops the repair round here.
            Frame.Stream split = frame instanceof Frame.Stream s ? splitToFit(s, room) : null;
            if (split == null) break;
            lost.pollFirst();
            lost.addFirst(remainderOf((Frame.Stream) frame, split.data().length));
            frames.add(split);
            used += split.encodedSize();
        }
        // 3. Fresh CRYPTO data not yet sent at this level.
        if (!congestionBlocked) used += addCryptoFrame(frames, level, payloadBudget - used);
        // 3b. A PTO's obligation to elicit an ACK: if nothing ack-eliciting is in the packet
        //     yet, force a PING. Consumed once per PTO.
        if (!congestionBlocked && probeNeeded.remove(space)
                && frames.stream().noneMatch(Frame::isAckEliciting) && used < payloadBudget) {
            frames.add(new Frame.Ping());
            used++;
        }
        // 4. Application data (1-RTT): control frames, flow updates, streams.
        if (level == EncryptionLevel.ONE_RTT && !congestionBlocked) {
            used += addApplicationFrames(frames, payloadBudget - used, nowMs);
        }
        // 5. Queued CONNECTION_CLOSE frame.
        if (closed && !closeFrameQueued && keys.hasWriteKeys(level)) {
            Frame.ConnectionClose close = new Frame.ConnectionClose(false, closeErrorCode, 0, closeReason);
            frames.add(close);
            closeFrameQueued = true;
        }
        if (frames.isEmpty()) {
            return null;
        }

        boolean ackEliciting = frames.stream().anyMatch(Frame::isAckEliciting);
        long packetNumber = nextPacketNumber.merge(space, 1L, Long::sum) - 1;
        PacketType type = switch (level) {
            case INITIAL -> PacketType.INITIAL;
            case HANDSHAKE -> PacketType.HANDSHAKE;
            case ZERO_RTT -> PacketType.ZERO_RTT;
            case ONE_RTT -> PacketType.ONE_RTT;
        };
        try {
            PacketProtection.Builder builder = new PacketProtection.Builder(type)
                    .destinationConnectionId(peerConnectionId)
                    .packetNumber(packetNumber)
                    .largestAcked(-1);
            if (type.isLongHeader()) {
                builder.sourceConnectionId(localConnectionId);
            }
            if (type == PacketType.ONE_RTT) {
                builder.keyPhase(keys.currentKeyPhase());
            }
            if (isFirstInitial) {
                this.needsInitialPadding = true;    // padded at datagram assembly
            }
            byte[] packet = builder.build(Frame.writeAll(frames), keys.writeKeys(level));
            recovery.onPacketSent(new SentPacket(packetNumber, space, nowMs, packet.length, frames, ackEliciting, ackEliciting));
            sentPacketCount++;
            // Initial keys are discarded once a Handshake packet is sent and nothing is left
            // to send at Initial.
            if (level == EncryptionLevel.HANDSHAKE && keys.hasWriteKeys(EncryptionLevel.INITIAL)
                    && !hasUnsentCrypto(EncryptionLevel.INITIAL) && !tls.hasCryptoToSend(EncryptionLevel.INITIAL)) {
                keys.discard(EncryptionLevel.INITIAL);
                recovery.discardSpace(PacketNumberSpace.INITIAL);
            }
            return packet;
        } catch (QuicException e) {
            return null;
        }
    }

    // ---- CRYPTO send buffering & retransmission --------------------------------------

    /** Our outgoing CRYPTO byte stream per level (kept so loss can re-send arbitrary ranges). */
    private final Map<EncryptionLevel, byte[]> cryptoStream = new EnumMap<>(EncryptionLevel.class);
    /** Next CRYPTO offset to send per level (rewound on loss and PTO). */
    private final Map<EncryptionLevel, Long> cryptoSendPosition = new EnumMap<>(EncryptionLevel.class);
    /** End offset of contiguously acknowledged CRYPTO data per level. */
    private final Map<EncryptionLevel, Long> cryptoAckedEnd = new EnumMap<>(EncryptionLevel.class);
    /** Frames declared lost, pending packet building, per pn-space. */
    private final Map<PacketNumberSpace, ArrayDeque<Frame>> lostBySpace = new EnumMap<>(PacketNumberSpace.class);
    /** Spaces owed an ack-eliciting probe after a PTO, so the next packet built in that
     *  space must carry a PING if nothing else elicits (see step 3b). */
    private final EnumSet<PacketNumberSpace> probeNeeded =
            EnumSet.noneOf(PacketNumberSpace.class);

    /**
     * Append at most one CRYPTO frame to {@code frames} for {@code level}, taken from the
     * send cursor after collecting any new output from TLS. Returns encoded bytes added.
     */
    private int addCryptoFrame(List<Frame> frames, EncryptionLevel level, int budget) {
        byte[] produced = tls.pollCryptoToSend(level);
        byte[] stream = cryptoStream.getOrDefault(level, Bytes.EMPTY);
        if (produced.length > 0) {
            stream = stream.length == 0 ? produced : Bytes.concat(stream, produced);
            cryptoStream.put(level, stream);
        }
        long position = cryptoSendPosition.getOrDefault(level, 0L);
        if (position >= stream.length) {
            return 0;            // nothing to send
        }
        // Reserve room for the CRYPTO frame header.
        int room = budget - 24;
        int take = (int) Math.min(stream.length - position, Math.max(0, room));
        if (take <= 0) {
            return 0;
        }
        Frame.Crypto crypto = new Frame.Crypto(position, Bytes.slice(stream, (int) position, take));
        frames.add(crypto);
        cryptoSendPosition.put(level, position + take);
        return crypto.encodedSize();
    }

    /** Is there still CRYPTO data at this level waiting to be (re)sent? */
    private boolean hasUnsentCrypto(EncryptionLevel level) {
        return cryptoSendPosition.getOrDefault(level, 0L) < cryptoStream.getOrDefault(level, Bytes.EMPTY).length;
    }

    /** Rewind the send cursor to the last-acknowledged point for PTO-probe retransmission. */
    private void rewindCryptoForProbe(EncryptionLevel level) {
        long acked = cryptoAckedEnd.getOrDefault(level, 0L);
        if (cryptoSendPosition.getOrDefault(level, 0L) > acked) {
            cryptoSendPosition.put(level, acked);
        }
    }

    /** The largest prefix of {@code frame} (at least one byte, without FIN) that fits the room. */
    private static Frame.Stream splitToFit(Frame.Stream frame, int room) {
        for (int take = Math.min(frame.data().length, room); take > 0; take--) {
            Frame.Stream candidate = new Frame.Stream(frame.streamId(), frame.offset(),
                    Bytes.slice(frame.data(), 0, take), false, true);
            if (candidate.encodedSize() <= room) return candidate;
        }
        return null;
    }

    /** The not-yet-sent tail after {@link #splitToFit} took {@code consumed} bytes; the tail
     *  keeps the original FIN. */
    private static Frame.Stream remainderOf(Frame.Stream frame, int consumed) {
        return new Frame.Stream(frame.streamId(), frame.offset() + consumed,
                Bytes.slice(frame.data(), consumed, frame.data().length - consumed),
                frame.fin(), true);
    }

    /** Fill 1-RTT packet space with control frames, flow-control updates and stream data. */
    private int addApplicationFrames(List<Frame> frames, int budget, long nowMs) {
        int used = 0;
        // Queued control frames first (HANDSHAKE_DONE, PATH_CHALLENGE, NEW_CONNECTION_ID, …).
        while (!controlQueue.isEmpty() && used < budget) {
            Frame frame = controlQueue.pollFirst();
            if (frame.encodedSize() > budget - used) {
                controlQueue.addFirst(frame);
                break;
            }
            frames.add(frame);
            used += frame.encodedSize();
        }
        // Connection-level MAX_DATA (cumulative: includes reaped streams' retired reads).
        long newLimit = receiveFlow.limitToAdvertise(totalBytesRead());
        if (newLimit > 0 && used + 16 <= budget) {
            receiveFlow.advertised(newLimit);
            Frame.MaxData maxData = new Frame.MaxData(newLimit);
            frames.add(maxData);
            used += maxData.encodedSize();
        }
        // Stream-count credit freed by reaped peer streams: one MAX_STREAMS per directional
        // class.
        for (boolean bidirectional : new boolean[]{true, false}) {
            Frame.MaxStreams update = maxStreamsUpdate(bidirectional);
            if (update != null && used + update.encodedSize() <= budget) {
                if (bidirectional) localMaxStreamsBidi = update.maximumStreams();
                else localMaxStreamsUni = update.maximumStreams();
                frames.add(update);
                used += update.encodedSize();
            }
        }
        // Per-stream data and updates.
        for (QuicStream stream : streams.values()) {
            if (used >= budget) break;
            Frame.MaxStreamData update = stream.maxStreamDataUpdate();
            if (update != null && update.encodedSize() <= budget - used) {
                frames.add(update);
                used += update.encodedSize();
            }
            while (stream.hasDataToSend() && used < budget) {
                Frame.Stream streamFrame = stream.nextStreamFrame(budget - used, sendFlow);
                if (streamFrame == null) {
                    break;
                }
                frames.add(streamFrame);
                used += streamFrame.encodedSize();
            }
        }
        return used;
    }

    /** Cumulative application bytes read: reaped streams' retired counts plus all live ones. */
    private long totalBytesRead() {
        long total = retiredBytesRead;
        for (QuicStream stream : streams.values()) total += stream.bytesRead();
        return total;
    }

    /** Drop all state for streams that are fully closed, crediting reaped peer streams
     *  toward the next MAX_STREAMS. */
    private void reapClosedStreams() {
        if (streams.isEmpty()) return;
        Iterator<Map.Entry<Long, QuicStream>> it = streams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, QuicStream> entry = it.next();
            QuicStream stream = entry.getValue();
            if (!stream.isFullyClosed()) continue;
            long streamId = entry.getKey();
            it.remove();
            retiredBytesRead += stream.bytesRead();
            if (StreamId.isLocallyInitiated(streamId, isServer)) continue;  // our streams: the peer's bound, not ours
            if (StreamId.isUnidirectional(streamId)) {
                closedPeerUni++;
                reapedUniBelow = noteReaped(StreamId.index(streamId), reapedUniBelow, reapedUniAbove);
            } else {
                closedPeerBidi++;
                reapedBidiBelow = noteReaped(StreamId.index(streamId), reapedBidiBelow, reapedBidiAbove);
            }
        }
    }

    /** Fold an index into the dense prefix, keeping out-of-order indices in the set until
     *  the prefix catches up. */
    private static long noteReaped(long index, long below, Set<Long> above) {
        if (index < below) return below;            // already folded in
        if (index > below) {
            above.add(index);
            return below;
        }
        long next = below + 1;
        while (above.remove(next)) next++;           // absorb any contiguous stragglers
        return next;
    }

    /** Has this peer-initiated id already been reaped (i.e. answered and forgotten)? */
    private boolean wasReaped(long streamId) {
        long index = StreamId.index(streamId);
        return StreamId.isUnidirectional(streamId)
                ? index < reapedUniBelow || reapedUniAbove.contains(index)
                : index < reapedBidiBelow || reapedBidiAbove.contains(index);
    }

    /** A MAX_STREAMS raising this class's peer-bound by the streams closed so far, or null
     *  if the accumulated credit is below an eighth of the window (burst damping) or the
     *  limit has not advanced since the last update. */
    private Frame.MaxStreams maxStreamsUpdate(boolean bidirectional) {
        long initial = bidirectional ? config.initialMaxStreamsBidi() : config.initialMaxStreamsUni();
        long current = bidirectional ? localMaxStreamsBidi : localMaxStreamsUni;
        long proposed = initial + (bidirectional ? closedPeerBidi : closedPeerUni);
        // The floor keeps any accumulated count emit-able for small windows.
        if (proposed - current < Math.max(1, initial / 8)) return null;
        if (proposed > 1152921504606846976L) proposed = 1152921504606846976L;   // 2^60
        if (proposed <= current) return null;
        return new Frame.MaxStreams(bidirectional, proposed);
    }

    // ---- timers ---------------------------------------------------------------------

    /** When should {@link #onTimeout} next be called, or {@link Long#MAX_VALUE}. */
    public long nextTimeoutMs() {
        if (closed) {
            return Long.MAX_VALUE;
        }
        long next = recovery.nextTimerMs();
        // Data pending: wake when the pacer releases it.
        if (hasDataWaiting()) {
            long pacingWait = pacer.millisUntilNextSend(recovery.congestion().congestionWindow(), recovery.rtt());
            next = Math.min(next, lastPollMs + pacingWait);
        }
        for (AckTracker tracker : ackTrackers.values()) {
            next = Math.min(next, tracker.ackDueAtMs());
        }
        if (lastActivityMs > 0 && idleTimeoutMs > 0) {
            next = Math.min(next, lastActivityMs + idleTimeoutMs);
        }
        return next;
    }

    public void onTimeout(long nowMs) {
        if (closed) {
            return;
        }
        if (lastActivityMs > 0 && idleTimeoutMs > 0 && nowMs >= lastActivityMs + idleTimeoutMs) {
            closed = true;
            handler.onClosed(TransportError.NO_ERROR.code(), "idle timeout");
            return;
        }
        PacketNumberSpace probeSpace = recovery.onTimeout(nowMs);
        if (probeSpace == null) {
            return;
        }
        probeNeeded.add(probeSpace);
        // Rewind every crypto level in this space to its acknowledged point so the next
        // packet re-carries the unacknowledged CRYPTO data.
        for (EncryptionLevel level : EncryptionLevel.values()) {
            if (level.space() == probeSpace) {
                rewindCryptoForProbe(level);
            }
        }
    }

    // ---- application API -------------------------------------------------------------

    /** Open a new locally-initiated stream, or {@code null} if the peer's limit is reached. */
    public QuicStream openStream(boolean bidirectional) {
        long index = bidirectional ? nextLocalBidiStream : nextLocalUniStream;
        long limit = bidirectional ? peerMaxStreamsBidi : peerMaxStreamsUni;
        if (index >= limit) {
            return null; // STREAMS_BLOCKED could be sent here
        }
        long streamId = StreamId.of(index, isServer, !bidirectional);
        if (bidirectional) {
            nextLocalBidiStream++;
        } else {
            nextLocalUniStream++;
        }
        return createStream(streamId);
    }

    public QuicStream stream(long streamId) {
        return streams.get(streamId);
    }

    /** Close the connection with the given error code; a CONNECTION_CLOSE goes out on the next poll. */
    public void closeWithError(long errorCode, String reason) {
        if (closed) {
            return;
        }
        closed = true;
        closeErrorCode = errorCode;
        closeReason = reason == null ? "" : reason;
        closeFrameQueued = false;
        handler.onClosed(errorCode, closeReason);
    }

    /** Clean close (error 0). */
    public void close() {
        closeWithError(TransportError.NO_ERROR.code(), "");
    }

    // ---- internals to loss recovery ---------------------------------------------------

    private void confirmHandshake() {
        if (handshakeConfirmed) {
            return;
        }
        handshakeConfirmed = true;
        recovery.onHandshakeConfirmed();
        keys.discard(EncryptionLevel.HANDSHAKE);
        recovery.discardSpace(PacketNumberSpace.HANDSHAKE);
    }

    // ---- TLS callbacks ---------------------------------------------------------------

    private final class TlsHandler implements TlsEngine.Handler {
        @Override
        public void onSecrets(EncryptionLevel level, byte[] readSecret, byte[] writeSecret, CipherSuite suite) {
            keys.installSecrets(level, readSecret, writeSecret, suite);
        }

        @Override
        public void onPeerTransportParameters(TransportParameters parameters) throws QuicException {
            // The connection ids in the parameters must match those seen in packet headers.
            validatePeerConnectionIds(parameters);
            peerParameters = parameters;
            sendFlow.raiseLimit(parameters.initialMaxData());
            peerMaxStreamsBidi = parameters.initialMaxStreamsBidi();
            peerMaxStreamsUni = parameters.initialMaxStreamsUni();
            recovery.setPeerMaxAckDelayMs(parameters.maxAckDelayMs());
            peerForbidsMigration = parameters.disableActiveMigration();
            if (parameters.maxIdleTimeoutMs() > 0) {
                idleTimeoutMs = config.idleTimeoutMs() == 0
                        ? parameters.maxIdleTimeoutMs()
                        : Math.min(config.idleTimeoutMs(), parameters.maxIdleTimeoutMs());
            }
            // Update per-stream send limits in case parameters arrived after stream creation.
            for (QuicStream stream : streams.values()) {
                stream.onMaxStreamData(streamSendLimit(stream.id()));
            }
        }

        private void validatePeerConnectionIds(TransportParameters parameters) throws QuicException {
            ConnectionId claimed = parameters.initialSourceConnectionId();
            if (claimed == null || !claimed.equals(peerConnectionId)) {
                throw new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR,
                        "initial_source_connection_id " + claimed + " does not match the "
                                + peerConnectionId + " seen in the packet header");
            }
            if (!isServer) {
                ConnectionId echo = parameters.originalDestinationConnectionId();
                if (echo == null || !echo.equals(originalDestinationConnectionId)) {
                    throw new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR,
                            "original_destination_connection_id does not match the id this connection was started with");
                }
            }
        }

        @Override
        public void onAlpnSelected(String protocol) {
            // recorded by the TLS engine; exposed via TlsEngine.selectedAlpn()
        }

        @Override
        public void onHandshakeComplete() {
            handshakeComplete = true;
            // The completed handshake proves the active path.
            if (activePath != null) activePath.markValidated();
            // Mint connection ids the peer may migrate to.
            issueConnectionIds();
            if (isServer) {
                controlQueue.addLast(new Frame.HandshakeDone());
                confirmHandshake();
                addressValidated = true;
            }
            handler.onHandshakeComplete();
        }
    }

    // ---- loss-recovery listener -------------------------------------------------------

    private final class RecoveryListener implements LossDetection.Listener {
        @Override
        public void onFramesLost(PacketNumberSpace space, List<Frame> frames) {
            lostPacketCount++;
            lostBySpace.computeIfAbsent(space, s -> new ArrayDeque<>()).addAll(frames);
        }

        @Override
        public void onPacketAcknowledged(SentPacket packet) {
            // Advance the contiguous CRYPTO-acked cursor per level in this packet-number space.
            for (Frame frame : packet.frames()) {
                if (frame instanceof Frame.Crypto crypto) {
                    for (EncryptionLevel level : EncryptionLevel.values()) {
                        if (level.space() != packet.space()) continue;
                        long acked = cryptoAckedEnd.getOrDefault(level, 0L);
                        if (crypto.offset() <= acked) {
                            cryptoAckedEnd.put(level, Math.max(acked, crypto.endOffset()));
                        }
                        // (out-of-order gaps left unmarked cause re-transmission — duplicate, not data loss)
                    }
                } else if (frame instanceof Frame.Stream stream) {
                    QuicStream s = streams.get(stream.streamId());
                    if (s != null) {
                        s.onDataAcknowledged(stream.endOffset());
                    }
                } else if (frame instanceof Frame.ResetStream reset) {
                    QuicStream s = streams.get(reset.streamId());
                    if (s != null) {
                        s.onResetAcknowledged();
                    }
                }
            }
        }
    }
}
