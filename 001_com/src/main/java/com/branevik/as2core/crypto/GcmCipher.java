package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.util.Bytes;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A streaming AES/GCM (Galois/Counter Mode) cipher.
 *
 * <p>The keystream comes from an {@code AES/CTR/NoPadding} Cipher and the GHASH universal hash
 * is computed here. {@code update} reads and writes the caller's buffers; the tag is produced
 * or verified at the finish call.</p>
 *
 * <p>GCM's 32-bit counter wraps mod 2^32 and leaves the upper 96 bits of the counter block
 * untouched, while a JCA CTR cipher carries into the whole 128-bit block. So each buffer is
 * fed to CTR in segments that never cross the wrap, and at the wrap the CTR instance is
 * restarted at the wrapped counter.</p>
 *
 * <p>AAD is either bound at creation or, for a cipher created without AAD, at the finish
 * call. Not thread-safe.</p>
 */
public final class GcmCipher {
	public static final long MAX_PLAINTEXT = (1L << 36) - 32L;

	/**
	 * The {@link LimitExceededException} limit name of the GCM plaintext size check.
	 */
	public static final String LIMIT_NAME = "maxGcmPlaintextBytes";

	private static final int BLOCK = 16;

	/**
	 * GCM polynomial {@code x^128 + x^7 + x^2 + x + 1} in this package's bit-reflected word
	 * form — bit k lives at word bits 63-k (hi) / 127-k (lo).
	 */
	private static final long R = 0xe100000000000000L, ONE_HI = 0x8000000000000000L;

