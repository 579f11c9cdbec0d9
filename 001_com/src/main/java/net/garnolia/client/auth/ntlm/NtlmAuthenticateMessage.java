package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.garnolia.client.crypto.Crypto;

/** NTLM AUTHENTICATE_MESSAGE (type 3); keeps its raw bytes for the MIC. */
public final class NtlmAuthenticateMessage {

    private static final int MIC_OFFSET = 72;

    public int flags;
    public byte[] lmChallengeResponse, ntChallengeResponse, encryptedRandomSessionKey;
    public String domainName, userName, workstation;
    public byte[] mic;
    public byte[] raw;

    public static NtlmAuthenticateMessage decode(byte[] token) {
        if (NtlmFlags.messageType(token) != 3 || token.length < 64)
            throw new IllegalArgumentException("not an NTLM AUTHENTICATE message");
        NtlmAuthenticateMessage m = new NtlmAuthenticateMessage();
        m.raw = token.clone();
        m.lmChallengeResponse = NtlmFlags.field(token, 12);
        m.ntChallengeResponse = NtlmFlags.field(token, 20);
        m.domainName = text(NtlmFlags.field(token, 28));
        m.userName = text(NtlmFlags.field(token, 36));
        m.workstation = text(NtlmFlags.field(token, 44));
        m.encryptedRandomSessionKey = NtlmFlags.field(token, 52);
        m.flags = NtlmFlags.intLe(token, 60);
        // The payload starts after the MIC when the header has room for VERSION and MIC.
        int payloadStart = token.length;
        for (int f = 12; f <= 52; f += 8) {
            if (NtlmFlags.shortLe(token, f) > 0) payloadStart = Math.min(payloadStart, NtlmFlags.intLe(token, f + 4));
        }
        if (payloadStart >= MIC_OFFSET + 16 && token.length >= MIC_OFFSET + 16) {
            m.mic = Arrays.copyOfRange(token, MIC_OFFSET, MIC_OFFSET + 16);
        }
        return m;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_16LE);
    }

    public boolean hasMic() {
        if (mic == null) return false;
        for (byte x : mic) if (x != 0) return true;
        return false;
    }

    /** MIC = HMAC-MD5(ExportedSessionKey, NEGOTIATE || CHALLENGE || AUTHENTICATE with the MIC zeroed). */
    public boolean verifyMic(byte[] exportedKey, byte[] negRaw, byte[] chalRaw) {
        if (!hasMic() || exportedKey == null || negRaw == null || chalRaw == null) return false;
        byte[] zeroed = raw.clone();
        Arrays.fill(zeroed, MIC_OFFSET, MIC_OFFSET + 16, (byte) 0);
        byte[] expected = Crypto.hmacMd5(exportedKey, new byte[][] { negRaw, chalRaw, zeroed });
        return Crypto.constantTimeEquals(expected, 0, mic, 0, 16);
    }

    @Override
    public String toString() {
        return "AUTHENTICATE " + domainName + "\\" + userName + " from " + workstation + " " + NtlmFlags.describe(flags);
    }
}
