package net.garnolia.client.auth.ntlm;

/** NTLMSSP negotiate flags and message framing. */
public final class NtlmFlags {

    public static final int NEGOTIATE_KEY_EXCH = 0x40000000;

    private static final String[] NAMES = { "UNICODE", "OEM", "REQUEST_TARGET", "r10", "SIGN", "SEAL", "DATAGRAM",
            "LM_KEY", "r9", "NTLM", "r8", "ANONYMOUS", "OEM_DOMAIN_SUPPLIED", "OEM_WORKSTATION_SUPPLIED", "r7",
            "ALWAYS_SIGN", "TARGET_TYPE_DOMAIN", "TARGET_TYPE_SERVER", "r6", "EXTENDED_SESSIONSECURITY",
            "IDENTIFY", "r5", "REQUEST_NON_NT_SESSION_KEY", "TARGET_INFO", "r4", "VERSION", "r3", "r2", "r1",
            "128", "KEY_EXCH", "56" };

    static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

    private NtlmFlags() {}

    /** The MessageType of an NTLMSSP token, or -1 if it is not one. */
    public static int messageType(byte[] token) {
        if (token == null || token.length < 12) return -1;
        for (int i = 0; i < 8; i++) if (token[i] != SIGNATURE[i]) return -1;
        return (token[8] & 0xFF) | (token[9] & 0xFF) << 8 | (token[10] & 0xFF) << 16 | (token[11] & 0xFF) << 24;
    }

    public static String describe(int flags) {
        StringBuilder sb = new StringBuilder(String.format("0x%08X", flags)).append(" [");
        boolean first = true;
        for (int i = 0; i < 32; i++) {
            if ((flags & (1 << i)) == 0) continue;
            if (!first) sb.append('|');
            sb.append(NAMES[i]);
            first = false;
        }
        return sb.append(']').toString();
    }

    /** The VERSION field: Windows 10.0 build 17763, NTLMSSP revision 15. */
    public static byte[] defaultVersion() {
        return new byte[] { 10, 0, (byte) 0x63, (byte) 0x45, 0, 0, 0, 15 };
    }

    static int intLe(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static int shortLe(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    /** The bytes a security-buffer field (len, maxlen, offset) at off points to. */
    static byte[] field(byte[] msg, int off) {
        int len = shortLe(msg, off);
        int at = intLe(msg, off + 4);
        if (len == 0) return new byte[0];
        if (at < 0 || (long) at + len > msg.length) throw new IllegalArgumentException("NTLM field past the message");
        return java.util.Arrays.copyOfRange(msg, at, at + len);
    }
}
