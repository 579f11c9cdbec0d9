package net.sydavik.crypto;

/**
 * The AEAD algorithms QUIC can protect packets with, and the per-algorithm constants that
 * the rest of the crypto layer needs.
 *
 * <p>The confidentiality and integrity limits follow RFC 9001 (6.6).</p>
 */
public enum AeadAlgorithm {

	AES_128_GCM("AES/GCM/NoPadding", "AES", 16, 16,
			8_388_608L, 1L << 52),
	AES_256_GCM("AES/GCM/NoPadding", "AES", 32, 32,
			8_388_608L, 1L << 52),
	CHACHA20_POLY1305("ChaCha20-Poly1305", "ChaCha20", 32, 32,
			Long.MAX_VALUE, 1L << 36);

	private final String cipherTransformation;
	private final String keyAlgorithm;
	private final int keyLength;
	private final int headerProtectionKeyLength;
	private final long confidentialityLimit;
	private final long integrityLimit;

	AeadAlgorithm(String cipherTransformation, String keyAlgorithm, int keyLength,
			int headerProtectionKeyLength, long confidentialityLimit, long integrityLimit) {
		this.cipherTransformation = cipherTransformation;
		this.keyAlgorithm = keyAlgorithm;
		this.keyLength = keyLength;
		this.headerProtectionKeyLength = headerProtectionKeyLength;
		this.confidentialityLimit = confidentialityLimit;
		this.integrityLimit = integrityLimit;
	}

	/**
	 * The transformation name {@link javax.crypto.Cipher} is requested with.
	 */
	public String cipherTransformation() { return cipherTransformation; }

	/**
	 * Key algorithm for the AEAD key.
	 */
	public String keyAlgorithm() { return keyAlgorithm; }

	/**
	 * Length of packet protection keys, in bytes ({@code Nk}).
	 */
	public int keyLength() { return keyLength; }

	/**
	 * Length of header protection keys, in bytes. For AEAD_AES_128_GCM this is 16 bytes;
	 * for AEAD_AES_256_GCM it is 32 bytes; and for AEAD_CHACHA20_POLY1305, 32 bytes.
	 */
	public int headerProtectionKeyLength() { return headerProtectionKeyLength; }

	/**
	 * The IV length in bytes ({@code Nn}).
	 */
	public int ivLength() { return 12; }

	/**
	 * The authentication tag length in bytes; 16 for every algorithm.
	 */
	public int tagLength() { return 16; }

	/**
	 * The AEAD confidentiality limit, in packets.
	 */
	public long confidentialityLimit() { return confidentialityLimit; }

	/**
	 * The AEAD integrity limit, in failed authentications.
	 */
	public long integrityLimit() { return integrityLimit; }

	/**
	 * Whether header protection uses ChaCha20 rather than AES.
	 */
	public boolean usesChaCha20HeaderProtection() {
		return this == CHACHA20_POLY1305;
	}
}
