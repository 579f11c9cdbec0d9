package net.sydavik.util;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Small byte-array helpers shared by the transport, the TLS layer and the HTTP/3 code above them.
 */
public final class Bytes {

    /** The shared zero-length array. */
    public static final byte[] EMPTY = new byte[0];

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Bytes() {
    }

    /** A copy of {@code len} bytes of {@code a} starting at {@code off}. */
    public static byte[] slice(byte[] a, int off, int len) {
        return len == 0 ? EMPTY : Arrays.copyOfRange(a, off, off + len);
    }

    /** {@code a} followed by {@code b}, in a new array. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Compares in time independent of the contents; false when the lengths differ. */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        return a != null && b != null && a.length == b.length && MessageDigest.isEqual(a, b);
    }

    /** Parses hex digits, two per byte, no separators. */
    public static byte[] fromHex(String hex) {
        if ((hex.length() & 1) != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Lower-case hex of {@code a}. */
    public static String toHex(byte[] a) {
        char[] out = new char[a.length * 2];
        for (int i = 0; i < a.length; i++) {
            out[2 * i] = HEX[(a[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[a[i] & 0xF];
        }
        return new String(out);
    }

    /** Zeroes {@code a} in place; a null array is left alone. */
    public static void wipe(byte[] a) {
        if (a != null) {
            Arrays.fill(a, (byte) 0);
        }
    }
}
