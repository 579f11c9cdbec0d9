package com.branevik.utils.pki;

import com.branevik.utils.asn1.Der;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a PKCS#10 certification request (RFC 2986 section 4).
 *
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *   certificationRequestInfo CertificationRequestInfo,
 *   signatureAlgorithm       AlgorithmIdentifier,
 *   signature                BIT STRING
 * }
 * CertificationRequestInfo ::= SEQUENCE {
 *   version                  INTEGER { v1(0) } (v1,...),
 *   subject                  Name,
 *   subjectPKInfo            SubjectPublicKeyInfo { algorithm AlgorithmIdentifier,
 *                                                   subjectPublicKey BIT STRING },
 *   attributes               [0] IMPLICIT Attributes
 * }
 * Attributes ::= SET OF Attribute
 * Attribute  ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF AttributeValue }
 * </pre>
 */
public final class CsrBuilder {
    private final byte[] subject;
    private final byte[] spki;
    private final List<byte[]> attributes = new ArrayList<byte[]>();
    private final List<byte[]> extensions = new ArrayList<byte[]>();

    /**
     * @param subject the DER-encoded Name to certify the key as
     * @param publicKey the key the request is made for
     */
    public CsrBuilder(byte[] subject, PublicKey publicKey) {
        this.subject = subject.clone();
        this.spki = publicKey.getEncoded();
    }

    /**
     * Adds a requested attribute (encoded as {@code Attribute} with a single value).
     * @param oid the attribute OID
     * @param value the DER AttributeValue */
    public CsrBuilder addAttribute(String oid, byte[] value) {
        attributes.add(Der.sequence(Der.oid(oid), Der.setOf(value)));
        return this;
    }

    /** Adds a requested extension, see {@link CertExtensions#extension(String, boolean, byte[])}*/
    public CsrBuilder addExtension(String oid, boolean critical, byte[] value) {
        extensions.add(CertExtensions.extension(oid, critical, value));
        return this;
    }

    /** Returns the unsigned CertificationRequestInfo DER; requested extensions go into an
     * extensionRequest attribute.*/
    public byte[] requestInfo() {
        List<byte[]> all = new ArrayList<byte[]>(attributes);
        // 1.2.840.113549.1.9.14 is the PKCS#9 extensionRequest attribute
        if (!extensions.isEmpty()) all.add(Der.sequence(Der.oid("1.2.840.113549.1.9.14"),
                Der.setOf(Der.sequence(extensions.toArray(new byte[extensions.size()][])))));
        byte[] attrs = Der.implicit(0, Der.setOf(all.toArray(new byte[all.size()][])));
        return Der.sequence(Der.integer(0L), subject, spki, attrs);
    }

    /** Signs with the subject private key and returns the completed
     * {@code CertificationRequest} DER.*/
    public byte[] sign(PrivateKey key, String signatureAlgorithm)
            throws GeneralSecurityException {
        byte[] algorithm = SignatureAlgorithms.identifier(signatureAlgorithm, key);
        byte[] info = requestInfo();
        Signature signer = SignatureAlgorithms.signature(signatureAlgorithm, key);
        signer.initSign(key);
        signer.update(info);
        return Der.sequence(info, algorithm, Der.bitString(signer.sign()));
    }
}
