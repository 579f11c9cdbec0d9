package com.elralin.pgp;

/**
 * Signature Verification Result
 */
public enum SignatureCheckResult {
	/** Signature verified */
	SignatureVerified,
	/** Corrupted signature. Detects if the binary data is changed */
	SignatureBroken,
	/**
	 * PublicKeyNotMatching means corresponding public key does not match
	 * provided signature Key ID.
	 */
	PublicKeyNotMatching,
	/**
	 * NoSignatureFound means no signature was found in the checked data.
	 */
	NoSignatureFound
}
