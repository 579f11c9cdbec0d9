/*
 * Parses a decoded CMS signed message into a SignedDataInfo that holds one SignerData per signer.
 * signedDataOf finds the SignedData node, which is either the root itself or the content of a
 * ContentInfo. signedData then reads its elements in a fixed order: version, digest algorithms,
 * encapsulated content, optional certificates and CRLs, and signerInfos. Each SignerInfo is handed
 * to signerInfo. Two Limits are checked before the costly work, the signer count and the encoded
 * size of the signed attributes, and each failure is reported under the key constants declared
 * here. A wrong structure raises Asn1Exception, but a certificate that fails to decode is silently
 * dropped.
 */
package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CertRef;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.DigestAlg;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The CMS structures of RFC 5652, section 5. */
final class Structures {

    /** Limit keys, so the parse failures name them. */
    static final String SIGNED_ATTRS_CAP = "maxSignedAttrsBytes";
    static final String SIGNER_INFOS_CAP = "maxSignerInfos";

    private Structures() { }

    /**
     * Locates the {@code SignedData}: either the root itself when it is a bare
     * {@code SignedData}, or the content of a signed-data {@code ContentInfo}.
     */
    static Asn1Node signedDataOf(Asn1Node root) throws As2Exception {
        root.expect(48);
        Asn1Node first = root.child(0);
        if (first.is(2)) {
            // A leading INTEGER is the SignedData version: the root is a bare
            // SignedData without the outer ContentInfo.
            return root;
        }
        Oid type = first.expect(6).oid();
        if (!CmsOids.SIGNED_DATA.equals(type)) {
            throw new As2Exception(Failure.MALFORMED,
                    "ContentInfo of type " + type + " is not signed-data");
        }
        // A signed-data ContentInfo must carry exactly the type OID and its [0] content; unlike
        // eContent, that content may not be left out.
        if (root.childCount() != 2) {
            throw new Asn1Exception("ContentInfo with " + root.childCount() + " elements");
        }
        Asn1Node wrapper = root.child(1).expect(Asn1.context(0, true));
        if (wrapper.childCount() != 1) {
            throw new Asn1Exception("ContentInfo content [0] with " + wrapper.childCount()
                    + " elements");
        }
        return wrapper.child(0).expect(48);
    }

    /** Parses a {@code SignedData} from its constructed node. */
    static SignedDataInfo signedData(Asn1Node sd, Limits limits) throws As2Exception {
        List<Asn1Node> c = sd.children();
        // RFC 5652 gives four mandatory elements (version, digestAlgorithms, encapContentInfo,
        // signerInfos) and two optional ones (certificates, crls), hence the range 4 to 6.
        if (c.size() < 4 || c.size() > 6) {
            throw new Asn1Exception("SignedData with " + c.size() + " elements");
        }
        int version = version(c.get(0), "SignedData");
        List<AlgorithmId> digestAlgorithms = digestAlgorithms(c.get(1));

        Asn1Node encap = c.get(2).expect(48);
        if (encap.childCount() < 1 || encap.childCount() > 2) {
            throw new Asn1Exception("EncapsulatedContentInfo with " + encap.childCount()
                    + " elements");
        }
        Oid eContentType = encap.child(0).expect(6).oid();
        byte[] eContent = null;
        if (encap.childCount() == 2) {
            // RFC 5652, 5.2: eContent [0] EXPLICIT OCTET STRING. It is optional;
            // a detached signature leaves it out, and when present its
            // OCTET STRING content is taken as the signed content.
            Asn1Node wrapper = encap.child(1).expect(Asn1.context(0, true));
            if (wrapper.childCount() != 1) {
                throw new Asn1Exception("eContent [0] with " + wrapper.childCount()
                        + " elements");
            }
            eContent = octetString(wrapper.child(0), "eContent");
        }

        // The optional elements are consumed in RFC order, [0] before [1]. If crls came before
        // certificates, i would stop at the [1] and the check below would reject the [0] that
        // follows it as unexpected.
        int i = 3;
        List<X509Certificate> certs = List.of();
        if (i < c.size() && c.get(i).is(Asn1.context(0, true))) {
            certs = certificates(c.get(i));
            i++;
        }
        if (i < c.size() && c.get(i).is(Asn1.context(1, true))) {
            // crls [1] IMPLICIT — recognised, not applied.
            i++;
        }
        // This covers a SignedData whose fourth, fifth and sixth elements are all optional ones,
        // which leaves nothing to read as signerInfos.
        if (i >= c.size()) {
            throw new Asn1Exception("SignedData without signerInfos");
        }
        // signerInfos must be the last element. For example, with 5 elements and certificates
        // present, i becomes 4, which equals size minus 1, so parsing goes on.
        if (i != c.size() - 1) {
            throw new Asn1Exception("unexpected element "
                    + Asn1.describe(c.get(i).identifier()) + " in SignedData");
        }
        List<SignerData> signers = signerInfos(c.get(i), limits);

        return new SignedDataInfo(version, eContentType, digestAlgorithms, certs, signers,
                eContent);
    }

