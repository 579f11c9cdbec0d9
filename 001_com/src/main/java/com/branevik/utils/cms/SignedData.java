package com.branevik.utils.cms;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.asn1.Der;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A PKCS#7/CMS <code>SignedData</code> value, for {@code multipart/signed}.
 *
 * <p>A {@code multipart/signed} body is <i>detached</i>: the signed bytes are the MIME
 * body part, which is not inside the {@code SignedData}. So the usual entry point is
 * {@link #verify(byte[], PublicKey)} with the body part supplied; {@link #getContent()}
 * is only set when the sender attached the content.</p>
 *
 * <p>Signature algorithms accepted: RSA (PKCS#1 {@code rsaEncryption} and the
 * {@code shaNNNNWithRSAEncryption} OIDs), RSA-PSS, ECDSA, and DSA.</p>
 */
public final class SignedData {

    private final List<Asn1> signers;
    private final List<X509Certificate> certificates;
    private final byte[] content;

    private SignedData(List<Asn1> signers, List<X509Certificate> certificates, byte[] content) {
        this.signers = signers;
        this.certificates = certificates;
        this.content = content;
    }

    /**
     * Builds a <i>detached</i> {@code SignedData}: the content is not carried inside the
     * blob, and the signature covers it through the signed attributes.
     *
     * <p>The signed attributes are content-type ({@code id-data}), signing-time,
     * message-digest and CMS algorithm protection, all signed as one {@code SET OF}.
     * Signing-time is taken as now.</p>
     *
     * <p>The chain starts with the signing certificate.</p>
     */
    public static byte[] signDetached(byte[] content, PrivateKey key,
            X509Certificate[] chain, String digestName) throws GeneralSecurityException {
        return signDetached(content, key, chain, digestName, new Date());
    }

    /**
     * As {@link #signDetached(byte[], PrivateKey, X509Certificate[], String)}, with the
     * signing-time chosen rather than taken as now.
     */
    public static byte[] signDetached(byte[] content, PrivateKey key,
            X509Certificate[] chain, String digestName, Date signingTime)
            throws GeneralSecurityException {
        String digest = digestName(digestName);
        String digestOid = digestOid(digest);
        boolean nullParams = digest.equals("SHA-1") || digest.equals("MD5");

        byte[] digestAlgorithm = nullParams
            ? Der.algorithm(digestOid, Der.nullValue()) : Der.algorithm(digestOid);

        String keyAlgorithm = key.getAlgorithm();
        String jdkAlgorithm;
        byte[] signatureAlgorithm;
        if (keyAlgorithm.equals("RSA")) {
            jdkAlgorithm = digest.replace("-", "") + "withRSA";
            // SHA-1 and MD5 use the bare rsaEncryption OID; the others the combined one.
            signatureAlgorithm = nullParams
                ? Der.algorithm("1.2.840.113549.1.1.1", Der.nullValue())
                : Der.algorithm(rsaSignatureOid(digest), Der.nullValue());
        } else if (keyAlgorithm.equals("EC")) {
            if (digest.equals("MD5")) {
                throw new GeneralSecurityException("ECDSA with MD5 does not exist");
            }
            jdkAlgorithm = digest.replace("-", "") + "withECDSA";
            signatureAlgorithm = Der.algorithm(ecdsaSignatureOid(digest));
        } else {
            throw new GeneralSecurityException(
                "S/MIME signing with a " + keyAlgorithm + " key is not supported");
        }

        byte[] digestBytes = MessageDigest.getInstance(digest).digest(content);

        byte[] signedAttrs = Der.setOf(
            attribute("1.2.840.113549.1.9.3",
                Der.oid("1.2.840.113549.1.7.1")),                       // contentType
            attribute("1.2.840.113549.1.9.5", Der.time(signingTime)),   // signingTime
            attribute("1.2.840.113549.1.9.4", Der.octetString(digestBytes)),  // messageDigest
            attribute("1.2.840.113549.1.9.52",                          // CMSAlgorithmProtection
                Der.sequence(digestAlgorithm, Der.implicit(1, signatureAlgorithm)))
        );

        Signature signature = Signature.getInstance(jdkAlgorithm);
        signature.initSign(key);
        signature.update(signedAttrs);
        byte[] signatureBytes = signature.sign();

        X509Certificate signing = chain[0];
        byte[] sid = Der.sequence(
            signing.getIssuerX500Principal().getEncoded(), Der.integer(signing.getSerialNumber()));

        byte[] signerInfo = Der.sequence(
            Der.integer(1L), sid, digestAlgorithm,
            Der.implicit(0, signedAttrs),
            signatureAlgorithm, Der.octetString(signatureBytes));

        byte[][] certs = new byte[chain.length][];
        for (int x = 0; x < chain.length; x++) certs[x] = chain[x].getEncoded();

        byte[] certificates = Der.tlv(0xA0, Der.concat(certs));
        byte[] encap = Der.sequence(Der.oid("1.2.840.113549.1.7.1"));   // detached
        byte[] signedData = Der.sequence(
            Der.integer(1L),
            Der.setOf(digestAlgorithm),
            encap, certificates,
            Der.setOf(signerInfo));

        return Der.sequence(Der.oid("1.2.840.113549.1.7.2"), Der.explicit(0, signedData));
    }

    private static byte[] attribute(String oid, byte[] value) {
        return Der.sequence(Der.oid(oid), Der.setOf(value));
    }

    /**
     * Parses a DER {@code SignedData}.
     *
     * @param ber the content info bytes, after Base64 decoding
     * @throws CmsException if the bytes are not a {@code SignedData}
     */
    public static SignedData parse(byte[] ber) throws IOException {
        Asn1 contentInfo;
        try {
            contentInfo = Asn1.parse(ber, 0, ber.length);
        } catch (IOException e) {
            throw new CmsException("not CMS data: " + e.getMessage(), e);
        }
        if (!contentInfo.isSequence() || !contentInfo.child(0).oid().equals("1.2.840.113549.1.7.2")) {
            throw new CmsException("not CMS SignedData");
        }

        // SignedData ::= SEQUENCE { version, digestAlgorithms, encapContentInfo,
        //                           [0] certificates OPTIONAL, [1] crls OPTIONAL, signerInfos }
        Asn1 signedData = contentInfo.child(1).explicitInner();
        Asn1 encapContentInfo = signedData.child(2);
        byte[] content = null;
        if (encapContentInfo.count() > 1) {
            content = encapContentInfo.child(1).explicitInner().octets();
        }

        List<X509Certificate> certificates = new ArrayList<>();
        List<Asn1> signerInfos = new ArrayList<>();
        for (int x = 3; x < signedData.count(); x++) {
            Asn1 field = signedData.child(x);
            if (field.isContext(0)) {
                // Certificates the factory cannot decode are skipped.
                for (Asn1 cert : field.children()) {
                    if (!cert.isSequence()) continue;
                    try {
                        certificates.add((X509Certificate) CertificateFactory
                            .getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(cert.encoded())));
                    } catch (GeneralSecurityException undecodable) {
                        // skipped, not fatal
                    }
                }
            } else if (field.isSet()) {
                signerInfos.addAll(field.children());
            }
        }
        if (signerInfos.isEmpty()) throw new CmsException("SignedData without signers");
        return new SignedData(signerInfos, Collections.unmodifiableList(certificates), content);
    }

    /** The certificates carried in the blob, in the order they appear. */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /** The signed content, or {@code null} for a detached signature. */
    public byte[] getContent() {
        return content == null ? null : content.clone();
    }

    /** How many signerInfos were carried. Always at least 1. */
    public int getSignerCount() {
        return signers.size();
    }

    /** The digest OID of the first signer, e.g. {@code 1.3.14.3.2.26} for SHA-1. */
    public String getDigestAlgorithmOid() throws IOException {
        return signers.get(0).child(2).child(0).oid();
    }

    /**
     * Verifies the first signer.
     *
     * @param content the signed bytes for a detached signature, or {@code null} to use the
     *        embedded content
     * @return whether the signature checks out; the message digest and the signature are
     *         both checked
     */
    public boolean verify(byte[] content, PublicKey key) throws IOException {
        return verify(0, content, key);
    }

    /** As {@link #verify(byte[], PublicKey)} for the signer at {@code signer}. */
    public boolean verify(int signer, byte[] content, PublicKey key) throws IOException {
        if (content == null) content = this.content;
        if (content == null) throw new CmsException("detached signature without content to check");

        Asn1 signerInfo = signers.get(signer);
        // SignerInfo ::= SEQUENCE { version, sid, digestAlgorithm, signedAttrs OPTIONAL,
        //                           signatureAlgorithm, signature, unsignedAttrs OPTIONAL }
        String digestOid = signerInfo.child(2).child(0).oid();
        String digest = digestNameForOid(digestOid);

        int next = 3;
        Asn1 signedAttrs = null;
        if (signerInfo.child(next).isContext(0)) signedAttrs = signerInfo.child(next++);
        Asn1 signatureAlgorithm = signerInfo.child(next++);
        byte[] signatureValue = signerInfo.child(next).octets();

        try {
            byte[] signedBytes;
            if (signedAttrs != null) {
                byte[] expectedDigest = null;
                for (Asn1 attr : signedAttrs.children()) {
                    if (attr.child(0).oid().equals("1.2.840.113549.1.9.4")) {
                        expectedDigest = attr.child(1).child(0).octets();
                    }
                }
                if (expectedDigest == null
                        || !MessageDigest.isEqual(expectedDigest,
                            MessageDigest.getInstance(digest).digest(content))) {
                    return false;
                }
                // The signature covers the attributes as a SET, not as the [0] they arrive in.
                signedBytes = signedAttrs.encoded();
                signedBytes[0] = 0x31;
            } else {
                signedBytes = content;
            }

            Signature signature = verifier(signatureAlgorithm, digest, key);
            signature.update(signedBytes);
            return signature.verify(signatureValue);
        } catch (GeneralSecurityException cannotVerify) {
            return false;
        }
    }

    private static Signature verifier(Asn1 algorithm, String digest, PublicKey key)
            throws IOException, GeneralSecurityException {
        String oid = algorithm.child(0).oid();
        String name = digest.replace("-", "");
        Signature signature;
        switch (oid) {
            case "1.2.840.113549.1.1.1":                       // bare rsaEncryption
                signature = Signature.getInstance(name + "withRSA");  // pkcs-1v1_5
                break;
            case "1.2.840.113549.1.1.5":
            case "1.2.840.113549.1.1.11":
            case "1.2.840.113549.1.1.13":
            case "1.2.840.113549.1.1.4":
            case "1.2.840.113549.1.1.12":
            case "1.2.840.113549.1.1.14":
                signature = Signature.getInstance(digestName(rsaSignatureHash(oid)).replace("-", "") + "withRSA");
                break;
            case "1.2.840.113549.1.1.10": {                    // RSA-PSS: parameters decide the digest
                signature = Signature.getInstance("RSASSA-PSS");
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("RSASSA-PSS");
                parameters.init(algorithm.child(1).encoded());
                signature.setParameter(parameters.getParameterSpec(PSSParameterSpec.class));
                break;
            }
            case "1.2.840.10045.4.1":                          // ecdsa-with-SHA1
            case "1.2.840.10045.4.3.1":
            case "1.2.840.10045.4.3.2":
            case "1.2.840.10045.4.3.3":
            case "1.2.840.10045.4.3.4":
                signature = Signature.getInstance(ecdsaSignatureHash(oid).replace("-", "") + "withECDSA");
                break;
            case "1.2.840.10045.2.1":                          // bare ecPublicKey: digest decides
                signature = Signature.getInstance(name + "withECDSA");
                break;
            case "1.2.840.10040.4.3":                          // id-dsa-with-sha1
            case "1.2.840.10040.4.1":                          // bare id-dsa: digest decides
            case "2.16.840.1.101.3.4.3.1":                     // id-dsa-with-sha224
            case "2.16.840.1.101.3.4.3.2":                     // ... with-sha256
                signature = Signature.getInstance(name + "withDSA");
                break;
            default:
                throw new GeneralSecurityException("unsupported signature algorithm " + oid);
        }
        signature.initVerify(key);
        return signature;
    }

    static String digestName(String name) throws GeneralSecurityException {
        String n = name.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
        switch (n) {
            case "SHA1":
            case "SHA":
                return "SHA-1";
            case "SHA224":
                return "SHA-224";
            case "SHA256":
                return "SHA-256";
            case "SHA384":
                return "SHA-384";
            case "SHA512":
                return "SHA-512";
            case "MD5":
                return "MD5";
            default:
                throw new GeneralSecurityException("unsupported digest " + name);
        }
    }

    static String digestOid(String digest) {
        switch (digest) {
            case "SHA-1":
                return "1.3.14.3.2.26";
            case "SHA-224":
                return "2.16.840.1.101.3.4.2.4";
            case "SHA-256":
                return "2.16.840.1.101.3.4.2.1";
            case "SHA-384":
                return "2.16.840.1.101.3.4.2.2";
            case "SHA-512":
                return "2.16.840.1.101.3.4.2.3";
            default:
                return "1.2.840.113549.2.5";                // MD5
        }
    }

    static String digestNameForOid(String oid) throws CmsException {
        switch (oid) {
            case "1.3.14.3.2.26":
                return "SHA-1";
            case "2.16.840.1.101.3.4.2.4":
                return "SHA-224";
            case "2.16.840.1.101.3.4.2.1":
                return "SHA-256";
            case "2.16.840.1.101.3.4.2.2":
                return "SHA-384";
            case "2.16.840.1.101.3.4.2.3":
                return "SHA-512";
            case "1.2.840.113549.2.5":
                return "MD5";
            default:
                throw new CmsException("unsupported digest " + oid);
        }
    }

    private static String rsaSignatureOid(String digest) {
        switch (digest) {
            case "SHA-224":
                return "1.2.840.113549.1.1.14";
            case "SHA-256":
                return "1.2.840.113549.1.1.11";
            case "SHA-384":
                return "1.2.840.113549.1.1.12";
            default:
                return "1.2.840.113549.1.1.13";
        }
    }

    private static String rsaSignatureHash(String oid) {
        switch (oid) {
            case "1.2.840.113549.1.1.4":
                return "MD5";
            case "1.2.840.113549.1.1.5":
                return "SHA-1";
            case "1.2.840.113549.1.1.14":
                return "SHA-224";
            case "1.2.840.113549.1.1.11":
                return "SHA-256";
            case "1.2.840.113549.1.1.12":
                return "SHA-384";
            default:
                return "SHA-512";
        }
    }

    private static String ecdsaSignatureOid(String digest) {
        switch (digest) {
            case "SHA-1":
                return "1.2.840.10045.4.1";
            case "SHA-224":
                return "1.2.840.10045.4.3.1";
            case "SHA-256":
                return "1.2.840.10045.4.3.2";
            case "SHA-384":
                return "1.2.840.10045.4.3.3";
            default:
                return "1.2.840.10045.4.3.4";
        }
    }

    private static String ecdsaSignatureHash(String oid) {
        switch (oid) {
            case "1.2.840.10045.4.1":
                return "SHA-1";
            case "1.2.840.10045.4.3.1":
                return "SHA-224";
            case "1.2.840.10045.4.3.2":
                return "SHA-256";
            case "1.2.840.10045.4.3.3":
                return "SHA-384";
            default:
                return "SHA-512";
        }
    }
}
