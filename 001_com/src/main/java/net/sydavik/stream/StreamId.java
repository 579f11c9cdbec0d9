package net.sydavik.stream;

/**
 * QUIC stream identifiers (RFC 9000 §2.1). A stream id's two low bits encode its type:
 *
 * <pre>
 *   bit 0 (0x01): the stream is server-initiated
 *   bit 1 (0x02): the stream is unidirectional
 * </pre>
 *
 * giving four stream types — client-initiated bidirectional (0x00), server-initiated
 * bidirectional (0x01), client-initiated unidirectional (0x02), server-initiated
 * unidirectional (0x03) — each with its own id space (the bits above the type bits,
 * obtained with {@code >>> 2}).
 */
public final class StreamId {

    /** Maximum stream id value, equal to {@code 2^62 - 1}. */
    public static final long MAX = (1L << 62) - 1;

    private static final long SERVER_INITIATED = 0x01L;
    private static final long UNIDIRECTIONAL = 0x02L;

    private StreamId() {
    }

    /**
     * Construct a stream id from its type and index within that type's id space.
     *
     * @param index the stream index (0, 1, 2, …) of the given type
     * @param serverInitiated true for a server-initiated stream, false for client-initiated
     * @param unidirectional true for a unidirectional stream, false for bidirectional
     */
    public static long of(final long index, final boolean serverInitiated,
            final boolean unidirectional) {
        if (index < 0 || index > MAX >>> 2) {
            throw new IllegalArgumentException("stream index out of range: " + index);
        }
        long id = index << 2;
        if (serverInitiated) {
            id |= SERVER_INITIATED;
        }
        if (unidirectional) {
            id |= UNIDIRECTIONAL;
        }
        return id;
    }

    /** True if the stream was initiated by the server (RFC 9000 §2.1). */
    public static boolean isServerInitiated(final long streamId) {
        return (streamId & SERVER_INITIATED) != 0;
    }

    /** True if the stream was initiated by the client (RFC 9000 §2.1). */
    public static boolean isClientInitiated(final long streamId) {
        return (streamId & SERVER_INITIATED) == 0;
    }

    /** True if the stream is unidirectional (RFC 9000 §2.1). */
    public static boolean isUnidirectional(final long streamId) {
        return (streamId & UNIDIRECTIONAL) != 0;
    }

    /** True if the stream is bidirectional (RFC 9000 §2.1). */
    public static boolean isBidirectional(final long streamId) {
        return (streamId & UNIDIRECTIONAL) == 0;
    }

    /** The index within this stream's type (its position in that id space). */
    public static long index(final long streamId) {
        return streamId >>> 2;
    }

    /**
     * True if this endpoint initiated the stream. For a server, locally-initiated streams
     * are server-initiated; for a client, client-initiated.
     */
    public static boolean isLocallyInitiated(final long streamId, final boolean isServer) {
        return isServerInitiated(streamId) == isServer;
    }

    /**
     * True if this endpoint may send data on the stream: bidirectional streams are two-way,
     * and a unidirectional stream is send-only for its initiator (RFC 9000 §2.1).
     */
    public static boolean canSend(final long streamId, final boolean isServer) {
        return isBidirectional(streamId) || isLocallyInitiated(streamId, isServer);
    }

    /**
     * True if this endpoint may receive data on the stream: bidirectional streams are two-way,
     * and a unidirectional stream is receive-only for its recipient (RFC 9000 §2.1).
     */
    public static boolean canReceive(final long streamId, final boolean isServer) {
        return isBidirectional(streamId) || !isLocallyInitiated(streamId, isServer);
    }

    /** Human-readable description, e.g. {@code 6(client uni #1)}. */
    public static String describe(final long streamId) {
        return streamId + "("
            + (isServerInitiated(streamId) ? "server" : "client")
            + (isUnidirectional(streamId) ? " uni" : " bidi")
            + " #" + index(streamId) + ")";
    }
}
