package com.branevik.as2core.cms.signed;

import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CertRef;
import com.branevik.as2core.crypto.DigestAlg;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

/**
 * One SignerInfo of a SignedData. The encoded signed attributes are kept verbatim because the
 * signature is verified over exactly those bytes re-tagged as SET.
 *
 * @param signerId           the certificate identification
 * @param version            CMSVersion
 * @param digestAlgorithm    the declared digest algorithm (may be an unsupported OID)
 * @param digest             the supported digest algorithm, null if digestAlgorithm is unknown
 * @param signatureAlgorithm the signature algorithm with its parameters
 * @param signedAttrs        the encoded signedAttrs, or null when absent
 * @param signature          the signature value
 * @param signingTime        the signingTime attribute, informational
 * @param messageDigest      the messageDigest attribute value, or null
 * @param contentTypeAttribute the OID of the contentType attribute, or null
 */
public record SignerData(CertRef signerId, int version,
                         AlgorithmId digestAlgorithm, DigestAlg digest,
                         AlgorithmId signatureAlgorithm,
                         byte[] signedAttrs, byte[] signature,
                         Instant signingTime, byte[] messageDigest,
                         Oid contentTypeAttribute) {

    public SignerData {
        signedAttrs = signedAttrs == null ? null : signedAttrs.clone();
        signature = signature == null ? null : signature.clone();
        messageDigest = messageDigest == null ? null : messageDigest.clone();
    }

    @Override
    public byte[] signedAttrs() {
        return signedAttrs == null ? null : signedAttrs.clone();
    }

    @Override
    public byte[] signature() {
        return signature == null ? null : signature.clone();
    }

    @Override
    public byte[] messageDigest() {
        return messageDigest == null ? null : messageDigest.clone();
    }

    /**
     * @return whether the SignerInfo carries signed attributes
     */
    public boolean hasSignedAttrs() {
        return signedAttrs != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignerData s
                && version == s.version
                && Objects.equals(signerId, s.signerId)
                && Objects.equals(digestAlgorithm, s.digestAlgorithm)
                && digest == s.digest
                && Objects.equals(signatureAlgorithm, s.signatureAlgorithm)
                && Arrays.equals(signedAttrs, s.signedAttrs)
                && Arrays.equals(signature, s.signature)
                && Objects.equals(signingTime, s.signingTime)
                && Arrays.equals(messageDigest, s.messageDigest)
                && Objects.equals(contentTypeAttribute, s.contentTypeAttribute);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signerId, version, digestAlgorithm, digest, signatureAlgorithm,
                signingTime, contentTypeAttribute) * 31 + Arrays.hashCode(signature);
    }

    @Override
    public String toString() {
        return "SignerData[sid=" + signerId
                + ", version=" + version
                + ", digest=" + (digest != null ? digest : digestAlgorithm)
                + ", signatureAlgorithm=" + signatureAlgorithm
                + ", signedAttrs=" + (signedAttrs == null ? "absent" : signedAttrs.length + " bytes")
                + ", signingTime=" + signingTime + "]";
    }
}
