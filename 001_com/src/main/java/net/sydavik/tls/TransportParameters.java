/*
 * Holds one side's QUIC transport parameters, built with chained setters for local use or filled
 * in by decode from a peer's block. encode writes a run of entries, each an id, a byte length and
 * a value, and omits integer parameters equal to their defaults and connection IDs that are null.
 * decode walks the same layout, rejects duplicate ids and lengths that overrun the block, and
 * hands each entry to readParameter. readParameter also rejects server-only ids in a client's
 * block and keeps unrecognised ids. validate then checks the combined result, so a block is
 * accepted only as a whole.
 */
package net.sydavik.tls;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.packet.ConnectionId;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;
import net.sydavik.util.VarInt;

/**
 * QUIC transport parameters.
 *
 * <p>They configure the QUIC layer: stream and data limits, idle timeouts,
 * connection-ID limits, and more. {@link #encode} produces the raw bytes and
 * {@link #decode} parses and validates a peer's block.
 */
public final class TransportParameters {

    // Parameter IDs.
    public static final long ORIGINAL_DESTINATION_CONNECTION_ID = 0x00;
    public static final long MAX_IDLE_TIMEOUT = 0x01;
    public static final long STATELESS_RESET_TOKEN = 0x02;
    public static final long MAX_UDP_PAYLOAD_SIZE = 0x03;
    public static final long INITIAL_MAX_DATA = 0x04;
    public static final long INITIAL_MAX_STREAM_DATA_BIDI_LOCAL = 0x05;
    public static final long INITIAL_MAX_STREAM_DATA_BIDI_REMOTE = 0x06;
    public static final long INITIAL_MAX_STREAM_DATA_UNI = 0x07;
    public static final long INITIAL_MAX_STREAMS_BIDI = 0x08;
    public static final long INITIAL_MAX_STREAMS_UNI = 0x09;
    public static final long ACK_DELAY_EXPONENT = 0x0a;
    public static final long MAX_ACK_DELAY = 0x0b;
    public static final long DISABLE_ACTIVE_MIGRATION = 0x0c;
    public static final long PREFERRED_ADDRESS = 0x0d;
    public static final long ACTIVE_CONNECTION_ID_LIMIT = 0x0e;
    public static final long INITIAL_SOURCE_CONNECTION_ID = 0x0f;
    public static final long RETRY_SOURCE_CONNECTION_ID = 0x10;
    public static final long MAX_DATAGRAM_FRAME_SIZE = 0x20;

    // Limits checked when validating a peer's parameters.
    public static final int MIN_MAX_UDP_PAYLOAD_SIZE = 1200;
    public static final int MAX_ACK_DELAY_EXPONENT = 20;
    /**
     * 2^14 - 1 = 16383 ms, the largest max_ack_delay that validate accepts.
     */
    public static final long MAX_MAX_ACK_DELAY = (1L << 14) - 1;

    // Defaults for absent parameters.
    private long maxIdleTimeoutMs;
    /**
     * decode leaves this initial value when the peer omits the parameter, and encode omits the
     * parameter when the value equals the default passed to writeIntegerParameter. The two must
     * stay equal, as must those for ackDelayExponent, maxAckDelayMs and activeConnectionIdLimit,
     * or an omitted value would be read back differently.
     */
    private long maxUdpPayloadSize = 65_527;
    private long initialMaxData;
    private long initialMaxStreamDataBidiLocal;
    private long initialMaxStreamDataBidiRemote;
    private long initialMaxStreamDataUni;
    private long initialMaxStreamsBidi;
    private long initialMaxStreamsUni;
    private int ackDelayExponent = 3;
    private long maxAckDelayMs = 25;
    private boolean disableActiveMigration;
    private long activeConnectionIdLimit = 2;
    private long maxDatagramFrameSize;      // 0 -> DATAGRAM frames not supported

    /**
     * Null means the parameter was neither set nor received, and encode writes nothing for it.
     * validate requires initialSourceConnectionId from both sides and this one only in a server's
     * block.
     */
    private ConnectionId originalDestinationConnectionId;
    private ConnectionId initialSourceConnectionId;
    private ConnectionId retrySourceConnectionId;
    /**
     * Stored and handed out only as clones, so changing an array passed to the setter or returned
     * by the getter leaves the kept token unchanged.
     */
    private byte[] statelessResetToken;
    /**
     * Set only by decode, from readPreferredAddress, which keeps just one of the two advertised
     * addresses.
     */
    private InetSocketAddress preferredAddress;

