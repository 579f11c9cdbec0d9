/*
 * Implements the IDEA block cipher over 8-byte blocks. The constructor expands the first 16 key
 * bytes into 52 encryption subkeys and derives the matching decryption subkeys from them. encrypt
 * and decrypt share one round function and differ only in which subkey table they pass. mul and
 * inv supply the arithmetic modulo 65537.
 */
package com.branevik.utils.openpgp;

/**
 * IDEA (64-bit block, 128-bit key, 8.5 rounds): arithmetic mod 65537 (with 0
 * standing for 2^16), key schedule by 25-bit rotation; decryption uses the
 * inverted subkeys.
 */
final class Idea implements Ciphers.BlockCipher {

    private final int[] ek = new int[52];
    private final int[] dk = new int[52];

    Idea(byte[] key) {
        for (int i = 0; i < 8; i++)
            ek[i] = ((key[2 * i] & 0xff) << 8) | (key[2 * i + 1] & 0xff);
        for (int i = 8; i < 52; i++) {
            int a = (i - i % 8) - 8;
            int j = i % 8;
            // Each group of eight words is the previous group rotated left 25 bits. Word j takes
            // the low 7 bits of word j+1 shifted up and the top 9 bits of word j+2, so for i = 8
            // the result is (ek[1] << 9 | ek[2] >>> 7) & 0xffff.
            ek[i] = ((ek[a + ((j + 1) % 8)] << 9) | (ek[a + ((j + 2) % 8)] >>> 7)) & 0xffff;
        }

        // Decryption subkeys: the encryption subkeys in reverse order, inverted.
        dk[0] = inv(ek[48]);
        // Additive subkeys are negated modulo 2^16, and multiplicative ones are inverted modulo
        // 65537.
        dk[1] = (-ek[49]) & 0xffff;
        dk[2] = (-ek[50]) & 0xffff;
        dk[3] = inv(ek[51]);
        for (int r = 1; r < 8; r++) {
            int e = 48 - 6 * r;
            int d = 6 * r - 2;
            // The next round's MA subkeys come first. The two additive subkeys are swapped (e+2
            // before e+1) to match the word swap at the end of each round, for example dk[4..9]
            // from ek[46], ek[47], ek[42], ek[44], ek[43], ek[45].
            dk[d] = ek[e + 4];
            dk[d + 1] = ek[e + 5];
            dk[d + 2] = inv(ek[e]);
            dk[d + 3] = (-ek[e + 2]) & 0xffff;
            dk[d + 4] = (-ek[e + 1]) & 0xffff;
            dk[d + 5] = inv(ek[e + 3]);
        }
        dk[46] = ek[4];
        dk[47] = ek[5];
        // The last group comes from ek[0..3] without the swap, because the output transform
        // already undoes the final swap.
        dk[48] = inv(ek[0]);
        dk[49] = (-ek[1]) & 0xffff;
        dk[50] = (-ek[2]) & 0xffff;
        dk[51] = inv(ek[3]);
    }

    /** Multiplication modulo 65537, where a 0 operand means 2^16. */
    private static int mul(int a, int b) {
        if (a == 0)
            a = 0x10000;
        if (b == 0)
            b = 0x10000;
        // The product modulo 65537 lies in 1..65536, and masking maps 65536 back to 0. For
        // example, mul(0, 0) is 65536 * 65536 ≡ (-1)(-1) = 1.
        long p = (long) a * b % 65537;
        return (int) (p & 0xffff);
    }

    /** Multiplicative inverse mod 65537; 0 (meaning 2^16) and 1 are their own inverses. */
    private static int inv(int x) {
        if (x <= 1)
            return x; // 0 and 1 are their own inverses
        // Raises x to 65535 = 65537 - 2 by square-and-multiply, which gives the inverse because
        // 65537 is prime.
        long r = 1, b = x, e = 65535;
        while (e > 0) {
            if ((e & 1) != 0)
                r = r * b % 65537;
            b = b * b % 65537;
            e >>= 1;
        }
        return (int) r & 0xffff;
    }

    public int blockSize() {
        return 8;
    }

    private static void crypt(int[] k, byte[] in, int inOff, byte[] out, int outOff) {
        int x1 = ((in[inOff] & 0xff) << 8) | (in[inOff + 1] & 0xff);
        int x2 = ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
        int x3 = ((in[inOff + 4] & 0xff) << 8) | (in[inOff + 5] & 0xff);
        int x4 = ((in[inOff + 6] & 0xff) << 8) | (in[inOff + 7] & 0xff);
        int p = 0;
        // Eight rounds use six subkeys each, which is 48, and the output transform below uses the
        // last four, for 52 in all.
        for (int r = 0; r < 8; r++) {
            x1 = mul(x1, k[p++]);
            x2 = (x2 + k[p++]) & 0xffff;
            x3 = (x3 + k[p++]) & 0xffff;
            x4 = mul(x4, k[p++]);
            int t0 = mul(x1 ^ x3, k[p++]);
            int t1 = mul((t0 + (x2 ^ x4)) & 0xffff, k[p++]);
            t0 = (t0 + t1) & 0xffff;
            x1 ^= t1;
            x4 ^= t0;
            int tmp = x2 ^ t0;
            x2 = x3 ^ t1;
            x3 = tmp;
        }
        int y1 = mul(x1, k[p++]);
        int y2 = (x3 + k[p++]) & 0xffff; // note the swap of the two middle words
        int y3 = (x2 + k[p++]) & 0xffff;
        int y4 = mul(x4, k[p]);
        out[outOff] = (byte) (y1 >>> 8);
        out[outOff + 1] = (byte) y1;
        out[outOff + 2] = (byte) (y2 >>> 8);
        out[outOff + 3] = (byte) y2;
        out[outOff + 4] = (byte) (y3 >>> 8);
        out[outOff + 5] = (byte) y3;
        out[outOff + 6] = (byte) (y4 >>> 8);
        out[outOff + 7] = (byte) y4;
    }

    public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        crypt(ek, in, inOff, out, outOff);
    }

    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        crypt(dk, in, inOff, out, outOff);
    }
}
