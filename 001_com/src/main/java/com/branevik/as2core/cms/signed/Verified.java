package com.branevik.as2core.cms.signed;

import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.SignatureAlg;

import java.security.cert.X509Certificate;

/**
 * A signer whose signature verified: its certificate, the parsed signer, and
 * the algorithms that signed.
 */
public record Verified(X509Certificate certificate, SignerData signer, SignatureAlg scheme,
                       DigestAlg digest, boolean canonicalizedAttributes) {
}
