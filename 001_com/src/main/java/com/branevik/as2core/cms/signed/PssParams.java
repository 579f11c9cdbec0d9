package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.SignatureAlg;

import java.security.spec.PSSParameterSpec;
import java.util.List;

/**
 * RSASSA-PSS-params, RFC 4055 §3.1:
 *
 * <pre>
 * RSASSA-PSS-params ::= SEQUENCE { -- each field OPTIONAL; default in the comment
 *   hashAlgorithm      [0] HashAlgorithm DEFAULT sha1,
 *   maskGenAlgorithm   [1] MaskGenAlgorithm DEFAULT ...mgf1SHA1...,
 *   saltLength         [2] INTEGER DEFAULT 20,
 *   trailerField       [3] INTEGER DEFAULT 1 }      -- MUST be 1
 * </pre>
 *
 * <p>The hash and the MGF1 hash may differ; both are parsed. One class serves both encoding and
 * parsing so the two directions agree.
 *
 * <p>The trailer is not configurable: only the value 1 is written or accepted.
 */
record PssParams(DigestAlg hash, DigestAlg mgf1Hash, int saltLength) {
	/** RFC 4055 §3.1 DEFAULT. */
	private static final int DEFAULT_SALT = 20;
	private static final int MAX_SALT = 2048;

	/**
	 * The DER this class would itself parse.
	 *
	 * <p>A SHA-1 hashAlgorithm and MGF1, and the default salt length, are omitted rather than
	 * written as their defaults; the trailer field is always omitted.
	 */
	static byte[] encode(DigestAlg hash, int saltLength) {
		byte[] hashId = Der.algorithmIdentifier(hash.oid(), Der.nullValue());
		boolean defaultHash = hash == DigestAlg.SHA1;
		return Der.sequence(
				defaultHash ? null : Der.explicit(0, hashId),
				defaultHash ? null
							: Der.explicit(1, Der.algorithmIdentifier(SignatureAlg.MGF1, hashId)),
				saltLength == DEFAULT_SALT ? null : Der.explicit(2, Der.integer(saltLength)));
	}

	static PssParams parse(AlgorithmId signatureAlgorithm, Limits limits) throws As2Exception {
		try {
			Asn1Node p = signatureAlgorithm.params(limits);
			// The parameters are required.
			if (p == null || p.isNull()) {
				throw fail("RSASSA-PSS signatureAlgorithm without parameters (RFC 4055 §3.1 requires them)");
			}
			p.expect(48);
			DigestAlg hash = DigestAlg.SHA1;
			DigestAlg mgfHash = DigestAlg.SHA1;
			int salt = DEFAULT_SALT;
			int lastTag = -1;
			for (Asn1Node f : p.children()) {
				int tag = f.tagNumber();
				if (f.tagClass() != 128 || !f.isConstructed() || tag > 3 || tag <= lastTag
						|| f.childCount() != 1) {
					throw fail("malformed RSASSA-PSS parameters");
				}
				lastTag = tag;
				Asn1Node v = f.child(0);
				switch (tag) {
				case 0 -> hash = hashOf(AlgorithmId.parse(v));
				case 1 -> {
					AlgorithmId mgf = AlgorithmId.parse(v);
					if (!SignatureAlg.MGF1.equals(mgf.oid())) {
						throw fail("RSASSA-PSS mask generation function " + mgf.oid() + " is not MGF1");
					}
					Asn1Node inner = mgf.params(limits);
					if (inner == null) {
						throw fail("MGF1 without its hash algorithm");
					}
					mgfHash = hashOf(AlgorithmId.parse(inner));
				}
				case 2 -> {
					salt = v.expect(2).intValue();
					if (salt < 0 || salt > MAX_SALT) {
							throw fail("RSASSA-PSS salt length " + salt + " out of range");
					}
				}
				default -> {
					// RFC 4055 §3.1 — the trailer field MUST be 1.
					if (v.expect(2).intValue() != 1) {
							throw fail("RSASSA-PSS trailer field other than 1 (RFC 4055 §3.1)");
					}
				}
				}
			}
			return new PssParams(hash, mgfHash, salt);
		} catch (Asn1Exception e) {
			throw new As2Exception(Failure.AUTHENTICATION_FAILED,
					"malformed RSASSA-PSS parameters: " + e.getMessage(), e);
		}
	}

	private static DigestAlg hashOf(AlgorithmId id) throws As2Exception {
		DigestAlg d = DigestAlg.fromOid(id.oid());
		if (d == null) {
			throw fail("RSASSA-PSS hash " + id.oid() + " is not supported");
		}
		if (!id.paramsAbsentOrNull()) {
			throw fail("RSASSA-PSS hash " + d + " with unexpected parameters");
		}
		return d;
	}

	private static As2Exception fail(String msg) {
		return new As2Exception(Failure.AUTHENTICATION_FAILED, msg);
	}

	PSSParameterSpec spec() {
		return Signatures.pssSpec(hash, mgf1Hash, saltLength);
	}

	/**
	 * Both hashes the parameters name.
	 */
	List<DigestAlg> hashes() {
		return List.of(hash, mgf1Hash);
	}
}