    /**
     * A LinkedHashMap keeps the arrival order here, but unknownParameters returns Map.copyOf,
     * which has no defined iteration order.
     */
    private final Map<Long, byte[]> unknown = new LinkedHashMap<>();

    public long maxIdleTimeoutMs() { return maxIdleTimeoutMs; }
    public TransportParameters maxIdleTimeoutMs(long v) { maxIdleTimeoutMs = v; return this; }
    public long maxUdpPayloadSize() { return maxUdpPayloadSize; }
    public TransportParameters maxUdpPayloadSize(long v) { maxUdpPayloadSize = v; return this; }
    public long initialMaxData() { return initialMaxData; }
    public TransportParameters initialMaxData(long v) { initialMaxData = v; return this; }
    public long initialMaxStreamDataBidiLocal() { return initialMaxStreamDataBidiLocal; }
    public TransportParameters initialMaxStreamDataBidiLocal(long v) { initialMaxStreamDataBidiLocal = v; return this; }
    public long initialMaxStreamDataBidiRemote() { return initialMaxStreamDataBidiRemote; }
    public TransportParameters initialMaxStreamDataBidiRemote(long v) { initialMaxStreamDataBidiRemote = v; return this; }
    public long initialMaxStreamDataUni() { return initialMaxStreamDataUni; }
    public TransportParameters initialMaxStreamDataUni(long v) { initialMaxStreamDataUni = v; return this; }
    public long initialMaxStreamsBidi() { return initialMaxStreamsBidi; }
    public TransportParameters initialMaxStreamsBidi(long v) { initialMaxStreamsBidi = v; return this; }
    public long initialMaxStreamsUni() { return initialMaxStreamsUni; }
    public TransportParameters initialMaxStreamsUni(long v) { initialMaxStreamsUni = v; return this; }
    public int ackDelayExponent() { return ackDelayExponent; }
    public TransportParameters ackDelayExponent(int v) { ackDelayExponent = v; return this; }
    public long maxAckDelayMs() { return maxAckDelayMs; }
    public TransportParameters maxAckDelayMs(long v) { maxAckDelayMs = v; return this; }
    public boolean disableActiveMigration() { return disableActiveMigration; }
    public TransportParameters disableActiveMigration(boolean v) { disableActiveMigration = v; return this; }
    public long activeConnectionIdLimit() { return activeConnectionIdLimit; }
    public TransportParameters activeConnectionIdLimit(long v) { activeConnectionIdLimit = v; return this; }
    public long maxDatagramFrameSize() { return maxDatagramFrameSize; }
    public TransportParameters maxDatagramFrameSize(long v) { maxDatagramFrameSize = v; return this; }

    public ConnectionId originalDestinationConnectionId() { return originalDestinationConnectionId; }
    public TransportParameters originalDestinationConnectionId(ConnectionId cid) { originalDestinationConnectionId = cid; return this; }
    public ConnectionId initialSourceConnectionId() { return initialSourceConnectionId; }
    public TransportParameters initialSourceConnectionId(ConnectionId cid) { initialSourceConnectionId = cid; return this; }
    public ConnectionId retrySourceConnectionId() { return retrySourceConnectionId; }
    public TransportParameters retrySourceConnectionId(ConnectionId cid) { retrySourceConnectionId = cid; return this; }
    public byte[] statelessResetToken() {
        // Null when no token was set or received.
        return statelessResetToken == null ? null : statelessResetToken.clone();
    }
    public TransportParameters statelessResetToken(byte[] token) {
        statelessResetToken = token == null ? null : token.clone();
        return this;
    }
    public InetSocketAddress preferredAddress() { return preferredAddress; }

    /** Parameters with IDs this implementation does not know, preserved verbatim. */
    public Map<Long, byte[]> unknownParameters() { return Map.copyOf(unknown); }

    /** Whether the peer advertised support for QUIC DATAGRAM frames. */
    public boolean datagramsEnabled() {
        // Example: 0, which is the default and also what a peer that omits the parameter leaves,
        // gives false, and any positive size gives true.
        return maxDatagramFrameSize > 0;
    }

