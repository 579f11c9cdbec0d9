/*
 * Encrypts and decrypts 16-byte blocks with a 16-round Twofish cipher. The constructor turns the
 * key into 40 words in k and four 256-entry tables in g; the static tables Q0 and Q1 are shared by
 * every instance. encrypt reads four little-endian words, whitens them with k[0..3] and runs
 * rounds whose mixing function gf is four lookups into g. It writes the result whitened with
 * k[4..7], and decrypt runs the same steps in reverse order.
 */
package com.branevik.utils.openpgp;

/**
 * Twofish block cipher, 16 rounds. The Q permutations are built from their nibble tables at
 * class load; the key-dependent g tables are built per key.
 */
final class Twofish implements Ciphers.BlockCipher {

    private static final int[][] T_Q0 = {
            {0x8, 0x1, 0x7, 0xD, 0x6, 0xF, 0x3, 0x2, 0x0, 0xB, 0x5, 0x9, 0xE, 0xC, 0xA, 0x4},
            {0xE, 0xC, 0xB, 0x8, 0x1, 0x2, 0x3, 0x5, 0xF, 0x4, 0xA, 0x6, 0x7, 0x0, 0x9, 0xD},
            {0xB, 0xA, 0x5, 0xE, 0x6, 0xD, 0x9, 0x0, 0xC, 0x8, 0xF, 0x3, 0x2, 0x4, 0x7, 0x1},
            {0xD, 0x7, 0xF, 0x4, 0x1, 0x2, 0x6, 0xE, 0x9, 0xB, 0x3, 0x0, 0x8, 0x5, 0xC, 0xA}
    };
    private static final int[][] T_Q1 = {
            {0x2, 0x8, 0xB, 0xD, 0xF, 0x7, 0x6, 0xE, 0x3, 0x1, 0x9, 0x4, 0x0, 0xA, 0xC, 0x5},
            {0x1, 0xE, 0x2, 0xB, 0x4, 0xC, 0x3, 0x7, 0x6, 0xD, 0xA, 0x5, 0xF, 0x9, 0x0, 0x8},
            {0x4, 0xC, 0x7, 0x5, 0x1, 0x6, 0x9, 0xA, 0x0, 0xE, 0xD, 0x8, 0x2, 0xB, 0x3, 0xF},
            {0xB, 0x9, 0x5, 0x1, 0xC, 0x3, 0xD, 0xE, 0x6, 0x4, 0x7, 0xF, 0x2, 0x0, 0x8, 0xA}
    };

    /**
     * Builds a byte permutation. The high nibble a0 and low nibble b0 are mixed by XOR, a one-bit
     * nibble rotate and 8*a (only a's low bit survives the 0xF mask, landing in bit 3), then
     * looked up in t[0..3]. The two output nibbles are joined with b4 on top.
     */
    private static int[] q(int[][] t) {
        int[] r = new int[256];
        for (int x = 0; x < 256; x++) {
            int a0 = x >>> 4, b0 = x & 0xF;
            int a1 = a0 ^ b0, b1 = (a0 ^ ror4(b0) ^ (8 * a0)) & 0xF;
            int a2 = t[0][a1], b2 = t[1][b1];
            int a3 = a2 ^ b2, b3 = (a2 ^ ror4(b2) ^ (8 * a2)) & 0xF;
            int a4 = t[2][a3], b4 = t[3][b3];
            r[x] = (b4 << 4) | a4;
        }
        return r;
    }

    /** Rotates a 4-bit value right by one. */
    private static int ror4(int x) { return (x >>> 1 | x << 3) & 0xF; }

    /**
     * Static initialisers run in textual order, so these two must stay below T_Q0 and T_Q1, or q
     * would read null tables.
     */
    private static final int[] Q0 = q(T_Q0);
    private static final int[] Q1 = q(T_Q1);
    private static final int[][] MDS = {
            {0x01, 0xEF, 0x5B, 0x5B}, {0x5B, 0xEF, 0xEF, 0x01},
            {0xEF, 0x5B, 0x01, 0xEF}, {0xEF, 0x01, 0xEF, 0x5B}
    };
    private static final int[][] RS = {
            {0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E},
            {0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5},
            {0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19},
            {0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03}
    };

