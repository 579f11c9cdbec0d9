package com.branevik.as2core.server;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.cms.signed.SignedDataBuilder;
import com.branevik.as2core.crypto.AlgorithmProbe;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.SignatureAlg;
import com.branevik.as2core.mdn.MdnBuilder;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The station's own identity: its AS2 name plus the private keys it needs
 * to decrypt inbound traffic and to sign its receipts.
 *
 * @param id             caller-chosen identity of this StationConfig; required
 * @param as2Id          AS2 station name; 1..128 printable US-ASCII chars
 * @param decryptionKeys decryption key candidates; null means none
 * @param mdnSignKey     signs MDNs; null = this station sends unsigned receipts
 * @param mdnSignCert    the signer certificate; given together with mdnSignKey
 * @param mdnSignOptions scheme + digest; null derives them from the key
 * @param reportingUa    reporting user agent for MDNs; must be printable US-ASCII
 * @param messageIdDomain Message-ID domain for outbound MDNs
 */
public record StationConfig(
        String id,
        String as2Id,
        List<DecryptionKey> decryptionKeys,
        PrivateKey mdnSignKey,
        X509Certificate mdnSignCert,
        SignOptions mdnSignOptions,
        String reportingUa,
        String messageIdDomain) {

    public StationConfig {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("station id is required");
        if (!As2Ids.isValid(as2Id)) {
            throw new IllegalArgumentException(
                    "station AS2 name is not valid (1..128 printable US-ASCII characters)");
        }
        if (decryptionKeys == null) {
            decryptionKeys = List.of();
        } else {
            for (DecryptionKey k : decryptionKeys) {
                if (k == null) throw new IllegalArgumentException("null decryption key");
            }
            decryptionKeys = List.copyOf(decryptionKeys);
        }
        if ((mdnSignKey == null) != (mdnSignCert == null)) {
            throw new IllegalArgumentException("mdnSignKey and mdnSignCert must be given together");
        }
        if (reportingUa != null && !reportingUa.isBlank() && !MdnBuilder.canCarry(reportingUa)) {
            throw new IllegalArgumentException("reportingUa must be printable US-ASCII");
        }
    }

    /**
     * Validates every decryption key and, when an MDN signing key is
     * configured, that the key can sign with each digest in
     * {@link #receiptSigningDigests()}.
     *
     * @throws As2Exception a decryption key is unusable, or the receipt
     *                      signing key cannot sign with one of the digests
     */
    public void validate() throws As2Exception {
        for (DecryptionKey k : decryptionKeys) k.validate();
        if (mdnSignKey == null) return;

        SignOptions base = mdnSignOptions != null ? mdnSignOptions : SignOptions.defaults(DigestAlg.SHA256);
        boolean first = true;
        for (DigestAlg d : receiptSigningDigests()) {
            try {
                SignedDataBuilder.validate(mdnSignKey, mdnSignCert, base.withDigest(d));
                first = false;
            } catch (IllegalArgumentException | As2Exception e) {
                if (first) {
                    // The primary digest failing is reported as a plain key error.
                    if (e instanceof As2Exception a) throw a;
                    throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                            "receipt signing key: " + e.getMessage(), e);
                }
                throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                        "receipt signing key: signing with " + d + " fails, so a partner whose MIC"
                                + " algorithm is " + d.micalg() + " would get unsigned receipts: "
                                + e.getMessage(), e);
            }
        }
    }

    /** Ordered digests to try when signing a receipt: the configured digest
     *  first, then SHA-256, then every other digest the policy allows and the
     *  scheme supports; SHA-256 alone when none qualifies. Empty when no
     *  signing key is configured. */
    List<DigestAlg> receiptSigningDigests() {
        if (mdnSignKey == null) return List.of();
        String alg = mdnSignKey.getAlgorithm();
        if ("Ed25519".equalsIgnoreCase(alg) || "EdDSA".equalsIgnoreCase(alg)) {
            // Ed25519 keys sign with SHA-512 only.
            return List.of(DigestAlg.SHA512);
        }
        SignatureAlg scheme;
        try {
            scheme = mdnSignOptions != null && mdnSignOptions.scheme() != null
                    ? mdnSignOptions.scheme() : SignatureAlg.defaultFor(mdnSignKey);
        } catch (IllegalArgumentException unmapped) {
            // Unknown key type: only the default digest is tried.
            return List.of(DigestAlg.SHA256);
        }
        Set<DigestAlg> ordered = new LinkedHashSet<>();
        if (mdnSignOptions != null) ordered.add(mdnSignOptions.digest());
        ordered.add(DigestAlg.SHA256);
        ordered.addAll(List.of(DigestAlg.values()));
        List<DigestAlg> out = new ArrayList<>();
        for (DigestAlg d : ordered) {
            // Only digests the legacy policy still sends and that are available for the scheme.
            if (!CryptoPolicy.LEGACY.sends(d.strength())
                    || !AlgorithmProbe.available(d) || !AlgorithmProbe.available(scheme, d)) {
                continue;
            }
            out.add(d);
        }
        if (out.isEmpty()) out.add(DigestAlg.SHA256);
        return List.copyOf(out);
    }

    /** True iff this station sends signed MDNs (mdnSignKey set). */
    public boolean canSignReceipts() {
        return mdnSignKey != null;
    }

    @Override
    public String toString() {
        return "StationConfig[id=" + id + ", as2Id=" + as2Id
                + ", decryptionKeys=" + decryptionKeys.size()
                + ", signsReceipts=" + canSignReceipts() + "]"; // never keys
    }
}
