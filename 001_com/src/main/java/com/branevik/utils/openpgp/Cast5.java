/*
 * Implements a 64-bit block cipher as a Feistel network. The constructor expands a 5 to 16 byte
 * key into 16 masking words and 16 rotation amounts, and encrypt and decrypt run one round
 * function over them in opposite orders. Tables 0 to 3 of Cast5Tables.S feed the round function f,
 * and tables 4 to 7 feed the key schedule.
 */
package com.branevik.utils.openpgp;

/**
 * Every field is set in the constructor and only read afterwards, so one instance can encrypt and
 * decrypt any number of blocks.
 */
final class Cast5 implements Ciphers.BlockCipher {

    private final int[] km = new int[16];      // masking keys
    private final int[] kr = new int[16];      // rotation keys (5 bits each)
    private final int[][] s = Cast5Tables.S;
    /**
     * encrypt and decrypt use only the first rounds entries of km and kr.
     */
    private final int rounds;

    Cast5(byte[] key) {
        if (key.length < 5 || key.length > 16)
            throw new IllegalArgumentException("CAST5 needs a 40 to 128-bit key, not "
                    + key.length * 8 + " bits");
        // A 10-byte (80-bit) key gives 12 rounds and an 11-byte key gives 16. Ciphers.create
        // passes only 16-byte keys, so through it this is always 16.
        rounds = key.length <= 10 ? 12 : 16;
        int[] k = new int[32];
        // Key bytes become ints from 0 to 255. Positions past key.length stay zero, so a short key
        // acts as if zero-padded to 16 bytes.
        int[] x = new int[16];
        for (int i = 0; i < key.length; i++)
            x[i] = key[i] & 0xff;
        int[] z = new int[16];
        int ki = 0;
        // The second call reads the x and z registers the first left behind, so the order matters.
        // The first call fills k[0..15], which become km, and the second fills k[16..31], which
        // become kr; ki comes back as 16, then 32.
        for (int half = 0; half < 2; half++)
            ki = schedule(x, z, k, ki);
        for (int i = 0; i < 16; i++) {
            km[i] = k[i];
            kr[i] = k[16 + i] & 31;
        }
    }

    private int s5(int i) { return s[4][i]; }
    private int s6(int i) { return s[5][i]; }
    private int s7(int i) { return s[6][i]; }
    private int s8(int i) { return s[7][i]; }

    private static void split(int v, int[] b, int at) {
        b[at] = v >>> 24;
        b[at + 1] = (v >>> 16) & 0xff;
        b[at + 2] = (v >>> 8) & 0xff;
        b[at + 3] = v & 0xff;
    }

    /**
     * Entries are ORed without masking, so this relies on each being 0 to 255, as split and the
     * constructor leave them.
     */
    private static int word(int[] b, int at) {
        return (b[at] << 24) | (b[at + 1] << 16) | (b[at + 2] << 8) | b[at + 3];
    }

