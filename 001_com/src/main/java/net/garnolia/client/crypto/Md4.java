package net.garnolia.client.crypto;

import org.bouncycastle.crypto.digests.MD4Digest;

/** MD4, for NT password hashes. */
public final class Md4 {

    private Md4() {}

    public static byte[] hash(byte[] data) {
        MD4Digest d = new MD4Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[16];
        d.doFinal(out, 0);
        return out;
    }
}
