package com.branevik.utils.openpgp;

/**
 * Camellia (RFC 3713), a 128-bit block cipher with 128, 192 and 256-bit keys, for OpenPGP's
 * algorithms 11 to 13. Halves of 128-bit values are kept as pairs of longs.
 */
final class Camellia implements Ciphers.BlockCipher {

    private static final long[] SIGMA = {
            0xA09E667F3BCC908BL, 0xB67AE8584CAA73B2L, 0xC6EF372FE94F82BEL,
            0x54FF53A5F1D36F1CL, 0x10E527FADE682D1DL, 0xB05688C2B3E6C1FDL};

    private static final int[] SBOX1 = {
            112, 130, 44, 236, 179, 39, 192, 229, 228, 133, 87, 53, 234, 12, 174, 65,
            35, 239, 107, 147, 69, 25, 165, 33, 237, 14, 79, 78, 29, 101, 146, 189,
            134, 184, 175, 143, 124, 235, 31, 206, 62, 48, 220, 95, 94, 197, 11, 26,
            166, 225, 57, 202, 213, 71, 93, 61, 217, 1, 90, 214, 81, 86, 108, 77,
            139, 13, 154, 102, 251, 204, 176, 45, 116, 18, 43, 32, 240, 177, 132, 153,
            223, 76, 203, 194, 52, 126, 118, 5, 109, 183, 169, 49, 209, 23, 4, 215,
            20, 88, 58, 97, 222, 27, 17, 28, 50, 15, 156, 22, 83, 24, 242, 34,
            254, 68, 207, 178, 195, 181, 122, 145, 36, 8, 232, 168, 96, 252, 105, 80,
            170, 208, 160, 125, 161, 137, 98, 151, 84, 91, 30, 149, 224, 255, 100, 210,
            16, 196, 0, 72, 163, 247, 117, 219, 138, 3, 230, 218, 9, 63, 221, 148,
            135, 92, 131, 2, 205, 74, 144, 51, 115, 103, 246, 243, 157, 127, 191, 226,
            82, 155, 216, 38, 200, 55, 198, 59, 129, 150, 111, 75, 19, 190, 99, 46,
            233, 121, 167, 140, 159, 110, 188, 142, 41, 245, 249, 182, 47, 253, 180, 89,
            120, 152, 6, 106, 231, 70, 113, 186, 212, 37, 171, 66, 136, 162, 141, 250,
            114, 7, 185, 85, 248, 238, 172, 10, 54, 73, 42, 104, 60, 56, 241, 164,
            64, 40, 211, 123, 187, 201, 67, 193, 21, 227, 173, 244, 119, 199, 128, 158
    };

    private final long[] kw = new long[4], k, ke;

    Camellia(byte[] key) {
        if (key.length != 16 && key.length != 24 && key.length != 32)
            throw new IllegalArgumentException("Camellia needs a 128, 192 or 256-bit key, not "
                    + key.length * 8 + " bits");
        long klh = word(key, 0), kll = word(key, 8), krh = 0, krl = 0;
        if (key.length == 24) {
            krh = word(key, 16);
            krl = ~krh;
        } else if (key.length == 32) {
            krh = word(key, 16);
            krl = word(key, 24);
        }
        long d1 = klh ^ krh, d2 = kll ^ krl;
        d2 ^= f(d1, SIGMA[0]);
        d1 ^= f(d2, SIGMA[1]);
        d1 ^= klh;
        d2 ^= kll;
        d2 ^= f(d1, SIGMA[2]);
        d1 ^= f(d2, SIGMA[3]);
        long kah = d1, kal = d2;
        long[] kl = {klh, kll}, ka = {kah, kal};
        if (key.length == 16) {
            k = new long[18];
            ke = new long[4];
            put(kw, 0, kl, 0);
            put(k, 0, ka, 0);
            put(k, 2, kl, 15);
            put(k, 4, ka, 15);
            put(ke, 0, ka, 30);
            put(k, 6, kl, 45);
            k[8] = rot(ka, 45)[0];
            k[9] = rot(kl, 60)[1];
            put(k, 10, ka, 60);
            put(ke, 2, kl, 77);
            put(k, 12, kl, 94);
            put(k, 14, ka, 94);
            put(k, 16, kl, 111);
            put(kw, 2, ka, 111);
        } else {
            d1 = kah ^ krh;
            d2 = kal ^ krl;
            d2 ^= f(d1, SIGMA[4]);
            d1 ^= f(d2, SIGMA[5]);
            long[] kr = {krh, krl}, kb = {d1, d2};
            k = new long[24];
            ke = new long[6];
            put(kw, 0, kl, 0);
            put(k, 0, kb, 0);
            put(k, 2, kr, 15);
            put(k, 4, ka, 15);
            put(ke, 0, kr, 30);
            put(k, 6, kb, 30);
            put(k, 8, kl, 45);
            put(k, 10, ka, 45);
            put(ke, 2, kl, 60);
            put(k, 12, kr, 60);
            put(k, 14, kb, 60);
            put(k, 16, kl, 77);
            put(ke, 4, ka, 77);
            put(k, 18, kr, 94);
            put(k, 20, ka, 94);
            put(k, 22, kl, 111);
            put(kw, 2, kb, 111);
        }
    }

