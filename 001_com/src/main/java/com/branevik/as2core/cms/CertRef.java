package com.branevik.as2core.cms;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.util.Bytes;
import com.branevik.as2core.util.Hex;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

/**
 * A reference to a signer certificate inside SignerInfo — either
 * {@code IssuerAndSerialNumber} or {@code [0] SubjectKeyIdentifier}.
 *
 * @param issuer       the issuer name ({@code null} for SKI-form references)
 * @param serial       the certificate serial number (null for SKI form)
 * @param subjectKeyId the raw SKI octets ({@code null} for issuer+serial form)
 */
public record CertRef(X500Principal issuer, BigInteger serial, byte[] subjectKeyId) {
    /**
     * Build an `IssuerAndSerialNumber` reference to a certificate.
     *
     * @param cert the certificate
     * @return the assembled CertRef
     */
    public static CertRef issuerSerial(X509Certificate cert) {
        return new CertRef(cert.getIssuerX500Principal(), cert.getSerialNumber(), null);
    }

    /**
     * Build a subject-key-identifier reference to a certificate.
     *
     * @param cert the certificate
     * @return the assembled CertRef
     * @throws As2Exception if the subject key identifier cannot be read
     */
    public static CertRef subjectKeyId(X509Certificate cert) throws As2Exception {
        return new CertRef(null, null, subjectKeyIdOf(cert));
    }

    /**
     * Parse a `SignerInfo sid` node.
     *
     * @param node the `IssuerAndSerialNumber` SEQUENCE or `[0]` SKI
     * @return the parsed CertRef
     * @throws Asn1Exception for a malformed or unknown reference form
     */
    public static CertRef parse(Asn1Node node) throws Asn1Exception {
        if (node.is(48)) { // SEQUENCE
            if (node.childCount() != 2) {
                throw new Asn1Exception("IssuerAndSerialNumber with " + node.childCount() + " elements");
            }
            Asn1Node name = node.child(0).expect(48);
            X500Principal issuer;
            try {
                // issuer Name built from its DER encoding
                issuer = new X500Principal(name.encoded());
            } catch (IllegalArgumentException e) {
                throw new Asn1Exception("unparseable issuer name", e);
            }
            return new CertRef(issuer, node.child(1).expect(2).integer(), null); // INTEGER
        }
        if (node.isContext(0)) {
            byte[] ski = node.octets();
            if (ski.length == 0) {
                throw new Asn1Exception("empty subject key identifier");
            }
            return new CertRef(null, null, ski);
        }
        throw new Asn1Exception(String.format("unexpected certificate identifier tag 0x%02x", node.identifier()));
    }

    /** @return true for the subject-key-identifier reference form */
    public boolean isSubjectKeyId() {
        return subjectKeyId != null;
    }

    /**
     * Does this reference identify the given certificate?
     *
     * <p>SKI matching uses the certificate's own 2.5.29.14 value; when absent
     * it falls back to the SHA-1 of the public key bit string. An unreadable
     * SKI does not match. It does <em>not</em> fall back to issuer+serial.
     *
     * @param cert the candidate certificate
     * @return true when the reference identifies the certificate
     */
    public boolean matches(X509Certificate cert) {
        if (subjectKeyId != null) {
            try {
                return Bytes.constantTimeEquals(subjectKeyId, subjectKeyIdOf(cert));
            } catch (As2Exception e) {
                return false;
            }
        }
        return serial.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerX500Principal());
    }

    /**
     * Encode as a `SignerIdentifier` element.
     *
     * @return the DER element
     */
    public byte[] encoded() {
        if (subjectKeyId != null) {
            return Der.implicit(0, false, subjectKeyId);
        }
        return Der.sequence(issuer.getEncoded(), Der.integer(serial));
    }

    /** The SKI octets of a certificate: extension value, else SHA-1 of the key. */
    public static byte[] subjectKeyIdOf(X509Certificate cert) throws As2Exception {
        Limits limits = Limits.defaults();
        byte[] ext = cert.getExtensionValue("2.5.29.14"); // subject key identifier extension
        if (ext != null) {
            // extnValue = DER OCTET STRING { SubjectKeyIdentifier OCTET STRING }
            byte[] inner = Asn1Node.parse(ext, limits).expect(4).octets();
            return Asn1Node.parse(inner, limits).expect(4).octets();
        }
        // RFC 5280 §4.2.1.2 method 1
        Asn1Node spki = Asn1Node.parse(cert.getPublicKey().getEncoded(), limits).expect(48);
        byte[] keyBits = spki.child(1).expect(3).bitStringBytes(); // BIT STRING
        try {
            return MessageDigest.getInstance("SHA-1").digest(keyBits);
        } catch (NoSuchAlgorithmException e) {
            throw new Asn1Exception("SHA-1 unavailable", e);
        }
    }

    /** @return the raw SKI octets (defensive copy), or null for issuer+serial form */
    public byte[] subjectKeyId() {
        return subjectKeyId == null ? null : subjectKeyId.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertRef c
                && Objects.equals(issuer, c.issuer)
                && Objects.equals(serial, c.serial)
                && Arrays.equals(subjectKeyId, c.subjectKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issuer, serial) * 31 + Arrays.hashCode(subjectKeyId);
    }

    @Override
    public String toString() {
        return subjectKeyId != null
                ? "ski:" + Hex.encode(subjectKeyId)
                : "issuer=" + issuer + ", serial=" + serial.toString(16);
    }
}
