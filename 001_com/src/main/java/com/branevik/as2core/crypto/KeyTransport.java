package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA key transport of the content-encryption key: PKCS#1 v1.5 and RSA-OAEP.
 *
 * <p>{@link #unwrap} does not reveal whether the RSA decryption succeeded: when it fails or
 * yields a key of an unusable length, a random substitute key is returned instead of an
 * error, so the caller always goes on to the content decryption.</p>
 */
public final class KeyTransport {
	/** Substitute key length when the expected key length is unknown (AES-128). */
	private static final int DEFAULT_FALLBACK_LENGTH = 16;

	private KeyTransport() {
	}

	/**
	 * Wraps the CEK under {@code recipient} using the given key-transport algorithm.
	 */
	public static byte[] wrap(KeyTransportAlg alg, PublicKey recipient, byte[] cek,
			DigestAlg oaepHash, DigestAlg mgf1Hash, SecureRandom random) throws As2Exception {
		if (alg == null || recipient == null || cek == null)
			throw new IllegalArgumentException("algorithm, recipient key and CEK are required");
		if (cek.length == 0) throw new IllegalArgumentException("CEK is empty");
		SecureRandom rnd = random != null ? random : new SecureRandom();
		// In FIPS mode only OAEP may be sent; PKCS#1 v1.5 fails closed rather than being used.
		if (FipsProfile.on()) {
			if (alg != KeyTransportAlg.RSA_OAEP) {
				String why = FipsProfile.refusalText("as2.keytransport",
						"RSA PKCS#1 v1.5 key transport to send");
				throw new As2Exception(Failure.INSUFFICIENT_SECURITY,
						why != null ? why : "RSA PKCS#1 v1.5 key transport is not sent in FIPS mode");
			}
			try {
				Cipher c = Cipher.getInstance(alg.jcaTransformation());
				c.init(Cipher.WRAP_MODE, recipient, oaepSpec(oaepHash, mgf1Hash), rnd);
				return c.wrap(new SecretKeySpec(cek, "AES"));
			} catch (GeneralSecurityException | RuntimeException e) {
				throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
						"cannot wrap the content key with " + alg
								+ ": " + e.getClass().getSimpleName(), e);
			}
		}
		try {
			Cipher c = Cipher.getInstance(alg.jcaTransformation());
			if (alg == KeyTransportAlg.RSA_OAEP)
				c.init(Cipher.ENCRYPT_MODE, recipient, oaepSpec(oaepHash, mgf1Hash), rnd);
			else
				c.init(Cipher.ENCRYPT_MODE, recipient, rnd);
			return c.doFinal(cek);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
					"cannot wrap the content key with " + alg
							+ ": " + e.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Unwraps {@code encryptedKey} with {@code key}. Returns the CEK, or a random substitute
	 * whenever the RSA decryption fails or its result has an unusable length. Pass the
	 * content algorithm's key length as {@code expectedKeyLength}, or 0 when it is unknown:
	 * then any result of 5..128 bytes is accepted and the substitute is
	 * {@value #DEFAULT_FALLBACK_LENGTH} bytes. A private key that cannot be used at all is
	 * reported as {@link Failure#DECRYPTION_FAILED}.
	 */
	public static byte[] unwrap(KeyTransportAlg alg, PrivateKey key, byte[] encryptedKey,
			DigestAlg oaepHash, DigestAlg mgf1Hash, int expectedKeyLength, SecureRandom random)
			throws As2Exception {
		if (alg == null || key == null || encryptedKey == null)
			throw new IllegalArgumentException(
					"algorithm, private key and encrypted key are required");
		if (expectedKeyLength < 0 || expectedKeyLength > 128)
			throw new IllegalArgumentException("expectedKeyLength must be 0..128, got " + expectedKeyLength);
		SecureRandom rnd = random != null ? random : new SecureRandom();
		byte[] substitute = new byte[expectedKeyLength > 0 ? expectedKeyLength : DEFAULT_FALLBACK_LENGTH];
		rnd.nextBytes(substitute);
		// Failures while setting up the cipher with the private key are reported; failures of
		// the decryption itself lead to the substitute below.
		final Cipher c;
		try {
			c = Cipher.getInstance(alg.jcaTransformation());
			if (alg == KeyTransportAlg.RSA_OAEP)
				c.init(Cipher.DECRYPT_MODE, key, oaepSpec(oaepHash, mgf1Hash), rnd);
			else
				c.init(Cipher.DECRYPT_MODE, key, rnd);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(Failure.DECRYPTION_FAILED,
					"cannot use the private key for " + alg
							+ ": " + e.getClass().getSimpleName(), e);
		}
		byte[] plain;
		try {
			plain = c.doFinal(encryptedKey);
		} catch (GeneralSecurityException | RuntimeException e) {
			plain = null;
		}
		if (plain == null || !usableLength(plain.length, expectedKeyLength)) {
			// Failed decryption or unusable length: clear any result and return the substitute.
			if (plain != null) Arrays.fill(plain, (byte) 0);
			return substitute;
		}
		// A usable key: clear the unused substitute and return it.
		Arrays.fill(substitute, (byte) 0);
		return plain;
	}

	private static boolean usableLength(int length, int expectedKeyLength) {
		// With a known expected length only that length is usable; otherwise 5..128 bytes.
		if (expectedKeyLength > 0) return length == expectedKeyLength;
		return length >= 5 && length <= 128;
	}

	/**
	 * The OAEP parameter spec: the given hash and MGF1 hash, empty label, SHA-1 for either
	 * one when it is absent.
	 */
	static OAEPParameterSpec oaepSpec(DigestAlg oaepHash, DigestAlg mgf1Hash) {
		DigestAlg h = oaepHash != null ? oaepHash : DigestAlg.SHA1;
		DigestAlg m = mgf1Hash != null ? mgf1Hash : DigestAlg.SHA1;
		return new OAEPParameterSpec(h.jcaName(), "MGF1", new MGF1ParameterSpec(m.jcaName()),
				PSource.PSpecified.DEFAULT);
	}
}