    /**
     * Carry-less multiply in GF(2^8): a is shifted once per bit of b and reduced by poly, whose
     * bit 8 clears the overflow. For b=0 the result is 0.
     */
    private static int gmul(int a, int b, int poly) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) r ^= a;
            a <<= 1;
            if ((a & 0x100) != 0) a ^= poly;
            b >>>= 1;
        }
        return r;
    }

    /**
     * Multiplies byte y by column j of MDS and puts product i in bits 8i. XORing the four columns
     * gives the full matrix product.
     */
    private static int mdsCol(int j, int y) {
        int z = 0;
        for (int i = 0; i < 4; i++) z |= gmul(MDS[i][j], y, 0x169) << (8 * i);
        return z;
    }

    private static int kb(int[] l, int w, int b) { return (l[w] >>> (8 * b)) & 0xFF; }

    /**
     * l must hold two to four words. With n=2 or 3 the outer layers are skipped, and with one word
     * kb(l, 1, b) is out of bounds. Each layer applies Q0 or Q1, chosen per byte position b, then
     * XORs byte b of the next key word.
     */
    private static int hByte(int b, int y, int[] l) {
        int n = l.length;
        boolean[] q4 = {true, false, false, true};
        boolean[] q3 = {true, true, false, false};
        boolean[] q2 = {false, true, false, true};
        boolean[] q1 = {false, false, true, true};
        boolean[] q0 = {true, false, true, false};
        if (n == 4) y = (q4[b] ? Q1[y] : Q0[y]) ^ kb(l, 3, b);
        if (n >= 3) y = (q3[b] ? Q1[y] : Q0[y]) ^ kb(l, 2, b);
        y = (q2[b] ? Q1[y] : Q0[y]) ^ kb(l, 1, b);
        y = (q1[b] ? Q1[y] : Q0[y]) ^ kb(l, 0, b);
        return q0[b] ? Q1[y] : Q0[y];
    }

    private static int h(int x, int[] l) {
        int z = 0;
        for (int b = 0; b < 4; b++) z ^= mdsCol(b, hByte(b, (x >>> (8 * b)) & 0xFF, l));
        return z;
    }

    private final int[] k = new int[40];
    private final int[][] g = new int[4][256];

    /**
     * Only whole 8-byte groups count; n = key.length / 8. Even words go to me and odd words to mo,
     * while the RS products fill s from the end.
     */
    Twofish(byte[] key) {
        int n = key.length / 8;
        int[] me = new int[n], mo = new int[n], s = new int[n];
        for (int i = 0; i < n; i++) {
            me[i] = le(key, 8 * i);
            mo[i] = le(key, 8 * i + 4);
            // RS column reversal: S_{n-1-i} = RS · (v8i..v8i+7)
            int w = 0;
            for (int r = 0; r < 4; r++) {
                int v = 0;
                for (int c = 0; c < 8; c++) v ^= gmul(RS[r][c], key[8 * i + c] & 0xFF, 0x14D);
                w |= v << (8 * r);
            }
            s[n - 1 - i] = w;
        }
        // Multiplying by rho repeats one byte in all four positions; i=3 gives 0x06060606 and
        // 0x07070707. The 20 pairs fill all 40 words: 0..7 for whitening and 8..39 as two per
        // round.
        int rho = 0x01010101;
        for (int i = 0; i < 20; i++) {
            int a = h(2 * i * rho, me);
            int b = Integer.rotateLeft(h((2 * i + 1) * rho, mo), 8);
            // These additions wrap modulo 2^32 through int overflow.
            k[2 * i] = a + b;
            k[2 * i + 1] = Integer.rotateLeft(a + 2 * b, 9);
        }
        // Each g entry is hByte under s followed by one MDS column, so gf(x) equals h(x, s).
        for (int b = 0; b < 4; b++)
            for (int x = 0; x < 256; x++) g[b][x] = mdsCol(b, hByte(b, x, s));
    }

    private static int le(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    private static void put(int v, byte[] b, int p) {
        b[p] = (byte) v; b[p + 1] = (byte) (v >>> 8);
        b[p + 2] = (byte) (v >>> 16); b[p + 3] = (byte) (v >>> 24);
    }

    private int gf(int x) {
        return g[0][x & 0xFF] ^ g[1][(x >>> 8) & 0xFF] ^ g[2][(x >>> 16) & 0xFF] ^ g[3][x >>> 24];
    }

    @Override
    public int blockSize() { return 16; }

    @Override
    public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        int r0 = le(in, inOff) ^ k[0];
        int r1 = le(in, inOff + 4) ^ k[1];
        int r2 = le(in, inOff + 8) ^ k[2];
        int r3 = le(in, inOff + 12) ^ k[3];
        // f0 and f1 use k[2r+8] and k[2r+9], so the rounds consume k[8..39] in order.
        for (int r = 0; r < 16; r++) {
            int t0 = gf(r0);
            int t1 = gf(Integer.rotateLeft(r1, 8));
            int f0 = t0 + t1 + k[2 * r + 8];
            int f1 = t0 + 2 * t1 + k[2 * r + 9];
            r2 = Integer.rotateRight(r2 ^ f0, 1);
            r3 = Integer.rotateLeft(r3, 1) ^ f1;
            // The swap is skipped after the last round, so decrypt can start from the output
            // layout directly.
            if (r < 15) { int t = r0; r0 = r2; r2 = t; t = r1; r1 = r3; r3 = t; }
        }
        put(r0 ^ k[4], out, outOff); put(r1 ^ k[5], out, outOff + 4);
        put(r2 ^ k[6], out, outOff + 8); put(r3 ^ k[7], out, outOff + 12);
    }

    @Override
    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        int r0 = le(in, inOff) ^ k[4];
        int r1 = le(in, inOff + 4) ^ k[5];
        int r2 = le(in, inOff + 8) ^ k[6];
        int r3 = le(in, inOff + 12) ^ k[7];
        for (int r = 15; r >= 0; r--) {
            int t0 = gf(r0);
            int t1 = gf(Integer.rotateLeft(r1, 8));
            int f0 = t0 + t1 + k[2 * r + 8];
            int f1 = t0 + 2 * t1 + k[2 * r + 9];
            // Each update undoes its encrypt counterpart: rotate left then XOR reverses XOR then
            // rotate right, and vice versa for r3.
            r2 = Integer.rotateLeft(r2, 1) ^ f0;
            r3 = Integer.rotateRight(r3 ^ f1, 1);
            if (r > 0) { int t = r0; r0 = r2; r2 = t; t = r1; r1 = r3; r3 = t; }
        }
        put(r0 ^ k[0], out, outOff); put(r1 ^ k[1], out, outOff + 4);
        put(r2 ^ k[2], out, outOff + 8); put(r3 ^ k[3], out, outOff + 12);
    }
}
