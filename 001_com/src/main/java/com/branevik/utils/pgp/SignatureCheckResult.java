/*
 * Four outcome constants for a signature check, carrying no extra data.
 */
package com.branevik.utils.pgp;

public enum SignatureCheckResult {
	SignatureVerified,
	SignatureBroken,
	PublicKeyNotMatching,
	NoSignatureFound
}
