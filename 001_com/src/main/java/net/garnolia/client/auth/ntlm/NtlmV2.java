package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import net.garnolia.client.crypto.Crypto;

/** NTLMv2 response computations (MS-NLMP 3.3.2). */
public final class NtlmV2 {

    private NtlmV2() {}

    /** ResponseKeyNT = HMAC-MD5(NT hash, UPPER(user) || domain), both UTF-16LE. */
    public static byte[] responseKey(String domain, String user, byte[] ntHash) {
        byte[] who = ((user == null ? "" : user.toUpperCase(Locale.ROOT)) + (domain == null ? "" : domain))
                .getBytes(StandardCharsets.UTF_16LE);
        return Crypto.hmacMd5(ntHash, new byte[][] { who });
    }

    /** NTProofStr = HMAC-MD5(ResponseKeyNT, ServerChallenge || blob). */
    public static byte[] ntProofStr(byte[] responseKey, byte[] serverChallenge, byte[] blob) {
        return Crypto.hmacMd5(responseKey, new byte[][] { serverChallenge, blob });
    }
}
