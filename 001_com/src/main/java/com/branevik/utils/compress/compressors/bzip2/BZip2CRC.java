/*
 * Running bzip2 CRC kept in an int register, updated one byte at a time from a 256-entry table,
 * restarted by reset and read by value.
 */
package com.branevik.utils.compress.compressors.bzip2;

/**
 * Non-reflected CRC-32 (polynomial 0x04c11db7) as used by bzip2.
 */
final class BZip2CRC {
    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Each entry starts with i in the top byte and goes through eight shift steps, xoring
            // in the polynomial whenever the top bit was set.
            int c = i << 24;
            for (int k = 0; k < 8; k++) {
                c = (c & 0x80000000) != 0 ? c << 1 ^ 0x04c11db7 : c << 1;
            }
            TABLE[i] = c;
        }
    }

    private int crc = 0xffffffff;

    void reset() {
        this.crc = 0xffffffff;
    }

    void update(final int b) {
        this.crc = (this.crc << 8) ^ TABLE[((this.crc >>> 24) ^ b) & 0xff];
    }

    /**
     * Feeds the same byte times times; zero or negative times leaves the register unchanged.
     */
    void update(final int b, final int times) {
        for (int x = 0; x < times; x++) {
            this.crc = (this.crc << 8) ^ TABLE[((this.crc >>> 24) ^ b) & 0xff];
        }
    }

    int value() {
        // The register is complemented on output, undoing the all-ones start.
        return ~this.crc;
    }
}
