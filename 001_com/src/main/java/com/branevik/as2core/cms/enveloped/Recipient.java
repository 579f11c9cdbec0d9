package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.KeyTransportAlg;

import java.security.cert.X509Certificate;

/**
 * One recipient and how to wrap the content-encryption key for it.
 *
 * @param certificate    the recipient's certificate
 * @param keyTransport   how the CEK is wrapped
 * @param oaepHash       the OAEP hash
 * @param mgf1Hash       the MGF1 hash
 * @param bySubjectKeyId identify the recipient by SubjectKeyIdentifier instead of
 *                       issuerAndSerialNumber
 */
public record Recipient(X509Certificate certificate, KeyTransportAlg keyTransport, DigestAlg oaepHash,
		DigestAlg mgf1Hash, boolean bySubjectKeyId) {
	public Recipient {
		if (certificate == null || keyTransport == null) {
			throw new IllegalArgumentException("certificate and keyTransport are required");
		}
	}

	/** RSAES-PKCS1-v1_5 key transport. */
	public static Recipient pkcs1(X509Certificate certificate) {
		return new Recipient(certificate, KeyTransportAlg.RSA_PKCS1, null, null, false);
	}

	/** RSAES-OAEP, with {@code hash} for both OAEP and MGF1. */
	public static Recipient oaep(X509Certificate certificate, DigestAlg hash) {
		return new Recipient(certificate, KeyTransportAlg.RSA_OAEP, hash, hash, false);
	}

	public Recipient withSubjectKeyId(boolean bySubjectKeyId) {
		return new Recipient(certificate, keyTransport, oaepHash, mgf1Hash, bySubjectKeyId);
	}
}
