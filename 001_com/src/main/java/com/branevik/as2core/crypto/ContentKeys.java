package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content-encryption key generation and import, per {@link ContentCipher}.
 *
 * <p>RC2 and RC4 keys are never generated here (receive-only ciphers), but
 * imported RC2/RC4 keys are accepted within the variable-length bounds.
 * DES-family keys are generated with odd parity and without weak parts.</p>
 */
public final class ContentKeys {

    /** Bounds for keys without a fixed length (RC2/RC4). */
    static final int MIN_VARIABLE_KEY = 5;   /* 40 bit */
    static final int MAX_VARIABLE_KEY = 128; /* 1024 bit */

    /** Random draws before giving up on finding an acceptable DES-family key. */
    private static final int MAX_ATTEMPTS = 64;

    private ContentKeys() {
    }

    /**
     * Generates a fresh random content-encryption key. DES-family keys get
     * odd parity and are redrawn while any 8-byte part is weak or semi-weak,
     * or (for DESede) two parts are equal.
     *
     * @param cipher   the cipher the key is generated for; must not be RC2 or RC4
     * @param random   the randomness source; {@code null} uses a fresh
     *                 {@link SecureRandom}
     * @throws IllegalArgumentException if the cipher is null, RC2 or RC4
     * @throws As2Exception(UNEXPECTED_PROCESSING_ERROR) if the source keeps
     *         producing weak DES-family keys
     */
    public static SecretKey generate(ContentCipher cipher, SecureRandom random) throws As2Exception {
        if (cipher == null) {
            throw new IllegalArgumentException("cipher is null");
        }
        if (cipher == ContentCipher.RC2_CBC || cipher == ContentCipher.RC4) {
            // variable-key ciphers are receive-only: no key is ever generated for them
            throw new IllegalArgumentException(cipher
                    + " keys are never generated (receive-only cipher)");
        }
        SecureRandom rnd = random == null ? new SecureRandom() : random;
        byte[] k = new byte[cipher.keyBytes()];
        boolean des = cipher == ContentCipher.DES_CBC || cipher == ContentCipher.DES_EDE3_CBC;
        try {
            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                rnd.nextBytes(k);
                if (!des) {
                    return new SecretKeySpec(k, cipher.keyAlgorithm());
                }
                setOddParity(k);
                if (acceptableDesKey(k)) {
                    return new SecretKeySpec(k, cipher.keyAlgorithm());
                }
            }
        } finally {
            Arrays.fill(k, (byte) 0);
        }
        throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "random source produced "
                + MAX_ATTEMPTS + " weak " + cipher + " keys in a row");
    }

    /**
     * Wraps imported key bytes, validating the length against the cipher.
     *
     * @throws IllegalArgumentException if the cipher or key is null
     * @throws As2Exception(DECRYPTION_FAILED) on a wrong key length
     */
    public static SecretKey fromBytes(ContentCipher cipher, byte[] key) throws As2Exception {
        if (cipher == null || key == null) {
            throw new IllegalArgumentException("cipher and key are required");
        }
        int want = cipher.keyBytes();
        boolean ok = want > 0 ? key.length == want
                              : key.length >= MIN_VARIABLE_KEY && key.length <= MAX_VARIABLE_KEY;
        if (!ok) {
            String expected = want > 0 ? String.valueOf(want) : MIN_VARIABLE_KEY + ".." + MAX_VARIABLE_KEY;
            throw new As2Exception(Failure.DECRYPTION_FAILED,
                    cipher + " needs a key of " + expected + " bytes, got " + key.length);
        }
        return new SecretKeySpec(key, cipher.keyAlgorithm());
    }

    /** A fresh random IV/nonce of the cipher's length ({@code new byte[0]} for RC4). */
    public static byte[] newIv(ContentCipher cipher, SecureRandom random) {
        if (cipher == null) {
            throw new IllegalArgumentException("cipher is null");
        }
        byte[] iv = new byte[cipher.ivBytes()];
        if (iv.length > 0) {
            (random == null ? new SecureRandom() : random).nextBytes(iv);
        }
        return iv;
    }

    /** Forces odd parity on every key byte. */
    static void setOddParity(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            int v = key[i] & 0xFE;
            key[i] = (byte) (v | ((Integer.bitCount(v) & 1) ^ 1));
        }
    }

    /**
     * A DES/DESede key is usable iff no single DES part is weak/semi-weak and
     * (for the 3-key EDE layout) no two parts are equal -- a repeated part
     * degrades 3DES towards single DES.
     */
    static boolean acceptableDesKey(byte[] key) {
        try {
            for (int off = 0; off < key.length; off += 8) {
                if (DESKeySpec.isWeak(key, off)) {
                    return false;
                }
            }
        } catch (InvalidKeyException e) {
            return false;  // cannot validate -> not usable
        }
        if (key.length == 24) {
            boolean d12 = !Arrays.equals(key, 0, 8, key, 8, 16);
            boolean d13 = !Arrays.equals(key, 0, 8, key, 16, 24);
            boolean d23 = !Arrays.equals(key, 8, 16, key, 16, 24);
            return d12 && d13 && d23;
        }
        return true;
    }
}
