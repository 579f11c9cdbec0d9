package com.branevik.as2core.cms.signed;

import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.SignatureAlg;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

/**
 * Options for producing a signature — the algorithm emitted and the attributes carried.
 *
 * @param digest               the digest the signature is computed with
 * @param scheme               a specific signature algorithm, or {@code null} to derive it from
 *                             the signing key
 * @param rsaOidStyle          the RSA OID spelling
 * @param signingTime          whether to include the signing-time attribute
 * @param algorithmProtection  whether to include the CMSAlgorithmProtection attribute (RFC 6211)
 * @param smimeCapabilities    whether to include the SMIMECapabilities attribute
 * @param signingCertificateV2 whether to include the signing-certificate-v2 attribute (RFC 5035)
 * @param bySubjectKeyId       identify the signer by SubjectKeyIdentifier rather than by issuer and
 *                             serial
 * @param extraCertificates    further certificates to include; never {@code null} after
 *                             construction
 * @param signingTimeValue     the signing time, or {@code null} for the current time
 * @param pssSaltLength        RSASSA-PSS salt length, or {@code -1} for the digest's own length
 */
public record SignOptions(DigestAlg digest, SignatureAlg scheme, SignOptions.RsaOidStyle rsaOidStyle, boolean signingTime,
		boolean algorithmProtection, boolean smimeCapabilities, boolean signingCertificateV2,
		boolean bySubjectKeyId, List<X509Certificate> extraCertificates, Instant signingTimeValue,
		int pssSaltLength) {
	public enum RsaOidStyle {
		RSA_ENCRYPTION, SIGNATURE_OID
	}

	public SignOptions {
		if (digest == null) {
			throw new IllegalArgumentException("digest is null");
		}
		if (rsaOidStyle == null) {
			throw new IllegalArgumentException("rsaOidStyle is null");
		}
		if (pssSaltLength < -1) {
			throw new IllegalArgumentException("pssSaltLength must be -1 (digest length) or >= 0: " + pssSaltLength);
		}
		if (extraCertificates == null) {
			extraCertificates = List.of();
		} else {
			for (X509Certificate c : extraCertificates) {
				if (c == null) {
					throw new IllegalArgumentException("null certificate in extraCertificates");
				}
			}
			extraCertificates = List.copyOf(extraCertificates);
		}
	}

	/**
	 * Defaults: scheme derived from the key, {@code rsaEncryption}, signing time on, every other
	 * attribute off, no extra certificates, salt length from the digest.
	 */
	public static SignOptions defaults(DigestAlg digest) {
		return new SignOptions(digest, null, RsaOidStyle.RSA_ENCRYPTION, true, false, false, false, false, List.of(),
				null, -1);
	}

	/**
	 * The salt length the PSS signature is generated with — {@link #pssSaltLength} where set,
	 * otherwise the digest's own length.
	 */
	public int effectivePssSaltLength() {
		return pssSaltLength < 0 ? digest.length() : pssSaltLength;
	}

	public SignOptions withDigest(DigestAlg d) {
		return new SignOptions(d, scheme, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withScheme(SignatureAlg s) {
		return new SignOptions(digest, s, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withRsaOidStyle(RsaOidStyle s) {
		return new SignOptions(digest, scheme, s, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withSigningTime(boolean v) {
		return new SignOptions(digest, scheme, rsaOidStyle, v, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withAlgorithmProtection(boolean v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, v, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withSmimeCapabilities(boolean v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, algorithmProtection, v,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withSigningCertificateV2(boolean v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				v, bySubjectKeyId, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withBySubjectKeyId(boolean v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, v, extraCertificates, signingTimeValue, pssSaltLength);
	}

	public SignOptions withExtraCertificates(List<X509Certificate> v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, v, signingTimeValue, pssSaltLength);
	}

	public SignOptions withSigningTimeValue(Instant v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, v, pssSaltLength);
	}

	public SignOptions withPssSaltLength(int v) {
		return new SignOptions(digest, scheme, rsaOidStyle, signingTime, algorithmProtection, smimeCapabilities,
				signingCertificateV2, bySubjectKeyId, extraCertificates, signingTimeValue, v);
	}
}
