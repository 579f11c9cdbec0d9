package net.sydavik.util;

import java.util.Arrays;

/**
 * An append-only, auto-growing byte builder with QUIC "big-endian" integer and variable-length-integer writes.
 *
 * <p>QUIC has no little-endian forms: multi-byte integers are big-endian, the opposite of SMB/NDR, so this
 * is a deliberately independent class with its own big-endian convention and the QUIC variable-length
 * integer ({@link VarInt}).
 *
 * <p>Two patterns QUIC framing needs beyond a plain append:
 *
 * <ul>
 *   <li><b>Deferred-length fields.</b> Many fields are a varint length prefix for a body written <em>after</em>
 *       it. Write a placeholder of known width with {@link #reserveVarInt(int)}, write the body, then go back
 *       and fill it with {@link #patchVarInt(int, int, long)}.
 *   <li><b>Fixed-width varints.</b> Whenever the final value may need patching after the fact &mdash; either a
 *       {@link #reserveVarInt(int) reserved} placeholder or a varint whose encoded width must not change &mdash;
 *       the width is fixed and the value encoded into exactly that many bytes, because a redundant
 *       encoding is legal QUIC ({@link #varint(long, int)}).
 * </ul>
 *
 * <p>Buffers grow by about half their size at a time; {@link #toByteArray()} returns an exact copy.
 */
public final class ByteWriter {

    private byte[] buf;
    private int pos;

    /** Creates a writer with a default 1500-byte initial capacity. */
    public ByteWriter() {
        this(1500);
    }

    /** Creates a writer with {@code initialCapacity} bytes of room to start with. */
    public ByteWriter(int initialCapacity) {
        this.buf = new byte[Math.max(16, initialCapacity)];
    }

    /** Number of bytes written so far. */
    public int position() {
        return pos;
    }

    /** Backing array; only the first {@link #position()} bytes are valid. Use {@link #toByteArray()} for an exact copy. */
    public byte[] array() {
        return buf;
    }

    /** Appends one byte ({@code v & 0xFF}). */
    public ByteWriter u8(int v) {
        ensure(1);
        buf[pos++] = (byte) v;
        return this;
    }

    /** Appends {@code v} as a 16-bit big-endian integer. */
    public ByteWriter u16(int v) {
        ensure(2);
        buf[pos++] = (byte) (v >>> 8);
        buf[pos++] = (byte) v;
        return this;
    }

    /** Appends {@code v} as a 24-bit big-endian integer. */
    public ByteWriter u24(int v) {
        ensure(3);
        buf[pos++] = (byte) (v >>> 16);
        buf[pos++] = (byte) (v >>> 8);
        buf[pos++] = (byte) v;
        return this;
    }

    /** Appends {@code v} as a 32-bit big-endian integer. */
    public ByteWriter u32(long v) {
        ensure(4);
        buf[pos++] = (byte) (v >>> 24);
        buf[pos++] = (byte) (v >>> 16);
        buf[pos++] = (byte) (v >>> 8);
        buf[pos++] = (byte) v;
        return this;
    }

    /** Appends {@code v} as a 64-bit big-endian integer. */
    public ByteWriter u64(long v) {
        ensure(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            buf[pos++] = (byte) (v >>> shift);
        }
        return this;
    }

    /** Appends {@code v} as a minimal-length QUIC variable-length integer (1, 2, 4 or 8 bytes). */
    public ByteWriter varint(long v) {
        return varint(v, VarInt.sizeOf(v));
    }

    /**
     * Appends {@code v} as a variable-length integer occupying exactly {@code size} bytes (1, 2, 4 or 8). This
     * is how frame fields that may later be patched in place get a stable encoding width; a value that does not
     * fit in {@code size} bytes is rejected.
     *
     * <p>The encoded length is carried in the first two bits of the first byte (see
     * {@link VarInt#lengthOf(int)}), which {@link #patchVarInt(int, int, long)} rewrites in place.
     */
    public ByteWriter varint(long v, int size) {
        if (v < 0 || v > VarInt.MAX) {
            throw new IllegalArgumentException("varint out of range: " + v);
        }
        if (VarInt.sizeOf(v) > size) {
            throw new IllegalArgumentException("varint " + v + " does not fit in " + size + " bytes");
        }
        ensure(size);
        // Sets lengthOf(buf[pos]) == size: all-zero bits for one byte, 01/10/11 for two/four/eight.
        int prefix;
        switch (size) {
            case 1 -> prefix = 0x00;
            case 2 -> prefix = 0x40;
            case 4 -> prefix = 0x80;
            case 8 -> prefix = 0xC0;
            default -> throw new IllegalArgumentException("varint size must be 1, 2, 4 or 8: " + size);
        }
        for (int k = size - 1; k >= 0; k--) {
            buf[pos + k] = (byte) (v >>> (8 * (size - 1 - k)));
        }
        buf[pos] |= (byte) prefix;
        pos += size;
        return this;
    }

    /**
     * Reserves {@code size} bytes to be filled in later with a varint, returning the reserved position. Pair
     * with {@link #patchVarInt(int, int, long)}.
     */
    public int reserveVarInt(int size) {
        int at = pos;
        varint(0, size);
        return at;
    }

    /** Overwrites a previously {@link #reserveVarInt(int) reserved} region of {@code size} bytes at absolute
     *  position {@code at} with {@code v} encoded in {@code size} bytes. */
    public void patchVarInt(int at, int size, long v) {
        if (at < 0 || at + size > pos) {
            throw new IndexOutOfBoundsException("patch at " + at + " size " + size + " beyond " + pos);
        }
        int saved = pos;
        pos = at;
        varint(v, size);
        pos = saved;
    }

    /** Appends a copy of all of {@code src}. */
    public ByteWriter bytes(byte[] src) {
        return bytes(src, 0, src.length);
    }

    /** Appends {@code len} bytes from {@code src} starting at {@code off}. */
    public ByteWriter bytes(byte[] src, int off, int len) {
        if (off < 0 || len < 0 || off + len > src.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + src.length);
        }
        ensure(len);
        System.arraycopy(src, off, buf, pos, len);
        pos += len;
        return this;
    }

    /** Appends a varint length prefix followed by {@code src} &mdash; the common shape for a length-delimited
     *  QUIC field. */
    public ByteWriter lengthPrefixed(byte[] src) {
        varint(src.length);
        return bytes(src);
    }

    /** Zero-pads the buffer out to absolute position {@code target} if it is currently shorter. */
    public ByteWriter padTo(int target) {
        if (target > pos) {
            ensure(target - pos);
            Arrays.fill(buf, pos, target, (byte) 0);
            pos = target;
        }
        return this;
    }

    /** Advances the write position by {@code n} bytes without writing them. */
    public ByteWriter reserve(int n) {
        ensure(n);
        pos += n;
        return this;
    }

    /** Returns an exact copy of the bytes written so far. */
    public byte[] toByteArray() {
        return Bytes.slice(buf, 0, pos);
    }

    private void ensure(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("negative length: " + n);
        }
        if (pos + n > buf.length) {
            int cap = buf.length;
            while (cap < pos + n) {
                cap = cap + (cap >> 1) + 16;
            }
            buf = Arrays.copyOf(buf, cap);
        }
    }

    @Override
    public String toString() {
        return "ByteWriter[" + pos + " bytes]";
    }
}