	private static final VarHandle BE_LONG =
			MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);

	// 4-bit remainder table for the nibble-wise reduction (hi half; lo half contributes 0).
	private static final long[] REM4 = remainderTable();

	private final boolean encrypt;
	private final int tagLength;
	private final long maxPlaintext;
	private final SecretKey key;
	private final long hHi, hLo;          // H = AES(key, 0^128), word form — kept for pow()
	private final long[] tableHi = new long[16], tableLo = new long[16]; // M[n] = n*H
	private final byte[] j0;              // the pre-counter block (kept for the wrap restart)
	private final byte[] tagMask;         // E(key, J0)
	private final long aadBytes;          // AAD bound at construction, bytes

	private final Cipher ctr;
	private long xHi, xLo;                // GHASH state, word form
	private final byte[] partial = new byte[BLOCK];
	private int partialLength;
	private long processed;               // payload bytes so far
	private long wrapAt;                  // payload offset of the next 32-bit wrap
	private boolean finished;

	private GcmCipher(boolean encrypt, SecretKey key, byte[] nonce, int tagLength, byte[] aad,
			long maxPlaintext) throws As2Exception {
		this.encrypt = encrypt;
		this.tagLength = tagLength;
		this.maxPlaintext = maxPlaintext;
		Failure keyFailure = encrypt ? Failure.UNEXPECTED_PROCESSING_ERROR : Failure.DECRYPTION_FAILED;
		if (!"AES".equalsIgnoreCase(key.getAlgorithm())) {
			throw new As2Exception(keyFailure,
					"AES-GCM needs an AES key, not " + key.getAlgorithm());
		}
		byte[] encoded = key.getEncoded();
		if (encoded != null) {
			int n = encoded.length;
			Arrays.fill(encoded, (byte) 0);
			if (n != 16 && n != 24 && n != 32) {
				throw new As2Exception(keyFailure, "AES key must be 16, 24 or 32 bytes, not " + n);
			}
		}
		this.key = key;
		final Cipher ecb;
		try {
			ecb = Cipher.getInstance("AES/ECB/NoPadding");
			ecb.init(Cipher.ENCRYPT_MODE, key);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
					"AES/ECB/NoPadding is not available", e);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(keyFailure, "AES key rejected: " + e.getClass().getSimpleName(), e);
		}

		byte[] h = ecbBlock(ecb, new byte[BLOCK], keyFailure);
		hHi = (long) BE_LONG.get(h, 0);
		hLo = (long) BE_LONG.get(h, 8);
		buildTable();

		// J0: nonce||0^31||1 for 96-bit nonces, else GHASH(nonce padded || 0^64 || [len(nonce)]64).
		if (nonce.length == 12) {
			j0 = new byte[BLOCK];
			System.arraycopy(nonce, 0, j0, 0, 12);
			j0[15] = 1;
		} else {
			absorbPadded(nonce);
			ghashWords(0, (long) nonce.length * 8L);
			j0 = new byte[BLOCK];
			BE_LONG.set(j0, 0, xHi);
			BE_LONG.set(j0, 8, xLo);
			xHi = 0;
			xLo = 0;
		}
		tagMask = ecbBlock(ecb, j0, keyFailure);

		// The data counter starts at inc32(J0).
		byte[] counter = j0.clone();
		long low32 = Integer.toUnsignedLong(readInt(counter, 12));
		low32 = (low32 + 1) & 0xffffffffL;
		writeInt(counter, 12, (int) low32);
		long wrapByte = (4294967296L - low32) * BLOCK;
		wrapAt = wrapByte < maxPlaintext ? wrapByte : Long.MAX_VALUE;

		try {
			ctr = Cipher.getInstance("AES/CTR/NoPadding");
			ctr.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
					"AES/CTR/NoPadding is not available", e);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(keyFailure, "AES key rejected: " + e.getClass().getSimpleName(), e);
		}

		// AAD up front is absorbed now. Null or empty leaves AAD to be bound at finish.
		if (aad != null && aad.length > 0) {
			absorbPadded(aad);
			aadBytes = aad.length;
		} else {
			aadBytes = 0;
		}
	}

	/**
	 * A cipher for encryption; the tag is produced at {@link #finishEncrypt()}. {@code aad} is
	 * bound into the tag; with {@code null} or empty AAD, AAD may instead be bound at the
	 * finish call.
	 *
	 * @param key       the AES key (128/192/256 bits)
	 * @param nonce     the nonce — 12 bytes, or any other non-zero length (hashed into J0);
	 *                  the caller owns uniqueness per key
	 * @param tagLength the tag length, 12..16 bytes
	 * @param aad       binary AAD to bind up front, or null/empty
	 */
	public static GcmCipher encryptor(SecretKey key, byte[] nonce, int tagLength, byte[] aad)
			throws As2Exception {
		return create(true, key, nonce, tagLength, aad, MAX_PLAINTEXT);
	}

	/**
	 * A cipher for decryption; the tag is verified at {@link #finishDecrypt(byte[])}. Same
	 * parameters as {@link #encryptor}.
	 */
	public static GcmCipher decryptor(SecretKey key, byte[] nonce, int tagLength, byte[] aad)
			throws As2Exception {
		return create(false, key, nonce, tagLength, aad, MAX_PLAINTEXT);
	}

	static GcmCipher create(boolean encrypt, SecretKey key, byte[] nonce, int tagLength, byte[] aad,
			long maxPlaintext) throws As2Exception {
		FipsProfile.ownGcm(encrypt);
		if (key == null) throw new IllegalArgumentException("key is null");
		if (nonce == null) throw new IllegalArgumentException("nonce is null");
		String problem = null;
		if (nonce.length == 0) problem = "GCM nonce is empty";
		else if (tagLength < 12 || tagLength > BLOCK)
			problem = "GCM tag length must be 12..16 bytes, not " + tagLength;
		if (problem != null) {
			if (encrypt) throw new IllegalArgumentException(problem);
			throw new As2Exception(Failure.MALFORMED, problem);
		}
		return new GcmCipher(encrypt, key, nonce, tagLength, aad, maxPlaintext);
	}

	/**
	 * Processes a chunk: {@code len} bytes from {@code in[inOff..]} to {@code out[outOff..]}
	 * (the same schema as {@link javax.crypto.Cipher#update}). Returns {@code len}.
	 *
	 * @throws LimitExceededException past the plaintext budget
	 */
	public int update(byte[] in, int inOff, int len, byte[] out, int outOff) throws As2Exception {
		Objects.checkFromIndexSize(inOff, len, in.length);
		Objects.checkFromIndexSize(outOff, len, out.length);
		ensureOpen();
		if (len == 0) return 0;
		if (len > maxPlaintext - processed)
			throw new LimitExceededException(LIMIT_NAME, maxPlaintext);
		// Keystream-xor must read the bytes it overwrites: a partially overlapping range in
		// the same array cannot go to CTR as-is — copy it out of the way. In place
		// (inOff == outOff) and disjoint ranges pass as-is; different arrays never overlap.
		if (in == out && inOff != outOff && inOff < outOff + len && outOff < inOff + len) {
			in = Arrays.copyOfRange(in, inOff, inOff + len);
			inOff = 0;
		}
		if (!encrypt) absorb(in, inOff, len); // GHASH covers the ciphertext, read before the xor
		int done = 0;
		while (done < len) {
			// A segment never crosses the counter's 32-bit wrap, so CTR never carries past
			// the low 32 bits itself and the restart below happens exactly at a segment end.
			int n = (int) Math.min(len - done, wrapAt - processed);
			int got;
			try {
				got = ctr.update(in, inOff + done, n, out, outOff + done);
			} catch (GeneralSecurityException | RuntimeException e) {
				throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR,
						"AES/CTR failed");
			}
			if (got != n) { // the segment logic depends on CTR returning every byte at once
				throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
						"AES/CTR provider " + ctr.getProvider().getName() + " returned " + got
								+ " of " + n + " bytes");
			}
			done += n;
			processed += n;
			if (processed == wrapAt) restartCounterAtWrap();
		}
		if (encrypt) absorb(out, outOff, len); // GHASH covers the ciphertext, read after the xor
		return len;
	}

	/**
	 * The tag for all updates, as {@code tagLength} bytes. Throws for a decryptor.
	 */
	public byte[] finishEncrypt() throws As2Exception {
		return finishEncrypt(null);
	}

	/**
	 * The tag for all updates, as {@code tagLength} bytes, with {@code lateAad} bound as the
	 * GCM AAD. Only for a cipher created without AAD; pass {@code null} when the AAD was bound
	 * at construction. Throws for a decryptor.
	 */
	public byte[] finishEncrypt(byte[] lateAad) throws As2Exception {
		if (!encrypt) throw new IllegalStateException("finishEncrypt on a decryptor");
		ensureOpen();
		checkLateAad(lateAad);
		finished = true;
		byte[] full = fullTag(lateAad);
		return Arrays.copyOf(full, tagLength);
	}

	/**
	 * Verifies the tag for all updates against {@code tag} in constant time. Throws
	 * {@link Failure#DECRYPTION_FAILED} for a wrong tag, and throws for an encryptor.
	 */
	public void finishDecrypt(byte[] tag) throws As2Exception {
		finishDecrypt(null, tag);
	}

	/**
	 * Verifies the tag (see {@link #finishDecrypt(byte[])}), with late AAD bound in first
	 * (see {@link #finishEncrypt(byte[])}).
	 */
	public void finishDecrypt(byte[] lateAad, byte[] tag) throws As2Exception {
		if (encrypt) throw new IllegalStateException("finishDecrypt on an encryptor");
		if (tag == null) throw new IllegalArgumentException("tag is null");
		ensureOpen();
		checkLateAad(lateAad);
		finished = true;
		byte[] full = fullTag(lateAad);
		byte[] expected = Arrays.copyOf(full, tagLength);
		if (tag.length != tagLength)
			throw new As2Exception(Failure.DECRYPTION_FAILED,
					"GCM tag is " + tag.length + " bytes, expected " + tagLength);
		if (!Bytes.constantTimeEquals(expected, tag))
			throw new As2Exception(Failure.DECRYPTION_FAILED, "GCM authentication tag mismatch");
	}

	/**
	 * The payload bytes processed so far.
	 */
	public long processed() {
		return processed;
	}

	/**
	 * The tag length this cipher produces/expects, in bytes.
	 */
	public int tagLength() {
		return tagLength;
	}

	// --- internals ---

	private void ensureOpen() {
		if (finished) throw new IllegalStateException("GCM operation already finished");
	}

	// Up-front AAD is already folded into the GHASH state; binding late AAD as well would
	// produce a wrong tag, so a cipher gets only one of the two.
	private void checkLateAad(byte[] lateAad) {
		if (lateAad != null && lateAad.length > 0 && aadBytes > 0)
			throw new IllegalStateException("late AAD needs a cipher created without AAD");
	}

	/**
	 * {@code GHASH(AAD, C, [len(A)]64 || [len(C)]64)} XORed with the tag mask, after padding
	 * the last partial payload block. GHASH is linear, so late AAD is added as its own hash
	 * (over a fresh zero state) times {@code H^(blocks+1)} — the factor it would carry had it
	 * been absorbed before the payload blocks and the lengths block.
	 */
	private byte[] fullTag(byte[] lateAad) {
		if (partialLength > 0) {
			Arrays.fill(partial, partialLength, BLOCK, (byte) 0); // GHASH pads with zeros
			ghashBlocks(partial, 0, BLOCK);
			partialLength = 0;
		}
		long blocks = (processed + BLOCK - 1) / BLOCK;
		boolean late = lateAad != null && lateAad.length > 0;
		long aBits = (late ? lateAad.length : aadBytes) * 8L;
		long[] s = mulH(xHi ^ aBits, xLo ^ processed * 8L); // the lengths block
		if (late) {
			// GHASH of the padded late AAD over a zero state, times H^(blocks+1).
			long gcHi = xHi, gcLo = xLo;
			xHi = 0;
			xLo = 0;
			absorbPadded(lateAad);
			long[] hPow = pow(hHi, hLo, blocks + 1);
			long[] t = gfMul(xHi, xLo, hPow[0], hPow[1]);
			xHi = gcHi;
			xLo = gcLo;
			s[0] ^= t[0];
			s[1] ^= t[1];
		}
		byte[] out = new byte[BLOCK];
		BE_LONG.set(out, 0, s[0]);
		BE_LONG.set(out, 8, s[1]);
		for (int i = 0; i < BLOCK; i++) out[i] ^= tagMask[i];
		return out;
	}

	/**
	 * At the counter's 32-bit wrap: the next keystream block is E(key, upper 96 bits of J0 ||
	 * 0^32), so CTR is re-initialized at that counter block. Happens at most once per cipher.
	 */
	private void restartCounterAtWrap() throws As2Exception {
		byte[] counter = j0.clone();
		writeInt(counter, 12, 0);
		try {
			ctr.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR,
					"AES/CTR restart failed");
		}
		wrapAt = Long.MAX_VALUE; // the plaintext budget ends before another wrap
	}

	private void absorb(byte[] b, int off, int len) {
		if (partialLength > 0) {
			int take = Math.min(BLOCK - partialLength, len);
			System.arraycopy(b, off, partial, partialLength, take);
			partialLength += take;
			off += take;
			len -= take;
			if (partialLength < BLOCK) return;
			ghashBlocks(partial, 0, BLOCK);
			partialLength = 0;
		}
		int full = len & ~(BLOCK - 1);
		ghashBlocks(b, off, full);
		int rest = len - full;
		if (rest > 0) {
			System.arraycopy(b, off + full, partial, 0, rest);
			partialLength = rest;
		}
	}

	private void absorbPadded(byte[] data) {
		int full = data.length & ~(BLOCK - 1);
		ghashBlocks(data, 0, full);
		if (full < data.length) {
			byte[] last = new byte[BLOCK];
			System.arraycopy(data, full, last, 0, data.length - full);
			ghashBlocks(last, 0, BLOCK);
		}
	}

	private void ghashWords(long hi, long lo) {
		long[] r = mulH(xHi ^ hi, xLo ^ lo);
		xHi = r[0];
		xLo = r[1];
	}

	/**
	 * Nibble-wise GHASH absorb of whole blocks: per block, 32 four-bit table steps. The state
	 * and the tables are held in locals for the loop, so the absorb allocates nothing.
	 */
	private void ghashBlocks(byte[] b, int off, int len) {
		long[] th = tableHi, tl = tableLo;
		long[] rem = REM4;
		long zh = xHi, zl = xLo;
		for (int end = off + len; off < end; off += BLOCK) {
			long ah = zh ^ (long) BE_LONG.get(b, off);
			long al = zl ^ (long) BE_LONG.get(b, off + 8);
			long rh = 0, rl = 0;
			// Low nibbles first (the reversed nibble order GCM's bit mapping needs), then high.
			for (int s = 0; s < 64; s += 4) {
				int n = (int) (al >>> s) & 0xf;
				int r = (int) rl & 0xf;
				rl = (rh << 60) | (rl >>> 4);
				rh = (rh >>> 4) ^ rem[r] ^ th[n];
				rl ^= tl[n];
			}
			for (int s = 0; s < 64; s += 4) {
				int n = (int) (ah >>> s) & 0xf;
				int r = (int) rl & 0xf;
				rl = (rh << 60) | (rl >>> 4);
				rh = (rh >>> 4) ^ rem[r] ^ th[n];
				rl ^= tl[n];
			}
			zh = rh;
			zl = rl;
		}
		xHi = zh;
		xLo = zl;
	}

	/**
	 * X times H via the nibble table — same path as {@link #ghashBlocks}, with the result
	 * returned instead of stored.
	 */
	private long[] mulH(long ah, long al) {
		long rh = 0, rl = 0;
		for (int i = 0; i < 32; i++) {
			long w = i < 16 ? al : ah;
			int n = (int) (w >>> ((i & 0xf) * 4)) & 0xf;
			int r = (int) rl & 0xf;
			rl = (rh << 60) | (rl >>> 4);
			rh = (rh >>> 4) ^ REM4[r] ^ tableHi[n];
			rl ^= tableLo[n];
		}
		return new long[] { rh, rl };
	}

	/**
	 * Entries 8, 4, 2, 1 are H, H*x, H*x^2, H*x^3 (reflected form); every other entry is the
	 * XOR of the entry of its highest bit and the entry of the remaining bits.
	 */
	private void buildTable() {
		long vh = hHi, vl = hLo;
		for (int bit = 8; bit > 0; bit >>= 1) { // a full nibble's worth: indices 8,4,2,1
			tableHi[bit] = vh;
			tableLo[bit] = vl;
			long carry = -(vl & 1L); // multiply by x = right-shift the reflected value, reduced
			vl = (vl >>> 1) | (vh << 63);
			vh = (vh >>> 1) ^ (R & carry);
		}
		for (int n = 1; n < 16; n++) {
			int top = Integer.highestOneBit(n);
			if (top == n) continue;
			tableHi[n] = tableHi[top] ^ tableHi[n ^ top];
			tableLo[n] = tableLo[top] ^ tableLo[n ^ top];
		}
	}

	private static long[] remainderTable() {
		long[] t = new long[16];
		for (int r = 0; r < 16; r++) {
			long hi = 0, lo = r;
			for (int i = 0; i < 4; i++) {
				long carry = -(lo & 1L);
				lo = (lo >>> 1) | (hi << 63);
				hi = (hi >>> 1) ^ (R & carry);
			}
			t[r] = hi;
		}
		return t;
	}

	/**
	 * The bit-reflected GF(2^128) product A * B (bit k of the element lives at word bits
	 * 63-k / 127-k).
	 */
	static long[] gfMul(long ah, long al, long bh, long bl) {
		long zh = 0, zl = 0;
		long vh = bh, vl = bl;
		for (int i = 0; i < 128; i++) {
			long bit = i < 64 ? (ah >>> (63 - i)) & 1 : (al >>> (127 - i)) & 1;
			long m = -bit;
			zh ^= vh & m;
			zl ^= vl & m;
			long carry = -(vl & 1L);
			vl = (vl >>> 1) | (vh << 63);
			vh = (vh >>> 1) ^ (R & carry);
		}
		return new long[] { zh, zl };
	}

	/**
	 * The e-th power of the element given reflected — identity ONE is bit 0 set, word
	 * (ONE_HI, 0) — by square-and-multiply over {@link #gfMul}.
	 */
	static long[] pow(long bh, long bl, long e) {
		long rh = ONE_HI, rl = 0, ph = bh, pl = bl;
		while (e > 0) {
			if ((e & 1) != 0) {
				long[] t = gfMul(rh, rl, ph, pl);
				rh = t[0];
				rl = t[1];
			}
			e >>>= 1;
			if (e > 0) {
				long[] t = gfMul(ph, pl, ph, pl);
				ph = t[0];
				pl = t[1];
			}
		}
		return new long[] { rh, rl };
	}

	/**
	 * One AES block, with a failure reported as the given {@link Failure}.
	 */
	private static byte[] ecbBlock(Cipher ecb, byte[] block, Failure failure) throws As2Exception {
		try {
			return ecb.doFinal(block);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(failure,
					"AES block encryption failed: " + e.getClass().getSimpleName(), e);
		}
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
