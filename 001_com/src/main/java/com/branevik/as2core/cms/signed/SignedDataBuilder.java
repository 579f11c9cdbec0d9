/*
 * Builds a CMS ContentInfo that wraps a SignedData with exactly one signer, either all at once in
 * DER or as a stream in indefinite-length BER. Both paths start with Plan.of, which checks the
 * key, certificate and options, chooses the signature scheme and its AlgorithmIdentifier, and
 * encodes the signer identifier and the certificate set once. Plan.signerInfo then builds the
 * signed attributes, signs them, checks the signature against the certificate's public key and
 * encodes the SignerInfo. The detached path does this at once. The streaming path writes the
 * header first and returns a SigningStream that digests the content as it is written and finishes
 * the structure only when it is closed, so the caller must close it.
 */
package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.BerWriter;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CertRef;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.ContentCipher;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.SignatureAlg;
import com.branevik.as2core.util.Bytes;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds CMS signed-data, either detached over a content digest computed by the caller, or
 * streaming with the content encapsulated.
 */
public final class SignedDataBuilder {

    /** Smallest content segment size accepted by the streaming builder. */
    public static final int MIN_SEGMENT = 16;

    // Advertised content ciphers, most preferred first.
    private static final byte[] SMIME_CAPABILITIES = Der.sequence(
            capability(ContentCipher.AES256_GCM.oid()),
            capability(ContentCipher.AES128_GCM.oid()),
            capability(ContentCipher.AES256_CBC.oid()),
            capability(ContentCipher.AES192_CBC.oid()),
            capability(ContentCipher.AES128_CBC.oid()),
            capability(ContentCipher.DES_EDE3_CBC.oid()));

    private SignedDataBuilder() {
    }

    /**
     * Detached signed-data over a content digest computed by the caller.
     *
     * @param contentDigest the digest of the content, computed with the options' digest algorithm
     * @param options       the signing options
     */
    public static byte[] detached(PrivateKey key, X509Certificate cert, byte[] contentDigest, SignOptions options)
            throws As2Exception {
        // The plan is built before the digest checks, so a null options value fails there with
        // "null argument" rather than with a NullPointerException on options.digest().
        Plan plan = Plan.of(key, cert, options);
        if (contentDigest == null) {
            throw new IllegalArgumentException("contentDigest is null");
        }
        // The length must match the configured algorithm: with a 32-byte SHA-256 digest a 20-byte
        // value is rejected here rather than being signed into the message-digest attribute.
        if (contentDigest.length != options.digest().length()) {
            throw new IllegalArgumentException("a " + options.digest() + " digest is " + options.digest().length()
                    + " bytes, not " + contentDigest.length);
        }
        byte[] signerInfos = Der.set(new byte[][]{plan.signerInfo(contentDigest)});
        // The EncapsulatedContentInfo holds only the data content type and no eContent, which is
        // what makes this output detached; the version is 1 for issuer-and-serial signers and 3
        // for subject-key-id signers.
        byte[] signedData = Der.sequence(
                Der.integer(plan.version),
                plan.digestAlgorithms(),
                Der.sequence(Der.oid(CmsOids.DATA)),
                plan.certificates,
                signerInfos);
        // ContentInfo is the signed-data OID followed by the SignedData under a [0] EXPLICIT tag.
        return Der.sequence(Der.oid(CmsOids.SIGNED_DATA), Der.explicit(0, signedData));
    }

    /** Streaming encapsulated signed-data with 1000-byte content segments. */
    public static OutputStream encapsulated(OutputStream out, PrivateKey key, X509Certificate cert, SignOptions options)
            throws As2Exception {
        return encapsulated(out, key, cert, options, 1000);
    }

