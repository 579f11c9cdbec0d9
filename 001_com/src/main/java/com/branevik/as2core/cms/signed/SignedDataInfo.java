package com.branevik.as2core.cms.signed;

import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The structure of a {@code SignedData}, without any verification.
 *
 * @param digestAlgorithms    the digest algorithm identifiers of the SignedData
 * @param certificates        every certificate embedded in the SignedData
 * @param signers             one entry per SignerInfo
 * @param encapsulatedContent the signed content, or {@code null} when the signature is detached
 */
public record SignedDataInfo(
        int version,
        Oid encapsulatedContentType,
        List<AlgorithmId> digestAlgorithms,
        List<X509Certificate> certificates,
        List<SignerData> signers,
        byte[] encapsulatedContent) {

    public SignedDataInfo {
        digestAlgorithms = digestAlgorithms == null ? List.of() : List.copyOf(digestAlgorithms);
        certificates = certificates == null ? List.of() : List.copyOf(certificates);
        signers = signers == null ? List.of() : List.copyOf(signers);
        encapsulatedContent = encapsulatedContent == null ? null : encapsulatedContent.clone();
    }

    @Override
    public byte[] encapsulatedContent() {
        return encapsulatedContent == null ? null : encapsulatedContent.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignedDataInfo s && version == s.version
                && Objects.equals(encapsulatedContentType, s.encapsulatedContentType)
                && digestAlgorithms.equals(s.digestAlgorithms)
                && certificates.equals(s.certificates)
                && signers.equals(s.signers)
                && Arrays.equals(encapsulatedContent, s.encapsulatedContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, encapsulatedContentType, digestAlgorithms, certificates, signers);
    }

    @Override
    public String toString() {
        return "SignedDataInfo[version=" + version + ", eContentType=" + encapsulatedContentType
                + ", digestAlgorithms=" + digestAlgorithms + ", certificates=" + certificates.size()
                + ", signers=" + signers + ", eContent="
                + (encapsulatedContent == null ? "none" : encapsulatedContent.length + " bytes") + "]";
    }
}
