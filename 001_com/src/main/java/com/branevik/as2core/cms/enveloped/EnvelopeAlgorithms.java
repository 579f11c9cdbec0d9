package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CertRef;
import com.branevik.as2core.crypto.ContentCipher;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.KeyTransportAlg;
import com.branevik.as2core.crypto.Rc2Params;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The ASN.1 structures for RFC 5652 enveloping: building the key-encryption and content-encryption
 * algorithm identifiers and the KeyTransRecipientInfo on the seal side, and parsing those structures
 * back on the open side.
 *
 * <p>Only RSAES-PKCS1-v1_5 and RSAES-OAEP key transport are accepted. A key-transport algorithm or
 * OAEP parameter outside that set is reported as unsupported ({@link KeyTransportSpec#unsupported});
 * a malformed structure throws {@link Asn1Exception}.
 */
final class EnvelopeAlgorithms {

  private EnvelopeAlgorithms() {}

  /** id-mgf1: AlgorithmIdentifier { id-mgf1, DigestAlgorithmIdentifier }. */
  static final Oid MGF1 = Oid.of("1.2.840.113549.1.1.8");

  /** id-pSpecified: OAEP label source with an OCTET STRING label. */
  static final Oid P_SPECIFIED = Oid.of("1.2.840.113549.1.1.9");

  /**
   * CMS {@code GCMParameters} bounds: the largest accepted nonce in bytes, and the default
   * (and smallest accepted) ICV length in bytes.
   */
  static final int MAX_GCM_NONCE = 64;
  static final int DEFAULT_GCM_ICV = 12;

  /** Ceiling on the RC2 effective key size, in bits, derived from a declared parameter version. */
  static final int MAX_RC2_BITS = 1024;

  /**
   * A content-encryption key transport.
   *
   * @param alg the accepted RSA key-transport algorithm
   * @param oaepHash OAEP's hash ({@code null} for RSAES-PKCS1-v1_5)
   * @param mgf1Hash the MGF1 mask hash ({@code null} for RSAES-PKCS1-v1_5)
   * @param unsupported why the algorithm is not supported (in which case the rest is unset)
   */
  record KeyTransportSpec(
      KeyTransportAlg alg, DigestAlg oaepHash, DigestAlg mgf1Hash, String unsupported) {

    static KeyTransportSpec unsupported(String why) {
      return new KeyTransportSpec(null, null, null, why);
    }

    boolean supported() {
      return unsupported == null;
    }
  }

  // ----- seal side --------------------------------------------------------------------------

  /**
   * The {@code KeyEncryptionAlgorithmIdentifier} for the recipient: RSAES-PKCS1-v1_5 with NULL
   * parameters, or RSAES-OAEP with {@code RSAES-OAEP-params} in which SHA-1 defaults are omitted.
   */
  static byte[] keyEncryptionAlgorithm(Recipient recipient) {
    if (recipient.keyTransport() == KeyTransportAlg.RSA_PKCS1) {
      return Der.algorithmIdentifier(KeyTransportAlg.RSA_PKCS1.oid(), Der.nullValue());
    }
    DigestAlg oaepHash = recipient.oaepHash() == null ? DigestAlg.SHA1 : recipient.oaepHash();
    DigestAlg mgfHash = recipient.mgf1Hash() == null ? DigestAlg.SHA1 : recipient.mgf1Hash();
    // hashAlgorithm [0]: omitted for SHA-1; maskGenAlgorithm [1]: omitted when the MGF1 hash is
    // SHA-1, otherwise carrying the full MGF1 AlgorithmIdentifier.
    byte[] hashField =
        oaepHash == DigestAlg.SHA1 ? null : Der.explicit(0, Der.algorithmIdentifier(oaepHash.oid(), null));
    byte[] mgfField =
        mgfHash == DigestAlg.SHA1
            ? null
            : Der.explicit(1, Der.algorithmIdentifier(MGF1, Der.algorithmIdentifier(mgfHash.oid(), null)));
    byte[] params = Der.sequence(hashField, mgfField);
    return Der.algorithmIdentifier(KeyTransportAlg.RSA_OAEP.oid(), params);
  }

  // ----- open side --------------------------------------------------------------------------

  /**
   * The decision on a {@code KeyEncryptionAlgorithmIdentifier}, reading {@code RSAES-OAEP-params}
   * in full: hashAlgorithm [0], maskGenAlgorithm [1] and pSourceAlgorithm [2]. An unsupported
   * algorithm, hash, mask generation function or non-empty label is an {@code unsupported} value,
   * not an exception. A malformed structure (not a SEQUENCE, an out-of-order / non-[n] / duplicate
   * field, a field not holding one element, an MGF1 without its hash, a label source without its
   * OCTET STRING) throws {@link Asn1Exception}.
   */
  static KeyTransportSpec parseKeyEncryption(AlgorithmId algorithm, Limits limits) throws As2Exception {
    KeyTransportAlg keyTransport = KeyTransportAlg.fromOid(algorithm.oid());
    if (keyTransport == null) {
      return KeyTransportSpec.unsupported(
          "key-encryption algorithm " + algorithm.oid() + " is not supported");
    }
    if (keyTransport == KeyTransportAlg.RSA_PKCS1) {
      return new KeyTransportSpec(keyTransport, null, null, null);
    }
    // RSA-OAEP: the defaults (SHA-1 / SHA-1 / empty label) apply to omitted fields. A non-empty
    // pSourceAlgorithm label is rejected below; an empty OCTET STRING label is accepted.
    DigestAlg oaepHash = DigestAlg.SHA1;
    DigestAlg mgfHash = DigestAlg.SHA1;
    Asn1Node params = algorithm.params(limits);
    if (params != null && !params.isNull()) {
      params.expect(48);
      int last = -1;
      for (Asn1Node field : params.children()) {
        if (field.tagClass() != 128 || !field.isConstructed()
            || field.tagNumber() > 2 || field.tagNumber() <= last) {
          throw new Asn1Exception("unexpected field " + Asn1.describe(field.identifier()) + " in RSAES-OAEP-params");
        }
        last = field.tagNumber();
        if (field.childCount() != 1) {
          throw new Asn1Exception("RSAES-OAEP-params field [" + last + "] must hold one element");
        }
        AlgorithmId inner = AlgorithmId.parse(field.child(0));
        switch (last) {
          case 0 -> {
            oaepHash = DigestAlg.fromOid(inner.oid());
            if (oaepHash == null) {
              return KeyTransportSpec.unsupported("OAEP hash " + inner.oid() + " is not supported");
            }
          }
          case 1 -> {
            if (!inner.oid().equals(MGF1)) {
              return KeyTransportSpec.unsupported(
                  "OAEP mask generation function " + inner.oid() + " is not supported");
            }
            Asn1Node mgfParams = inner.params(limits);
            if (mgfParams == null || mgfParams.isNull()) {
              throw new Asn1Exception("MGF1 without its hash AlgorithmIdentifier");
            }
            Oid mgfOid = AlgorithmId.parse(mgfParams).oid();
            mgfHash = DigestAlg.fromOid(mgfOid);
            if (mgfHash == null) {
              return KeyTransportSpec.unsupported("MGF1 hash " + mgfOid + " is not supported");
            }
          }
          default -> {  // pSourceAlgorithm [2] (id-pSpecified)
            if (!inner.oid().equals(P_SPECIFIED)) {
              return KeyTransportSpec.unsupported(
                  "OAEP label source " + inner.oid() + " is not supported");
            }
            Asn1Node label = inner.params(limits);
            if (label == null || !isOctetString(label)) {
              throw new Asn1Exception("id-pSpecified without its OCTET STRING label");
            }
            if (label.octets().length != 0) {
              return KeyTransportSpec.unsupported("a non-empty OAEP label is not supported");
            }
          }
        }
      }
    }
    return new KeyTransportSpec(keyTransport, oaepHash, mgfHash, null);
  }

  /**
   * A parsed KeyTransRecipientInfo:
   * {@code SEQUENCE { version, rid IssuerAndSerialNumber | [0] SubjectKeyIdentifier,
   * keyEncryptionAlgorithm, encryptedKey }}.
   */
  record Ktri(CertRef rid, KeyTransportSpec transport, byte[] encryptedKey) {

    static Ktri parse(Asn1Node info, Limits limits) throws As2Exception {
      info.expect(48);
      if (info.childCount() != 4) {
        throw new Asn1Exception("KeyTransRecipientInfo with " + info.childCount() + " elements");
      }
      // version: 0 for IssuerAndSerialNumber, 2 for the SubjectKeyIdentifier choice.
      int version = info.child(0).expect(2).intValue();
      if (version != 0 && version != 2) {
        throw new Asn1Exception("KeyTransRecipientInfo version " + version + " (must be 0 or 2)");
      }
      CertRef rid = CertRef.parse(info.child(1));
      KeyTransportSpec transport = EnvelopeAlgorithms.parseKeyEncryption(AlgorithmId.parse(info.child(2)), limits);
      // encryptedKey: a primitive or constructed OCTET STRING.
      Asn1Node encryptedNode = info.child(3);
      if (!encryptedNode.is(4) && !encryptedNode.is(36)) {
        throw new Asn1Exception(
            "encryptedKey must be an OCTET STRING, found " + Asn1.describe(encryptedNode.identifier()));
      }
      byte[] encryptedKey = encryptedNode.octets();
      if (encryptedKey.length == 0) {
        throw new Asn1Exception("empty encryptedKey");
      }
      return new Ktri(rid, transport, encryptedKey);
    }
  }

  // ----- RecipientInfo ----------------------------------------------------------------------

  /**
   * A recipient to be identified by {@code SubjectKeyIdentifier} whose certificate lacks that
   * extension fails before anything is sealed; such a recipient must be identified by issuer and
   * serial number instead.
   */
  static void checkIdentifiable(Recipient recipient) throws As2Exception {
    X509Certificate certificate = recipient.certificate();
    if (recipient.bySubjectKeyId() && certificate.getExtensionValue("2.5.29.14") == null) {
      throw new As2Exception(
          Failure.UNEXPECTED_PROCESSING_ERROR,
          "recipient certificate " + certificate.getSubjectX500Principal() + " (serial "
              + certificate.getSerialNumber().toString(16)
              + ") has no SubjectKeyIdentifier extension, so it cannot be identified by subject key"
              + " identifier; identify it by issuer and serial number");
    }
  }

  /** A KeyTransRecipientInfo ({@code version} follows the rid: 0 = issuerAndSerial, 2 = subjectKeyIdentifier). */
  static byte[] ktri(Recipient recipient, byte[] encryptedKey) throws As2Exception {
    CertRef ref = recipient.bySubjectKeyId()
        ? CertRef.subjectKeyId(recipient.certificate())
        : CertRef.issuerSerial(recipient.certificate());
    long version = recipient.bySubjectKeyId() ? 2 : 0;
    return Der.sequence(
        Der.integer(version), ref.encoded(), keyEncryptionAlgorithm(recipient),
        Der.octetString(encryptedKey));
  }

  // ----- content encryption algorithm -------------------------------------------------------

  /** The content-encryption parameters: IV or nonce, RC2 effective key bits and GCM tag length. */
  record ContentParams(byte[] iv, int rc2EffectiveBits, int gcmTagLength) {}

  /** The seal-side {@code ContentEncryptionAlgorithmIdentifier} for the chosen suite and its IV. */
  static byte[] contentEncryptionAlgorithm(ContentCipher cipher, byte[] iv, int gcmIcvLength) {
    byte[] params;
    if (cipher.isGcm()) {
      // GCMParameters: the nonce with its tag length.
      params = Der.sequence(Der.octetString(iv), Der.integer(gcmIcvLength));
    } else {
      // Other suites: the parameters field is the OCTET STRING of the IV itself.
      params = Der.octetString(iv);
    }
    return Der.algorithmIdentifier(cipher.oid(), params);
  }

  /**
   * Parses and validates the algorithm's parameters against the suite it names. RC4 must have no
   * parameters (absent, NULL or an empty OCTET STRING); RC2-CBC must carry an IV, optionally with
   * a parameter version mapped to an effective key size of 1..1024 bits; the GCM suites must carry
   * a {@code GCMParameters} whose nonce is 1..64 bytes and whose tag length is 12..16 bytes; the
   * other suites must carry one correctly sized IV.
   *
   * @throws Asn1Exception on any parameter that does not match
   */
  static ContentParams parseContentParams(ContentCipher cipher, AlgorithmId algorithm, Limits limits)
      throws As2Exception {
    Asn1Node params = algorithm.params(limits);
    return switch (cipher) {
      case RC4 -> {
        if (params != null && !params.isNull()
            && !(isOctetString(params) && params.octets().length == 0)) {
          throw new Asn1Exception("RC4 takes no parameters (absent, NULL or empty OCTET STRING)");
        }
        yield new ContentParams(new byte[0], 0, 0);
      }
      case RC2_CBC -> rc2(params);
      case AES128_GCM, AES192_GCM, AES256_GCM -> gcm(params);
      default -> {
        if (params == null || !isOctetString(params)) {
          throw new Asn1Exception(cipher + " parameters must be the IV as an OCTET STRING");
        }
        byte[] iv = params.octets();
        if (iv.length != cipher.ivBytes()) {
          throw new Asn1Exception(cipher + " IV must be " + cipher.ivBytes() + " bytes, found " + iv.length);
        }
        yield new ContentParams(iv, 0, 0);
      }
    };
  }

  /**
   * RC2-CBC parameters: either the bare IV as an OCTET STRING (effective key size left at 0), or
   * {@code SEQUENCE { [version,] iv }} with the IV last. A version that does not map to an effective
   * key size of 1..1024 bits is rejected.
   */
  private static ContentParams rc2(Asn1Node params) throws As2Exception {
    if (params == null) {
      throw new Asn1Exception("RC2-CBC parameters are missing");
    }
    byte[] iv;
    int effectiveBits = 0;
    if (isOctetString(params)) {
      iv = params.octets();
    } else {
      if (!params.is(48) || (params.childCount() != 1 && params.childCount() != 2)) {
        throw new Asn1Exception("RC2-CBC parameters must be an IV or SEQUENCE { version, iv }");
      }
      List<Asn1Node> fields = params.children();
      Asn1Node ivNode = fields.get(fields.size() - 1);
      if (!isOctetString(ivNode)) {
        throw new Asn1Exception("RC2-CBC parameter IV must be an OCTET STRING");
      }
      iv = ivNode.octets();
      if (fields.size() == 2) {
        int version = fields.get(0).expect(2).intValue();
        effectiveBits = Rc2Params.effectiveBitsFor(version);
        if (effectiveBits < 1 || effectiveBits > MAX_RC2_BITS) {
          throw new Asn1Exception("RC2 parameter version " + version
              + " is not a usable effective key size");
        }
      }
    }
    if (iv.length != ContentCipher.RC2_CBC.ivBytes()) {
      throw new Asn1Exception("RC2-CBC IV must be 8 bytes, found " + iv.length);
    }
    return new ContentParams(iv, effectiveBits, 0);
  }

  /**
   * GCMParameters: {@code SEQUENCE { aes-nonce OCTET STRING, aes-ICVlen INTEGER DEFAULT 12 }}.
   * The nonce must be 1..64 bytes and the ICV length 12..16 bytes.
   */
  private static ContentParams gcm(Asn1Node params) throws As2Exception {
    if (params == null || !params.is(48) || params.childCount() < 1 || params.childCount() > 2) {
      throw new Asn1Exception("AES-GCM parameters must be GCMParameters SEQUENCE { nonce [, ICVlen] }");
    }
    Asn1Node nonce = params.child(0);
    if (!isOctetString(nonce)) {
      throw new Asn1Exception("GCMParameters aes-nonce must be an OCTET STRING");
    }
    byte[] iv = nonce.octets();
    if (iv.length < 1 || iv.length > MAX_GCM_NONCE) {
      throw new Asn1Exception("GCM nonce of " + iv.length + " bytes (accepted: 1.." + MAX_GCM_NONCE + ")");
    }
    int icvLength = DEFAULT_GCM_ICV;
    if (params.childCount() == 2) {
      icvLength = params.child(1).expect(2).intValue();
      if (icvLength < DEFAULT_GCM_ICV || icvLength > 16) {
        throw new Asn1Exception("GCM aes-ICVlen " + icvLength + " (RFC 5084 allows 12..16)");
      }
    }
    return new ContentParams(iv, 0, icvLength);
  }

  /** An OCTET STRING, primitive or constructed. */
  private static boolean isOctetString(Asn1Node node) {
    return node.is(4) || node.is(36);
  }

}