    /**
     * Streaming encapsulated signed-data. The header is written at once in indefinite-length BER;
     * the returned stream digests the content and writes it as an OCTET STRING in segments of
     * {@code segmentSize} bytes, and closing it writes the certificates and the signer info.
     */
    public static OutputStream encapsulated(OutputStream out, PrivateKey key, X509Certificate cert, SignOptions options,
                                            int segmentSize) throws As2Exception {
        if (out == null) {
            throw new IllegalArgumentException("output stream is null");
        }
        // Any size below 16 is rejected, so each content segment is at least 16 bytes.
        if (segmentSize < MIN_SEGMENT) {
            throw new IllegalArgumentException("segment size must be at least " + MIN_SEGMENT + ": " + segmentSize);
        }
        // The plan is built before any byte reaches the caller's stream, so bad keys or options
        // throw without leaving partial output.
        Plan plan = Plan.of(key, cert, options);
        MessageDigest md = options.digest().newDigest();
        // SigningStream.close ends by flushing this buffer, so trailing bytes reach out only after
        // a successful close.
        BufferedOutputStream buffered = new BufferedOutputStream(out, 16384);
        BerWriter writer = new BerWriter(buffered);
        try {
            // Five indefinite-length constructions are opened here, and SigningStream.close ends
            // exactly five after closing the content string; adding or removing one here means
            // changing that count to match.
            writer.beginIndefinite(48);                        // ContentInfo
            writer.writeRaw(Der.oid(CmsOids.SIGNED_DATA));
            writer.beginIndefinite(Asn1.context(0, true));     // [0] EXPLICIT
            writer.beginIndefinite(48);                        // SignedData
            writer.writeRaw(Der.integer(plan.version));
            writer.writeRaw(plan.digestAlgorithms());
            writer.beginIndefinite(48);                        // EncapsulatedContentInfo
            writer.writeRaw(Der.oid(CmsOids.DATA));
            writer.beginIndefinite(Asn1.context(0, true));     // [0] EXPLICIT
            // constructed OCTET STRING
            OutputStream content = writer.openChunkedString(36, segmentSize);
            // From here the returned stream owns the writer and the digest; nothing more is
            // written to out until it is written to or closed.
            return new SigningStream(plan, md, writer, content, buffered);
        } catch (IOException e) {
            // An I/O failure while writing the header is reported as a transport failure, not a
            // signing failure.
            throw As2Exception.wrap(e, Failure.TRANSPORT, "writing the signed-data header failed");
        }
    }

    /**
     * Checks that the key, certificate and options can sign, by building a signer info over a
     * zero digest, without producing any output.
     */
    public static void validate(PrivateKey key, X509Certificate cert, SignOptions options) throws As2Exception {
        // Building a signer info signs the attributes and verifies them with the certificate's
        // key, so a key that does not match the certificate throws here; the result is discarded.
        Plan plan = Plan.of(key, cert, options);
        plan.signerInfo(new byte[options.digest().length()]);
    }

    /** A fresh copy of the encoded SMIMECapabilities attribute value. */
    public static byte[] smimeCapabilitiesValue() {
        // A copy is returned so callers cannot change the shared constant that is also placed into
        // signed attributes.
        return SMIME_CAPABILITIES.clone();
    }

    private static byte[] capability(Oid oid) {
        // Each capability is just the cipher OID in a SEQUENCE, with no parameters.
        return Der.sequence(Der.oid(oid));
    }

    /**
     * Per-signature setup shared by the detached and streaming paths; every field is fixed when
     * the plan is built.
     */
    private static final class Plan {
        final PrivateKey key;
        final X509Certificate cert;
        final SignOptions options;
        final SignatureAlg scheme;
        final AlgorithmId digestId;
        final AlgorithmId signatureId;
        final PSSParameterSpec pss;
        final byte[] sid;
        final int version;
        final byte[] certificates;

        private Plan(PrivateKey key, X509Certificate cert, SignOptions options, SignatureAlg scheme,
                     AlgorithmId signatureId, PSSParameterSpec pss, byte[] sid, int version, byte[] certificates) {
            this.key = key;
            this.cert = cert;
            this.options = options;
            this.scheme = scheme;
            // The digest identifier is built with AlgorithmId.of, unlike the RSA PKCS#1
            // identifiers that use withNull.
            this.digestId = AlgorithmId.of(options.digest().oid());
            this.signatureId = signatureId;
            this.pss = pss;
            this.sid = sid;
            this.version = version;
            this.certificates = certificates;
        }

