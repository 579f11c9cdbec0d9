package net.sydavik.packet;

import java.security.SecureRandom;
import java.util.Arrays;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * A connection identifier (RFC 9000, section 5.1): an opaque byte string of 0–20 bytes that a
 * peer chooses and uses to route packets. QUIC version 1 imposes no internal structure.
 */
public final class ConnectionId {

    /** the maximum length */
    public static final int MAX_LENGTH = 20;

    /** the zero-length connection id (RFC 9000, section 5.1) */
    public static final ConnectionId EMPTY = new ConnectionId(Bytes.EMPTY);

    private final byte[] value;
    private final int hash;

    public ConnectionId(byte[] value) {
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "connection id of " + value.length + " bytes exceeds the " + MAX_LENGTH
                            + "-byte maximum");
        }
        this.value = value.clone();
        this.hash = Arrays.hashCode(this.value);
    }

    /**
     * Reads exactly {@code length} bytes as a connection id.
     */
    public static ConnectionId read(ByteReader r, int length) throws QuicException {
        if (length > MAX_LENGTH) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                    "connection id length " + length + " exceeds the " + MAX_LENGTH + "-byte maximum");
        }
        return new ConnectionId(r.bytes(length));
    }

    /**
     * A fresh random connection id of the given length, drawn from the given {@link SecureRandom}.
     */
    public static ConnectionId random(SecureRandom random, int length) {
        if (length < 0 || length > MAX_LENGTH) {
            throw new IllegalArgumentException("connection id length out of range: " + length);
        }
        var v = new byte[length];
        random.nextBytes(v);
        return new ConnectionId(v);
    }

    public static ConnectionId fromHex(String hex) {
        return new ConnectionId(Bytes.fromHex(hex));
    }

    public int length() {
        return value.length;
    }

    public boolean isEmpty() {
        return value.length == 0;
    }

    public byte[] toBytes() {
        return value.clone();
    }

    public void writeTo(ByteWriter w) {
        w.bytes(value);
    }

    /** Writes the connection id with its one-octet length prefix, as a long header does. */
    public void writeWithLengthTo(ByteWriter w) {
        w.u8(value.length);
        w.bytes(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        return o instanceof ConnectionId c && Bytes.constantTimeEquals(value, c.value);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return value.length == 0 ? "cid[]" : "cid[" + Bytes.toHex(value) + "]";
    }
}
