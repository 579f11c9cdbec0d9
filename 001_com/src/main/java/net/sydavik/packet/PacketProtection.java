package net.sydavik.packet;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.crypto.HeaderProtection;
import net.sydavik.crypto.PacketKeys;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;
import net.sydavik.util.VarInt;

/**
 * Packet protection and removal (RFC 9001, section 5.4).
 *
 * <p>Protection happens in two stages, in this order:<br>
 * 1. AEAD-seal the payload, authenticating the header as associated data;<br>
 * 2. mask the header's protected bits and packet-number length with a sample of the ciphertext.
 * Removal reverses them.
 *
 * <p>Removal also decodes the truncated packet number against the largest packet number processed
 * so far (RFC 9000, appendix A).
 */
public final class PacketProtection {

    private PacketProtection() {}

    /** the result of removing protection from one packet */
    public record Decrypted(
            PacketShape shape, long packetNumber, byte[] payload, boolean keyPhase) {}

    /**
     * Removes protection from a packet in place, decrypting it into a new array.
     *
     * @param shape            the parsed, still-protected packet
     * @param keys             the keys for its encryption level
     * @param largestProcessed largest packet number processed in its space, or -1
     */
    public static Decrypted unprotect(
            byte[] datagram, PacketShape shape, PacketKeys keys, long largestProcessed)
            throws QuicException, PacketKeys.AeadBadTag {
        return unprotect(datagram, shape, KeySelector.of(keys), largestProcessed);
    }

