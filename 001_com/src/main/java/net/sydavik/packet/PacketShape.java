package net.sydavik.packet;

import java.util.ArrayList;
import java.util.List;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.ByteReader;
import net.sydavik.util.Bytes;

/**
 * The wire shape of a QUIC datagram: the datagram is split into an ordered list of packets (RFC 9000 §12.2), each with a cleartext
 * header and, for packets that carry encrypted content, an offset and length for the cipher to operate on.
 * <p>
 * Only the <i>framing</i> is checked here: {@link #parse} validates encodings and lengths strictly, while everything cryptographic is
 * deferred to the packet-protection layer.
 * <p>
 * <b>What this class can and cannot find.</b> The connection ID is visible to anyone on the path. The packet number is <i>not</i>: it is
 * covered by header protection, so {@link #packetNumberOffset} says where it starts but not how many bytes it occupies or what it is
 * worth. Nothing that depends on the packet number can be computed here.
 */
public record PacketShape(
        PacketType type,
        long version,
        ConnectionId destinationConnectionId,
        ConnectionId sourceConnectionId,
        byte[] token,                // Initial and Retry packets; empty otherwise
        long[] supportedVersions,    // Version Negotiation only; null otherwise
        int packetOffset,            // start of this packet within the datagram
        int packetNumberOffset,      // start of the packet number, or -1 when not present
        int packetEnd                // one past the end of this packet within the datagram
) {

    /** The smallest a client-sent UDP datagram may be (RFC 9000 §14.1). Datagrams carrying an Initial packet must be at least this long. */
    public static final int MIN_INITIAL_DATAGRAM = 1200;

    private static final int RETRY_TAG_LENGTH = 16;

    /**
     * Parses the QUIC packet found in {@code datagram} at {@code offset}. Short-header packets carry no connection id length, so
     * {@code localConnectionIdLength} must match the length chosen by the endpoint that issued the destination connection id.
     */
    public static PacketShape parse(byte[] datagram, int offset, int localConnectionIdLength) throws QuicException {
        ByteReader r = new ByteReader(datagram, offset, datagram.length - offset);
        int first = r.u8();

        boolean longHeader = (first & 0x80) != 0;

        return longHeader
                ? parseLongHeader(datagram, offset, first, r)
                : parseShortHeader(datagram, offset, first, r, localConnectionIdLength);
    }


    private static PacketShape parseLongHeader(byte[] datagram, int offset, int first, ByteReader r)
            throws QuicException {
        long version = r.u32();
        int dcidLength = r.u8();
        ConnectionId dcid = ConnectionId.read(r, dcidLength);
        int scidLength = r.u8();
        ConnectionId scid = ConnectionId.read(r, scidLength);

        if (version == QuicVersion.VERSION_NEGOTIATION) {
            return parseVersionNegotiation(datagram, offset, version, dcid, scid, r);
        }

        if ((first & 0x40) == 0) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION, "long header has the fixed bit clear");
        }

        PacketType type = PacketType.fromLongHeaderBits((first & 0x30) >>> 4);

        if (type == PacketType.RETRY) {
            return parseRetry(datagram, offset, version, dcid, scid, r);
        }

        byte[] token = Bytes.EMPTY;

        if (type == PacketType.INITIAL) {
            token = r.lengthPrefixed();
        }

        long length = r.varint();
        int packetNumberOffset = r.offset();

        if (length < 0 || length > r.remaining()) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    type + " packet claims a length of " + length + " bytes but only " +
                            r.remaining() + " remain in the datagram");
        }

        int packetEnd = packetNumberOffset + (int) length;

        return new PacketShape(type, version, dcid, scid, token, null, offset, packetNumberOffset, packetEnd);
    }


    private static PacketShape parseRetry(byte[] datagram, int offset,
                                          long version, ConnectionId dcid, ConnectionId scid, ByteReader r)
            throws QuicException {
        if (r.remaining() < RETRY_TAG_LENGTH) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "Retry packet has " + r.remaining() +
                            " bytes left, less than the 16-byte integrity tag");
        }

        byte[] token = r.bytes(r.remaining() - RETRY_TAG_LENGTH);

        return new PacketShape(PacketType.RETRY, version, dcid, scid, token, null,
                offset, -1, datagram.length);
    }


    private static PacketShape parseVersionNegotiation(byte[] datagram, int offset,
                                                       long version, ConnectionId dcid, ConnectionId scid, ByteReader r)
            throws QuicException {
        if ((r.remaining() % 4) != 0) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "Version Negotiation packet has " + r.remaining() + " trailing bytes, not a whole number of versions");
        }

        long[] versions = new long[r.remaining() / 4];

        for (int i = 0; i < versions.length; i++) {
            versions[i] = r.u32();
        }

        return new PacketShape(PacketType.VERSION_NEGOTIATION, version, dcid, scid, Bytes.EMPTY, versions,
                offset, -1, datagram.length);
    }


    private static PacketShape parseShortHeader(byte[] datagram, int offset, int first, ByteReader r,
                                                int localConnectionIdLength) throws QuicException {
        if ((first & 0x40) == 0) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION, "short header has the fixed bit clear");
        }

        ConnectionId dcid = ConnectionId.read(r, localConnectionIdLength);
        int packetNumberOffset = r.offset();

        // A 1-RTT packet has no cleartext length, so it runs to the end of the datagram. A header-protection sample must fit after
        // the packet number, or the packet cannot be unprotected (RFC 9001 §5.4.2).
        if (datagram.length - packetNumberOffset < MIN_BYTES_AFTER_SHORT_HEADER) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "1-RTT packet has only " + (datagram.length - packetNumberOffset) +
                            " bytes after the header, too few for a header protection sample");
        }

        return new PacketShape(PacketType.ONE_RTT, QuicVersion.V1, dcid, ConnectionId.EMPTY,
                Bytes.EMPTY, null, offset, packetNumberOffset, datagram.length);
    }


    /** Four bytes assumed for the packet number plus the 16-byte header protection sample. */
    private static final int MIN_BYTES_AFTER_SHORT_HEADER = 20;


    /**
     * Splits {@code datagram} into its coalesced packets, in the order they appear. The split is done here, before any decryption.
     * <p>
     * Iteration stops — it does not throw — as soon as a packet is too damaged to size, because nothing after an unparseable packet
     * can be located; the packets found up to that point are returned.
     */
    public static List<PacketShape> parseDatagram(byte[] datagram, int localConnectionIdLength) {
        List<PacketShape> packets = new ArrayList<>(2);
        int offset = 0;

        while (offset < datagram.length) {
            PacketShape shape;

            try {
                shape = parse(datagram, offset, localConnectionIdLength);
            } catch (QuicException e) {
                return packets;
            }

            if (shape.packetEnd() <= offset || shape.packetEnd() > datagram.length) {
                return packets;
            }

            packets.add(shape);
            offset = shape.packetEnd();

            // Short-header, Retry and Version Negotiation packets run to the end of the datagram and cannot be followed by another packet.
            if (!shape.type().isLongHeader() || shape.type() == PacketType.RETRY ||
                    shape.type() == PacketType.VERSION_NEGOTIATION) {
                break;
            }
        }

        return packets;
    }


    /**
     * Where the header protection sample starts: always four bytes past the start of the packet number (RFC 9001 §5.4.2), because the
     * real length of the packet number is itself protected and must not be guessed at to find it.
     */
    public int headerProtectionSampleOffset() {
        if (packetNumberOffset < 0) {
            throw new IllegalStateException(type + " packets have no packet number");
        }

        return packetNumberOffset + 4;
    }


    /** The length of this packet within the datagram. */
    public int size() {
        return packetEnd - packetOffset;
    }


    public EncryptionLevel encryptionLevel() {
        return type.encryptionLevel();
    }


    /**
     * The Retry Integrity Tag: the final sixteen bytes of the packet, separated here so the packet-protection layer can verify it against
     * the Retry Pseudo-Packet (RFC 9001 §5.8).
     */
    public byte[] retryIntegrityTag(byte[] datagram) {
        if (type != PacketType.RETRY) {
            throw new IllegalStateException("not a Retry packet");
        }

        return Bytes.slice(datagram, packetEnd - RETRY_TAG_LENGTH, RETRY_TAG_LENGTH);
    }


    @Override
    public String toString() {
        return type + "[" + QuicVersion.describe(version) +
                " dcid=" + destinationConnectionId +
                (sourceConnectionId.isEmpty() ? "" : " scid=" + sourceConnectionId) +
                " bytes=" + size() + "]";
    }

}
