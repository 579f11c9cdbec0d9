package com.branevik.as2core.util;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Byte-array helpers: a comparison that takes the same time wherever the arrays differ, joining,
 * and the unsigned order DER uses for SET OF.
 */
public final class Bytes {
    private Bytes() {
    }

    /** Whether a and b hold the same bytes; the time taken does not depend on where they differ. A null is equal to nothing. */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a, b);
    }

    /** The arrays joined in order; a null array adds nothing. */
    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n = Math.addExact(n, p == null ? 0 : p.length);
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            if (p != null) {
                System.arraycopy(p, 0, out, at, p.length);
                at += p.length;
            }
        }
        return out;
    }

    /** Lexicographic order of the bytes read as unsigned octets; a prefix sorts first. */
    public static int compareUnsigned(byte[] a, byte[] b) {
        return Arrays.compareUnsigned(a, b);
    }
}
