package net.sydavik.crypto;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.Bytes;

/**
 * The keys protecting one packet number space in one direction: the packet protection AEAD
 * keys and the header protection key (RFC 9001 5.1).
 *
 * <p>The header protection key is derived once and carried over to every later key phase.</p>
 */
public final class PacketKeys {

	private final AeadAlgorithm aead;
	private final Hkdf hkdf;
	private final byte[] secret;
	private final byte[] key;
	private final byte[] iv;
	private final HeaderProtection headerProtection;

	// Packets sealed under these keys, checked against the confidentiality limit.
	private final AtomicLong sealed = new AtomicLong();

	// Failed authentications, checked against the integrity limit (RFC 9001 6.6).
	private final AtomicLong forgeries = new AtomicLong();

	/**
	 * Derive the full keyset for one direction and one packet-number space.
	 * @param secret the space's traffic secret.
	 */
	public static PacketKeys derive(Hkdf hkdf, AeadAlgorithm aead, byte[] secret) {
		byte[] key = hkdf.expandLabel(secret, "quic key", aead.keyLength());
		byte[] iv = hkdf.expandLabel(secret, "quic iv", aead.ivLength());
		byte[] hp = hkdf.expandLabel(secret, "quic hp", aead.headerProtectionKeyLength());
		return new PacketKeys(hkdf, aead, secret, key, iv, new HeaderProtection(aead, hp));
	}

	/**
	 * Takes ownership of the key and IV arrays; the secret is copied.
	 */
	private PacketKeys(Hkdf hkdf, AeadAlgorithm aead, byte[] secret, byte[] key, byte[] iv, HeaderProtection headerProtection) {
		this.hkdf = hkdf;
		this.aead = aead;
		this.secret = secret.clone();
		this.key = key;
		this.iv = iv;
		this.headerProtection = headerProtection;
	}

	/**
	 * The AEAD used for packet protection.
	 */
	public AeadAlgorithm aead() {
		return aead;
	}

	/**
	 * The header protection used alongside the packets; shared across key phases.
	 */
	public HeaderProtection headerProtection() {
		return headerProtection;
	}

	/**
	 * A copy of the packet protection key.
	 */
	public byte[] key() {
		return this.key.clone();
	}

	/**
	 * A copy of the fixed IV from which per-packet nonces are formed.
	 */
	public byte[] iv() {
		return this.iv.clone();
	}

	/**
	 * Derive the next key phase's keys (RFC 9001 6.1).
	 *
	 * <p>The header protection key is the exception: it survives.</p>
	 */
	public PacketKeys nextKeyPhase() {
		byte[] next = hkdf.expandLabel(secret, "quic ku", hkdf.hashLength());
		byte[] nextKey = hkdf.expandLabel(next, "quic key", aead.keyLength());
		byte[] nextIv = hkdf.expandLabel(next, "quic iv", aead.ivLength());
		return new PacketKeys(hkdf, aead, next, nextKey, nextIv, headerProtection);
	}

	/**
	 * The nonce for a given packet number: the base IV XORed with the packet number left-padded to the IV length (RFC 9001 5.3).
	 */
	public byte[] nonce(long packetNumber) {
		if (packetNumber < 0) {
			throw new IllegalArgumentException("negative packet number: " + packetNumber);
		}
		byte[] nonce = this.iv.clone();
		for (int i = 0; i < 8; i++) {
			nonce[nonce.length - 1 - i] ^= (byte) (packetNumber >>> (8 * i));
		}
		return nonce;
	}

	/**
	 * Encrypt a packet payload.
	 * @param aad the associated data (RFC 9001 5.3): the entire unprotected header.
	 * @return the protected payload, ciphertext with the authentication tag appended.
	 */
	public byte[] seal(long packetNumber, byte[] aad, byte[] plaintext, int off, int len) throws QuicException {
		long count = this.sealed.incrementAndGet();
		if (count > aead.confidentialityLimit()) {
			throw new QuicException(TransportError.AEAD_LIMIT_REACHED, "confidentiality limit of " + aead.confidentialityLimit() + " packets reached for " + aead);
		}
		try {
			Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, packetNumber);
			cipher.updateAAD(aad);
			return cipher.doFinal(plaintext, off, len);
		} catch (GeneralSecurityException e) {
			throw new QuicException(TransportError.INTERNAL_ERROR, "packet protection failed", e);
		}
	}

	/**
	 * Decrypt a packet payload.
	 * @param aad the associated data (RFC 9001 5.3): the entire unprotected header.
	 * @param ciphertext the protected payload, ciphertext with the authentication tag appended.
	 * @return the plaintext payload.
	 * @throws AeadBadTag if the packet is too short for the tag or does not authenticate (RFC 9001 5.5).
	 */
	public byte[] open(long packetNumber, byte[] aad, byte[] ciphertext, int off, int len) throws QuicException, AeadBadTag {
		if (len < aead.tagLength()) {
			throw new AeadBadTag("packet payload of " + len + " bytes is shorter than the " + aead.tagLength() + "-byte authentication tag");
		}
		try {
			Cipher cipher = newCipher(Cipher.DECRYPT_MODE, packetNumber);
			cipher.updateAAD(aad);
			return cipher.doFinal(ciphertext, off, len);
		} catch (AEADBadTagException e) {
			long failures = this.forgeries.incrementAndGet();
			if (failures > aead.integrityLimit()) {
				throw new QuicException(TransportError.AEAD_LIMIT_REACHED, "integrity limit of " + aead.integrityLimit() + " failed authentications reached for " + aead);
			}
			throw new AeadBadTag("packet failed authentication under " + aead);
		} catch (GeneralSecurityException e) {
			// Key or nonce problems, not tag problems.
			throw new QuicException(TransportError.INTERNAL_ERROR, "packet decryption failed", e);
		}
	}

	private Cipher newCipher(int mode, long packetNumber) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(aead.cipherTransformation());
		SecretKeySpec keySpec = new SecretKeySpec(key, aead.keyAlgorithm());
		byte[] nonce = nonce(packetNumber);
		if (aead.usesChaCha20HeaderProtection()) {
			// ChaCha20-Poly1305 takes the whole nonce as the cipher IV, a nonce of exactly
			// the IV length (RFC 8439 2.8).
			cipher.init(mode, keySpec, new IvParameterSpec(nonce));
		} else {
			cipher.init(mode, keySpec, new GCMParameterSpec(aead.tagLength() * 8, nonce));
		}
		return cipher;
	}

	/**
	 * Raised when a protected packet does not authenticate (RFC 9001 5.5).
	 */
	public static final class AeadBadTag extends Exception {
		private static final long serialVersionUID = 1L;

		public AeadBadTag(String message) {
			super(message);
		}
	}

	/**
	 * Erase the packet protection material.
	 */
	public void destroy() {
		Bytes.wipe(key);
		Bytes.wipe(this.iv);
		Bytes.wipe(secret);
	}

	/**
	 * Erase everything: the packet protection material and the header protection key.
	 */
	public void destroyIncludingHeaderKey() {
		destroy();
		headerProtection.destroy();
	}
}