    /** Encodes these parameters to their on-the-wire form. */
    public byte[] encode() {
        ByteWriter w = new ByteWriter(256);

        writeIntegerParameter(w, MAX_IDLE_TIMEOUT, maxIdleTimeoutMs, 0);
        writeIntegerParameter(w, MAX_UDP_PAYLOAD_SIZE, maxUdpPayloadSize, 65_527);
        writeIntegerParameter(w, INITIAL_MAX_DATA, initialMaxData, 0);
        writeIntegerParameter(w, INITIAL_MAX_STREAM_DATA_BIDI_LOCAL, initialMaxStreamDataBidiLocal, 0);
        writeIntegerParameter(w, INITIAL_MAX_STREAM_DATA_BIDI_REMOTE, initialMaxStreamDataBidiRemote, 0);
        writeIntegerParameter(w, INITIAL_MAX_STREAM_DATA_UNI, initialMaxStreamDataUni, 0);
        writeIntegerParameter(w, INITIAL_MAX_STREAMS_BIDI, initialMaxStreamsBidi, 0);
        writeIntegerParameter(w, INITIAL_MAX_STREAMS_UNI, initialMaxStreamsUni, 0);
        writeIntegerParameter(w, ACK_DELAY_EXPONENT, ackDelayExponent, 3);
        writeIntegerParameter(w, MAX_ACK_DELAY, maxAckDelayMs, 25);
        writeIntegerParameter(w, ACTIVE_CONNECTION_ID_LIMIT, activeConnectionIdLimit, 2);
        writeIntegerParameter(w, MAX_DATAGRAM_FRAME_SIZE, maxDatagramFrameSize, 0);

        // The flag travels as a zero-length parameter, so its presence alone means true. decode
        // rejects it if any value bytes follow.
        if (disableActiveMigration) {
            w.varint(DISABLE_ACTIVE_MIGRATION).varint(0);
        }
        writeConnectionIdParameter(w, ORIGINAL_DESTINATION_CONNECTION_ID, originalDestinationConnectionId);
        writeConnectionIdParameter(w, INITIAL_SOURCE_CONNECTION_ID, initialSourceConnectionId);
        writeConnectionIdParameter(w, RETRY_SOURCE_CONNECTION_ID, retrySourceConnectionId);
        if (statelessResetToken != null) {
            // The length is taken from the array itself, while decode accepts only exactly 16
            // bytes.
            w.varint(STATELESS_RESET_TOKEN).varint(statelessResetToken.length)
                    .bytes(statelessResetToken);
        }
        return w.toByteArray();
    }

    /**
     * Each entry is the id, the value's encoded size and the value, all as QUIC variable-length
     * integers of 1, 2, 4 or 8 bytes. Example: maxIdleTimeoutMs 30000 is above 16383, so it needs
     * 4 bytes and is written as id 0x01, length 4, then the value. A value of 0 writes nothing at
     * all.
     */
    private static void writeIntegerParameter(ByteWriter w, long id, long value, long defaultValue) {
        if (value == defaultValue) {
            // Absent parameters default to this value; omitting them is equivalent
            // and shorter.
            return;
        }
        w.varint(id).varint(VarInt.sizeOf(value)).varint(value);
    }

    /**
     * The value is the raw connection ID preceded by its byte length. decode accepts at most 20
     * bytes here.
     */
    private static void writeConnectionIdParameter(ByteWriter w, long id, ConnectionId cid) {
        if (cid == null) {
            return;
        }
        w.varint(id).varint(cid.length());
        cid.writeTo(w);
    }

