/*
 * Computes MD5 digests as a MessageDigest engine. Input bytes collect in a 64-byte block, and each
 * full block goes through transform, which mixes sixteen little-endian words into the state words
 * a to d. engineDigest pads the tail, appends the length in bits, runs the last one or two blocks,
 * writes the state out little-endian and then resets, so the instance can be reused. The block
 * buffer and the scratch array w belong to the instance and are rewritten by every call.
 */
package com.branevik.utils.codec;

import java.security.MessageDigest;

/** MD5 (RFC 1321). */
public final class Md5 extends MessageDigest implements Cloneable {
	/**
	 * Per-step rotate amounts: four values per round, each repeated four times across the 64
	 * steps.
	 */
	private static final int[] S = { 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14, 20, 5, 9,
			14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 6, 10, 15,
			21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };
	private static final int[] K = new int[64];
	static {
		for (int x = 0; x < 64; x++) {
			// The value can reach 2^32 - 1, so it passes through long. A direct double-to-int cast
			// would clamp at Integer.MAX_VALUE, while the long-to-int cast keeps the low 32 bits.
			K[x] = (int) (long) Math.floor(Math.abs(Math.sin(x + 1)) * 4294967296.0);
		}
	}
	private int a, b, c, d;
	private final byte[] block = new byte[64];
	private int block_len;
	/**
	 * Counts every byte fed since the last reset. Its bit count, taken with << 3, wraps modulo
	 * 2^64.
	 */
	private long count; // total bytes

	public Md5() {
		super("MD5");
		engineReset();
	}

	@Override
	protected int engineGetDigestLength() {
		return 16;
	}

	@Override
	protected void engineReset() {
		a = 0x67452301;
		b = 0xefcdab89;
		c = 0x98badcfe;
		d = 0x10325476;
		block_len = 0;
		count = 0;
	}

	@Override
	protected void engineUpdate(final byte input) {
		block[block_len++] = input;
		count++;
		if (block_len == 64) {
			transform(block, 0);
			block_len = 0;
		}
	}

	@Override
	protected void engineUpdate(final byte[] input, int offset, int len) {
		count += len;
		if (block_len > 0) {
			// Example: with 60 bytes buffered and 70 arriving, 4 complete the block, one 64-byte
			// block is hashed straight from input, and 2 bytes are kept.
			final int n = Math.min(64 - block_len, len);
			System.arraycopy(input, offset, block, block_len, n);
			block_len += n;
			offset += n;
			len -= n;
			if (block_len < 64) {
				return;
			}
			transform(block, 0);
			block_len = 0;
		}
		while (len >= 64) {
			transform(input, offset);
			offset += 64;
			len -= 64;
		}
		if (len > 0) {
			System.arraycopy(input, offset, block, 0, len);
			block_len = len;
		}
	}

	@Override
	protected byte[] engineDigest() {
		final long bits = count << 3;
		// When the 0x80 marker lands past byte 56, the 8-byte length no longer fits, so an extra
		// block is hashed. 55 buffered bytes fit in one block; 56 need two.
		block[block_len++] = (byte) 0x80;
		if (block_len > 56) {
			while (block_len < 64) {
				block[block_len++] = 0;
			}
			transform(block, 0);
			block_len = 0;
		}
		while (block_len < 56) {
			block[block_len++] = 0;
		}
		for (int x = 0; x < 8; x++) {
			// The length in bits is stored low byte first.
			block[56 + x] = (byte) (bits >>> (8 * x));
		}
		transform(block, 0);
		final byte[] out = new byte[16];
		le(a, out, 0);
		le(b, out, 4);
		le(c, out, 8);
		le(d, out, 12);
		engineReset();
		return out;
	}

	private static void le(final int v, final byte[] out, final int off) {
		out[off] = (byte) v;
		out[off + 1] = (byte) (v >>> 8);
		out[off + 2] = (byte) (v >>> 16);
		out[off + 3] = (byte) (v >>> 24);
	}

	private final int[] w = new int[16];

	private void transform(final byte[] in, final int off) {
		for (int x = 0; x < 16; x++) {
			final int p = off + (x * 4);
			w[x] = (in[p] & 0xff) | ((in[p + 1] & 0xff) << 8) | ((in[p + 2] & 0xff) << 16)
					| ((in[p + 3] & 0xff) << 24);
		}
		int aa = a, bb = b, cc = c, dd = d;
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) {
				// Each round of 16 steps uses its own mixing function and its own order of message
				// words, chosen through g.
				f = (bb & cc) | (~bb & dd);
				g = i;
			} else if (i < 32) {
				f = (dd & bb) | (~dd & cc);
				g = (5 * i + 1) & 0x0f;
			} else if (i < 48) {
				f = bb ^ cc ^ dd;
				g = (3 * i + 5) & 0x0f;
			} else {
				f = cc ^ (bb | ~dd);
				g = (7 * i) & 0x0f;
			}
			final int t = dd;
			dd = cc;
			cc = bb;
			// Rotates the four working words. Only bb gets a newly computed value at each step.
			bb = bb + Integer.rotateLeft(aa + f + K[i] + w[g], S[i]);
			aa = t;
		}
		a += aa;
		b += bb;
		c += cc;
		d += dd;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance is filled field by field, so the copy has its own block buffer.
		final Md5 m = new Md5();
		m.a = a;
		m.b = b;
		m.c = c;
		m.d = d;
		System.arraycopy(block, 0, m.block, 0, block.length);
		m.block_len = block_len;
		m.count = count;
		return m;
	}

	/**
	 * Hashes one whole array in a single call.
	 */
	public static byte[] of(final byte[] data) {
		final Md5 m = new Md5();
		m.update(data);
		return m.digest();
	}
}
