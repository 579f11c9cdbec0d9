package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CertRef;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.SignatureAlg;
import com.branevik.as2core.util.Bytes;
import com.branevik.as2core.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Verifies the SignerInfos of a SignedData: algorithm check against the {@link CryptoPolicy},
 * optional CMSAlgorithmProtection consistency, messageDigest and signature validation, and
 * signer-certificate matching (sid against trusted certificates, optionally by pinned key).
 * Parsing helpers live in {@link Structures}.
 */
public final class SignedDataVerifier {

    /** Caps the length of names and sids rendered into error messages. */
    static final int MAX_NAME_CHARS = 200;

    /** Caps how many untrusted sids an error message may describe. */
    static final int MAX_DESCRIBED_SIDS = 4;

    /** Caps how many fingerprints of embedded certificates an error message may list. */
    static final int MAX_LISTED_PRINTS = 4;

    /** The limit reported when the streamed Ed25519 content exceeds maxAsn1ElementBytes. */
    private static final String ELEMENT_CAP = "maxAsn1ElementBytes";

    private SignedDataVerifier() {
    }

    /**
     * Verifies the SignerInfos of a SignedData until one succeeds.
     *
     * @param signedData    the parsed SignedData
     * @param contentDigest digests already computed over the encapsulated content, by algorithm;
     *                      may be null
     * @param trustAnchors  the trusted certificates
     * @param pinSignerCert whether the sid may match a certificate embedded in the SignedData
     *                      when a trusted certificate carries the same public key
     * @param policy        the crypto policy; a SignerInfo whose algorithms it does not accept
     *                      fails
     * @param replay        the re-readable encapsulated content, used for digests not given and
     *                      for SignerInfos without signed attributes; may be null
     * @param limits        limits of the message at hand -- they bound the number of SignerInfos
     *                      examined, the CMSAlgorithmProtection parse and the streamed Ed25519
     *                      content
     * @return the verification of the first SignerInfo that validates against a candidate
     * certificate
     * @throws As2Exception {@link Failure#AUTHENTICATION_FAILED} if no trusted signer validates,
     * {@link Failure#INTEGRITY_CHECK_FAILED} on a messageDigest mismatch,
     * {@link Failure#INSUFFICIENT_SECURITY} if an algorithm is not accepted by the policy, and
     * {@link Failure#TRANSPORT} if the replay stream cannot be read
     */
    public static Verified verify(SignedDataInfo signedData, Map<DigestAlg, byte[]> contentDigest,
                                   List<X509Certificate> trustAnchors, boolean pinSignerCert,
                                   CryptoPolicy policy, ContentSource replay, Limits limits) throws As2Exception {
        if (signedData == null || trustAnchors == null || policy == null || limits == null) {
            throw new IllegalArgumentException("null argument");
        }
        // Unchecked exceptions, e.g. from the JCA, are mapped to an authentication failure.
        try {
            return verifyAll(new Context(signedData, contentDigest, replay, policy, limits),
                    trustAnchors, pinSignerCert);
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.AUTHENTICATION_FAILED, "signature verification failed");
        }
    }

    private static Verified verifyAll(Context ctx, List<X509Certificate> trustAnchors, boolean pinSignerCert) throws As2Exception {
        SignedDataInfo signedData = ctx.info;
        Limits limits = ctx.limits;
        List<SignerData> signers = signedData.signers();
        if (signers.isEmpty()) {
            throw new As2Exception(Failure.AUTHENTICATION_FAILED, "the SignedData has no SignerInfo");
        }
        // Only the first maxSignerInfos SignerInfos are examined.
        int checked = Math.min(signers.size(), limits.maxSignerInfos());
        /*
         * Failures are collected across all SignerInfos and reported only if none succeeds; a
         * missing digest takes precedence over the first other failure.
         */
        MissingDigestException digestGap = null;
        As2Exception firstFailure = null;
        Set<CertRef> untrustedSigners = new LinkedHashSet<>();
        for (int i = 0; i < checked; i++) {
            SignerData signer = signers.get(i);
            List<X509Certificate> candidates = candidates(signer, signedData, trustAnchors, pinSignerCert);
            if (candidates.isEmpty()) {
                untrustedSigners.add(signer.signerId());
                continue;
            }
            // A transport failure ends the verification; any other failure moves on to the next candidate.
            for (X509Certificate certificate : candidates) {
                try {
                    return verifySigner(ctx, signer, certificate);
                } catch (MissingDigestException e) {
                    if (digestGap == null) {
                        digestGap = e;
                    }
                } catch (As2Exception e) {
                    if (e.failure() == Failure.TRANSPORT) {
                        throw e;
                    }
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                }
            }
        }
        if (digestGap != null) {
            throw digestGap;
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
        throw new As2Exception(Failure.AUTHENTICATION_FAILED, "no trusted certificate matches the signer: "
                + describeUntrusted(untrustedSigners, signedData));
    }

    /**
     * The SHA-256 fingerprint of the encoded certificate.
     *
     * @param certificate the certificate
     * @return the fingerprint as hex
     */
    public static String fingerprint(X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("null certificate");
        }
        try {
            return Hex.encode(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("certificate cannot be encoded", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this JVM", e);
        }
    }

    /**
     * The certificates the SignerInfo may be verified against: sid-matching trusted certificates
     * first, then -- when pinning is allowed -- sid-matching embedded certificates whose public key
     * equals the key of a trusted certificate.
     */
    private static List<X509Certificate> candidates(SignerData signer, SignedDataInfo signedData,
                                                     List<X509Certificate> trustAnchors, boolean pinSignerCert) {
        List<X509Certificate> out = new ArrayList<>();
        CertRef sid = signer.signerId();
        if (sid == null) {
            return out;
        }
        for (X509Certificate anchor : trustAnchors) {
            if (anchor != null && sid.matches(anchor) && !out.contains(anchor)) {
                out.add(anchor);
            }
        }
        if (pinSignerCert) {
            for (X509Certificate embedded : signedData.certificates()) {
                if (sid.matches(embedded) && !out.contains(embedded)
                        && sameKeyAsAny(embedded.getPublicKey(), trustAnchors)) {
                    out.add(embedded);
                }
            }
        }
        return out;
    }

    private static boolean sameKeyAsAny(PublicKey key, List<X509Certificate> trustAnchors) {
        byte[] encodedKey = key.getEncoded();
        for (X509Certificate anchor : trustAnchors) {
            if (anchor != null && (Arrays.equals(encodedKey, anchor.getPublicKey().getEncoded()) || key.equals(anchor.getPublicKey()))) {
                return true;
            }
        }
        return false;
    }

    private static String describeUntrusted(Set<CertRef> untrusted, SignedDataInfo signedData) {
        List<String> parts = new ArrayList<>();
        int described = 0;
        for (CertRef sid : untrusted) {
            if (described++ == MAX_DESCRIBED_SIDS) {
                parts.add("and " + (untrusted.size() - MAX_DESCRIBED_SIDS) + " more");
                break;
            }
            parts.add(describeSid(sid, signedData));
        }
        return String.join("; ", parts);
    }

    /**
     * Names a sid together with the SHA-256 fingerprints and subjects of the embedded certificates
     * that match it.
     */
    private static String describeSid(CertRef sid, SignedDataInfo signedData) {
        if (sid == null) {
            return "a SignerInfo without sid";
        }
        Map<String, X509Certificate> matching = new LinkedHashMap<>();
        for (X509Certificate embedded : signedData.certificates()) {
            if (sid.matches(embedded)) {
                matching.putIfAbsent(fingerprint(embedded), embedded);
            }
        }
        List<String> rendered = new ArrayList<>();
        for (Map.Entry<String, X509Certificate> entry : matching.entrySet()) {
            if (rendered.size() == MAX_LISTED_PRINTS) {
                rendered.add("and " + (matching.size() - MAX_LISTED_PRINTS) + " more");
                break;
            }
            rendered.add("SHA-256 " + entry.getKey() + " ("
                    + printable(entry.getValue().getSubjectX500Principal().getName()) + ")");
        }
        return "sid " + printable(sid.toString()) + ", embedded certificates matching it: "
                + (rendered.isEmpty() ? "none" : String.join(", ", rendered));
    }

    /**
     * Escapes control characters and line/paragraph separators and bounds the length -- these
     * strings end up in exception messages, and names in certificates are free text.
     */
    static String printable(String text) {
        StringBuilder out = new StringBuilder(Math.min(text.length(), MAX_NAME_CHARS) + 16);
        for (int i = 0; i < text.length(); i++) {
            if (i == MAX_NAME_CHARS) {
                // Do not let the truncation split a surrogate pair.
                if (Character.isHighSurrogate(text.charAt(i - 1))) {
                    out.setLength(out.length() - 1);
                }
                return out.append("...").toString();
            }
            char c = text.charAt(i);
            if (Character.isISOControl(c) || c == 0x2028 || c == 0x2029) {
                out.append(c <= 0xFF ? String.format("\\x%02x", (int) c) : String.format("\\x{%04x}", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Per-message state shared across the SignerInfos. The content digests are computed over the
     * bytes at most once per algorithm: a hostile message must not turn their number into
     * repeated reads of an arbitrarily large body.
     */
    private static final class Context {

        final SignedDataInfo info;
        final EnumMap<DigestAlg, byte[]> digests = new EnumMap<>(DigestAlg.class);

        /** Public keys that already triggered a pass over the content. */
        final Set<Object> unauthenticatedPasses = new HashSet<>();
        final ContentSource replay;
        final CryptoPolicy policy;
        final Limits limits;

        Context(SignedDataInfo info, Map<DigestAlg, byte[]> contentDigest, ContentSource replay, CryptoPolicy policy, Limits limits) {
            this.info = info;
            this.replay = replay;
            this.policy = policy;
            this.limits = limits;
            if (contentDigest != null) {
                for (Map.Entry<DigestAlg, byte[]> entry : contentDigest.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        digests.put(entry.getKey(), entry.getValue().clone());
                    }
                }
            }
        }
    }

    /**
     * Maps unchecked exceptions, e.g. from the JCA on malformed key material, to an authentication
     * failure; {@link As2Exception}s pass through unchanged.
     */
    private static Verified verifySigner(Context ctx, SignerData signer, X509Certificate certificate) throws As2Exception {
        try {
            return verifyChecked(ctx, signer, certificate);
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.AUTHENTICATION_FAILED, "signature verification failed");
        }
    }

    private static Verified verifyChecked(Context ctx, SignerData signer, X509Certificate certificate) throws As2Exception {
        AlgorithmId digestId = signer.digestAlgorithm();
        AlgorithmId signatureId = signer.signatureAlgorithm();
        if (digestId == null || signatureId == null) {
            throw fail("SignerInfo without digestAlgorithm or signatureAlgorithm");
        }
        DigestAlg digest = DigestAlg.fromOid(digestId.oid());
        if (digest == null) {
            throw fail("unknown digest algorithm " + digestId.oid());
        }
        if (!digestId.paramsAbsentOrNull()) {
            throw fail("digestAlgorithm " + digest + " with unexpected parameters");
        }
        SignatureAlg.Resolved resolved = SignatureAlg.resolve(signatureId.oid(), digest);
        if (resolved == null || resolved.scheme() == null) {
            throw fail("unknown signature algorithm " + signatureId.oid());
        }
        SignatureAlg scheme = resolved.scheme();
        DigestAlg sigDigest = resolved.digest();
        PSSParameterSpec pss = null;
        PssParams pssParams = null;
        if (scheme == SignatureAlg.RSA_PSS) {
            pssParams = PssParams.parse(signatureId, ctx.limits);
            if (pssParams.hash() != digest) {
                // The PSS hash must be the digestAlgorithm.
                throw fail("RSASSA-PSS hash " + pssParams.hash() + " differs from digestAlgorithm " + digest + " (RFC 4056 §3)");
            }
            sigDigest = pssParams.hash();
            pss = pssParams.spec();
        } else if (!signatureId.paramsAbsentOrNull()) {
            throw fail("signatureAlgorithm " + signatureId.oid() + " with unexpected parameters");
        } else if (sigDigest != digest) {
            throw fail("signatureAlgorithm " + signatureId.oid() + " uses " + sigDigest + " but digestAlgorithm is " + digest);
        }
        // Digests outside the FIPS profile are refused before any signature operation.
        FipsProfile.verifyDigest(digest);
        FipsProfile.verifyDigest(sigDigest);
        // The policy is checked before any signature operation.
        if (!ctx.policy.receives(digest.strength()) || !ctx.policy.receives(scheme.strength(sigDigest))) {
            throw new As2Exception(Failure.INSUFFICIENT_SECURITY,
                    scheme + " with " + digest + " (" + digest.strength() + ") is not accepted under the " + ctx.policy + " policy");
        }
        if (pssParams != null) {
            // Every digest named in the PSS parameters must satisfy the policy too.
            for (DigestAlg mgfDigest : pssParams.hashes()) {
                if (!ctx.policy.receives(mgfDigest.strength())) {
                    throw new As2Exception(Failure.INSUFFICIENT_SECURITY,
                            "RSASSA-PSS with MGF1 over " + mgfDigest + " (" + mgfDigest.strength()
                            + ") is not accepted under the " + ctx.policy + " policy");
                }
            }
        }
        PublicKey key = certificate.getPublicKey();
        if (!Signatures.keyFits(scheme, key)) {
            throw fail("the certificate's " + key.getAlgorithm() + " key cannot verify " + scheme);
        }
        byte[] signedAttrs = signer.signedAttrs();
        byte[] signature = signer.signature();
        if (signature == null) {
            throw fail("SignerInfo without a signature value");
        }
        return signedAttrs != null
                ? withSignedAttrs(ctx, signer, certificate, key, scheme, digest, sigDigest, pss, signedAttrs, signature)
                : withoutSignedAttrs(ctx, signer, certificate, key, scheme, digest, pss, signature);
    }

    /**
     * Signed attributes present: the signature covers the attributes, and their messageDigest
     * must match the digest of the content.
     */
    private static Verified withSignedAttrs(Context ctx, SignerData signer, X509Certificate certificate, PublicKey key,
                                             SignatureAlg scheme, DigestAlg digest, DigestAlg sigDigest, PSSParameterSpec pss,
                                             byte[] signedAttrs, byte[] signature) throws As2Exception {
        Asn1Node attrs = Asn1Node.parse(signedAttrs, ctx.limits);
        // [0] IMPLICIT as in the SignerInfo, or a plain SET (0x31)
        if (!attrs.is(Asn1.context(0, true)) && !attrs.is(0x31)) {
            throw new As2Exception(Failure.MALFORMED, "signedAttrs with tag " + Asn1.describe(attrs.identifier()));
        }
        int contentTypes = 0;
        int digests = 0;
        int protections = 0;
        Asn1Node algorithmProtection = null;
        byte[] messageDigest = null;
        for (Asn1Node node : attrs.children()) {
            Structures.Attribute current = Structures.Attribute.of(node);
            if (current.type.equals(CmsOids.ATTR_CONTENT_TYPE)) {
                contentTypes++;
                // 0x06: OBJECT IDENTIFIER
                if (current.values.size() != 1 || !current.values.get(0).is(0x06)
                        || !current.values.get(0).oid().equals(ctx.info.encapsulatedContentType())) {
                    throw fail("the contentType attribute does not name the eContentType " + ctx.info.encapsulatedContentType());
                }
            } else if (current.type.equals(CmsOids.ATTR_MESSAGE_DIGEST)) {
                digests++;
                if (current.values.size() != 1) {
                    throw fail("messageDigest attribute with " + current.values.size() + " values");
                }
                messageDigest = Structures.octetString(current.values.get(0), "messageDigest");
            } else if (current.type.equals(CmsOids.ATTR_CMS_ALGORITHM_PROTECTION)) {
                protections++;
                if (current.values.size() != 1) {
                    throw fail("CMSAlgorithmProtection attribute with " + current.values.size() + " values");
                }
                algorithmProtection = current.values.get(0);
            }
        }
        // Exactly one contentType and one messageDigest attribute, at most one CMSAlgorithmProtection.
        if (contentTypes != 1) {
            throw fail("signedAttrs must hold exactly one contentType attribute, found " + contentTypes);
        }
        if (digests != 1) {
            throw fail("signedAttrs must hold exactly one messageDigest attribute, found " + digests);
        }
        if (protections > 1) {
            throw fail("signedAttrs hold " + protections + " CMSAlgorithmProtection attributes");
        }
        if (algorithmProtection != null) {
            checkAlgorithmProtection(algorithmProtection, signer, ctx.limits);
        }
        /*
         * The signature covers the attributes re-tagged as SET. If the bytes as received do not
         * verify, their DER re-encoding is tried once, provided it differs.
         */
        byte[] wireBytes = Der.retag(signedAttrs, 0x31);
        boolean derCanonicalized = false;
        if (!Signatures.verify(key, scheme, sigDigest, pss, wireBytes, signature)) {
            byte[] canonical = DerCanonical.signedAttrs(attrs);
            if (Arrays.equals(canonical, wireBytes)
                    || !Signatures.verify(key, scheme, sigDigest, pss, canonical, signature)) {
                throw notVerified(signer);
            }
            derCanonicalized = true;
        }
        byte[] expected = contentDigest(ctx, digest);
        if (!Bytes.constantTimeEquals(expected, messageDigest)) {
            throw new As2Exception(Failure.INTEGRITY_CHECK_FAILED,
                    "the content's " + digest + " digest does not match the signed messageDigest");
        }
        return new Verified(certificate, signer, scheme, digest, derCanonicalized);
    }

    /**
     * Signed attributes absent, allowed only over id-data: the signature covers the content
     * directly -- for schemes other than RSA PKCS#1 and ECDSA it is verified by streaming the
     * encapsulated content.
     */
    private static Verified withoutSignedAttrs(Context ctx, SignerData signer, X509Certificate certificate, PublicKey key,
                                                SignatureAlg scheme, DigestAlg digest, PSSParameterSpec pss,
                                                byte[] signature) throws As2Exception {
        if (!CmsOids.DATA.equals(ctx.info.encapsulatedContentType())) {
            throw fail("SignerInfo without signedAttrs over eContentType " + ctx.info.encapsulatedContentType());
        }
        switch (scheme) {
            case RSA_PKCS1 -> {
                // Signatures that cannot verify are rejected before the content digest is needed.
                if (!Signatures.pkcs1MayVerify(key, digest, signature)) {
                    throw notVerified(signer);
                }
                switch (Signatures.verifyPkcs1Digest(key, digest, contentDigest(ctx, digest), signature)) {
                    case VALID:
                        return new Verified(certificate, signer, scheme, digest, false);
                    case WRONG_DIGEST:
                        throw new As2Exception(Failure.INTEGRITY_CHECK_FAILED,
                                "the signature is valid for content with another " + digest + " digest");
                    default:
                        throw notVerified(signer);
                }
            }
            case ECDSA -> {
                // A digest that has to be computed from the content costs a pass, claimed once per key.
                if (!ctx.digests.containsKey(digest) && ctx.replay != null) {
                    claimContentPass(ctx, key);
                }
                if (Signatures.verifyEcdsaDigest(key, contentDigest(ctx, digest), signature)) {
                    return new Verified(certificate, signer, scheme, digest, false);
                }
                throw notVerified(signer);
            }
            default -> {
                if (ctx.replay == null) {
                    throw new MissingDigestException(digest);
                }
                Signature engine = Signatures.verifier(key, scheme, digest, pss);
                if (engine == null) {
                    throw notVerified(signer);
                }
                claimContentPass(ctx, key);
                long cap = scheme == SignatureAlg.ED25519 ? ctx.limits.maxAsn1ElementBytes() : -1;
                if (verifyStream(engine, ctx.replay, signature, cap)) {
                    return new Verified(certificate, signer, scheme, digest, false);
                }
                throw notVerified(signer);
            }
        }
    }

    /**
     * Allows one pass over the content per distinct public key; a further SignerInfo with the
     * same key that needs a pass fails instead of reading the content again.
     */
    private static void claimContentPass(Context ctx, PublicKey key) throws As2Exception {
        byte[] encodedKey = key.getEncoded();
        if (!ctx.unauthenticatedPasses.add(encodedKey != null ? ByteBuffer.wrap(encodedKey) : key)) {
            throw fail("another SignerInfo for the same key already needed a pass over the content; one such signature per key is checked");
        }
    }

    /**
     * Streams the content through the verifier in bounded chunks; a non-negative cap bounds the
     * number of bytes read.
     */
    private static boolean verifyStream(Signature engine, ContentSource replay, byte[] signature, long cap) throws As2Exception {
        try (InputStream in = open(replay)) {
            byte[] buffer = new byte[65536];
            long read = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                read += n;
                if (cap >= 0 && read > cap) {
                    throw new LimitExceededException(ELEMENT_CAP, cap);
                }
                engine.update(buffer, 0, n);
            }
            return engine.verify(signature);
        } catch (SignatureException e) {
            // A malformed signature counts as not verifying.
            return false;
        } catch (As2Exception e) {
            throw e;
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "re-reading the signed content failed");
        }
    }

    /**
     * The digest of the entire content: a given or cached value, otherwise computed from the
     * replay source and cached for the message.
     */
    private static byte[] contentDigest(Context ctx, DigestAlg digest) throws As2Exception {
        byte[] cached = ctx.digests.get(digest);
        if (cached != null) {
            return cached;
        }
        if (ctx.replay == null) {
            // Other SignerInfos may still verify, so the gap does not decide the outcome yet.
            throw new MissingDigestException(digest);
        }
        MessageDigest hash = digest.newDigest();
        try (InputStream in = open(ctx.replay)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                hash.update(buffer, 0, n);
            }
        } catch (As2Exception e) {
            throw e;
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "re-reading the signed content failed");
        }
        cached = hash.digest();
        ctx.digests.put(digest, cached);
        return cached;
    }

    private static InputStream open(ContentSource replay) throws IOException {
        InputStream in = replay.open();
        if (in == null) {
            throw new IOException("the content source returned no stream");
        }
        return in;
    }

    /**
     * The two algorithm identifiers of the CMSAlgorithmProtection attribute must agree with the
     * SignerInfo, otherwise a substitution of the algorithms goes unnoticed.
     */
    private static void checkAlgorithmProtection(Asn1Node asn1, SignerData signer, Limits limits) throws As2Exception {
        try {
            // 0x30: SEQUENCE
            asn1.expect(0x30);
            if (asn1.childCount() != 2) {
                throw fail("CMSAlgorithmProtection with " + asn1.childCount() + " elements");
            }
            AlgorithmId digestId = AlgorithmId.parse(asn1.child(0));
            Asn1Node sigNode = asn1.child(1);
            if (!sigNode.is(Asn1.context(1, true))) {
                throw fail("CMSAlgorithmProtection does not name a signature algorithm");
            }
            AlgorithmId sigId = AlgorithmId.parse(Asn1Node.parse(Der.retag(sigNode.encoded(), 0x30), limits));
            if (!sameAlgorithm(digestId, signer.digestAlgorithm()) || !sameAlgorithm(sigId, signer.signatureAlgorithm())) {
                throw fail("CMSAlgorithmProtection names " + digestId + " / " + sigId
                        + " but the SignerInfo uses " + signer.digestAlgorithm() + " / " + signer.signatureAlgorithm());
            }
        } catch (Asn1Exception e) {
            throw new As2Exception(Failure.AUTHENTICATION_FAILED, "malformed CMSAlgorithmProtection: " + e.getMessage(), e);
        }
    }

    private static boolean sameAlgorithm(AlgorithmId a, AlgorithmId b) {
        if (!a.oid().equals(b.oid())) {
            return false;
        }
        if (a.paramsAbsentOrNull() && b.paramsAbsentOrNull()) {
            return true;
        }
        return Arrays.equals(a.encodedParams(), b.encodedParams());
    }

    private static As2Exception fail(String what) {
        return new As2Exception(Failure.AUTHENTICATION_FAILED, what);
    }

    private static As2Exception notVerified(SignerData signer) {
        return fail("the signature does not verify with the certificate of " + printable(String.valueOf(signer.signerId())));
    }
}
