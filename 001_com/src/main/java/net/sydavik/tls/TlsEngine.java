/*
 * Runs the TLS 1.3 handshake for one QUIC connection, as client or server, turning reassembled
 * CRYPTO bytes into handshake messages to send and traffic secrets. Input enters through
 * receiveCryptoData, which parses whole messages and dispatches them by role to processAsServer or
 * processAsClient, each guarded by the current State. Every message sent goes through emit, which
 * both queues it per encryption level for pollCryptoToSend and adds it to the shared transcript
 * hash. The key schedule derives handshake and application secrets from that transcript at fixed
 * points, and they reach the QUIC layer through the Handler callbacks. Any QuicException from
 * processing moves the engine to FAILED, after which further input is ignored.
 */
package net.sydavik.tls;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.conn.QuicServer;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * The QUIC-adapted TLS 1.3 handshake for client and server (RFC 8446, carried as CRYPTO frames per RFC 9001).
 *
 * <p>This state machine is free of any QUIC transport concepts. Its inputs are reassembled CRYPTO-stream
 * bytes ({@link #receiveCryptoData}); its outputs are handshake messages to send and traffic secrets,
 * delivered through {@link Handler}.
 */
public final class TlsEngine {

    /** {@code message_hash} handshake type, used to splice a HelloRetryRequest into the transcript. */
    private static final int MESSAGE_HASH = 254;

    /** Receives TLS outputs as they become available. */
    public interface Handler {

        /**
         * New traffic secrets for {@code level}.
         *
         * @param readSecret  secret for unprotecting the peer's messages
         * @param writeSecret secret for protecting the local side's own messages
         * @param suite       the negotiated cipher suite
         */

        void onSecrets(EncryptionLevel level, byte[] readSecret, byte[] writeSecret, CipherSuite suite);

        /**
         * The peer's decoded QUIC transport parameters, as soon as a message carrying them has parsed
         * successfully.
         */

        void onPeerTransportParameters(TransportParameters parameters)
                throws QuicException;

        /**
         * The ALPN protocol both sides selected.
         */
        void onAlpnSelected(String protocol);

        /**
         * All handshake messages for this side of the connection are processed and validated.
         */
        void onHandshakeComplete();
    }

    /**
     * A client moves START, WAIT_SERVER_HELLO, WAIT_ENCRYPTED_EXTENSIONS, WAIT_CERTIFICATE,
     * WAIT_CERTIFICATE_VERIFY, WAIT_FINISHED, CONNECTED; a server uses only START,
     * WAIT_SERVER_HELLO (after sending a HelloRetryRequest), WAIT_CLIENT_FINISHED and CONNECTED.
     */
    private enum State {
        START, WAIT_SERVER_HELLO, WAIT_ENCRYPTED_EXTENSIONS, WAIT_CERTIFICATE, WAIT_CERTIFICATE_VERIFY, 
        WAIT_FINISHED, WAIT_CLIENT_FINISHED, CONNECTED, FAILED;
    }

    private final boolean isServer;
    private final TlsConfig config;
    private final TransportParameters localTransportParameters;
    private final Handler handler;
    private final SecureRandom random;

    /**
     * One reassembly buffer per encryption level, so handshake bytes at different levels are
     * parsed independently.
     */
    private final Map<EncryptionLevel, CryptoStream> inbound = new EnumMap<>(EncryptionLevel.class);
    /**
     * Bytes queued to send per level; pollCryptoToSend hands them out and swaps in a fresh writer.
     */
    private final Map<EncryptionLevel, ByteWriter> outbound = new EnumMap<>(EncryptionLevel.class);

    private State state = State.START;
    /**
     * Only a starting value: a server replaces it with the suite chosen from the first
     * ClientHello, and a client overwrites it from the ServerHello.
     */
    private CipherSuite cipherSuite = CipherSuite.TLS_AES_128_GCM_SHA256;
    /**
     * Running hash of every handshake message in order, built with the hash of cipherSuite; it is
     * replaced when the server picks a suite and when either side handles a HelloRetryRequest.
     */
    private TranscriptHash transcript;
    /**
     * Null until startHandshake (client) or the first ClientHello (server) creates it.
     */
    private KeySchedule keySchedule;
    private KeyExchange keyExchange;
    private String selectedAlpn;
    /**
     * Set by the server when it sends a HelloRetryRequest and by the client when it receives one,
     * so a second retry fails on either side.
     */
    private boolean helloRetryRequestSent;
    private byte[] firstClientHello; // kept so the retry can rewrite the transcript
    private List<X509Certificate> peerCertificates = List.of();

    public TlsEngine(boolean isServer, TlsConfig config, TransportParameters localTransportParameters,
            Handler handler, SecureRandom random) {
        this.isServer = isServer;
        this.config = config;
        this.localTransportParameters = localTransportParameters;
        this.handler = handler;
        this.random = random;
        // Fails construction early if the credentials this role needs are absent, instead of
        // failing mid-handshake.
        if (isServer) {
            config.requireServerCredentials();
        } else {
            config.requireClientCredentials();
        }
        // Every level gets both a buffer and a writer, so the get calls in receiveCryptoData,
        // pollCryptoToSend and emit never return null.
        for (EncryptionLevel level : EncryptionLevel.values()) {
            inbound.put(level, new CryptoStream());
            outbound.put(level, new ByteWriter(1024));
        }
        this.transcript = new TranscriptHash(cipherSuite);
    }

    public boolean isHandshakeComplete() {
        return state == State.CONNECTED;
    }

    public String selectedAlpn() {
        return selectedAlpn;
    }

    public CipherSuite cipherSuite() {
        return cipherSuite;
    }

    /** The peer's certificate chain, leaf first, once its {@code Certificate} message has been processed. */
    public List<X509Certificate> peerCertificates() {
        return peerCertificates;
    }

    /** Client: emits the {@code ClientHello} — the first message to hit the wire. */
    public void startHandshake() throws QuicException {
        if (isServer) {
            throw new IllegalStateException("a server does not start the handshake");
        }
        if (state != State.START) {
            throw new IllegalStateException("handshake already started");
        }
        // The client commits to the default suite's key schedule before it knows the server's
        // choice; handleServerHello later rejects a ServerHello whose suite differs from it.
        keySchedule = new KeySchedule(cipherSuite);
        keySchedule.computeEarlySecret(null); // no PSK, no 0-RTT in a fresh QUIC handshake

        // The key pair must exist before clientHelloExtensions runs, because the key_share
        // extension carries its public share.
        keyExchange = KeyExchange.generate(config.preferredGroup(), random);
        HandshakeMessage.ClientHello hello = HandshakeMessage.ClientHello.create(random,
                List.of(CipherSuite.supported()), clientHelloExtensions());
        // Stored so that a HelloRetryRequest can replace it in the transcript with its
        // message_hash.
        firstClientHello = hello.encoded();
        emit(EncryptionLevel.INITIAL, hello.encoded());
        state = State.WAIT_SERVER_HELLO;
    }

    /**
     * The extension set of a full ClientHello (RFC 8446 §4.2). Built once per attempt: a
     * HelloRetryRequest forces a fresh ClientHello with a new random and key share, but everything
     * else is the same set again.
     */
    private List<Extension> clientHelloExtensions() {
        List<Extension> extensions = new ArrayList<>();
        extensions.add(Extension.supportedVersionsClient());
        extensions.add(Extension.supportedGroups(KeyExchange.supportedGroups()));
        extensions.add(Extension.signatureAlgorithms(SignatureSchemes.supported()));
        extensions.add(Extension.alpn(config.alpnProtocols()));
        if (config.serverName() != null) {
            extensions.add(Extension.serverName(config.serverName()));
        }
        // A single key share in this engine's current group; after a retry, keyExchange has been
        // regenerated in the requested group, so the same builder yields the new share.
        extensions.add(Extension.keyShareClient(List.of(keyExchange.keyShareEntry())));
        extensions.add(Extension.quicTransportParameters(localTransportParameters));
        return extensions;
    }

    /**
     * Feeds reassembled CRYPTO-stream bytes for {@code level}. Complete handshake messages are parsed
     * and processed; a trailing partial message is buffered until the rest arrives.
     */
    public void receiveCryptoData(EncryptionLevel level, long offset, byte[] data) throws QuicException {
        // After a failure, input is dropped silently, so one bad message does not produce further
        // errors from later data.
        if (state == State.FAILED) {
            return;
        }
        CryptoStream stream = inbound.get(level);
        stream.receive(offset, data);
        // Handles every complete message in the buffer, in order; a single packet may carry
        // several, as in a server flight.
        while (true) {
            // A new reader is taken on each pass because consume has moved the stream's start past
            // the previous message.
            ByteReader reader = stream.reader();
            int before = reader.remaining();
            if (before == 0) {
                return;
            }
            // Returns null when the header or body is incomplete; the reader then may have
            // advanced, but nothing is consumed, so the bytes are parsed again once more data
            // arrives.
            HandshakeMessage message = HandshakeMessage.read(reader);
            if (message == null) {
                return; // partial message: wait for more
            }
            // Consumes exactly the bytes this message used, for example before 300 and 220
            // remaining after a 80-byte message.
            stream.consume(before - reader.remaining());
            // The message is consumed before processing, so if processing throws, the engine is
            // FAILED and the bytes are not parsed again.
            process(level, message);
        }
    }

    /**
     * Returns the CRYPTO bytes to send at {@code level}, or {@link Bytes#EMPTY} if there are none.
     * The caller packetises them into CRYPTO frames.
     */
    public byte[] pollCryptoToSend(EncryptionLevel level) {
        ByteWriter w = outbound.get(level);
        if (w.position() == 0) {
            return Bytes.EMPTY;
        }
        // Replacing the writer rather than reusing it keeps the returned array from sharing state
        // with later output.
        byte[] out = w.toByteArray();
        outbound.put(level, new ByteWriter(1024));
        return out;
    }

    /** Whether anything is queued for {@code level}. */
    public boolean hasCryptoToSend(EncryptionLevel level) {
        return outbound.get(level).position() > 0;
    }

    /**
     * Adding the message to the transcript right after queueing it means transcript.current()
     * afterwards covers it; the order of emits is the transcript order.
     */
    private void emit(EncryptionLevel level, byte[] message) {
        outbound.get(level).bytes(message);
        transcript.update(message);
    }

    /**
     * Any QuicException from either role marks the engine FAILED before it is rethrown to the
     * caller.
     */
    private void process(EncryptionLevel level, HandshakeMessage message) throws QuicException {
        try {
            if (isServer) {
                processAsServer(level, message);
            } else {
                processAsClient(level, message);
            }
        } catch (QuicException e) {
            state = State.FAILED;
            throw e;
        }
    }

    /**
     * A server accepts only ClientHello (at INITIAL) and the client's Finished; any other type is
     * an unexpected_message error.
     */
    private void processAsServer(EncryptionLevel level, HandshakeMessage message) throws QuicException {
        if (message instanceof HandshakeMessage.ClientHello hello) {
            if (level != EncryptionLevel.INITIAL) {
                throw unexpected("ClientHello at " + level);
            }
            handleClientHello(hello);
        } else if (message instanceof HandshakeMessage.Finished finished) {
            // Guards against a Finished before the server flight was sent or after the handshake
            // completed.
            if (state != State.WAIT_CLIENT_FINISHED) {
                throw unexpected("Finished in state " + state);
            }
            verifyPeerFinished(finished, keySchedule.clientHandshakeTrafficSecret());
            // Added after verification because the client's Finished covers the transcript up to,
            // but not including, itself.
            transcript.update(finished.encoded());
            state = State.CONNECTED;
            handler.onHandshakeComplete();
        } else {
            throw unexpected(TlsConstants.handshakeTypeName(message.type()) + " from a client");
        }
    }

    private void handleClientHello(HandshakeMessage.ClientHello hello) throws QuicException {
        // START covers the first ClientHello and WAIT_SERVER_HELLO the retried one after a
        // HelloRetryRequest; anything later is a duplicate.
        if (state != State.START && state != State.WAIT_SERVER_HELLO) {
            throw unexpected("a second ClientHello");
        }
        CipherSuite suite = selectCipherSuite(hello.cipherSuites());
        // Only the first ClientHello fixes the suite and restarts transcript and key schedule with
        // its hash; the retried one must pick the same suite, since the transcript already holds
        // the message_hash.
        if (state == State.START) {
            cipherSuite = suite;
            transcript = new TranscriptHash(cipherSuite);
            keySchedule = new KeySchedule(cipherSuite);
            keySchedule.computeEarlySecret(null);
        } else if (suite != cipherSuite) {
            throw illegalParameter("the retried ClientHello changed the cipher suite");
        }
        // ALPN and transport parameters are checked before the key share, so a ClientHello lacking
        // them fails even when a retry would otherwise be sent.
        selectedAlpn = selectAlpn(hello.extensions());
        TransportParameters peerParameters = readPeerTransportParameters(hello.extensions());

        Extension keyShareExtension = Extension.find(hello.extensions(), 51); // key_share
        if (keyShareExtension == null) {
            throw missingExtension("key_share");
        }
        // Chooses by the server's group order, so the client's order of shares does not decide.
        Extension.KeyShareEntry usable = pickUsableKeyShare(Extension.readKeyShareClient(keyShareExtension.data()));
        if (usable == null) {
            // No offered share is a group we can use; ask the client for one via HelloRetryRequest
            QuicServer.debug("client offered no key share we support");
            if (helloRetryRequestSent) {
                throw handshakeFailure("no mutually supported key share after a retry");
            }
            // The state returns to WAIT_SERVER_HELLO so the next ClientHello is accepted as the
            // retry; handler callbacks and the transcript entry for this hello are skipped, since
            // it is replaced by the message_hash.
            sendHelloRetryRequest(hello, chooseRetryGroup(hello.extensions()));
            state = State.WAIT_SERVER_HELLO;
            return;
        }
        // The accepted ClientHello joins the transcript before the ServerHello is emitted, giving
        // the RFC order.
        transcript.update(hello.encoded());
        handler.onPeerTransportParameters(peerParameters);
        handler.onAlpnSelected(selectedAlpn);
        // The server generates its key pair in the client's chosen group only now, so the
        // ServerHello carries a matching share.
        keyExchange = KeyExchange.generate(usable.group(), random);
        byte[] sharedSecret = keyExchange.agree(usable.publicKey());
        sendServerFlight(hello.legacySessionId(), sharedSecret);
    }

    /**
     * Sends a HelloRetryRequest asking the client for a new key share in {@code group}
     * (RFC 8446 §4.1.4). The transcript restarts with the RFC's {@code message_hash} of the first
     * ClientHello.
     */
    private void sendHelloRetryRequest(HandshakeMessage.ClientHello hello, int group) throws QuicException {
        // The hash uses the suite already chosen from this ClientHello, matching the transcript
        // that follows.
        byte[] clientHello1Hash = hashOf(hello.encoded());
        transcript = new TranscriptHash(cipherSuite);
        // The synthetic message is the type byte, a 24-bit length and the digest; with a 32-byte
        // digest that is 1 + 3 + 32 = 36 bytes, which is why the writer is sized 4 + length.
        transcript.update(new ByteWriter(4 + clientHello1Hash.length)
                .u8(MESSAGE_HASH).u24(clientHello1Hash.length).bytes(clientHello1Hash).toByteArray());

        // The HelloRetryRequest's key_share holds only a two-byte group number, the form the
        // client's handleHelloRetryRequest checks for.
        List<Extension> extensions = List.of(
                Extension.supportedVersionsServer(),
                new Extension(51, new ByteWriter(2).u16(group).toByteArray()));
        // Emitting it adds the HelloRetryRequest to the restarted transcript right after the
        // message_hash.
        HandshakeMessage.ServerHello retry = helloRetryRequest(hello.legacySessionId(), extensions);
        emit(EncryptionLevel.INITIAL, retry.encoded());
        helloRetryRequestSent = true;
        QuicServer.debug("sent HelloRetryRequest asking for " + TlsConstants.groupName(group));
    }

    /**
     * Builds a ServerHello body by hand with the special retry random in place of a fresh one; the
     * client tells a retry from a real ServerHello by that random.
     */
    private HandshakeMessage.ServerHello helloRetryRequest(byte[] sessionIdEcho, List<Extension> extensions) {
        ByteWriter w = new ByteWriter(128);
        // legacy_version is always 0x0303; the real version travels in supported_versions.
        w.u16(0x0303);
        w.bytes(HandshakeMessage.ServerHello.HELLO_RETRY_REQUEST_RANDOM);
        w.u8(sessionIdEcho.length).bytes(sessionIdEcho);
        w.u16(cipherSuite.code());
        w.u8(0);              // legacy_compression_method
        Extension.writeList(w, extensions);
        // Framed as handshake type 2, since a HelloRetryRequest is a ServerHello on the wire.
        byte[] encoded = HandshakeMessage.frame(2, w.toByteArray()); // server_hello
        return new HandshakeMessage.ServerHello(HandshakeMessage.ServerHello.HELLO_RETRY_REQUEST_RANDOM,
                sessionIdEcho, cipherSuite, extensions, encoded);
    }

    /** Server: emits the whole reply flight once a client key share is in hand. */
    private void sendServerFlight(byte[] sessionIdEcho, byte[] sharedSecret) throws QuicException {
        // The ServerHello carries only supported_versions and the server's key share; ALPN and
        // transport parameters go into EncryptedExtensions.
        HandshakeMessage.ServerHello serverHello = HandshakeMessage.ServerHello.create(random, cipherSuite,
                sessionIdEcho, List.of(Extension.supportedVersionsServer(),
                        Extension.keyShareServer(keyExchange.keyShareEntry())));
        emit(EncryptionLevel.INITIAL, serverHello.encoded());

        // Handshake secrets must be derived from the transcript through the ServerHello, before
        // the encrypted messages are added.
        keySchedule.computeHandshakeSecret(sharedSecret, transcript.current());
        // The server reads with the client's secret and writes with its own; the client passes
        // them in the opposite order.
        handler.onSecrets(EncryptionLevel.HANDSHAKE,
                keySchedule.clientHandshakeTrafficSecret(), keySchedule.serverHandshakeTrafficSecret(), cipherSuite);

        // The reply names exactly one protocol, the one selectAlpn chose, which is what
        // readSelectedAlpn on the client requires.
        emit(EncryptionLevel.HANDSHAKE, HandshakeMessage.EncryptedExtensions.create(List.of(
                Extension.alpn(List.of(selectedAlpn)),
                Extension.quicTransportParameters(localTransportParameters))).encoded());

        // The chain is sent in the order config.certificateChain() returns, as DER.
        List<byte[]> der = new ArrayList<>();
        for (X509Certificate certificate : config.certificateChain()) {
            try {
                der.add(certificate.getEncoded());
            } catch (CertificateEncodingException e) {
                throw new QuicException(TransportError.INTERNAL_ERROR, "cannot encode the server certificate", e);
            }
        }
        emit(EncryptionLevel.HANDSHAKE, HandshakeMessage.Certificate.create(der).encoded());

        // The signature covers the transcript through the Certificate message, so it must be
        // computed after that emit and before the CertificateVerify is added.
        int scheme = SignatureSchemes.forKey(config.privateKey());
        byte[] signature = SignatureSchemes.sign(scheme, config.privateKey(), HandshakeMessage.CertificateVerify
                .signatureInput("TLS 1.3, server CertificateVerify", transcript.current()));
        emit(EncryptionLevel.HANDSHAKE,
                HandshakeMessage.CertificateVerify.create(scheme, signature).encoded());

        // The server Finished is keyed by the server handshake secret over the transcript through
        // CertificateVerify.
        byte[] verifyData = keySchedule.finishedVerifyData(
                keySchedule.serverHandshakeTrafficSecret(), transcript.current());
        emit(EncryptionLevel.HANDSHAKE, HandshakeMessage.Finished.create(verifyData).encoded());

        // Application secrets cover the transcript through the server Finished, which emit has
        // just added, so the server can install 1-RTT keys before the client's Finished arrives.
        keySchedule.computeMasterSecret(transcript.current());
        handler.onSecrets(EncryptionLevel.ONE_RTT,
                keySchedule.clientApplicationTrafficSecret(), keySchedule.serverApplicationTrafficSecret(), cipherSuite);
        // Only the client's Finished remains; it is checked against the transcript through the
        // server Finished.
        state = State.WAIT_CLIENT_FINISHED;
    }

    /**
     * Each message type is accepted only in the state that follows its predecessor, which enforces
     * the RFC's server message order.
     */
    private void processAsClient(EncryptionLevel level, HandshakeMessage message) throws QuicException {
        if (message instanceof HandshakeMessage.ServerHello serverHello) {
            if (state != State.WAIT_SERVER_HELLO) {
                throw unexpected("ServerHello in state " + state);
            }
            // A HelloRetryRequest arrives as a ServerHello and is distinguished by its random, so
            // both go through the same state check.
            if (serverHello.isHelloRetryRequest()) {
                handleHelloRetryRequest(serverHello);
            } else {
                handleServerHello(serverHello);
            }
        } else if (message instanceof HandshakeMessage.EncryptedExtensions encrypted) {
            if (state != State.WAIT_ENCRYPTED_EXTENSIONS) {
                throw unexpected("EncryptedExtensions in state " + state);
            }
            handleEncryptedExtensions(encrypted);
        } else if (message instanceof HandshakeMessage.Certificate certificate) {
            if (state != State.WAIT_CERTIFICATE) {
                throw unexpected("Certificate in state " + state);
            }
            handleCertificate(certificate);
        } else if (message instanceof HandshakeMessage.CertificateVerify verify) {
            if (state != State.WAIT_CERTIFICATE_VERIFY) {
                throw unexpected("CertificateVerify in state " + state);
            }
            handleCertificateVerify(verify);
        } else if (message instanceof HandshakeMessage.Finished finished) {
            if (state != State.WAIT_FINISHED) {
                throw unexpected("Finished in state " + state);
            }
            handleServerFinished(finished);
        } else if (message instanceof HandshakeMessage.NewSessionTicket) {
            // Session tickets are ignored
        } else {
            throw unexpected(TlsConstants.handshakeTypeName(message.type()) + " from a server");
        }
    }

    /**
     * Client: answers a HelloRetryRequest with a fresh ClientHello (RFC 8446 §4.1.4). The
     * transcript restarts as {@code message_hash CH1} || {@code HRR}.
     */
    private void handleHelloRetryRequest(HandshakeMessage.ServerHello retry) throws QuicException {
        // The flag is set before any validation, so a malformed retry still counts and the engine
        // fails anyway.
        if (helloRetryRequestSent) {
            // Two HelloRetryRequests in one connection is illegal (RFC 8446 §4.1.4)
            throw unexpected("a second HelloRetryRequest");
        }
        helloRetryRequestSent = true;
        Extension keyShare = Extension.find(retry.extensions(), 51); // key_share
        // The retry's key_share must be exactly a two-byte group, as sendHelloRetryRequest writes
        // it.
        if (keyShare == null || keyShare.data().length != 2) {
            throw illegalParameter("HelloRetryRequest without a usable key_share group");
        }
        // Big-endian decoding of the two bytes; for example 0x01 0x02 gives (1 << 8) | 2 = 258.
        int group = ((keyShare.data()[0] & 0xFF) << 8) | (keyShare.data()[1] & 0xFF);
        if (!KeyExchange.isSupportedGroup(group)) {
            throw illegalParameter("HelloRetryRequest asked for unsupported group "
                    + TlsConstants.groupName(group));
        }

        // The digest uses the current cipherSuite's hash algorithm, and the transcript restarts as
        // message_hash followed by the retry.
        byte[] clientHello1Hash = hashOf(firstClientHello);
        transcript = new TranscriptHash(cipherSuite);
        transcript.update(new ByteWriter(4 + clientHello1Hash.length)
                .u8(MESSAGE_HASH).u24(clientHello1Hash.length).bytes(clientHello1Hash).toByteArray());
        transcript.update(retry.encoded());

        // A new key pair in the requested group replaces the first; the ClientHello built next
        // gets a new random as well.
        keyExchange = KeyExchange.generate(group, random);
        HandshakeMessage.ClientHello second = HandshakeMessage.ClientHello.create(random,
                List.of(CipherSuite.supported()), clientHelloExtensions());
        // emit adds the second ClientHello to the transcript after the retry, and the state stays
        // WAIT_SERVER_HELLO for the real ServerHello.
        emit(EncryptionLevel.INITIAL, second.encoded());
        state = State.WAIT_SERVER_HELLO;
    }

    private void handleServerHello(HandshakeMessage.ServerHello serverHello) throws QuicException {
        cipherSuite = serverHello.cipherSuite();
        // The key schedule and transcript hash were fixed when the handshake started, so a suite
        // with another key schedule would make every later secret wrong.
        if (keySchedule.cipherSuite() != cipherSuite) {
            // The key schedule was started with the initial cipher suite and cannot switch to another one
            throw illegalParameter("server selected a cipher suite that changes the hash after the transcript began");
        }
        Extension keyShare = Extension.find(serverHello.extensions(), 51); // key_share
        if (keyShare == null) {
            throw missingExtension("key_share in ServerHello");
        }
        Extension.KeyShareEntry entry = Extension.readKeyShareServer(keyShare.data());
        // The server's share must be in the group of the client's single key pair, or agree would
        // mix groups.
        if (entry.group() != keyExchange.group()) {
            throw illegalParameter("server chose group " + TlsConstants.groupName(entry.group())
                    + " but we offered " + TlsConstants.groupName(keyExchange.group()));
        }
        // The ServerHello enters the transcript before the handshake secret is derived, because
        // that derivation hashes through it.
        transcript.update(serverHello.encoded());

        byte[] sharedSecret = keyExchange.agree(entry.publicKey());
        keySchedule.computeHandshakeSecret(sharedSecret, transcript.current());
        // The client reads with the server's secret and writes with its own.
        handler.onSecrets(EncryptionLevel.HANDSHAKE,
                keySchedule.serverHandshakeTrafficSecret(), keySchedule.clientHandshakeTrafficSecret(), cipherSuite);
        state = State.WAIT_ENCRYPTED_EXTENSIONS;
    }

    /**
     * Both extensions are required; either missing one fails the handshake before the transcript
     * is updated.
     */
    private void handleEncryptedExtensions(HandshakeMessage.EncryptedExtensions message) throws QuicException {
        selectedAlpn = readSelectedAlpn(message.extensions());
        handler.onPeerTransportParameters(readPeerTransportParameters(message.extensions()));
        handler.onAlpnSelected(selectedAlpn);
        transcript.update(message.encoded());
        state = State.WAIT_CERTIFICATE;
    }

    /**
     * An empty chain fails here because handleCertificateVerify needs a leaf certificate, at index
     * 0.
     */
    private void handleCertificate(HandshakeMessage.Certificate message) throws QuicException {
        if (message.certificates().isEmpty()) {
            // The server must always authenticate with a certificate
            throw handshakeFailure("server sent an empty certificate chain");
        }
        // Parsed certificates are stored before the transcript update, so CertificateVerify can
        // use the leaf's key.
        peerCertificates = parseCertificates(message.certificates());
        transcript.update(message.encoded());
        state = State.WAIT_CERTIFICATE_VERIFY;
    }

    private void handleCertificateVerify(HandshakeMessage.CertificateVerify message) throws QuicException {
        byte[] input = HandshakeMessage.CertificateVerify.signatureInput(
                "TLS 1.3, server CertificateVerify", transcript.current());
        // The signature is checked with the leaf's public key over the transcript through
        // Certificate, excluding this message.
        boolean valid = SignatureSchemes.verify(message.signatureScheme(),
                peerCertificates.get(0).getPublicKey(), input, message.signature());
        if (!valid) {
            // decrypt_error alert
            throw new QuicException(TransportError.cryptoError(51), 0L,
                    "the server's CertificateVerify signature did not verify", null);
        }
        // The chain is validated against the trust store and server name only when configured, and
        // only after the signature has been checked.
        if (config.verifyPeerCertificate()) {
            CertificateValidator.validate(peerCertificates, config.serverName(), config.trustStore());
        }
        // Added after verification so the server Finished is checked over the transcript through
        // CertificateVerify.
        transcript.update(message.encoded());
        state = State.WAIT_FINISHED;
    }

    private void handleServerFinished(HandshakeMessage.Finished finished) throws QuicException {
        verifyPeerFinished(finished, keySchedule.serverHandshakeTrafficSecret());
        // Application-data secrets cover the transcript through the (verified) server Finished.
        transcript.update(finished.encoded());
        // Application secrets are derived over the transcript through the server Finished and
        // before the client Finished is added.
        keySchedule.computeMasterSecret(transcript.current());
        handler.onSecrets(EncryptionLevel.ONE_RTT,
                keySchedule.serverApplicationTrafficSecret(), keySchedule.clientApplicationTrafficSecret(), cipherSuite);

        // The client Finished uses the client handshake secret over that same transcript.
        byte[] verifyData = keySchedule.finishedVerifyData(
                keySchedule.clientHandshakeTrafficSecret(), transcript.current());
        emit(EncryptionLevel.HANDSHAKE, HandshakeMessage.Finished.create(verifyData).encoded());

        // The client counts the handshake complete as soon as its Finished is queued; sending it
        // is up to the caller polling the HANDSHAKE level.
        state = State.CONNECTED;
        handler.onHandshakeComplete();
    }

    /**
     * Compares the peer's verify_data with a value computed from baseKey and the current
     * transcript, so callers must call this before adding the peer's Finished.
     */
    private void verifyPeerFinished(HandshakeMessage.Finished finished, byte[] baseKey)
            throws QuicException {
        if (!keySchedule.verifyFinished(baseKey, transcript.current(), finished.verifyData())) {
            // decrypt_error alert
            throw new QuicException(TransportError.cryptoError(51), 0L,
                    "the peer's Finished did not verify; the handshake was tampered with or the two "
                            + "sides disagree on the transcript", null);
        }
    }

    /** First of our cipher suites that the client also offered. */
    private CipherSuite selectCipherSuite(List<CipherSuite> offered) throws QuicException {
        // Server preference wins: the first suite in this engine's order that the client also
        // offered, whatever the client's order.
        for (CipherSuite mine : CipherSuite.supported()) {
            if (offered.contains(mine)) {
                return mine;
            }
        }
        throw handshakeFailure("no mutually supported cipher suite");
    }

    /**
     * Our first ALPN protocol that the client also offered.
     */
    private String selectAlpn(List<Extension> extensions) throws QuicException {
        // Type 16 is looked up in the ClientHello's extensions.
        Extension extension = Extension.find(extensions, 16); // application_layer_protocol_negotiation
        if (extension == null) {
            // ALPN is mandatory in QUIC (RFC 9001 §8.1); missing_extension alert
            throw new QuicException(TransportError.cryptoError(109), 0L,
                    "ALPN is mandatory in QUIC but the client sent none", null);
        }
        List<String> offered = Extension.readAlpn(extension.data());
        // Our configured order decides; for example with ours [a, b] and the client's [b, a], a is
        // selected.
        for (String mine : config.alpnProtocols()) {
            if (offered.contains(mine)) {
                return mine;
            }
        }
        // no_application_protocol alert
        throw new QuicException(TransportError.cryptoError(120), 0L,
                "no mutually supported ALPN protocol; client offered " + offered, null);
    }

    /**
     * Used by the client on EncryptedExtensions, where the server must echo one protocol rather
     * than a list.
     */
    private String readSelectedAlpn(List<Extension> extensions) throws QuicException {
        Extension extension = Extension.find(extensions, 16); // application_layer_protocol_negotiation
        if (extension == null) {
            throw new QuicException(TransportError.cryptoError(109), 0L,
                    "the server selected no ALPN protocol", null);
        }
        List<String> selected = Extension.readAlpn(extension.data());
        if (selected.size() != 1) {
            throw illegalParameter("the server's ALPN extension must name exactly one protocol");
        }
        return selected.get(0);
    }

    /**
     * Used by both roles: the server reads it from ClientHello, the client from
     * EncryptedExtensions; the boolean tells the decoder which side sent it.
     */
    private TransportParameters readPeerTransportParameters(List<Extension> extensions)
            throws QuicException {
        Extension extension = Extension.find(extensions, 57); // quic_transport_parameters
        if (extension == null) {
            throw new QuicException(TransportError.cryptoError(109), 0L,
                    "the peer sent no quic_transport_parameters extension", null);
        }
        // The side that sent the peer's parameters is the other one
        return TransportParameters.decode(extension.data(), !isServer);
    }

    /** The offered share we can use, preferring our own order of groups. */
    private Extension.KeyShareEntry pickUsableKeyShare(List<Extension.KeyShareEntry> offered) {
        // The outer loop over our groups makes our preference decide; with ours [A, B] and shares
        // offered [B, A], A is returned. Null means no offered share is usable.
        for (int preferred : KeyExchange.supportedGroups()) {
            for (Extension.KeyShareEntry entry : offered) {
                if (entry.group() == preferred) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The group to ask for in a HelloRetryRequest: our most preferred one that the client supports. */
    private int chooseRetryGroup(List<Extension> extensions) throws QuicException {
        // Type 10 lists every group the client supports, not just those it sent shares for.
        Extension supported = Extension.find(extensions, 10); // supported_groups
        if (supported == null) {
            throw missingExtension("supported_groups");
        }
        ByteReader r = new ByteReader(supported.data());
        // The extension body is a u16 byte length followed by u16 group numbers; a length of 4
        // yields two groups.
        ByteReader list = r.slice(r.u16());
        List<Integer> clientGroups = new ArrayList<>();
        while (list.hasRemaining()) {
            clientGroups.add(list.u16());
        }
        // Picks our most preferred group among those the client listed, for the HelloRetryRequest.
        for (int preferred : KeyExchange.supportedGroups()) {
            if (clientGroups.contains(preferred)) {
                return preferred;
            }
        }
        throw handshakeFailure("the client supports no group we can use; it offered "
                + clientGroups.size() + " group(s)");
    }

    /**
     * Parses each DER entry in order, so the result keeps the leaf first; any parse failure
     * becomes a bad_certificate error.
     */
    private static List<X509Certificate> parseCertificates(List<byte[]> der) throws QuicException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certificates = new ArrayList<>(der.size());
            for (byte[] bytes : der) {
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes)));
            }
            return certificates;
        } catch (CertificateException e) {
            // bad_certificate alert
            throw new QuicException(TransportError.cryptoError(42), 0L,
                    "cannot parse the peer's certificate chain: " + e.getMessage(), null);
        }
    }

    /**
     * Hashes with the algorithm of the current cipherSuite, used only for the message_hash of the
     * first ClientHello.
     */
    private byte[] hashOf(byte[] data) {
        try {
            return MessageDigest.getInstance(cipherSuite.hashAlgorithm()).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("no " + cipherSuite.hashAlgorithm(), e);
        }
    }

    /**
     * The helpers below build a QuicException whose crypto error code carries the TLS alert
     * number; callers throw them, and process then marks the engine FAILED.
     */
    private static QuicException unexpected(String what) {
        // unexpected_message alert
        return new QuicException(TransportError.cryptoError(10), 0L,
                "unexpected handshake message: " + what, null);
    }

    private static QuicException illegalParameter(String what) {
        // illegal_parameter alert
        return new QuicException(TransportError.cryptoError(47), 0L, what, null);
    }

    private static QuicException missingExtension(String what) {
        // missing_extension alert
        return new QuicException(TransportError.cryptoError(109), 0L,
                "missing extension: " + what, null);
    }

    private static QuicException handshakeFailure(String what) {
        // handshake_failure alert
        return new QuicException(TransportError.cryptoError(40), 0L, what, null);
    }

}