        static Plan of(PrivateKey key, X509Certificate cert, SignOptions options) throws As2Exception {
            if (key == null || cert == null || options == null) {
                throw new IllegalArgumentException("null argument");
            }
            DigestAlg digest = options.digest();
            // With no scheme in the options, the scheme is taken from the key via
            // SignatureAlg.defaultFor.
            SignatureAlg scheme = options.scheme() != null ? options.scheme() : SignatureAlg.defaultFor(key);
            // A mismatch such as an EC key with RSA_PKCS1 fails here, before any signature is
            // attempted.
            if (!Signatures.keyFits(scheme, key)) {
                throw new IllegalArgumentException("a " + key.getAlgorithm() + " key cannot sign with " + scheme);
            }

            AlgorithmId signatureId;
            PSSParameterSpec pss = null;
            switch (scheme) {
                case RSA_PKCS1 -> {
                    // This style uses the generic rsaEncryption identifier with NULL parameters
                    // whatever the digest is.
                    if (options.rsaOidStyle() == SignOptions.RsaOidStyle.RSA_ENCRYPTION) {
                        signatureId = AlgorithmId.withNull(SignatureAlg.RSA_ENCRYPTION);
                    } else {
                        Oid oid = SignatureAlg.RSA_PKCS1.oid(digest);
                        // SHA-3 RSA identifiers are encoded with absent parameters, the others
                        // with a NULL parameter.
                        boolean sha3 = digest == DigestAlg.SHA3_256 || digest == DigestAlg.SHA3_384
                                || digest == DigestAlg.SHA3_512;
                        // For example SHA-256 gives a NULL parameter, while SHA3_256 gives none.
                        signatureId = sha3 ? AlgorithmId.of(oid) : AlgorithmId.withNull(oid);
                    }
                }
                case RSA_PSS -> {
                    if (digest == DigestAlg.MD5) {
                        throw new IllegalArgumentException("RSASSA-PSS with MD5 is not supported");
                    }
                    // The same digest and salt length feed both the encoded RSASSA-PSS parameters
                    // and the JCA spec, so the identifier in the message describes the signature
                    // actually made; pssSpec also uses this digest for MGF1.
                    int salt = options.effectivePssSaltLength();
                    signatureId = new AlgorithmId(SignatureAlg.RSASSA_PSS, PssParams.encode(digest, salt));
                    pss = Signatures.pssSpec(digest, digest, salt);
                }
                // ECDSA identifiers are built with AlgorithmId.of from the digest-specific OID.
                case ECDSA -> signatureId = AlgorithmId.of(SignatureAlg.ECDSA.oid(digest));
                case ED25519 -> {
                    // The digest still matters for Ed25519 because it computes the message-digest
                    // attribute and the digest algorithm identifier.
                    if (digest != DigestAlg.SHA512) {
                        throw new IllegalArgumentException(
                                "Ed25519 signatures use SHA-512 (RFC 8419 §3.1), not " + digest);
                    }
                    // The Ed25519 identifier carries no digest.
                    signatureId = AlgorithmId.of(SignatureAlg.ED25519_OID);
                }
                default -> throw new IllegalArgumentException("unsupported scheme " + scheme);
            }

            if (options.bySubjectKeyId() && cert.getExtensionValue("2.5.29.14") == null) {
                throw new IllegalArgumentException("signing by subject key identifier needs a certificate "
                        + "with the SubjectKeyIdentifier extension; " + CertRef.issuerSerial(cert) + " has none");
            }
            CertRef ref = options.bySubjectKeyId() ? CertRef.subjectKeyId(cert) : CertRef.issuerSerial(cert);
            // The same version number is used for both the SignedData and the SignerInfo.
            int version = options.bySubjectKeyId() ? 3 : 1;

            return new Plan(key, cert, options, scheme, signatureId, pss, ref.encoded(), version,
                    certificateSet(cert, options.extraCertificates()));
        }

        byte[] digestAlgorithms() {
            // The digest algorithm set holds the single signer's digest identifier.
            return Der.set(new byte[][]{digestId.encoded()});
        }

