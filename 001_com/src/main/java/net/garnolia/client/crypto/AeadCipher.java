package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

/** An SMB3 transform cipher (AES-CCM or AES-GCM) with a detached 16-byte tag. */
public interface AeadCipher {

    int nonceLength();

    String name();

    /** Encrypts in[off, off+len) and writes the tag into tagOut; returns the ciphertext (len bytes). */
    byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tagOut)
            throws GeneralSecurityException;

    /** Decrypts in[off, off+len) checking the tag; returns the plaintext. */
    byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tag)
            throws GeneralSecurityException;
}
