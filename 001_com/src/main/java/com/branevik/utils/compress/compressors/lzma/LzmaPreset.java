package com.branevik.utils.compress.compressors.lzma;

/**
 * The preset table. Only presets 0-9 are supported; each picks a dictionary
 * size, nice length and chain depth for lc=3 lp=0 pb=2.
 */
public final class LzmaPreset {
    public static final int DEFAULT = 6;

    private LzmaPreset() {
    }

    public static int dictSize(int preset) {
        return DICT[check(preset)];
    }

    private static final int[] DICT = {
        1 << 18, 1 << 20, 1 << 21, 1 << 22, 1 << 22,
        1 << 23, 1 << 23, 1 << 24, 1 << 25, 1 << 26
    };

    private static final int[] NICE = {32, 32, 48, 48, 64, 64, 64, 96, 128, 128};

    private static final int[] DEPTH = {4, 8, 12, 16, 24, 32, 48, 64, 96, 128};

    static LzmaEncoder encoder(int preset) {
        return encoder(preset, -1);
    }

    /**
     * @param knownSize the true input size, or negative when unknown; a smaller
     *        known size shrinks the dictionary
     */
    static LzmaEncoder encoder(int preset, long knownSize) {
        int p = check(preset);
        if (knownSize < 0 || knownSize >= DICT[p]) {
            return new LzmaEncoder(3, 0,
                    2, DICT[p], NICE[p], DEPTH[p]);
        }
        int dict = Math.max(4096,
                Integer.highestOneBit((int) Math.max(1, knownSize - 1)) << 1);
        return new LzmaEncoder(3, 0,
                2, Math.min(dict, DICT[p]),
                NICE[p], DEPTH[p], (int) knownSize + 4096);
    }

    private static int check(int preset) {
        if (preset < 0 || preset > 9) {
            throw new IllegalArgumentException("preset must be 0..9");
        }
        return preset;
    }
}
