package com.branevik.utils.pki;

import com.branevik.utils.asn1.Der;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds and signs X.509 certificates (RFC 5280) as DER.
 *
 * <p>Flow: {@code new CertificateBuilder(...)} with the fixed identity fields, optionally
 * {@link #version1()} or {@link #addExtension(String, boolean, byte[])}, then
 * {@link #tbsCertificate(byte[])} yields the unsigned {@code TBSCertificate} DER, and
 * {@link #sign(PrivateKey, String)} or {@link #signDer(PrivateKey, String)} returns the signed
 * certificate.</p>
 */
public final class CertificateBuilder {
    private final byte[] issuer;
    private final BigInteger serial;
    private final Date notBefore;
    private final Date notAfter;
    private final byte[] subject;
    private final byte[] spki;
    private final List<byte[]> extensions = new ArrayList<byte[]>();
    private final List<String> extensionOids = new ArrayList<String>();
    private boolean version1 = false;

    /**
     * @param issuer the issuer's DER-encoded Name
     * @param serial the certificate serial number
     * @param subject the subject's DER-encoded Name
     * @param publicKey the key being certified
     */
    public CertificateBuilder(byte[] issuer, BigInteger serial, Date notBefore, Date notAfter,
                              byte[] subject, PublicKey publicKey) {
        this.issuer = issuer.clone();
        this.serial = serial;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.subject = subject.clone();
        this.spki = publicKey.getEncoded();
    }

    /** Build a version 1 certificate. Cannot be combined with extensions: an
       {@link IllegalStateException} is thrown here if extensions were already added, and by
       {@link #addExtension} if one is added afterwards.*/
    public CertificateBuilder version1() {
        if (!extensions.isEmpty()) throw new IllegalStateException("a version 1 certificate has no extensions");
        this.version1 = true;
        return this;
    }

    /** Adds an extension; each OID only once. A version 1 certificate rejects any extension. */
    public CertificateBuilder addExtension(String oid, boolean critical, byte[] value) {
        if (version1) throw new IllegalStateException("a version 1 certificate has no extensions");
        if (extensionOids.contains(oid)) throw new IllegalArgumentException("extension " + oid + " already added");
        extensionOids.add(oid);
        this.extensions.add(CertExtensions.extension(oid, critical, value));
        return this;
    }

    /**
     * Assembles the unsigned {@code TBSCertificate} DER for this certificate's fields:
     *
     * <pre>
     * TBSCertificate ::= SEQUENCE {
     *     version                   [0] EXPLICIT INTEGER v3(2),
     *     serialNumber                  INTEGER,
     *     signature                     AlgorithmIdentifier(signatureAlgorithm),
     *     issuer                        Name,
     *     validity                      Validity,
     *     subject                       Name,
     *     subjectPublicKeyInfo          SubjectPublicKeyInfo,
     *     extensions                [3] EXTENSIONS OPTIONAL
     * }
     * </pre>
     *
     * A version 1 certificate omits the version and extensions fields.
     *
     * @param signatureAlgorithm the DER {@code signatureAlgorithm} field (what
     *                           {@link SignatureAlgorithms#identifier(String, PrivateKey)} returns)
     * @return the DER encoding of the {@code TBSCertificate}
     */
    public byte[] tbsCertificate(byte[] signatureAlgorithm) {
        byte[] validity = Der.sequence(Der.time(notBefore), Der.time(notAfter));
        if (version1) return Der.sequence(Der.integer(serial), signatureAlgorithm, issuer, validity, subject, spki);
        byte[] exts = null;
        if (!extensions.isEmpty()) exts = Der.explicit(3, Der.sequence(extensions.toArray(new byte[extensions.size()][])));
        return Der.sequence(Der.explicit(0, Der.integer(2L)), Der.integer(serial),
                signatureAlgorithm, issuer, validity, subject, spki, exts);
    }

    /** Signs the certificate with the issuer's {@code PrivateKey} and returns it decoded.
     *  @param key the issuer's private key
     *  @param signatureAlgorithm the signature algorithm, see {@link SignatureAlgorithms}
     *  @return the signed certificate, parsed from its DER encoding */
    public X509Certificate sign(PrivateKey key, String signatureAlgorithm)
            throws GeneralSecurityException {
        return toCertificate(signDer(key, signatureAlgorithm));
    }

    /**
     * Signs the certificate with the issuer's {@code PrivateKey} and returns the
     * DER-encoded {@code Certificate ::= SEQUENCE { tbsCertificate,
     * signatureAlgorithm AlgorithmIdentifier, signature BIT STRING }}.
     *
     * @param key the issuer's private key
     * @param signatureAlgorithm the signature algorithm, see {@link SignatureAlgorithms}
     * @return the DER X.509 certificate
     */
    public byte[] signDer(PrivateKey key, String signatureAlgorithm) throws GeneralSecurityException {
        byte[] algorithm = SignatureAlgorithms.identifier(signatureAlgorithm, key);
        byte[] tbs = tbsCertificate(algorithm);
        Signature signer = SignatureAlgorithms.signature(signatureAlgorithm, key);
        signer.initSign(key);
        signer.update(tbs);
        return Der.sequence(tbs, algorithm, Der.bitString(signer.sign()));
    }

    static X509Certificate toCertificate(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
