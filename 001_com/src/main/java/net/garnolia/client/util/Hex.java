package net.garnolia.client.util;

/** Hex dumps for trace logging. */
public final class Hex {

    private Hex() {}

    /** A 16-bytes-a-line dump of at most {@code max} bytes of {@code b[off, off+len)}. */
    public static String dump(byte[] b, int off, int len, int max) {
        int n = Math.min(len, max);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i += 16) {
            sb.append(String.format("%04x  ", i));
            for (int j = i; j < i + 16 && j < n; j++) sb.append(String.format("%02x ", b[off + j] & 0xFF));
            sb.append('\n');
        }
        if (n < len) sb.append("... (").append(len - n).append(" more bytes)\n");
        return sb.toString();
    }
}
