package net.sydavik.util;

import net.sydavik.QuicException;
import net.sydavik.TransportError;

/**
 * A bounds-checked cursor over a byte array, always big-endian, with QUIC variable-length integer reads.
 *
 * <p>This is the read-side companion of {@link ByteWriter}: every read checks the remaining length and throws
 * {@link QuicException} rather than an array-out-of-bounds error, because running out of bytes here always
 * means a truncated or malformed packet from the wire &mdash; a malformed remote packet is a protocol error,
 * not a local bug.
 *
 * <p>The reader is bounded by an exclusive {@code limit} rather than the end of the array. Packet and frame
 * payloads are routinely a region of a larger decrypt buffer, and {@link #slice} hands a sub-reader whose own
 * position is independent, so a frame walker can let a per-frame parser consume exactly its share without any
 * copying or index bookkeeping.
 *
 * <p>Not thread-safe (like {@link java.nio.ByteBuffer}, one reader is one cursor).
 */
public final class ByteReader {

    private final byte[] buf;
    private final int start;
    private final int limit;
    private int pos;

    private int lastVarIntSize;

    /** Creates a reader over the whole array. */
    public ByteReader(byte[] buf) {
        this(buf, 0, buf.length);
    }

    /** Creates a reader over {@code len} bytes of {@code buf} starting at {@code off}. */
    public ByteReader(byte[] buf, int off, int len) {
        if (buf == null) {
            throw new IllegalArgumentException("buf == null");
        }
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + buf.length);
        }
        this.buf = buf;
        this.start = off;
        this.limit = off + len;
        this.pos = off;
    }

    /** Bytes left to read. */
    public int remaining() {
        return limit - pos;
    }

    /** True if {@link #remaining()} is positive. */
    public boolean hasRemaining() {
        return pos < limit;
    }

    /** Bytes already consumed since this reader started. */
    public int consumed() {
        return pos - start;
    }

    /** Backing array; pair with {@link #offset()} for zero-copy reads. */
    public byte[] array() {
        return buf;
    }

    /** Current absolute position in {@link #array()}. */
    public int offset() {
        return pos;
    }

    /** Exclusive absolute end of this reader in {@link #array()}. */
    public int limit() {
        return limit;
    }

    /** Seeks to absolute position {@code absolute} (must lie within the reader's bounds). */
    public void seek(int absolute) {
        if (absolute < start || absolute > limit) {
            throw new IndexOutOfBoundsException("seek " + absolute + " outside [" + start + "," + limit + "]");
        }
        this.pos = absolute;
    }

    /** Skips {@code n} bytes. */
    public void skip(int n) throws QuicException {
        require(n, "skip");
        pos += n;
    }

    /** Reads an unsigned 8-bit integer. */
    public int u8() throws QuicException {
        require(1, "u8");
        return buf[pos++] & 0xFF;
    }

    /** Reads the next byte as an unsigned 8-bit integer <em>without</em> consuming it. */
    public int peek() throws QuicException {
        require(1, "peek");
        return buf[pos] & 0xFF;
    }

    /** Reads an unsigned 16-bit big-endian integer. */
    public int u16() throws QuicException {
        require(2, "u16");
        return ((buf[pos++] & 0xFF) << 8) | (buf[pos++] & 0xFF);
    }

    /** Reads an unsigned 24-bit big-endian integer. */
    public int u24() throws QuicException {
        require(3, "u24");
        return ((buf[pos++] & 0xFF) << 16) | ((buf[pos++] & 0xFF) << 8) | (buf[pos++] & 0xFF);
    }

    /** Reads an unsigned 32-bit big-endian integer, returned in a {@code long} so values up to 2^32-1 do not
     *  go negative. */
    public long u32() throws QuicException {
        require(4, "u32");
        return ((long) (buf[pos++] & 0xFF) << 24) | ((long) (buf[pos++] & 0xFF) << 16)
                | ((long) (buf[pos++] & 0xFF) << 8) | (buf[pos++] & 0xFF);
    }

    /**
     * Reads an unsigned 64-bit big-endian integer.
     *
     * <p>The result is returned in a {@code long}: values up to 2^63-1 round-trip exactly, but 2^63..2^64-1
     * come back as negative numbers.
     */
    public long u64() throws QuicException {
        require(8, "u64");
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (buf[pos++] & 0xFF);
        }
        return v;
    }

    /**
     * Reads a QUIC variable-length integer and records its encoded length, readable as
     * {@link #lastVarIntSize()} immediately afterwards.
     */
    public long varint() throws QuicException {
        require(1, "varint");
        int first = buf[pos] & 0xFF;
        int len = VarInt.lengthOf(first);
        require(len, "varint body");
        long v = first & 0x3F;
        for (int i = 1; i < len; i++) {
            v = (v << 8) | (buf[pos + i] & 0xFF);
        }
        pos += len;
        lastVarIntSize = len;
        return v;
    }

    /**
     * Reads a frame-type code, rejecting a non-minimal variable-length-integer encoding as a protocol
     * violation.
     */
    public long typeCode() throws QuicException {
        long v = varint();
        if (!VarInt.isMinimal(v, lastVarIntSize)) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                    "frame type " + v + " used a " + lastVarIntSize + "-byte non-minimal encoding");
        }
        return v;
    }

    /** Encoded byte length (1, 2, 4 or 8) of the last {@link #varint()} read; 0 before the first. */
    public int lastVarIntSize() {
        return lastVarIntSize;
    }

    /** Reads a varint length followed by that many bytes, as a copy. */
    public byte[] lengthPrefixed() throws QuicException {
        long len = varint();
        if (len > remaining()) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "length prefix of " + len + " exceeds the " + remaining() + " bytes remaining");
        }
        return bytes((int) len);
    }

    /** Reads {@code len} bytes as a copy. */
    public byte[] bytes(int len) throws QuicException {
        require(len, "bytes");
        byte[] out = Bytes.slice(buf, pos, len);
        pos += len;
        return out;
    }

    /** Reads everything remaining, as a copy. */
    public byte[] rest() throws QuicException {
        return bytes(remaining());
    }

    /**
     * Reads the next {@code len} bytes and returns a reader over exactly them, advancing this reader past
     * them. The returned reader shares the backing array (no copy) but has its own position and limit, so
     * whatever consumes it cannot disturb this reader.
     */
    public ByteReader slice(int len) throws QuicException {
        require(len, "slice");
        ByteReader r = new ByteReader(buf, pos, len);
        pos += len;
        return r;
    }

    private void require(int n, String what) throws QuicException {
        if (n < 0) {
            throw new IllegalArgumentException("negative length for " + what + ": " + n);
        }
        if (remaining() < n) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "truncated while reading " + what + ": need " + n + " byte(s), " + remaining() + " remaining");
        }
    }

    @Override
    public String toString() {
        return "ByteReader[pos=" + consumed() + " remaining=" + remaining() + "]";
    }
}
