package net.garnolia.client.crypto;

/** RC4 (ARCFOUR), as NTLM key exchange and sealing use it. */
public final class Rc4 {

    private final int[] s = new int[256];
    private int i, j;

    public Rc4(byte[] key) {
        for (int k = 0; k < 256; k++) s[k] = k;
        for (int k = 0, m = 0; k < 256; k++) {
            m = (m + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
            int t = s[k]; s[k] = s[m]; s[m] = t;
        }
    }

    /** Continues the key stream over data (a sealing handle keeps its state between messages). */
    public byte[] update(byte[] data) {
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    public static byte[] crypt(byte[] key, byte[] data) {
        return new Rc4(key).update(data);
    }
}
