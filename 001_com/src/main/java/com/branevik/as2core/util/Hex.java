package com.branevik.as2core.util;

import java.util.HexFormat;

/** Lower-case hexadecimal, as used for pins, fingerprints and file names. */
public final class Hex {
    private static final HexFormat HEX = HexFormat.of();

    private Hex() {
    }

    public static String encode(byte[] b) {
        return HEX.formatHex(b);
    }

    /**
     * @throws IllegalArgumentException when the text is not an even number of hex digits
     */
    public static byte[] decode(String s) {
        return HEX.parseHex(s);
    }
}
