package com.branevik.utils.compress.compressors.lzma;

import java.io.IOException;

/**
 * Memory estimation helpers used to enforce KiB limits on LZMA coders.
 */
public final class LzmaMemory {
    /**
     * The default limit: 256 MiB expressed in KiB.
     */
    public static final int DEFAULT_LIMIT_KB = 1 << 18;

    private LzmaMemory() {
    }

    /**
     * Estimated memory, in bytes, needed for @p dictSize and @p lcPlusLp;
     * not counting Java object overhead.
     */
    public static long need(long dictSize, int lcPlusLp) {
        return Math.max(dictSize, 4096L)
                + ((768L) << lcPlusLp) * 2
                + 32768L;
    }

    /**
     * @throws MemoryLimitException if @p dictSize needs more than
     *         @p kibLimit KiB; a negative @p kibLimit selects
     *         {@link #DEFAULT_LIMIT_KB}
     */
    static void check(long dictSize, int lcPlusLp, int kibLimit) throws IOException {
        long limit = (long) (kibLimit < 0 ? DEFAULT_LIMIT_KB : kibLimit) * 1024L;
        long need = need(dictSize, lcPlusLp);
        if (need > limit) {
            throw new MemoryLimitException(need / 1024, limit / 1024);
        }
    }

    /** Thrown when a LZMA layer asks for more memory than its limit. */
    public static class MemoryLimitException extends IOException {
        private static final long serialVersionUID = 1L;

        public MemoryLimitException(long needKiB, long limitKiB) {
            super("LZMA data needs " + needKiB + " KiB of memory, more than the limit of "
                    + limitKiB + " KiB");
        }
    }
}