        /** One signer's SignerInfo for the given content digest. */
        byte[] signerInfo(byte[] contentDigest) throws As2Exception {
            byte[] attrs = signedAttributes(contentDigest);
            FipsProfile.signDigest(options.digest());
            // What is signed is the DER SET OF encoding of the attributes, not the content itself.
            byte[] signature = Signatures.sign(key, scheme, options.digest(), pss, attrs);

            // Verify with the certificate's public key to catch a key that does not match it.
            boolean ok;
            try {
                // An As2Exception here, such as an algorithm missing from this JVM, is treated the
                // same as a failed check.
                ok = Signatures.verify(cert.getPublicKey(), scheme, options.digest(), pss, attrs, signature);
            } catch (As2Exception e) {
                ok = false;
            }
            if (!ok) {
                throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                        "the private key does not match the signing certificate " + CertRef.issuerSerial(cert));
            }
            // Fields are written in SignerInfo order, with no unsigned attributes.
            return Der.sequence(
                    Der.integer(version),
                    sid,
                    digestId.encoded(),
                    Der.retag(attrs, Asn1.context(0, true)),
                    signatureId.encoded(),
                    Der.octetString(signature));
        }

        /** The signed attributes, encoded as a DER SET OF. */
        private byte[] signedAttributes(byte[] contentDigest) throws As2Exception {
            List<byte[]> attrs = new ArrayList<>();
            // The content-type attribute always names data, matching the eContentType written by
            // both paths.
            attrs.add(attribute(CmsOids.ATTR_CONTENT_TYPE, Der.oid(CmsOids.DATA)));
            if (options.signingTime()) {
                // A fixed signing time from the options, otherwise now.
                Instant t = options.signingTimeValue() != null ? options.signingTimeValue() : Instant.now();
                // With no fixed value every call gets the current time, so two signatures over the
                // same digest differ.
                attrs.add(attribute(CmsOids.ATTR_SIGNING_TIME, Der.time(t)));
            }
            // The message digest is always included; it binds the signature to the content.
            attrs.add(attribute(CmsOids.ATTR_MESSAGE_DIGEST, Der.octetString(contentDigest)));
            if (options.algorithmProtection()) {
                byte[] sig = signatureId.encoded();
                // The protection attribute reuses the exact digest and signature identifiers of
                // this SignerInfo, with the signature identifier retagged as [1].
                attrs.add(attribute(CmsOids.ATTR_CMS_ALGORITHM_PROTECTION,
                        Der.sequence(digestId.encoded(), Der.retag(sig, Asn1.context(1, true)))));
            }
            if (options.smimeCapabilities()) {
                attrs.add(attribute(CmsOids.ATTR_SMIME_CAPABILITIES, SMIME_CAPABILITIES));
            }
            if (options.signingCertificateV2()) {
                attrs.add(attribute(CmsOids.ATTR_SIGNING_CERTIFICATE_V2, signingCertificateV2(cert)));
            }
            return Der.setOf(attrs);
        }
    }

    static byte[] attribute(Oid type, byte[] value) {
        // An attribute is a SEQUENCE of its type OID and a SET holding this single value.
        return Der.sequence(Der.oid(type), Der.set(new byte[][]{value}));
    }

    /**
     * {@code SigningCertificateV2} value: one ESSCertIDv2 with the SHA-256 hash of the whole
     * certificate and its issuer and serial number.
     */
    static byte[] signingCertificateV2(X509Certificate cert) throws As2Exception {
        byte[] hash;
        try {
            // The hash covers the complete DER encoding of the certificate.
            hash = MessageDigest.getInstance("SHA-256").digest(encoded(cert));
        } catch (NoSuchAlgorithmException e) {
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "SHA-256 is missing from this JVM", e);
        }
        // hashAlgorithm is absent, which is SHA-256 by definition.
        byte[] issuerSerial = Der.sequence(
                Der.sequence(Der.explicit(4, cert.getIssuerX500Principal().getEncoded())),
                Der.integer(cert.getSerialNumber()));
        // The IssuerSerial holds a GeneralNames with a single directoryName, using tag [4], and
        // then the serial.
        byte[] essCertIdV2 = Der.sequence(Der.octetString(hash), issuerSerial);
        // Wrapped twice: the outer SEQUENCE is the attribute value and the inner one is the list
        // with a single ESSCertIDv2, with no policies.
        return Der.sequence(Der.sequence(essCertIdV2));
    }

    /** The [0] IMPLICIT certificates field: the signing certificate first, duplicates dropped. */
    private static byte[] certificateSet(X509Certificate cert, List<X509Certificate> extras) throws As2Exception {
        List<byte[]> all = new ArrayList<>();
        all.add(encoded(cert));
        // Each extra is compared with everything kept so far, so duplicates of the signing
        // certificate and repeats among the extras are dropped; an empty list leaves only the
        // signing certificate.
        for (X509Certificate x : extras) {
            byte[] e = encoded(x);
            boolean dup = false;
            for (byte[] have : all) {
                dup |= Arrays.equals(have, e);
            }
            if (!dup) {
                all.add(e);
            }
        }
        // The kept encodings are concatenated in order under a constructed [0] tag.
        return Der.implicit(0, true, Bytes.concat(all.toArray(new byte[0][])));
    }

    private static byte[] encoded(X509Certificate cert) throws As2Exception {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            // A certificate that cannot be encoded is reported as a processing error.
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "certificate cannot be encoded", e);
        }
    }

    /**
     * Output stream that digests the content while writing it into the encapsulated OCTET STRING.
     *
     * <p>Closing it ends the content, writes the certificate set and the signer info, and closes the
     * remaining indefinite-length wrappers.
     */
    private static final class SigningStream extends OutputStream {

        private final Plan plan;
        private final MessageDigest md;
        private final BerWriter writer;
        private final OutputStream content;
        private final OutputStream target;
        /**
         * A reused one-byte buffer so that single-byte writes go through the same checked path.
         */
        private final byte[] one = new byte[1];
        private boolean closed;
        /**
         * Set on any failure while writing or closing; later write, flush and close calls then
         * throw instead of producing output.
         */
        private boolean broken;

        SigningStream(Plan plan, MessageDigest md, BerWriter writer, OutputStream content, OutputStream target) {
            this.plan = plan;
            this.md = md;
            this.writer = writer;
            this.content = content;
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            one[0] = (byte) b;
            // Routing through the array write means single bytes are digested and checked exactly
            // as slices are.
            write(one, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Written as off > b.length - len so it cannot overflow: with off = Integer.MAX_VALUE
            // and len = 1, off + len would wrap negative, but b.length - len does not.
            if (b == null || off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException("bad slice");
            }
            check();
            try {
                // the digest and the body advance together; a failure midway leaves the
                // signature unwritten and the stream broken.
                md.update(b, off, len);
                content.write(b, off, len);
            } catch (IOException | RuntimeException e) {
                broken = true;
                throw e;
            }
        }

        @Override
        public void flush() throws IOException {
            check();
            content.flush();
        }

        @Override
        public void close() throws IOException {
            // A second close after a successful close does nothing.
            if (closed) {
                return;
            }
            // A broken stream throws here, so no signer info is written after partial content.
            check();
            // Closed is set before the work begins, so a later write after a failed close still
            // fails.
            closed = true;
            try {
                content.close();          // OCTET STRING
                writer.end();             // [0] EXPLICIT
                writer.end();             // EncapsulatedContentInfo
                // The signer info is built in memory; it is small next to the content.
                byte[] signerInfos = Der.set(new byte[][]{plan.signerInfo(md.digest())});
                // Certificates and signer infos follow the encapsulated content, the order
                // SignedData requires.
                writer.writeRaw(plan.certificates);
                writer.writeRaw(signerInfos);
                writer.end();             // SignedData SEQUENCE
                writer.end();             // [0] EXPLICIT
                writer.end();             // outer SEQUENCE
                // Pushes the buffered tail to the caller's stream.
                target.flush();
            } catch (IOException | RuntimeException e) {
                broken = true;
                throw e;
            }
        }

        private void check() throws IOException {
            // Broken is checked before closed, so the message reports the earlier failure rather
            // than just the closed state.
            if (broken) {
                throw new IOException("the signed-data stream failed earlier and its output is incomplete");
            }
            if (closed) {
                throw new IOException("stream closed");
            }
        }
    }

}
