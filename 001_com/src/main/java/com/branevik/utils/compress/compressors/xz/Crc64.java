/*
 * Computes a table-driven 64-bit CRC over byte ranges. update may run repeatedly to extend the
 * sum, getValue applies the final inversion without changing the running state, and reset starts
 * over.
 */
package com.branevik.utils.compress.compressors.xz;

/**
 * CRC-64 (XZ polynomial 0xC96C5795D7870F42), reflected variant, init and final
 * XOR of {@code ~0}.
 */
public final class Crc64 {
    private static final long[] TABLE = new long[256];
    private long crc = ~0L;

    static {
        final long mask = 0xC96C5795D7870F42L;
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? c >>> 1 ^ mask : c >>> 1;
            }
            TABLE[i] = c;
        }
    }

    public void update(final byte[] b, final int off, final int len) {
        long c = crc;
        for (int x = off; x < off + len; x++) {
            // b[x] is sign-extended, but the mask keeps only the low 8 bits of the index, so
            // negative bytes index correctly.
            c = TABLE[(int) (c ^ b[x]) & 0xFF] ^ c >>> 8;
        }
        crc = c;
    }

    public long getValue() {
        return ~crc;
    }

    public void reset() {
        crc = ~0L;
    }
}
