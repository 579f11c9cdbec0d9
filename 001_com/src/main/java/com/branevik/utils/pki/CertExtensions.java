package com.branevik.utils.pki;

import com.branevik.utils.asn1.Der;

/**
 * X.509 extension DER builders (RFC 5280 section 4.2): the BasicConstraints, KeyUsage,
 * ExtendedKeyUsage and SubjectAltName extensions.
 *
 * <p>Every builder here produces the bare {@code extnValue} OCTET STRING content of an
 * extension -- the DER of the extension's own ASN.1 structure. Wrap it into a full
 * {@code Extension ::= SEQUENCE { extnID, critical, extnValue }} TLV with
 * {@link #extension(String, boolean, byte[])}, which {@link CertificateBuilder#addExtension}
 * does.</p>
 */
public final class CertExtensions {
    private CertExtensions() {}

    /** keyUsage bit: digitalSignature (bit 0) */
    public static final int DIGITAL_SIGNATURE  = 0x80;
    /** keyUsage bit: nonRepudiation/contentCommitment (bit 1) */
    public static final int NON_REPUDIATION    = 0x40;
    /** keyUsage bit: keyEncipherment (bit 2) */
    public static final int KEY_ENCIPHERMENT   = 0x20;
    /** keyUsage bit: dataEncipherment (bit 3) */
    public static final int DATA_ENCIPHERMENT  = 0x10;
    /** keyUsage bit: keyAgreement (bit 4) */
    public static final int KEY_AGREEMENT      = 0x08;
    /** keyUsage bit: keyCertSign (bit 5) */
    public static final int KEY_CERT_SIGN      = 0x04;
    /** keyUsage bit: cRLSign (bit 6) */
    public static final int CRL_SIGN           = 0x02;
    /** keyUsage bit: encipherOnly (bit 7) */
    public static final int ENCIPHER_ONLY      = 0x01;
    /** keyUsage bit: decipherOnly (bit 8) */
    public static final int DECIPHER_ONLY      = 0x8000;

    /** An Extension SEQUENCE { extnID OID, critical BOOLEAN OPTIONAL, extnValue OCTET STRING }. */
    public static byte[] extension(String oid, boolean critical, byte[] value) {
        return Der.sequence(Der.oid(oid), critical ? Der.bool(true) : null, Der.octetString(value));
    }

    /**
     * extnValue content of basicConstraints without a path-length limit; for a non-CA this is
     * {@code SEQUENCE {}} since {@code cA} defaults to FALSE.
     */
    public static byte[] basicConstraints(boolean ca) {
        return Der.sequence(ca ? Der.bool(true) : null);
    }

    /** extnValue content of basicConstraints with the given path-length limit. */
    public static byte[] basicConstraints(boolean ca, int pathLength) {
        return Der.sequence(ca ? Der.bool(true) : null, Der.integer(pathLength));
    }

    /**
     * extnValue content of keyUsage: a BIT STRING of the given bit flags (OR together the
     * constants above).
     */
    public static byte[] keyUsage(int usage) {
        boolean[] named = new boolean[9];
        for (int bit = 0; bit < 8; bit++) named[bit] = (usage & (0x80 >>> bit)) != 0;
        named[8] = (usage & DECIPHER_ONLY) != 0;
        return Der.namedBits(named);
    }

    /** extnValue content of extendedKeyUsage: {@code SEQUENCE SIZE (1..MAX) OF KeyPurposeId}. */
    public static byte[] extendedKeyUsage(String... purposes) {
        byte[][] oids = new byte[purposes.length][];
        for (int i = 0; i < purposes.length; i++) oids[i] = Der.oid(purposes[i]);
        return Der.sequence(oids);
    }

    /** extnValue content of subjectAltName: {@code SEQUENCE SIZE (1..MAX) OF GeneralName}.
       The GeneralName entries are already-encoded DER blobs passed through to the output
       sequence and are not parsed/validated here. */
    public static byte[] subjectAltName(byte[]... generalNames) {
        return GeneralNames.sequence(generalNames);
    }
}