    public int blockSize() {
        return 16;
    }

    public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        long d1 = word(in, inOff) ^ kw[0], d2 = word(in, inOff + 8) ^ kw[1];
        for (int r = 0; r < k.length; r += 2) {
            if (r > 0 && r % 6 == 0) {
                d1 = fl(d1, ke[r / 3 - 2]);
                d2 = flInv(d2, ke[r / 3 - 1]);
            }
            d2 ^= f(d1, k[r]);
            d1 ^= f(d2, k[r + 1]);
        }
        put(out, outOff, d2 ^ kw[2]);
        put(out, outOff + 8, d1 ^ kw[3]);
    }

    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        long d1 = word(in, inOff) ^ kw[2], d2 = word(in, inOff + 8) ^ kw[3];
        int n = k.length;
        for (int r = 0; r < n; r += 2) {
            if (r > 0 && r % 6 == 0) {
                int e = ke.length - r / 3;
                d1 = fl(d1, ke[e + 1]);
                d2 = flInv(d2, ke[e]);
            }
            d2 ^= f(d1, k[n - 1 - r]);
            d1 ^= f(d2, k[n - 2 - r]);
        }
        put(out, outOff, d2 ^ kw[0]);
        put(out, outOff + 8, d1 ^ kw[1]);
    }

    private static int sbox(int box, int x) {
        switch (box) {
            case 2:
                return ((SBOX1[x] << 1) | (SBOX1[x] >>> 7)) & 0xff;
            case 3:
                return ((SBOX1[x] << 7) | (SBOX1[x] >>> 1)) & 0xff;
            case 4:
                return SBOX1[((x << 1) | (x >>> 7)) & 0xff];
            default:
                return SBOX1[x];
        }
    }

    private static long f(long in, long key) {
        long x = in ^ key;
        int t1 = sbox(1, (int) (x >>> 56) & 0xff), t2 = sbox(2, (int) (x >>> 48) & 0xff),
                t3 = sbox(3, (int) (x >>> 40) & 0xff), t4 = sbox(4, (int) (x >>> 32) & 0xff),
                t5 = sbox(2, (int) (x >>> 24) & 0xff), t6 = sbox(3, (int) (x >>> 16) & 0xff),
                t7 = sbox(4, (int) (x >>> 8) & 0xff), t8 = sbox(1, (int) x & 0xff);
        long y1 = t1 ^ t3 ^ t4 ^ t6 ^ t7 ^ t8, y2 = t1 ^ t2 ^ t4 ^ t5 ^ t7 ^ t8,
                y3 = t1 ^ t2 ^ t3 ^ t5 ^ t6 ^ t8, y4 = t2 ^ t3 ^ t4 ^ t5 ^ t6 ^ t7,
                y5 = t1 ^ t2 ^ t6 ^ t7 ^ t8, y6 = t2 ^ t3 ^ t5 ^ t7 ^ t8,
                y7 = t3 ^ t4 ^ t5 ^ t6 ^ t8, y8 = t1 ^ t4 ^ t5 ^ t6 ^ t7;
        return y1 << 56 | y2 << 48 | y3 << 40 | y4 << 32 | y5 << 24 | y6 << 16 | y7 << 8 | y8;
    }

    private static long fl(long in, long key) {
        int x1 = (int) (in >>> 32), x2 = (int) in, k1 = (int) (key >>> 32), k2 = (int) key;
        x2 ^= Integer.rotateLeft(x1 & k1, 1);
        x1 ^= x2 | k2;
        return ((long) x1 << 32) | (x2 & 0xffffffffL);
    }

    private static long flInv(long in, long key) {
        int y1 = (int) (in >>> 32), y2 = (int) in, k1 = (int) (key >>> 32), k2 = (int) key;
        y1 ^= y2 | k2;
        y2 ^= Integer.rotateLeft(y1 & k1, 1);
        return ((long) y1 << 32) | (y2 & 0xffffffffL);
    }

    /** a 128-bit value {high, low} rotated left by n bits. */
    private static long[] rot(long[] v, int n) {
        long h = v[0], l = v[1];
        if (n >= 64) {
            long t = h;
            h = l;
            l = t;
            n -= 64;
        }
        if (n == 0)
            return new long[]{h, l};
        return new long[]{h << n | l >>> (64 - n), l << n | h >>> (64 - n)};
    }

    private static void put(long[] to, int at, long[] v, int n) {
        long[] r = rot(v, n);
        to[at] = r[0];
        to[at + 1] = r[1];
    }

    private static long word(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++)
            v = v << 8 | (b[off + i] & 0xff);
        return v;
    }

    private static void put(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--, v >>>= 8)
            b[off + i] = (byte) v;
    }
}
