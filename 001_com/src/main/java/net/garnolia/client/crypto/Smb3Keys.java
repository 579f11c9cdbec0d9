package net.garnolia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.garnolia.client.smb2.Smb2Dialect;

/**
 * The SMB 3.x session keys (SP800-108 counter-mode KDF over HMAC-SHA256), named from the client's
 * view: the client encrypts with {@link #encryptionKey} and decrypts with {@link #decryptionKey}.
 */
public final class Smb3Keys {

    public byte[] signingKey;
    public byte[] encryptionKey;
    public byte[] decryptionKey;
    public byte[] applicationKey;

    /** The key set of a session, or null for a 2.x dialect (which signs with the session key itself). */
    public static Smb3Keys derive(Smb2Dialect dialect, byte[] sessionKey16, byte[] fullGssKey, byte[] preauthHash,
            int cipherId) {
        if (dialect == null || !dialect.isSmb3()) return null;
        Smb3Keys k = new Smb3Keys();
        if (dialect == Smb2Dialect.SMB_3_1_1) {
            int cipherBits = Smb3Ciphers.keyLength(cipherId) * 8;
            byte[] ki = cipherBits == 256 && fullGssKey != null ? fullGssKey : sessionKey16;
            byte[] ctx = preauthHash != null ? preauthHash : new byte[64];
            k.signingKey = kdf(ki, "SMBSigningKey", ctx, 128);
            k.encryptionKey = kdf(ki, "SMBC2SCipherKey", ctx, cipherBits);
            k.decryptionKey = kdf(ki, "SMBS2CCipherKey", ctx, cipherBits);
            k.applicationKey = kdf(ki, "SMBAppKey", ctx, 128);
        } else {
            k.signingKey = kdf(sessionKey16, "SMB2AESCMAC", ascii("SmbSign"), 128);
            k.encryptionKey = kdf(sessionKey16, "SMB2AESCCM", ascii("ServerIn "), 128);
            k.decryptionKey = kdf(sessionKey16, "SMB2AESCCM", ascii("ServerOut"), 128);
            k.applicationKey = kdf(sessionKey16, "SMB2APP", ascii("SmbRpc"), 128);
        }
        return k;
    }

    /** A NUL-terminated ASCII string. */
    private static byte[] ascii(String s) {
        return (s + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    /** KDF in counter mode: HMAC-SHA256(Ki, [1] || Label || 0x00 || Context || [L]), first L bits. */
    static byte[] kdf(byte[] ki, String label, byte[] context, int bits) {
        byte[] l = ascii(label);
        byte[] out = Crypto.hmacSha256(ki, new byte[][] {
                { 0, 0, 0, 1 }, l, { 0 }, context,
                { (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits } });
        return Arrays.copyOf(out, bits / 8);
    }
}
