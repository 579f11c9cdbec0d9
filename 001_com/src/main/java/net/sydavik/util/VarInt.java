package net.sydavik.util;

/**
 * The QUIC variable-length integer encoding (RFC 9000, section 16).
 *
 * <p>A varint starts with its own length in the top two bits of the first byte, leaving the rest for value:
 *
 * <pre>
 *   2MSB  Length  Usable bits  Range
 *    00     1          6        0..63
 *    01     2         14        0..16383
 *    10     4         30        0..1073741823
 *    11     8         62        0..4611686018427387903
 * </pre>
 *
 * Encoders should use the minimal width; decoders must accept any width (see {@link #isMinimal(long, int)} for
 * the one place a strict endpoint checks). All values are non-negative and at most {@link #MAX}, so they fit in
 * a signed {@code long}.
 */
public final class VarInt {

    /** Largest value a variable-length integer can hold: 2^62 - 1. */
    public static final long MAX = (1L << 62) - 1;

    private VarInt() {
    }

    /** Total encoded length (1, 2, 4 or 8 bytes) given the first byte of an encoded value. Does not allocate. */
    public static int lengthOf(int firstByte) {
        return 1 << ((firstByte & 0xFF) >>> 6);
    }

    /**
     * Minimal encoded length (1, 2, 4 or 8 bytes) for {@code value}.
     *
     * @throws IllegalArgumentException if {@code value} is negative or exceeds {@link #MAX}
     */
    public static int sizeOf(long value) {
        check(value);
        if (value <= 0x3FL) {
            return 1;
        }
        if (value <= 0x3FFFL) {
            return 2;
        }
        if (value <= 0x3FFFFFFFL) {
            return 4;
        }
        return 8;
    }

    /**
     * Returns whether {@code encodedLength} is the minimal encoding width for {@code value}. Strict endpoints use
     * this to reject a non-minimal encoding on frame type codes, where RFC 9000 (section 12.4) requires the
     * smallest valid encoding. Other fields accept any valid width, so this is not applied there.
     */
    public static boolean isMinimal(long value, int encodedLength) {
        return sizeOf(value) == encodedLength;
    }

    private static void check(long value) {
        if (value < 0 || value > MAX) {
            throw new IllegalArgumentException("varint out of range: " + value);
        }
    }
}
