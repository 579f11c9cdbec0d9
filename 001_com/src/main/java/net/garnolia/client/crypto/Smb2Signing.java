package net.garnolia.client.crypto;

import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import net.garnolia.client.smb2.Smb2Dialect;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SMB2 message signing: HMAC-SHA256 for 2.x, AES-128-CMAC for 3.x. The signature is the 16 bytes at
 * offset 48 of the header; the SMB2_FLAGS_SIGNED bit (0x8 at offset 16) is part of the signed bytes.
 */
public final class Smb2Signing {

    private static final int FLAGS_OFFSET = 16;
    private static final int SIGNATURE_OFFSET = 48;

    private Smb2Signing() {}

    /** Sets the SIGNED flag, zeroes the signature field and writes the signature of buf[off, off+len). */
    public static void sign(Smb2Dialect dialect, byte[] key, byte[] buf, int off, int len) {
        buf[off + FLAGS_OFFSET] |= 0x08;
        Arrays.fill(buf, off + SIGNATURE_OFFSET, off + SIGNATURE_OFFSET + 16, (byte) 0);
        byte[] sig = compute(dialect, key, buf, off, len);
        System.arraycopy(sig, 0, buf, off + SIGNATURE_OFFSET, 16);
    }

    /** Checks the signature of buf[off, off+len) and leaves the buffer as it was. */
    public static boolean verify(Smb2Dialect dialect, byte[] key, byte[] buf, int off, int len) {
        if (key == null || len < 64) return false;
        byte[] copy = Arrays.copyOfRange(buf, off, off + len);
        byte[] received = Arrays.copyOfRange(copy, SIGNATURE_OFFSET, SIGNATURE_OFFSET + 16);
        Arrays.fill(copy, SIGNATURE_OFFSET, SIGNATURE_OFFSET + 16, (byte) 0);
        byte[] expected = compute(dialect, key, copy, 0, len);
        return Crypto.constantTimeEquals(expected, 0, received, 0, 16);
    }

    private static byte[] compute(Smb2Dialect dialect, byte[] key, byte[] buf, int off, int len) {
        if (dialect != null && dialect.isSmb3()) {
            return aesCmac(key, buf, off, len);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(buf, off, len);
            return Arrays.copyOf(mac.doFinal(), 16);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }

    static byte[] aesCmac(byte[] key, byte[] buf, int off, int len) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update(buf, off, len);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return out;
    }
}