    /**
     * Parse a transport-parameters block.
     *
     * @param encoded    the block from the peer
     * @param fromServer whether it came from the server
     * @throws QuicException if it is malformed, duplicated, or violates limits
     */
    public static TransportParameters decode(byte[] encoded, boolean fromServer) throws QuicException {
        // Starts from the field initial values, so any id the peer omits keeps its default.
        TransportParameters tp = new TransportParameters();
        ByteReader r = new ByteReader(encoded);
        // Holds every id seen, known or unknown, so a repeat of any id is caught.
        Set<Long> seen = new HashSet<>();

        while (r.hasRemaining()) {
            long id = r.varint();
            long length = r.varint();
            // This check comes before slicing, so an overrun becomes a TRANSPORT_PARAMETER_ERROR
            // that names the id. Example: a claimed length of 30 with 12 bytes left is rejected.
            if (length > r.remaining()) {
                throw error("transport parameter 0x" + Long.toHexString(id)
                        + " claims " + length + " bytes with only " + r.remaining() + " remaining");
            }
            // A parameter may appear only once.
            if (!seen.add(id)) {
                throw error("transport parameter 0x" + Long.toHexString(id) + " appears twice");
            }
            // Each handler reads its entry through this sub-reader. The length checks in the
            // handlers, such as the one for the 16-byte token, compare against this entry alone.
            ByteReader value = r.slice((int) length);
            tp.readParameter(id, value, fromServer);
        }
        // Runs only after every entry is read, because rules such as the required
        // initial_source_connection_id depend on the whole block, not on one entry.
        tp.validate(fromServer);
        return tp;
    }

    private void readParameter(long id, ByteReader value, boolean fromServer) throws QuicException {
        // Applied before the dispatch below, so a client block carrying a well-formed
        // stateless_reset_token still fails. Unknown ids are never server-only, so a client may
        // send them.
        if (!fromServer && isServerOnly(id)) {
            throw error("a client may not send transport parameter 0x" + Long.toHexString(id));
        }

        if (id == MAX_IDLE_TIMEOUT) {
            maxIdleTimeoutMs = value.varint();
        } else if (id == MAX_UDP_PAYLOAD_SIZE) {
            maxUdpPayloadSize = value.varint();
        } else if (id == INITIAL_MAX_DATA) {
            initialMaxData = value.varint();
        } else if (id == INITIAL_MAX_STREAM_DATA_BIDI_LOCAL) {
            initialMaxStreamDataBidiLocal = value.varint();
        } else if (id == INITIAL_MAX_STREAM_DATA_BIDI_REMOTE) {
            initialMaxStreamDataBidiRemote = value.varint();
        } else if (id == INITIAL_MAX_STREAM_DATA_UNI) {
            initialMaxStreamDataUni = value.varint();
        } else if (id == INITIAL_MAX_STREAMS_BIDI) {
            initialMaxStreamsBidi = value.varint();
        } else if (id == INITIAL_MAX_STREAMS_UNI) {
            initialMaxStreamsUni = value.varint();
        } else if (id == ACK_DELAY_EXPONENT) {
            // The range is checked later in validate, which accepts at most 20.
            ackDelayExponent = (int) Math.min(value.varint(), Integer.MAX_VALUE);
        } else if (id == MAX_ACK_DELAY) {
            maxAckDelayMs = value.varint();
        } else if (id == ACTIVE_CONNECTION_ID_LIMIT) {
            activeConnectionIdLimit = value.varint();
        } else if (id == MAX_DATAGRAM_FRAME_SIZE) {
            maxDatagramFrameSize = value.varint();
        } else if (id == DISABLE_ACTIVE_MIGRATION) {
            if (value.remaining() != 0) {
                throw error("disable_active_migration must have a zero-length value");
            }
            disableActiveMigration = true;
        } else if (id == ORIGINAL_DESTINATION_CONNECTION_ID) {
            originalDestinationConnectionId = readConnectionId(value);
        } else if (id == INITIAL_SOURCE_CONNECTION_ID) {
            initialSourceConnectionId = readConnectionId(value);
        } else if (id == RETRY_SOURCE_CONNECTION_ID) {
            retrySourceConnectionId = readConnectionId(value);
        } else if (id == STATELESS_RESET_TOKEN) {
            // Example: a 15-byte or 17-byte value is rejected, so a stored token always has
            // exactly 16 bytes.
            if (value.remaining() != 16) {
                throw error("stateless_reset_token must be 16 bytes, got " + value.remaining());
            }
            statelessResetToken = value.rest();
        } else if (id == PREFERRED_ADDRESS) {
            preferredAddress = readPreferredAddress(value);
        } else {
            // Unknown parameters are kept, not rejected.
            unknown.put(id, value.rest());
        }
    }

    /**
     * These four ids may come only from a server. readParameter rejects them when fromServer is
     * false.
     */
    private static boolean isServerOnly(long id) {
        return id == ORIGINAL_DESTINATION_CONNECTION_ID
                || id == RETRY_SOURCE_CONNECTION_ID
                || id == STATELESS_RESET_TOKEN
                || id == PREFERRED_ADDRESS;
    }

