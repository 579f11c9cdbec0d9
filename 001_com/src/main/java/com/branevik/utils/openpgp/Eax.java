/*
 * Encrypts and decrypts with EAX: the block cipher in counter mode, starting at the OMAC of the
 * nonce, supplies the keystream, and the tag XORs three tweaked OMACs taken over the nonce, the
 * associated data and the ciphertext. start computes the nonce and header MACs, resets the counter
 * and opens the ciphertext MAC. update then MACs and transforms each chunk, and finish adds the
 * last chunk and checks the tag. encrypt and decrypt run that sequence over whole buffers. All of
 * this state lives in the instance, so start must come before update, finish or tag, and one
 * object handles one message at a time.
 */
package com.branevik.utils.openpgp;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * EAX authenticated encryption: CTR mode starting at the counter block
 * OMAC_0(N), and tag T = OMAC_2(C) ^ OMAC_0(N) ^ OMAC_1(AD).
 * Works with any 128-bit {@link Ciphers.BlockCipher}.
 */
public final class Eax implements Aead.Mode {

    private final Ciphers.BlockCipher c;
    private final int tagLen;

    /**
     * k1 and k2 are the CMAC subkeys and are fixed per key by the constructor.
     */
    private final byte[] k1 = new byte[16];
    private final byte[] k2 = new byte[16];
    /**
     * nTag and hTag keep OMAC_0(N) and OMAC_1(AD) until the tag is assembled.
     */
    private final byte[] nTag = new byte[16];
    private final byte[] hTag = new byte[16];
    private final byte[] ctr = new byte[16];
    private final byte[] ks = new byte[16];
    /**
     * Counts the bytes of ks already used; the value 16 forces a fresh keystream block on the next
     * byte.
     */
    private int ksUsed = 16;
    /**
     * Ciphertext MAC with tweak 2, created anew by every start.
     */
    private Cmac cMac;

    public Eax(Ciphers.BlockCipher c) {
        this(c, 16);
    }

    public Eax(Ciphers.BlockCipher c, int tagLen) {
        if (c.blockSize() != 16)
            throw new IllegalArgumentException("EAX needs a 128-bit block cipher here");
        if (tagLen < 1 || tagLen > 16)
            throw new IllegalArgumentException("EAX tags are 1 to 16 bytes");
        this.c = c;
        this.tagLen = tagLen;
        // L is the encryption of the zero block, and k1 and k2 come from it through two Ocb.dbl
        // calls.
        byte[] l = new byte[16];
        c.encrypt(l, 0, l, 0);
        Ocb.dbl(l, k1);
        Ocb.dbl(k1, k2);
    }

    public int nonceSize() {
        return 16;
    }

    public int tagSize() {
        return tagLen;
    }

    /** Incremental CMAC with a pre-seeded 16-byte block (the OMAC tweak). */
    private final class Cmac {

        private final byte[] x = new byte[16];
        private final byte[] buf = new byte[16];
        private int n = 0;

        /**
         * Because the tweak block is loaded as a full pending block, an OMAC of no data still ends
         * with n == 16 and takes the k1 branch.
         */
        Cmac(int t) {
            buf[15] = (byte) t; // 15 zero bytes then t, exactly one block
            n = 16;
        }

        /**
         * Example: tweak plus 20 data bytes. The tweak block is folded in when the first byte
         * arrives, the first 16 data bytes are folded when the 17th arrives, and the last 4 stay
         * pending for doFinal.
         */
        void update(byte[] in, int off, int len) {
            for (int i = 0; i < len; i++) {
                // Only full blocks are folded in; the last block (maybe partial) stays pending.
                if (n == 16) {
                    for (int k = 0; k < 16; k++)
                        x[k] ^= buf[k];
                    c.encrypt(x, 0, x, 0);
                    n = 0;
                }
                buf[n++] = in[off + i];
            }
        }

        /**
         * doFinal overwrites buf and x, so each Cmac yields one result, and tag() is valid once
         * per start.
         */
        byte[] doFinal() {
            // A full final block uses k1; a padded partial block uses k2.
            byte[] sub = k1;
            if (n < 16) {
                buf[n] = (byte) 0x80;
                for (int k = n + 1; k < 16; k++)
                    buf[k] = 0;
                sub = k2;
            }
            for (int k = 0; k < 16; k++)
                x[k] ^= (byte) (buf[k] ^ sub[k]);
            c.encrypt(x, 0, x, 0);
            // The clone keeps the result from sharing the x array.
            return x.clone();
        }
    }

    private byte[] omac(int t, byte[] data) {
        Cmac m = new Cmac(t);
        m.update(data, 0, data.length);
        return m.doFinal();
    }

    public void start(byte[] nonce, byte[] ad) {
        System.arraycopy(omac(0, nonce), 0, nTag, 0, 16);
        // A null ad is MACed as an empty header.
        System.arraycopy(omac(1, ad == null ? new byte[0] : ad), 0, hTag, 0, 16);
        System.arraycopy(nTag, 0, ctr, 0, 16);
        ksUsed = 16;
        cMac = new Cmac(2);
    }

    private void crypt(byte[] in, int off, int n, byte[] out, int outOff) {
        for (int i = 0; i < n; i++) {
            if (ksUsed == 16) {
                c.encrypt(ctr, 0, ks, 0);
                // 128-bit big-endian increment.
                for (int k = 15; k >= 0; k--)
                    if (++ctr[k] != 0)
                        break;
                ksUsed = 0;
            }
            out[outOff + i] = (byte) (in[off + i] ^ ks[ksUsed++]);
        }
    }

    public int update(byte[] in, int off, int n, byte[] out, int outOff) {
        // The input goes into the ciphertext MAC before it is transformed, so this path expects
        // ciphertext, as decrypt supplies.
        cMac.update(in, off, n);
        crypt(in, off, n, out, outOff);
        return n;
    }

    private byte[] tag() {
        byte[] cTag = cMac.doFinal();
        byte[] t = new byte[tagLen];
        for (int k = 0; k < tagLen; k++)
            t[k] = (byte) (nTag[k] ^ hTag[k] ^ cTag[k]);
        return t;
    }

    public int finish(byte[] in, int off, int n, byte[] tag, int tagOff, byte[] out, int outOff)
            throws PgpException {
        update(in, off, n, out, outOff);
        if (!MessageDigest.isEqual(tag(), Arrays.copyOfRange(tag, tagOff, tagOff + tagLen)))
            throw new Aead.BadTag("EAX");
        return n;
    }

    public byte[] encrypt(byte[] nonce, byte[] ad, byte[] plain) {
        start(nonce, ad);
        byte[] out = new byte[plain.length + tagLen];
        crypt(plain, 0, plain.length, out, 0);
        // encrypt MACs the ciphertext it has just written into out, not the plaintext.
        cMac.update(out, 0, plain.length);
        System.arraycopy(tag(), 0, out, plain.length, tagLen);
        return out;
    }

    public byte[] decrypt(byte[] nonce, byte[] ad, byte[] sealed) throws PgpException {
        if (sealed.length < tagLen)
            throw new PgpException("EAX message shorter than its tag");
        start(nonce, ad);
        // A sealed buffer exactly tagLen long gives an empty plaintext whose tag is still checked.
        int n = sealed.length - tagLen;
        byte[] out = new byte[n];
        finish(sealed, 0, n, sealed, n, out, 0);
        return out;
    }
}