    // Key schedule: each call writes 16 subkeys into k from ki on, stirring the x/z registers.
    private int schedule(int[] x, int[] z, int[] k, int ki) {
        split(word(x, 0) ^ s5(x[13]) ^ s6(x[15]) ^ s7(x[12]) ^ s8(x[14]) ^ s7(x[8]), z, 0);
        split(word(x, 8) ^ s5(z[0]) ^ s6(z[2]) ^ s7(z[1]) ^ s8(z[3]) ^ s8(x[10]), z, 4);
        split(word(x, 12) ^ s5(z[7]) ^ s6(z[6]) ^ s7(z[5]) ^ s8(z[4]) ^ s5(x[9]), z, 8);
        split(word(x, 4) ^ s5(z[10]) ^ s6(z[9]) ^ s7(z[11]) ^ s8(z[8]) ^ s6(x[11]), z, 12);
        k[ki++] = s5(z[8]) ^ s6(z[9]) ^ s7(z[7]) ^ s8(z[6]) ^ s5(z[2]);
        k[ki++] = s5(z[10]) ^ s6(z[11]) ^ s7(z[5]) ^ s8(z[4]) ^ s6(z[6]);
        k[ki++] = s5(z[12]) ^ s6(z[13]) ^ s7(z[3]) ^ s8(z[2]) ^ s7(z[9]);
        k[ki++] = s5(z[14]) ^ s6(z[15]) ^ s7(z[1]) ^ s8(z[0]) ^ s8(z[12]);
        split(word(z, 8) ^ s5(z[5]) ^ s6(z[7]) ^ s7(z[4]) ^ s8(z[6]) ^ s7(z[0]), x, 0);
        split(word(z, 0) ^ s5(x[0]) ^ s6(x[2]) ^ s7(x[1]) ^ s8(x[3]) ^ s8(z[2]), x, 4);
        split(word(z, 4) ^ s5(x[7]) ^ s6(x[6]) ^ s7(x[5]) ^ s8(x[4]) ^ s5(z[1]), x, 8);
        split(word(z, 12) ^ s5(x[10]) ^ s6(x[9]) ^ s7(x[11]) ^ s8(x[8]) ^ s6(z[3]), x, 12);
        k[ki++] = s5(x[3]) ^ s6(x[2]) ^ s7(x[12]) ^ s8(x[13]) ^ s5(x[8]);
        k[ki++] = s5(x[1]) ^ s6(x[0]) ^ s7(x[14]) ^ s8(x[15]) ^ s6(x[13]);
        k[ki++] = s5(x[7]) ^ s6(x[6]) ^ s7(x[8]) ^ s8(x[9]) ^ s7(x[3]);
        k[ki++] = s5(x[5]) ^ s6(x[4]) ^ s7(x[10]) ^ s8(x[11]) ^ s8(x[7]);

        split(word(x, 0) ^ s5(x[13]) ^ s6(x[15]) ^ s7(x[12]) ^ s8(x[14]) ^ s7(x[8]), z, 0);
        split(word(x, 8) ^ s5(z[0]) ^ s6(z[2]) ^ s7(z[1]) ^ s8(z[3]) ^ s8(x[10]), z, 4);
        split(word(x, 12) ^ s5(z[7]) ^ s6(z[6]) ^ s7(z[5]) ^ s8(z[4]) ^ s5(x[9]), z, 8);
        split(word(x, 4) ^ s5(z[10]) ^ s6(z[9]) ^ s7(z[11]) ^ s8(z[8]) ^ s6(x[11]), z, 12);
        k[ki++] = s5(z[3]) ^ s6(z[2]) ^ s7(z[12]) ^ s8(z[13]) ^ s5(z[9]);
        k[ki++] = s5(z[1]) ^ s6(z[0]) ^ s7(z[14]) ^ s8(z[15]) ^ s6(z[12]);
        k[ki++] = s5(z[7]) ^ s6(z[6]) ^ s7(z[8]) ^ s8(z[9]) ^ s7(z[2]);
        k[ki++] = s5(z[5]) ^ s6(z[4]) ^ s7(z[10]) ^ s8(z[11]) ^ s8(z[6]);
        split(word(z, 8) ^ s5(z[5]) ^ s6(z[7]) ^ s7(z[4]) ^ s8(z[6]) ^ s7(z[0]), x, 0);
        split(word(z, 0) ^ s5(x[0]) ^ s6(x[2]) ^ s7(x[1]) ^ s8(x[3]) ^ s8(z[2]), x, 4);
        split(word(z, 4) ^ s5(x[7]) ^ s6(x[6]) ^ s7(x[5]) ^ s8(x[4]) ^ s5(z[1]), x, 8);
        split(word(z, 12) ^ s5(x[10]) ^ s6(x[9]) ^ s7(x[11]) ^ s8(x[8]) ^ s6(z[3]), x, 12);
        k[ki++] = s5(x[8]) ^ s6(x[9]) ^ s7(x[7]) ^ s8(x[6]) ^ s5(x[3]);
        k[ki++] = s5(x[10]) ^ s6(x[11]) ^ s7(x[5]) ^ s8(x[4]) ^ s6(x[7]);
        k[ki++] = s5(x[12]) ^ s6(x[13]) ^ s7(x[3]) ^ s8(x[2]) ^ s7(x[8]);
        k[ki++] = s5(x[14]) ^ s6(x[15]) ^ s7(x[1]) ^ s8(x[0]) ^ s8(x[13]);
        return ki;
    }

    /**
     * data and subkey are combined by addition for type 1, XOR for type 2 and subtraction for type
     * 3, then rotated left by shift. The four bytes of that value then pass through tables 0 to 3,
     * joined by a type-specific mix of XOR, add and subtract. All arithmetic wraps modulo 2^32.
     */
    private int f(int type, int data, int subkey, int shift) {
        int i = type == 1 ? Integer.rotateLeft(subkey + data, shift)
                : type == 2 ? Integer.rotateLeft(subkey ^ data, shift)
                : Integer.rotateLeft(subkey - data, shift);
        // >>> 24 already gives 0 to 255, so the top byte needs no mask.
        int a = s[0][i >>> 24], b = s[1][(i >>> 16) & 0xff],
                c = s[2][(i >>> 8) & 0xff], d = s[3][i & 0xff];
        if (type == 1) return ((a ^ b) - c) + d;
        if (type == 2) return ((a - b) + c) ^ d;
        return ((a + b) ^ c) - d;
    }

    @Override
    public int blockSize() {
        return 8;
    }

    @Override
    public void encrypt(byte[] in, int off, byte[] out, int outOff) {
        // Both halves are read before any byte is written, so in and out may be the same array at
        // the same offset.
        int l = be(in, off), r = be(in, off + 4);
        for (int i = 0; i < rounds; i++) {
            int t = r;
            // Round types cycle by index: rounds 0, 3, 6 and 9 use type 1, and rounds 1, 4, 7 use
            // type 2.
            r = l ^ f(i % 3 + 1, r, km[i], kr[i]);
            l = t;
        }
        // Writing r before l undoes the swap done in the last round.
        put(r, out, outOff);
        put(l, out, outOff + 4);
    }

    @Override
    public void decrypt(byte[] in, int off, byte[] out, int outOff) {
        int l = be(in, off), r = be(in, off + 4);
        // The rounds run backwards, each keeping its own type i % 3 + 1 and its own keys, which
        // makes this the exact inverse of encrypt.
        for (int i = rounds - 1; i >= 0; i--) {
            int t = r;
            r = l ^ f(i % 3 + 1, r, km[i], kr[i]);
            l = t;
        }
        put(r, out, outOff);
        put(l, out, outOff + 4);
    }

    /**
     * The & 0xff stops negative bytes from sign-extending over the higher bits.
     */
    private static int be(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16)
                | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    private static void put(int v, byte[] b, int p) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }
}
