package net.garnolia.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The SMB 3.1.1 preauth-integrity hash chain: H = SHA-512(H || message), starting from 64 zero bytes. */
public final class PreauthIntegrity {

    private byte[] value = new byte[64];

    public synchronized void update(byte[] message, int off, int len) {
        MessageDigest md = sha512();
        md.update(value);
        md.update(message, off, len);
        value = md.digest();
    }

    public synchronized PreauthIntegrity copy() {
        PreauthIntegrity p = new PreauthIntegrity();
        p.value = value.clone();
        return p;
    }

    public synchronized byte[] value() {
        return value.clone();
    }

    private static MessageDigest sha512() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 is not available", e);
        }
    }
}
