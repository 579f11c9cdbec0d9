/*
 * Performs OCB authenticated encryption over a 16-byte block cipher. The constructor derives lStar
 * as the encryption of the zero block, then a chain of doublings from it, once per key. start
 * turns the nonce into the first offset, clears the checksum and block count, and hashes the
 * associated data into adHash. encrypt handles a whole message in one pass, while decrypt goes
 * through finish, which runs update over the whole blocks and then the tail. All of them share the
 * offset, checksum and counter fields, so start must come before each message.
 */
package com.branevik.utils.openpgp;

import java.security.MessageDigest;
import java.util.Arrays;

/** OCB mode over a 128-bit block cipher, behind the common {@link Aead.Mode} contract. */
public final class Ocb implements Aead.Mode {
	private final Ciphers.BlockCipher c;
	private final int tagLen;
	private final byte[] lStar = new byte[16], lDollar = new byte[16];
	/**
	 * lTable[i] is lStar doubled i+2 times; block number i takes the entry at its count of
	 * trailing zeros, so blocks 1, 2, 3, 4 use entries 0, 1, 0, 2.
	 */
	private final byte[][] lTable = new byte[64][16];
	private final byte[] offset = new byte[16], checksum = new byte[16], adHash = new byte[16], tmp = new byte[16];
	private long blocks;

	public Ocb(Ciphers.BlockCipher c) {
		this(c, 16);
	}

	public Ocb(Ciphers.BlockCipher c, int tagLen) {
		if (c.blockSize() != 16) throw new IllegalArgumentException("OCB needs a 128-bit block cipher");
		if (tagLen < 1 || tagLen > 16) throw new IllegalArgumentException("OCB tags are 1 to 16 bytes");
		this.c = c;
		this.tagLen = tagLen;
		c.encrypt(new byte[16], 0, lStar, 0);
		dbl(lStar, lDollar);
		dbl(lDollar, lTable[0]);
		for (int i = 1; i < lTable.length; i++) dbl(lTable[i - 1], lTable[i]);
	}

	public int nonceSize() {
		return 15;
	}

	public int tagSize() {
		return tagLen;
	}

	/**
	 * Doubles in GF(2^128): shifts the 16 bytes left one bit and XORs 0x87 into the last byte when
	 * the top bit falls out, so 0x80 followed by fifteen zeros becomes fifteen zeros followed by
	 * 0x87.
	 */
	static void dbl(byte[] in, byte[] out) {
		int carry = ((in[0] & 0x80) != 0 ? 0x87 : 0);
		for (int i = 0; i < 15; i++) out[i] = (byte) (in[i] << 1 | (in[i + 1] & 0xFF) >>> 7);
		out[15] = (byte) ((in[15] << 1) ^ carry);
	}

	private static void xor(byte[] dst, byte[] src) {
		for (int i = 0; i < 16; i++) dst[i] ^= src[i];
	}

	public void start(byte[] nonce, byte[] ad) {
		int n = nonce.length;
		if (n < 1 || n > 15) throw new IllegalArgumentException("OCB nonces are 1 to 15 bytes");
		byte[] nb = new byte[16];
		// The tag length in bits modulo 128, shifted left one: 16-byte tags give 0 and 8-byte tags
		// give 0x80; the single 1 bit set next marks where the nonce begins.
		nb[0] = (byte) (((tagLen * 8) % 128) << 1);
		nb[15 - n] |= 1;
		System.arraycopy(nonce, 0, nb, 16 - n, n);
		int bottom = nb[15] & 63;
		nb[15] &= ~63;
		byte[] ktop = new byte[16];
		c.encrypt(nb, 0, ktop, 0);
		byte[] stretch = new byte[24];
		System.arraycopy(ktop, 0, stretch, 0, 16);
		for (int i = 0; i < 8; i++) stretch[16 + i] = (byte) (ktop[i] ^ ktop[i + 1]);
		// The low six bits of the last byte were cleared before encryption and now pick the shift:
		// the offset is 128 bits of stretch from bit bottom onward, so bottom 13 gives bytes 1 and
		// bits 5, and indices stay below 24.
		int bytes = bottom >>> 3, bits = bottom & 7;
		for (int i = 0; i < 16; i++) offset[i] = (byte) (((stretch[i + bytes] & 0xFF) << bits) | ((stretch[i + bytes + 1] & 0xFF) >>> (8 - bits)));
		Arrays.fill(checksum, (byte) 0);
		blocks = 0;
		hash(ad == null ? new byte[0] : ad);
	}

