package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/** The SMB 3.x encryption ciphers by their negotiate-context ids. */
public final class Smb3Ciphers {

    public static final int AES_128_CCM = 1;
    public static final int AES_128_GCM = 2;
    public static final int AES_256_CCM = 3;
    public static final int AES_256_GCM = 4;

    private Smb3Ciphers() {}

    /** The cipher for an id, or null if unsupported. */
    public static AeadCipher forId(int id) {
        switch (id) {
            case AES_128_CCM: return new Ccm("AES-128-CCM");
            case AES_128_GCM: return new Gcm("AES-128-GCM");
            case AES_256_CCM: return new Ccm("AES-256-CCM");
            case AES_256_GCM: return new Gcm("AES-256-GCM");
            default: return null;
        }
    }

    public static String name(int id) {
        AeadCipher c = forId(id);
        return c != null ? c.name() : id == 0 ? "none" : "cipher " + id;
    }

    /** Server preference, most wanted first. */
    public static int[] preferred() {
        return new int[] { AES_128_GCM, AES_128_CCM, AES_256_GCM, AES_256_CCM };
    }

    /** The key length in bytes a cipher id needs. */
    public static int keyLength(int id) {
        return id == AES_256_CCM || id == AES_256_GCM ? 32 : 16;
    }

    private static final class Gcm implements AeadCipher {
        private final String name;

        Gcm(String name) { this.name = name; }

        public int nonceLength() { return 12; }

        public String name() { return name; }

        public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tagOut)
                throws GeneralSecurityException {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            c.updateAAD(aad);
            byte[] out = c.doFinal(in, off, len);
            System.arraycopy(out, len, tagOut, 0, 16);
            return Arrays.copyOf(out, len);
        }

        public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tag)
                throws GeneralSecurityException {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            c.updateAAD(aad);
            byte[] joined = Arrays.copyOfRange(in, off, off + len + 16);
            System.arraycopy(tag, 0, joined, len, 16);
            return c.doFinal(joined);
        }
    }

    private static final class Ccm implements AeadCipher {
        private final String name;

        Ccm(String name) { this.name = name; }

        public int nonceLength() { return 11; }

        public String name() { return name; }

        public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tagOut)
                throws GeneralSecurityException {
            byte[] out = run(true, key, nonce, aad, in, off, len);
            System.arraycopy(out, len, tagOut, 0, 16);
            return Arrays.copyOf(out, len);
        }

        public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tag)
                throws GeneralSecurityException {
            byte[] joined = Arrays.copyOfRange(in, off, off + len + 16);
            System.arraycopy(tag, 0, joined, len, 16);
            return run(false, key, nonce, aad, joined, 0, joined.length);
        }

        private static byte[] run(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len)
                throws GeneralSecurityException {
            CCMBlockCipher ccm = (CCMBlockCipher) CCMBlockCipher.newInstance(AESEngine.newInstance());
            ccm.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce, aad));
            try {
                return ccm.processPacket(in, off, len);
            } catch (InvalidCipherTextException e) {
                throw new AEADBadTagException(e.getMessage());
            }
        }
    }
}