    /** A CMSVersion, validated against RFC 5652 section 5.1. */
    static int version(Asn1Node n, String what) throws Asn1Exception {
        int v = n.expect(2).intValue();
        // CMSVersion values outside 0 to 5 are rejected before any other field of the structure is
        // read.
        if (v < 0 || v > 5) {
            throw new Asn1Exception(what + " version " + v + " is not a CMSVersion (0..5)");
        }
        return v;
    }

    static List<AlgorithmId> digestAlgorithms(Asn1Node set) throws Asn1Exception {
        set.expect(49);
        // The algorithm order of the SET is kept, and an empty SET yields an empty list rather
        // than an error.
        List<AlgorithmId> out = new ArrayList<>(set.childCount());
        for (Asn1Node a : set.children()) {
            out.add(AlgorithmId.parse(a));
        }
        return out;
    }

    /**
     * Decodes the embedded certificates. Elements that are not shaped like a
     * {@code Certificate}, duplicates, and elements that fail to decode are
     * skipped; only what builds as an X.509 certificate comes back.
     */
    static List<X509Certificate> certificates(Asn1Node set) throws As2Exception {
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                    "no X.509 CertificateFactory", e);
        }
        List<X509Certificate> out = new ArrayList<>();
        // ByteBuffer equality and hash are based on content, so two byte-identical certificate
        // encodings count as one even though they come from separate arrays.
        Set<ByteBuffer> seen = new HashSet<>();
        for (Asn1Node c : set.children()) {
            if (!looksLikeCertificate(c)) {
                continue;
            }
            byte[] encoded = c.encoded();
            // The duplicate check happens before decoding. A repeat of an undecodable certificate
            // is therefore skipped without a second decode attempt.
            if (!seen.add(ByteBuffer.wrap(encoded))) {
                continue;
            }
            try {
                Certificate cert = cf.generateCertificate(new ByteArrayInputStream(encoded));
                // A factory result that is not an X509Certificate is dropped, just like a decoding
                // failure.
                if (cert instanceof X509Certificate x) {
                    out.add(x);
                }
            } catch (CertificateException | RuntimeException e) {
                // An undecodable certificate is skipped.
            }
        }
        return out;
    }

    /** The outer shape of {@code Certificate ::= SEQUENCE { tbs, algorithm, signature }}. */
    private static boolean looksLikeCertificate(Asn1Node c) throws Asn1Exception {
        // This is a cheap filter on the outer shape only. Anything that passes still has to decode
        // through the CertificateFactory before it is returned.
        return c.is(48)
                && c.childCount() == 3
                && c.child(0).is(48)
                && c.child(1).is(48)
                && c.child(2).isUniversal(3);
    }

    static List<SignerData> signerInfos(Asn1Node set, Limits limits) throws As2Exception {
        set.expect(49);
        // The signer count is checked before any SignerInfo is parsed, so an oversized set is
        // rejected without per-signer work.
        if (set.childCount() > limits.maxSignerInfos()) {
            throw new LimitExceededException(SIGNER_INFOS_CAP, limits.maxSignerInfos());
        }
        List<SignerData> out = new ArrayList<>(set.childCount());
        for (Asn1Node si : set.children()) {
            out.add(signerInfo(si, limits));
        }
        return out;
    }

    static SignerData signerInfo(Asn1Node si, Limits limits) throws As2Exception {
        si.expect(48);
        List<Asn1Node> c = si.children();
        // A SignerInfo has five mandatory elements plus the optional signedAttrs [0] and
        // unsignedAttrs [1], so it must have 5 to 7 elements.
        if (c.size() < 5 || c.size() > 7) {
            throw new Asn1Exception("SignerInfo with " + c.size() + " elements");
        }
        int version = version(c.get(0), "SignerInfo");
        CertRef sid = CertRef.parse(c.get(1));
        AlgorithmId digestAlgorithm = AlgorithmId.parse(c.get(2));

        int i = 3;
        Asn1Node attrs = null;
        // The size check above ensures that index 3 exists, so it is safe to look for the optional
        // [0] there.
        if (c.get(i).is(Asn1.context(0, true))) {
            attrs = c.get(i++);
            // The limit applies to the whole encoded [0] element, including its tag, and is
            // checked before any attribute is decoded.
            if (attrs.encodedLength() > limits.maxSignedAttrsBytes()) {
                throw new LimitExceededException(SIGNED_ATTRS_CAP, limits.maxSignedAttrsBytes());
            }
        }
        // Example: with 5 elements and signedAttrs present, i is 4 and only one element remains,
        // so either the algorithm or the signature is missing.
        if (c.size() - i < 2) {
            throw new Asn1Exception("SignerInfo without signatureAlgorithm or signature");
        }
        AlgorithmId signatureAlgorithm = AlgorithmId.parse(c.get(i++));
        byte[] signature = octetString(c.get(i++), "signature");
        // Any element left after the signature must be the [1]; expect throws on anything else.
        if (i < c.size()) {
            // unsignedAttrs [1] — accepted and ignored; not covered by the signature.
            c.get(i++).expect(Asn1.context(1, true));
        }
        // Example: 7 elements without signedAttrs leaves i at 6 after the unsignedAttrs, so the
        // seventh element is rejected.
        if (i != c.size()) {
            throw new Asn1Exception("unexpected element after the SignerInfo's unsignedAttrs");
        }

        Instant signingTime = null;
        byte[] messageDigest = null;
        Oid contentType = null;
        byte[] attrBytes = null;
        if (attrs != null) {
            // The encoded signed attributes are kept for the signature check;
            // the first occurrence of each known attribute is read.
            attrBytes = attrs.encoded();
            for (Asn1Node a : attrs.children()) {
                Attribute attr = Attribute.of(a);
                // An attribute with an empty value SET is skipped. Only the first value of an
                // attribute is read, and the null checks below make later repeats of the same type
                // have no effect.
                if (attr.values.isEmpty()) {
                    continue;
                }
                Asn1Node v = attr.values.get(0);
                if (attr.type.equals(CmsOids.ATTR_CONTENT_TYPE) && contentType == null) {
                    contentType = v.expect(6).oid();
                } else if (attr.type.equals(CmsOids.ATTR_MESSAGE_DIGEST) && messageDigest == null) {
                    messageDigest = octetString(v, "messageDigest");
                } else if (attr.type.equals(CmsOids.ATTR_SIGNING_TIME) && signingTime == null) {
                    signingTime = v.time();
                }
            }
        }

        DigestAlg digest = DigestAlg.fromOid(digestAlgorithm.oid());
        return new SignerData(sid, version, digestAlgorithm, digest, signatureAlgorithm,
                attrBytes, signature, signingTime, messageDigest, contentType);
    }

    static byte[] octetString(Asn1Node n, String what) throws Asn1Exception {
        // Both the primitive and the constructed forms of OCTET STRING are accepted. Any other tag
        // raises an error that names the field given in what.
        if (!n.is(4) && !n.is(36)) {
            throw new Asn1Exception(what + " must be an OCTET STRING, found "
                    + Asn1.describe(n.identifier()));
        }
        return n.octets();
    }

    /** One {@code Attribute ::= SEQUENCE { attrType, attrValues }}. */
    static final class Attribute {

        /**
         * The attribute type OID, used by signerInfo to pick out contentType, messageDigest and
         * signingTime.
         */
        final Oid type;
        /**
         * The encoded values from the attribute's SET, in order. The list can be empty, and
         * callers skip such attributes.
         */
        final List<Asn1Node> values;

        private Attribute(Oid type, List<Asn1Node> values) {
            this.type = type;
            this.values = values;
        }

        static Attribute of(Asn1Node a) throws Asn1Exception {
            a.expect(48);
            if (a.childCount() != 2) {
                throw new Asn1Exception("Attribute with " + a.childCount() + " elements");
            }
            Oid type = a.child(0).expect(6).oid();
            // The values SET is not checked for a minimum size, so an empty SET reaches the caller
            // as an empty list.
            return new Attribute(type, a.child(1).expect(49).children());
        }
    }
}