	/**
	 * Uses its own offset starting at zero, not the message offset; a trailing partial block is
	 * padded with 0x80 and zeros and masked with lStar.
	 */
	private void hash(byte[] data) {
		byte[] sum = adHash;
		Arrays.fill(sum, (byte) 0);
		byte[] off = new byte[16];
		int full = data.length / 16;
		for (int i = 1; i <= full; i++) {
			xor(off, lTable[Long.numberOfTrailingZeros(i)]);
			for (int k = 0; k < 16; k++) tmp[k] = (byte) (data[(i - 1) * 16 + k] ^ off[k]);
			c.encrypt(tmp, 0, tmp, 0);
			xor(sum, tmp);
		}
		int rest = data.length - full * 16;
		if (rest > 0) {
			xor(off, lStar);
			Arrays.fill(tmp, (byte) 0);
			System.arraycopy(data, full * 16, tmp, 0, rest);
			tmp[rest] = (byte) 0x80;
			xor(tmp, off);
			c.encrypt(tmp, 0, tmp, 0);
			xor(sum, tmp);
		}
	}

	/**
	 * Decrypts whole blocks only, adding each plaintext block to the checksum; start must run
	 * first and any tail goes to finish.
	 */
	public int update(byte[] in, int off, int len, byte[] out, int outOff) {
		if (len % 16 != 0) throw new IllegalArgumentException("OCB updates take whole blocks");
		for (int p = 0; p < len; p += 16) {
			xor(offset, lTable[Long.numberOfTrailingZeros(++blocks)]);
			for (int k = 0; k < 16; k++) tmp[k] = (byte) (in[off + p + k] ^ offset[k]);
			c.decrypt(tmp, 0, tmp, 0);
			for (int k = 0; k < 16; k++) {
				byte b = (byte) (tmp[k] ^ offset[k]);
				checksum[k] ^= b;
				out[outOff + p + k] = b;
			}
		}
		return len;
	}

	public int finish(byte[] in, int off, int len, byte[] tag, int tagOff, byte[] out, int outOff) throws PgpException {
		int full = len & ~0xF;
		update(in, off, full, out, outOff);
		int rest = len - full;
		if (rest > 0) {
			// The tail is XORed with the encrypted offset instead of being block-decrypted; its
			// plaintext and a following 0x80 byte join the checksum.
			xor(offset, lStar);
			byte[] pad = new byte[16];
			c.encrypt(offset, 0, pad, 0);
			for (int k = 0; k < rest; k++) {
				byte b = (byte) (in[off + full + k] ^ pad[k]);
				out[outOff + full + k] = b;
				checksum[k] ^= b;
			}
			checksum[rest] ^= (byte) 0x80;
		}
		byte[] t = tag();
		if (!MessageDigest.isEqual(t, Arrays.copyOfRange(tag, tagOff, tagOff + tagLen))) throw new Aead.BadTag("OCB");
		return len;
	}

	/**
	 * Encrypts checksum ^ offset ^ lDollar, XORs adHash and cuts to tagLen, using the offset left
	 * after the last block or tail.
	 */
	private byte[] tag() {
		byte[] t = new byte[16];
		for (int k = 0; k < 16; k++) t[k] = (byte) (checksum[k] ^ offset[k] ^ lDollar[k]);
		c.encrypt(t, 0, t, 0);
		xor(t, adHash);
		return Arrays.copyOf(t, tagLen);
	}

	public byte[] encrypt(byte[] nonce, byte[] ad, byte[] plain) {
		start(nonce, ad);
		// Ciphertext of the same length as the plaintext, then the tag: 20 plaintext bytes and a
		// 16-byte tag give 36.
		byte[] out = new byte[plain.length + tagLen];
		int full = plain.length & ~0xF;
		for (int p = 0; p < full; p += 16) {
			xor(offset, lTable[Long.numberOfTrailingZeros(++blocks)]);
			for (int k = 0; k < 16; k++) {
				checksum[k] ^= plain[p + k];
				tmp[k] = (byte) (plain[p + k] ^ offset[k]);
			}
			c.encrypt(tmp, 0, tmp, 0);
			for (int k = 0; k < 16; k++) out[p + k] = (byte) (tmp[k] ^ offset[k]);
		}
		int rest = plain.length - full;
		if (rest > 0) {
			xor(offset, lStar);
			byte[] pad = new byte[16];
			c.encrypt(offset, 0, pad, 0);
			for (int k = 0; k < rest; k++) {
				out[full + k] = (byte) (plain[full + k] ^ pad[k]);
				checksum[k] ^= plain[full + k];
			}
			checksum[rest] ^= (byte) 0x80;
		}
		System.arraycopy(tag(), 0, out, plain.length, tagLen);
		return out;
	}

	public byte[] decrypt(byte[] nonce, byte[] ad, byte[] sealed) throws PgpException {
		if (sealed.length < tagLen) throw new PgpException("OCB message shorter than its tag");
		start(nonce, ad);
		// sealed is ciphertext followed by tag, so the tag is read from the same array at n.
		int n = sealed.length - tagLen;
		byte[] out = new byte[n];
		finish(sealed, 0, n, sealed, n, out, 0);
		return out;
	}
}