    private static ConnectionId readConnectionId(ByteReader value) throws QuicException {
        // A zero-length value passes and yields an empty connection ID, and only lengths above 20
        // fail.
        if (value.remaining() > 20) {
            throw error("connection id parameter of " + value.remaining()
                    + " bytes exceeds the 20-byte maximum");
        }
        return new ConnectionId(value.rest());
    }

    /**
     * Fields are read in wire order: a 4-byte IPv4 address and 2-byte port, a 16-byte IPv6 address
     * and 2-byte port, a 1-byte connection-ID length, that many ID bytes, then a 16-byte reset
     * token. The ID and token are skipped, so only one socket address is kept.
     */
    private static InetSocketAddress readPreferredAddress(ByteReader value) throws QuicException {
        byte[] ipv4 = value.bytes(4);
        int ipv4Port = value.u16();
        byte[] ipv6 = value.bytes(16);
        int ipv6Port = value.u16();
        int cidLength = value.u8();
        if (cidLength < 1 || cidLength > 20) {
            throw error("preferred_address connection id length " + cidLength + " is outside 1..20");
        }
        value.skip(cidLength);
        value.skip(16); // stateless reset token

        // Use the IPv6 address if its port is set, else IPv4.
        boolean ipv6Present = ipv6Port != 0;
        try {
            return ipv6Present
                    ? new InetSocketAddress(InetAddress.getByAddress(ipv6), ipv6Port)
                    : new InetSocketAddress(InetAddress.getByAddress(ipv4), ipv4Port);
        } catch (UnknownHostException e) {
            throw error("preferred_address contains a malformed IP address");
        }
    }

    private void validate(boolean fromServer) throws QuicException {
        // Checks apply to the merged values, so defaults count as well. A block that omits
        // max_udp_payload_size passes with 65_527, while one that sends 1199 fails.
        if (maxUdpPayloadSize < MIN_MAX_UDP_PAYLOAD_SIZE) {
            throw error("max_udp_payload_size of " + maxUdpPayloadSize + " is below the 1200-byte minimum");
        }
        if (ackDelayExponent > MAX_ACK_DELAY_EXPONENT) {
            throw error("ack_delay_exponent of " + ackDelayExponent + " exceeds 20");
        }
        // Example: 16383 passes and 16384 fails.
        if (maxAckDelayMs > MAX_MAX_ACK_DELAY) {
            throw error("max_ack_delay of " + maxAckDelayMs + "ms reaches 2^14");
        }
        if (activeConnectionIdLimit < 2) {
            throw error("active_connection_id_limit of " + activeConnectionIdLimit + " is below the minimum of 2");
        }
        // Stream counts up to and including 2^60 are accepted.
        if (initialMaxStreamsBidi > (1L << 60) || initialMaxStreamsUni > (1L << 60)) {
            throw error("an initial stream limit exceeds 2^60");
        }
        // Required in every block, whereas original_destination_connection_id is required only
        // from a server, and retry_source_connection_id is never required.
        if (initialSourceConnectionId == null) {
            throw error("initial_source_connection_id is missing");
        }
        if (fromServer && originalDestinationConnectionId == null) {
            throw error("a server must send original_destination_connection_id");
        }
    }

    private static QuicException error(String message) {
        // Every decode failure goes through this, so they all carry TRANSPORT_PARAMETER_ERROR and
        // differ only in their message.
        return new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR, message);
    }

    @Override
    public String toString() {
        // Shows only a subset of the limits and leaves out the connection IDs. The reset token
        // appears as hex only when one is present.
        return "TransportParameters[maxData=" + initialMaxData
                + " maxStreamsBidi=" + initialMaxStreamsBidi
                + " maxStreamsUni=" + initialMaxStreamsUni
                + " idleTimeout=" + maxIdleTimeoutMs + "ms"
                + " maxUdpPayload=" + maxUdpPayloadSize
                + " ackDelayExp=" + ackDelayExponent
                + " cidLimit=" + activeConnectionIdLimit
                + (statelessResetToken != null ? " resetToken=" + Bytes.toHex(statelessResetToken) : "")
                + "]";
    }
}
