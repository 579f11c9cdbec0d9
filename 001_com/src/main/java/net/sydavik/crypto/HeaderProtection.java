package net.sydavik.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sydavik.util.Bytes;

/**
 * Header protection for one packet number space (RFC 9001 section 5.4).
 *
 * <p>Each packet number space uses its own header protection key to generate masks.</p>
 */
public final class HeaderProtection {

	/** Length of the sample drawn from the packet (5.4.2). */
	public static final int SAMPLE_LENGTH = 16;

	/** Length of the mask returned for the AES-based algorithms and for ChaCha20 alike (5.4.1). */
	public static final int MASK_LENGTH = 5;

	// First byte of the mask is ANDed with the bitmasks of 5.4.
	private static final int LONG_HEADER_MASK_BITS = 0x0f;  // Reserved (2) + Packet Number Length (2).
	private static final int SHORT_HEADER_MASK_BITS = 0x1f; // Reserved (2) + Key Phase (1) + Packet Number Length (2).

	private final AeadAlgorithm aead;
	private final byte[] hpKey;

	/**
	 * @param hpKey the header protection key; it is copied.
	 */
	public HeaderProtection(AeadAlgorithm aead, byte[] hpKey) {
		if (hpKey.length != aead.headerProtectionKeyLength()) {
			throw new IllegalArgumentException("header protection key for " + aead + " must be " + aead.headerProtectionKeyLength() + " bytes, got " + hpKey.length);
		}
		this.aead = aead;
		this.hpKey = hpKey.clone();
	}

	/**
	 * The five mask bytes derived from the sample.
	 */
	public byte[] mask(byte[] sample, int off) {
		if (off < 0 || off + SAMPLE_LENGTH > sample.length) {
			throw new IndexOutOfBoundsException("sample of " + SAMPLE_LENGTH + " bytes at offset " + off + " does not fit in " + sample.length);
		}
		try {
			return aead.usesChaCha20HeaderProtection() ? chaCha20Mask(sample, off) : aesMask(sample, off);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("header protection failed for " + aead, e);
		}
	}

	// The sample is a single encrypted AES block.
	private byte[] aesMask(byte[] sample, int off) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hpKey, "AES"));
		byte[] block = cipher.doFinal(sample, off, SAMPLE_LENGTH);
		return Bytes.slice(block, 0, MASK_LENGTH);
	}

	// ChaCha20 consumes the counter (first four bytes of the sample) and the remaining
	// twelve bytes as the nonce (RFC 9001 5.4.4).
	private byte[] chaCha20Mask(byte[] sample, int off) throws GeneralSecurityException {
		int counter = (sample[off] & 0xff) | ((sample[off + 1] & 0xff) << 8)
				| ((sample[off + 2] & 0xff) << 16) | ((sample[off + 3] & 0xff) << 24);
		byte[] nonce = Bytes.slice(sample, off + 4, 12);
		Cipher cipher = Cipher.getInstance("ChaCha20");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hpKey, "ChaCha20"),
				new ChaCha20ParameterSpec(nonce, counter));
// Encrypting a zero block realises ChaCha20 as a PRNG; the first five bytes of
// the keystream are the mask.
		return cipher.doFinal(new byte[MASK_LENGTH]);
	}

	/**
	 * Mask or unmask the header of a protected packet, in place.
	 * @param firstByteOffset position of the first header byte.
	 * @param pnOffset position of the packet number.
	 * @param pnLength the length of the packet number, 1..4.
	 * @param longHeader whether the packet has a long header, which masks four bits of the first byte rather than five.
	 * @param mask the mask computed by {@link #mask}.
	 */
	public static void apply(byte[] packet, int firstByteOffset, int pnOffset, int pnLength, boolean longHeader, byte[] mask) {
		if (pnLength < 1 || pnLength > 4) {
			throw new IllegalArgumentException("packet number length must be 1..4, got " + pnLength);
		}
		if (mask.length < MASK_LENGTH) {
			throw new IllegalArgumentException("mask must be " + MASK_LENGTH + " bytes");
		}
		if (pnOffset + pnLength > packet.length || firstByteOffset < 0) {
			throw new IndexOutOfBoundsException("packet number at " + pnOffset + " length " + pnLength + " does not fit in " + packet.length + " bytes");
		}
		int bits = longHeader ? LONG_HEADER_MASK_BITS : SHORT_HEADER_MASK_BITS;
		packet[firstByteOffset] ^= (byte) (mask[0] & bits);
		for (int i = 0; i < pnLength; i++) {
			packet[pnOffset + i] ^= mask[1 + i];
		}
	}

	/**
	 * The sample begins four bytes after the start of the packet number field (RFC 9001 5.4.2).
	 */
	public static int sampleOffset(int packetNumberOffset) {
		return packetNumberOffset + 4;
	}

	/**
	 * Erase the header protection material for this packet number space.
	 */
	public void destroy() {
		Bytes.wipe(hpKey);
	}

	private static IvParameterSpec unusedIvSpec() {
		return null;
	}
}