    /**
     * Removes protection from a packet in place, decrypting it into a new array.
     *
     * @param shape            the parsed, still-protected packet
     * @param keys             the keys, chosen by the key phase the packet declares and its number
     * @param largestProcessed largest packet number processed in its space, or -1
     */
    public static Decrypted unprotect(
            byte[] datagram, PacketShape shape, KeySelector keys, long largestProcessed)
            throws QuicException, PacketKeys.AeadBadTag {
        if (!shape.type().hasPacketNumber()) {
            throw new IllegalArgumentException(shape.type() + " packets are not AEAD protected");
        }
        int pnOffset = shape.packetNumberOffset();
        int sampleOffset = shape.headerProtectionSampleOffset();
        if (sampleOffset + 16 > shape.packetEnd()) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "packet is too short to contain a header protection sample");
        }

        // Header protection is removed with the packet's own keys.
        boolean longHeader = shape.type().isLongHeader();
        byte[] mask = keys.headerProtectionKeys().headerProtection()
                .mask(datagram, sampleOffset);
        // Unmask the first octet first, to learn the packet-number length, then the number itself.
        HeaderProtection.apply(datagram, shape.packetOffset(), pnOffset, 4, longHeader, mask);
        int pnLength = (datagram[shape.packetOffset()] & 0x03) + 1;
        for (int i = pnLength; i < 4; i++) {
            datagram[pnOffset + i] ^= mask[1 + i];
        }

        long truncated = PacketNumber.readTruncated(datagram, pnOffset, pnLength);
        long packetNumber = PacketNumber.decode(largestProcessed, truncated, pnLength);

        boolean keyPhase = !longHeader && (datagram[shape.packetOffset()] & 0x04) != 0;
        PacketKeys packetKeys = keys.aeadKeys(keyPhase, packetNumber);
        if (packetKeys == null) {
            throw new PacketKeys.AeadBadTag("no keys available for key phase " + keyPhase);
        }

        int payloadStart = pnOffset + pnLength;
        int payloadLength = shape.packetEnd() - payloadStart;
        if (payloadLength < packetKeys.aead().tagLength()) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "packet payload of " + payloadLength + " bytes cannot hold an AEAD tag");
        }
        byte[] aad = Bytes.slice(datagram, shape.packetOffset(), payloadStart - shape.packetOffset());
        byte[] payload = packetKeys.open(packetNumber, aad, datagram, payloadStart, payloadLength);

        // The reserved bits MUST be zero once both protections are off. They are checked only
        // after the packet authenticates, so an unauthenticated packet is simply dropped.
        int reserved = longHeader
                ? datagram[shape.packetOffset()] & 0x0c
                : datagram[shape.packetOffset()] & 0x18;
        if (reserved != 0) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                    "reserved bits are non-zero in an authenticated packet");
        }
        return new Decrypted(shape, packetNumber, payload, keyPhase);
    }

    /** chooses the packet-protection keys for the key phase a packet carries */
    public interface KeySelector {
        /**
         * The keys to remove header protection. Header protection keys are not changed by a key
         * update (RFC 9001, section 6), so one set serves both key phases.
         */
        PacketKeys headerProtectionKeys();

        /** the keys for the AEAD content of a packet with the given key phase and packet number */
        PacketKeys aeadKeys(boolean keyPhase, long packetNumber);

        static KeySelector of(PacketKeys keys) {
            return new KeySelector() {
                public PacketKeys headerProtectionKeys() { return keys; }
                public PacketKeys aeadKeys(boolean keyPhase, long packetNumber) { return keys; }
            };
        }
    }

    // -------------------------------------------------------------------------
    // Protection.
    // -------------------------------------------------------------------------

    /**
     * Builds and protects a packet.
     */
    public static final class Builder {
        private final PacketType type;
        private long version = 1L;
        private ConnectionId destinationConnectionId = ConnectionId.EMPTY;
        private ConnectionId sourceConnectionId = ConnectionId.EMPTY;
        private byte[] token = Bytes.EMPTY;          // Initial only
        private long packetNumber;
        private int packetNumberLength = -1;         // -1 = choose from the largest-acked
        private long largestAcked = -1;              // -1 = nothing acknowledged yet
        private boolean keyPhase;                    // 1-RTT only
        private boolean spinBit;                     // 1-RTT only
        private int padDatagramTo;                   // when positive, pad to this total size

        public Builder(PacketType type) {
            if (!type.hasPacketNumber()) {
                throw new IllegalArgumentException(type + " is not built through this path");
            }
            this.type = type;
        }

        public Builder version(long version) { this.version = version; return this; }
        public Builder destinationConnectionId(ConnectionId cid) { this.destinationConnectionId = cid; return this; }
        public Builder sourceConnectionId(ConnectionId cid) { this.sourceConnectionId = cid; return this; }
        public Builder token(byte[] token) { this.token = token; return this; }
        public Builder packetNumber(long packetNumber) { this.packetNumber = packetNumber; return this; }
        public Builder largestAcked(long largestAcked) { this.largestAcked = largestAcked; return this; }
        public Builder packetNumberLength(int length) { this.packetNumberLength = length; return this; }
        public Builder keyPhase(boolean keyPhase) { this.keyPhase = keyPhase; return this; }
        public Builder spinBit(boolean spinBit) { this.spinBit = spinBit; return this; }

        /** Pads the packet to at least this many bytes (RFC 9000, section 14.1). */
        public Builder padTo(int totalPacketSize) { this.padDatagramTo = totalPacketSize; return this; }

        /**
         * Builds the packet: frames the payload, seals it with {@code keys} and applies header
         * protection.
         */
        public byte[] build(byte[] payload, PacketKeys keys) throws QuicException {
            int pnLength = packetNumberLength > 0
                    ? packetNumberLength
                    : PacketNumber.encodedLength(packetNumber, largestAcked);
            int tagLength = keys.aead().tagLength();

            // The header-protection sample is taken 4 octets after the start of the packet
            // number, and a sample is 16 octets long. If the plaintext is too short to supply
            // that, pad it — otherwise removing header protection later has no sample to work
            // with (RFC 9001, section 5.4.2).
            byte[] plaintext = padForHeaderProtection(payload, pnLength, tagLength);

            // When padding, the Length field width is fixed up front from the target size, so
            // the header length does not change once the payload has been padded.
            int lengthFieldWidth = padDatagramTo > 0 ? VarInt.sizeOf(padDatagramTo) : 0;

            // Pad the payload first so the whole datagram reaches padDatagramTo.
            plaintext = padPayload(plaintext, pnLength, tagLength, lengthFieldWidth);

            var w = new ByteWriter(plaintext.length + 64);
            int firstByte_startPosition = w.position();
            writeHeader(w, pnLength, plaintext.length + tagLength, lengthFieldWidth);
            int pnOffset = w.position();
            PacketNumber.write(w, packetNumber, pnLength);

            // The AEAD associated data is the plaintext header, packet number included.
            byte[] aad = Bytes.slice(w.array(), 0, w.position());
            byte[] sealed = keys.seal(packetNumber, aad, plaintext, 0, plaintext.length);
            w.bytes(sealed);

            byte[] datagram = w.toByteArray();
            byte[] mask = keys.headerProtection().mask(datagram, HeaderProtection.sampleOffset(pnOffset));
            HeaderProtection.apply(datagram, firstByte_startPosition, pnOffset, pnLength,
                    type.isLongHeader(), mask);
            return datagram;
        }

        /**
         * Ensures the plaintext is long enough for a header-protection sample even when the
         * packet number is short. {@code pnLength + payload + tag} must reach {@code 4 + 16}
         * octets beyond the start of the packet number; pad with PADDING frames to reach it.
         */
        private static byte[] padForHeaderProtection(byte[] payload, int pnLength, int tagLength) {
            int minimumPayload = Math.max(0, 4 - pnLength); // sample is 4 bytes after pn start
            if (payload.length >= minimumPayload) {
                return payload;
            }
            return new ByteWriter(minimumPayload).bytes(payload).padTo(minimumPayload).toByteArray();
        }

        private byte[] padPayload(byte[] payload, int pnLength, int tagLength, int lengthFieldWidth) {
            if (padDatagramTo <= 0) {
                return payload;
            }
            int headerLength = headerLength(pnLength, 0 /* unknown yet */, lengthFieldWidth);
            int overhead = headerLength + pnLength + tagLength;
            int needed = padDatagramTo - overhead;
            if (needed <= payload.length) {
                return payload; // already large enough
            }
            return new ByteWriter(needed).bytes(payload).padTo(needed).toByteArray();
        }

        /** Writes the protected header; for a long header the Length field spans the rest. */
        private void writeHeader(ByteWriter w, int pnLength, int sealedLength, int lengthFieldWidth) {
            if (type.isLongHeader()) {
                w.u8(0xC0 | (type.longHeaderTypeBits() << 4) | (pnLength - 1));
                w.u32(version);
                destinationConnectionId.writeWithLengthTo(w);
                sourceConnectionId.writeWithLengthTo(w);
                if (type == PacketType.INITIAL) {
                    w.lengthPrefixed(token);
                }
                long lengthValue = sealedLength + pnLength;
                if (lengthFieldWidth > 0) {
                    w.varint(lengthValue, lengthFieldWidth);
                } else {
                    w.varint(lengthValue);
                }
            } else {
                int first = 0x40 | (pnLength - 1);
                if (spinBit) {
                    first |= 0x20;
                }
                if (keyPhase) {
                    first |= 0x04;
                }
                w.u8(first);
                destinationConnectionId.writeTo(w);
            }
        }

        /**
         * The length of the header as written, given the Length-field width. Computed by writing
         * the header with a placeholder length, since with a fixed Length-field width the header
         * length does not depend on the value.
         */
        private int headerLength(int pnLength, int sealedLength, int lengthFieldWidth) {
            var probe = new ByteWriter(64);
            writeHeader(probe, pnLength, sealedLength, lengthFieldWidth);
            return probe.position();
        }
    }
}
