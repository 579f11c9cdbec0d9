package com.branevik.as2core.inbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.as2.DispositionOptions;
import com.branevik.as2core.as2.MicAlgorithms;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.enveloped.CompressedDataReader;
import com.branevik.as2core.cms.enveloped.ContentInfoSniffer;
import com.branevik.as2core.cms.enveloped.EnvelopeInfo;
import com.branevik.as2core.cms.enveloped.EnvelopedDataReader;
import com.branevik.as2core.cms.signed.ContentSource;
import com.branevik.as2core.cms.signed.MissingDigestException;
import com.branevik.as2core.cms.signed.SignedDataInfo;
import com.branevik.as2core.cms.signed.SignedDataParser;
import com.branevik.as2core.cms.signed.SignedDataStreamReader;
import com.branevik.as2core.cms.signed.SignedDataVerifier;
import com.branevik.as2core.cms.signed.SignerData;
import com.branevik.as2core.cms.signed.Verified;
import com.branevik.as2core.crypto.AlgorithmProbe;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.DigestSet;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.mime.ContentDisposition;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.Filenames;
import com.branevik.as2core.mime.HeaderParser;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.mime.MultipartReader;
import com.branevik.as2core.mime.TransferEncoding;
import com.branevik.as2core.msg.Layer;
import com.branevik.as2core.msg.SmimeTypes;
import com.branevik.as2core.util.Bytes;
import com.branevik.as2core.util.Streams;
import com.branevik.as2core.util.TeeInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One inbound request: walks the MIME/CMS {@link Layer layers}, decrypts, decompresses and verifies
 * the signature, writes the payloads to the quarantine directory, computes the MIC digests and
 * settles the request body.
 */
final class Session {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_ID = "Content-ID";
    private static final String DNO = "Disposition-Notification-Options";
    private static final String MULTIPART_MIXED = "multipart/mixed";

    /** The HTTP entity headers a bare body's header block is rebuilt from. */
    private static final List<String> ENTITY_HEADERS =
            List.of(CONTENT_TYPE, CONTENT_TRANSFER_ENCODING, CONTENT_DISPOSITION, CONTENT_ID);

    /** How many algorithms the MIC may carry, however the partner spelled the options. */
    static final int MIC_ALGORITHMS = 6;

    private static final int SNIFF_WHITESPACE = 1024;
    private static final int BUFFER = 8 * 1024;

    /** How many untrusted signer certificates are tried for the untrusted-certificate hint. */
    private static final int MAX_EMBEDDED_TRIES = 4;

    /** Partner-supplied strings in thrown failures are echoed bounded and printable only. */
    private static final int MAX_NAME_CHARS = 200;

    /** Payload files: readable and writable by the owner only. */
    private static final Set<PosixFilePermission> OWNER_RW =
            Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    private final InboundPolicy policy;
    private final Limits limits;
    private final CryptoPolicy crypto;
    private final SecureRandom random;
    private final HttpHeaders http;
    private final BodyGuard body;
    private final Path quarantine;

    private DispositionOptions options;

    private final List<Layer> layers = new ArrayList<>();
    private boolean encryptionSeen;
    private boolean signatureSeen;
    private boolean compressionSeen;

    private EnvelopeInfo envelope;
    private Verified signer;

    /** Digests the MIC content when no signature layer supplies the digests. */
    private DigestSet micTap;
    private Map<DigestAlg, byte[]> micDigests;
    private byte[] mdnReport;

    private final List<ReceivedPayload> payloads = new ArrayList<>();
    private final List<Path> written = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();

    private byte[] copyBuffer;

    Session(InboundPolicy policy, SecureRandom random, InboundRequest request, Path quarantine) {
        this.policy = policy;
        this.limits = policy.limits();
        this.crypto = policy.cryptoPolicy();
        this.random = random;
        this.http = request.headers();
        this.body = new BodyGuard(request.body(), limits.maxMessageBytes());
        this.quarantine = quarantine;
    }

    InboundResult run() throws IOException {
        try {
            prepareQuarantine();
            this.options = parseOptions();

            entity(outerEntity(), 1);

            // Consume the rest of the body; the message size cap bounds this read.
            Streams.drain(body, Long.MAX_VALUE);
            String detail = notes.isEmpty() ? null : String.join("; ", notes);
            return new InboundResult(null, detail, payloads, layers, signer, envelope, micDigests,
                    signer == null ? null : signer.digest(), mdnReport, body.count());
        } catch (IOException | RuntimeException e) {
            return failed(e);
        } catch (Error e) {
            deletePayloads();
            throw e;
        }
    }

    /**
     * Turns a failure into the result: the written payloads are deleted, a transport failure of
     * the body is rethrown, and unless a limit was exceeded the rest of the body is drained.
     */
    private InboundResult failed(Throwable e) throws IOException {
        deletePayloads();
        if (body.transportFailure() != null) {
            throw body.transportFailure();
        }
        Failure failure;
        String detail;
        if (body.capFailure() != null) {
            failure = Failure.LIMIT_EXCEEDED;
            detail = describe(body.capFailure());
        } else if (e instanceof Verdict v) {
            failure = v.failure();
            detail = v.getMessage();
        } else {
            failure = cleartext(e);
            detail = describe(e);
        }
        if (failure != Failure.LIMIT_EXCEEDED) {
            try {
                Streams.drain(body, Long.MAX_VALUE);
            } catch (IOException x) {
                if (body.transportFailure() != null) {
                    throw body.transportFailure();
                }
                failure = Failure.LIMIT_EXCEEDED;
                detail = describe(x) + " (after: " + detail + ")";
            }
        }
        return new InboundResult(failure, detail, List.of(), layers, null, envelope, null, null,
                diagnosticReport(failure), body.count());
    }

    /**
     * A received MDN report is handed back with a failure only when no encryption layer was seen
     * and the failure is an authentication or insufficient-security one.
     */
    private byte[] diagnosticReport(Failure failure) {
        if (mdnReport == null || encryptionSeen) {
            return null;
        }
        return failure == Failure.AUTHENTICATION_FAILED || failure == Failure.INSUFFICIENT_SECURITY
                ? mdnReport : null;
    }

    /**
     * Maps a failure to the reported one: format failures become {@code MALFORMED}, transport and
     * unexpected ones {@code UNEXPECTED_PROCESSING_ERROR}; anything not an {@code As2Exception} is
     * an unexpected processing error.
     */
    private static Failure cleartext(Throwable t) {
        if (t instanceof As2Exception a) {
            Failure failure = switch (a.failure()) {
                case MALFORMED, UNSUPPORTED_FORMAT -> Failure.MALFORMED;
                case TRANSPORT, UNEXPECTED_PROCESSING_ERROR -> Failure.UNEXPECTED_PROCESSING_ERROR;
                default -> a.failure();
            };
            return failure;
        }
        return Failure.UNEXPECTED_PROCESSING_ERROR;
    }

    private static String describe(Throwable t) {
        if (t instanceof As2Exception a) {
            return "[" + a.failure() + "] " + a.getMessage();
        }
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    private void prepareQuarantine() throws Verdict {
        try {
            Files.createDirectories(quarantine);
        } catch (IOException | UnsupportedOperationException e) {
            throw local("creating the quarantine directory failed", e);
        }
    }

    /** Unparseable options are dropped with a note; the message is still processed. */
    private DispositionOptions parseOptions() {
        String value = http.get(DNO);
        try {
            return DispositionOptions.parse(value);
        } catch (As2Exception | RuntimeException e) {
            notes.add("Disposition-Notification-Options ignored: " + e.getMessage());
            return null;
        }
    }

    // ---- entities ------------------------------------------------------------------------

    /**
     * One MIME entity: its parsed headers, the raw header block, its type and a streaming body.
     * {@link #identityEncoded}/{@link #payloadFile} record what became of it once stored, which
     * decides whether its content can be read again for signature verification.
     */
    private static final class Entity {
        final MimeHeaders headers;

        /** The header block as received; null for the outer entity, whose headers come from HTTP. */
        final byte[] rawHeaderBlock;
        final ContentType contentType;

        /** The {@code Content-Type} header as received, or null when absent. */
        final String contentTypeValue;
        String transferEncoding;
        final boolean outer;
        InputStream body;
        InputStream decoded;
        Path payloadFile;
        boolean identityEncoded;

        Entity(MimeHeaders headers, byte[] rawHeaderBlock, ContentType contentType,
                String contentTypeValue, String transferEncoding, InputStream body, boolean outer) {
            this.headers = headers;
            this.rawHeaderBlock = rawHeaderBlock;
            this.contentType = contentType;
            this.contentTypeValue = contentTypeValue;
            this.transferEncoding = transferEncoding;
            this.body = body;
            this.outer = outer;
        }
    }

    /** A {@code Runnable} that is allowed to throw, run by {@link #deferrable}. */
    @FunctionalInterface
    private interface Step {
        void run() throws IOException;
    }

    private Entity outerEntity() throws IOException {
        String value = http.get(CONTENT_TYPE);
        ContentType ct;
        if (value == null || value.isBlank()) {
            // No Content-Type: treated as application/octet-stream.
            value = null;
            ct = ContentType.of("application/octet-stream");
        } else {
            value = value.trim();
            ct = ContentType.parse(value);
        }
        String cte = http.get(CONTENT_TRANSFER_ENCODING);

        // The HTTP Content-* headers, except Content-Length, as the entity's MIME headers.
        MimeHeaders headers = new MimeHeaders();
        for (Map.Entry<String, String> f : http) {
            String name = f.getKey();
            if (name.regionMatches(true, 0, "Content-", 0, 8) && !name.equalsIgnoreCase("Content-Length")) {
                try {
                    headers.add(name, f.getValue().trim());
                } catch (IllegalArgumentException e) {
                    throw new MimeException("HTTP header " + name + " cannot be a MIME header field");
                }
            }
        }
        String encoding = cte == null ? null : cte.trim().toLowerCase(Locale.ROOT);
        return new Entity(headers, null, ct, value, encoding, body, true);
    }

    private Entity innerEntity(InputStream in) throws IOException {
        MimeHeaders h = HeaderParser.read(in, limits);
        return entityOf(h, in);
    }

    private Entity partEntity(MultipartReader mr) throws IOException {
        return entityOf(mr.headers(), mr.body());
    }

    private static Entity entityOf(MimeHeaders h, InputStream body) throws MimeException {
        ContentType ct;
        String value;
        // An absent or blank Content-Type means application/octet-stream.
        if (h.getAll(CONTENT_TYPE).stream().allMatch(String::isBlank)) {
            ct = ContentType.of("application/octet-stream");
            value = null;
        } else {
            ct = h.contentType();
            value = h.get(CONTENT_TYPE);
        }
        return new Entity(h, h.rawBlock(), ct, value, h.transferEncoding(), body, false);
    }

    private void entity(Entity e, int depth) throws IOException {
        if (depth > limits.maxMimeDepth()) {
            throw new As2Exception(Failure.MALFORMED,
                    "MIME/CMS nesting deeper than maxMimeDepth (" + limits.maxMimeDepth() + ")");
        }
        Layer layer = classify(e);
        admit(layer);

        switch (layer) {
            case ENVELOPED, AUTH_ENVELOPED -> enveloped(e, depth);
            case COMPRESSED -> compressed(e, depth);
            case SIGNED -> multipartSigned(e, depth);
            case OPAQUE_SIGNED -> opaqueSigned(e, depth);
            case REPORT -> report(e, depth);
            case RELATED -> {
                requireProtection();
                startMic(e, Content.RELATED);
                related(e, depth);
                finishMic();
            }
            default -> {
                requireProtection();
                // Optionally unwrap a legacy multipart/mixed wrapper around the payload.
                if (policy.unwrapLegacyMixed() && e.contentType.is(MULTIPART_MIXED)) {
                    legacyMixed(e, depth);
                } else {
                    startMic(e, Content.PAYLOAD);
                    payload(e);
                    finishMic();
                }
            }
        }
    }

    /**
     * Classifies an entity by its type; for application/pkcs7-mime the actual CMS content type
     * decides, and a differing smime-type is noted.
     */
    private Layer classify(Entity e) throws IOException {
        if (!SmimeTypes.isPkcs7Mime(e.contentType)) {
            return SmimeTypes.classify(e.contentType);
        }
        Layer announced = SmimeTypes.classify(e.contentType);
        e.decoded = cmsBody(e);
        Oid type = ContentInfoSniffer.peek(e.decoded, limits);
        Layer actual = SmimeTypes.layerOf(type);
        if (actual == null) {
            throw new As2Exception(Failure.MALFORMED,
                    "application/pkcs7-mime content of type " + type + " is not an AS2 layer");
        }
        if (announced != null && announced != actual) {
            notes.add("smime-type announced " + announced + " but the content is " + actual);
        }
        return actual;
    }

    /**
     * Records the layer; a second encryption, compression or signature layer, or encryption
     * inside compression, is rejected.
     */
    private void admit(Layer layer) throws As2Exception {
        layers.add(layer);
        switch (layer) {
            case ENVELOPED, AUTH_ENVELOPED -> {
                if (encryptionSeen) {
                    throw new As2Exception(Failure.MALFORMED, "two encryption layers");
                }
                if (compressionSeen) {
                    throw new As2Exception(Failure.MALFORMED, "an encryption layer inside a compressed layer");
                }
                encryptionSeen = true;
            }
            case COMPRESSED -> {
                if (compressionSeen) {
                    throw new As2Exception(Failure.MALFORMED, "two compression layers (RFC 5402 §3 allows one)");
                }
                compressionSeen = true;
            }
            case SIGNED, OPAQUE_SIGNED -> {
                if (signatureSeen) {
                    throw new As2Exception(Failure.MALFORMED, "two signature layers");
                }
                signatureSeen = true;
            }
            default -> { /* no bookkeeping */ }
        }
    }

    /** Fails before the payload is written. */
    private void requireProtection() throws As2Exception {
        if (policy.requireEncrypted() && !encryptionSeen) {
            throw new As2Exception(Failure.INSUFFICIENT_SECURITY,
                    "the message is not encrypted, but the partner requires encryption");
        }
        if (policy.requireSigned() && !signatureSeen) {
            throw new As2Exception(Failure.INSUFFICIENT_SECURITY,
                    "the message is not signed, but the partner requires a signature");
        }
    }

    // ---- encryption ----------------------------------------------------------------------

    /**
     * Decrypts and processes the content. Any failure inside, except a verdict that survives
     * encryption or a failed body read, becomes one uniform {@code DECRYPTION_FAILED}, and the
     * layers recorded inside are removed.
     */
    private void enveloped(Entity e, int depth) throws IOException {
        int region = layers.size() - 1;
        EnvelopedDataReader reader = new EnvelopedDataReader(e.decoded, policy.decryptionKeys(), crypto, limits, random);
        reader.setLenientRecipientMatch(policy.lenientRecipientMatch());
        try {
            envelope = reader.open();
            try {
                BufferedInputStream plain = new BufferedInputStream(reader.plaintext(), BUFFER);
                entity(innerEntity(plain), depth + 1);
                expectEnd(plain, "the decrypted content");
            } catch (Verdict v) {
                if (v.survivesEncryption()) {
                    throw v;
                }
                throw uniform(v, sealLayers(region));
            } catch (IOException | RuntimeException x) {
                List<Layer> read = sealLayers(region);
                // A failed read of the request body is reported as itself.
                if (body.failed()) {
                    throw x;
                }
                throw uniform(x, read);
            }
        } finally {
            reader.close();
        }
    }

    /** Removes and returns the layers recorded after the given index. */
    private List<Layer> sealLayers(int region) {
        List<Layer> below = new ArrayList<>(layers.subList(region + 1, layers.size()));
        layers.subList(region + 1, layers.size()).clear();
        return below;
    }

    /**
     * The one outcome of any failure inside encryption: {@code DECRYPTION_FAILED}, with the cause
     * and the layers read inside in the message.
     */
    private static Verdict uniform(Throwable cause, List<Layer> below) {
        return new Verdict(Failure.DECRYPTION_FAILED, "decryption failed (the uniform outcome of any failure"
                + " inside encryption): " + describe(cause)
                + (below.isEmpty() ? "" : " (layers read inside: " + below + ")"), cause, false);
    }

    // ---- compression ---------------------------------------------------------------------

    private void compressed(Entity e, int depth) throws IOException {
        CompressedDataReader reader = new CompressedDataReader(e.decoded, limits);
        InputStream inflated = reader.content();
        try {
            BufferedInputStream in = new BufferedInputStream(inflated, BUFFER);
            entity(innerEntity(in), depth + 1);
            expectEnd(in, "the decompressed content");
        } finally {
            Streams.closeQuietly(inflated);
        }
        if (reader.wasRawDeflate()) {
            notes.add("the compressed content was raw deflate, not zlib (RFC 3274 §2)");
        }
    }

    // ---- signatures ----------------------------------------------------------------------

    /**
     * Runs a step and returns its failure instead of throwing it, so the signature can be checked
     * first. Limit failures and failed body reads are thrown at once.
     */
    private As2Exception deferrable(Step step) throws IOException {
        try {
            step.run();
            return null;
        } catch (As2Exception x) {
            if (!body.failed() && (x instanceof Verdict || x.failure() != Failure.LIMIT_EXCEEDED)) {
                return x;
            }
            throw x;
        } catch (IOException x) {
            if (body.failed()) {
                throw x;
            }
            return new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, describe(x), x);
        } catch (RuntimeException x) {
            if (body.failed()) {
                throw x;
            }
            return As2Exception.wrap(x, Failure.UNEXPECTED_PROCESSING_ERROR, "processing the signed content");
        }
    }

    /**
     * multipart/signed: the first part is digested while it is processed, the second part is
     * read as the signature. A failure processing the first part is thrown only after the
     * signature has been checked. If the signature fails over the exact bytes, the part with
     * canonicalized line ends is tried.
     */
    private void multipartSigned(Entity e, int depth) throws IOException {
        String boundary = boundary(e);
        DigestAlg micalg = MicAlgorithms.fromMicalg(e.contentType.parameter("micalg"));
        List<DigestAlg> mic = micAlgorithms(micalg);

        PartDigests tap = new PartDigests(verificationAlgorithms(mic, micalg), true);
        MultipartReader mr = new MultipartReader(
                TransferEncoding.decoder(e.transferEncoding, e.body), boundary, limits);
        mr.setStrictEpilogue(encryptionSeen);
        if (!mr.next(tap)) {
            throw new As2Exception(Failure.MALFORMED, "multipart/signed without any part");
        }
        if (!canonicalizedBySigners(mr.headers())) {
            tap.stopCanonical();
        }

        Entity[] content = new Entity[1];
        As2Exception deferred = deferrable(() -> {
            content[0] = partEntity(mr);
            entity(content[0], depth + 1);
        });

        if (!mr.next(null)) {
            throw new As2Exception(Failure.MALFORMED, "multipart/signed with a single part: no signature");
        }
        MimeHeaders sigHeaders = mr.headers();
        ContentType sigType = sigHeaders.contentType();
        if (!SmimeTypes.isPkcs7Signature(sigType)) {
            throw new As2Exception(Failure.MALFORMED, "the second part of a multipart/signed is "
                    + (sigType == null ? "untyped" : sigType.mimeType()) + ", not application/pkcs7-signature");
        }
        byte[] signature = Streams.readAll(
                signatureBody(sigHeaders.transferEncoding(), mr.body()),
                limits.maxAsn1ElementBytes(), "maxAsn1ElementBytes");
        if (mr.next(null)) {
            throw new As2Exception(Failure.MALFORMED, "multipart/signed with more than two parts");
        }
        SignedDataInfo info = SignedDataParser.parse(signature, limits);
        if (info.encapsulatedContent() != null) {
            throw new As2Exception(Failure.MALFORMED,
                    "the signature of a multipart/signed encapsulates content of its own");
        }
        RecordingReplay replay = deferred == null ? replay(content[0], info) : null;
        Map<DigestAlg, byte[]> computed = tap.exact();

        try {
            verify(info, computed, replay, micalg);
        } catch (As2Exception x) {
            computed = verifyCanonical(info, tap, x);
            replay = null; // the stored part is not the canonical form the signature covers
        }
        if (deferred != null) {
            throw deferred;
        }
        micDigests = micDigestsOf(computed, mic, replay);
    }

    /**
     * Verifies over the canonicalized first part, tried only when canonical digests exist and the
     * first failure was an integrity check failure; otherwise, or if this fails too, the first
     * failure is thrown.
     */
    private Map<DigestAlg, byte[]> verifyCanonical(SignedDataInfo info, PartDigests tap, As2Exception failure)
            throws As2Exception {
        Map<DigestAlg, byte[]> canonical = tap.canonical();
        if (canonical == null || failure instanceof Verdict
                || failure.failure() != Failure.INTEGRITY_CHECK_FAILED) {
            throw failure;
        }
        try {
            signer = SignedDataVerifier.verify(info, canonical, policy.signingCertificates(),
                    policy.pinByKey(), crypto, null, limits);
        } catch (As2Exception | RuntimeException again) {
            throw failure; // the canonical reading does not verify either: report the first
        }
        notes.add("the signature covers part 1 with its line ends canonicalized to CRLF"
                + " (RFC 8551 §3.1.1), not the bare line ends it was sent with; the MIC is"
                + " computed over the canonical form");
        if (signer.canonicalizedAttributes()) {
            notes.add("the signature verified only over the DER re-encoding of its signed attributes");
        }
        return canonical;
    }

    /**
     * Whether signers may have canonicalized the first part's line ends: a multipart only if it
     * is multipart/report, anything else unless its transfer encoding is binary. An unparseable
     * Content-Type counts as not canonicalized.
     */
    private static boolean canonicalizedBySigners(MimeHeaders part1) {
        ContentType ct;
        try {
            ct = part1.getAll(CONTENT_TYPE).stream().allMatch(String::isBlank)
                    ? null : part1.contentType();
        } catch (MimeException x) {
            return false;
        }
        if (ct != null && ct.type().equals("multipart")) {
            return ct.is("multipart/report");
        }
        return !"binary".equals(part1.transferEncoding());
    }

    /**
     * The digests computed over the first part: the MIC algorithms, the usable common signature
     * digests, and SHA-224 unless the announced micalg is among the MIC algorithms.
     */
    private Set<DigestAlg> verificationAlgorithms(List<DigestAlg> mic, DigestAlg micalg) {
        Set<DigestAlg> set = new LinkedHashSet<>(mic);
        for (DigestAlg d : List.of(DigestAlg.SHA256, DigestAlg.SHA384, DigestAlg.SHA512, DigestAlg.SHA1)) {
            if (usable(d)) {
                set.add(d);
            }
        }
        if (micalg == null || !mic.contains(micalg)) {
            if (usable(DigestAlg.SHA224)) {
                set.add(DigestAlg.SHA224);
            }
        }
        return set;
    }

    /**
     * Opaque signed-data: the encapsulated content is digested while it is processed, and a
     * failure processing it is thrown only after the signature has been checked.
     */
    private void opaqueSigned(Entity e, int depth) throws IOException {
        List<DigestAlg> mic = micAlgorithms(null);
        SignedDataStreamReader reader = new SignedDataStreamReader(e.decoded, limits, mic);
        if (!reader.contentPresent()) {
            throw new As2Exception(Failure.MALFORMED, "opaque signed-data without content");
        }
        FailureTrackingStream content = new FailureTrackingStream(reader.content());
        BufferedInputStream in = new BufferedInputStream(content, BUFFER);
        Entity[] inner = new Entity[1];
        As2Exception deferred = deferrable(() -> {
            inner[0] = innerEntity(in);
            entity(inner[0], depth + 1);
            expectEnd(in, "the signed content");
        });

        if (deferred != null) {
            if (content.failed) {
                throw deferred;
            }
            Streams.drain(in, Long.MAX_VALUE);
        }

        SignedDataInfo info = reader.finish();
        expectEnd(e.decoded, "the signed-data structure");

        Map<DigestAlg, byte[]> computed = reader.contentDigests();
        RecordingReplay replay = deferred == null ? replay(inner[0], info) : null;

        verify(info, computed, replay, null);
        if (deferred != null) {
            throw deferred;
        }

        micDigests = micDigestsOf(computed, mic, replay);
    }

    private void verify(SignedDataInfo info, Map<DigestAlg, byte[]> digests, ContentSource replay, DigestAlg announced)
            throws As2Exception {
        try {
            signer = SignedDataVerifier.verify(info, digests, policy.signingCertificates(),
                    policy.pinByKey(), crypto, replay, limits);
            if (signer.canonicalizedAttributes()) {
                notes.add("the signature verified only over the DER re-encoding of its signed attributes");
            }
        } catch (MissingDigestException m) {
            throw new As2Exception(Failure.AUTHENTICATION_FAILED,
                    "the signature cannot be verified: it needs the content digested with " + m.needed()
                    + (announced == null ? "" : " but micalg announced " + announced)
                    + ", or the content itself, which cannot be read again here", m);
        } catch (As2Exception x) {
            // An authentication failure gets a hint when the signature verifies with an
            // untrusted certificate carried in the message.
            if (x.failure() == Failure.AUTHENTICATION_FAILED) {
                String hint = validForUntrustedCertificate(info, digests, replay);
                if (hint != null) {
                    throw new Verdict(Failure.AUTHENTICATION_FAILED, hint + "; " + x.getMessage(), x, true);
                }
            }
            throw x;
        }
    }

    /**
     * Tries the untrusted certificates carried in the message that a signer names, at most
     * {@link #MAX_EMBEDDED_TRIES}; when one verifies the signature, returns a hint with its subject
     * and SHA-256 fingerprint, otherwise null.
     */
    private String validForUntrustedCertificate(SignedDataInfo info, Map<DigestAlg, byte[]> digests,
            ContentSource replay) {
        List<X509Certificate> candidates = new ArrayList<>();
        for (X509Certificate c : info.certificates()) {
            if (candidates.size() == MAX_EMBEDDED_TRIES) {
                break;
            }
            if (policy.signingCertificates().contains(c)) {
                continue;
            }
            boolean signs = false;
            for (SignerData s : info.signers()) { // only certificates a signer names
                if (s.signerId() != null && s.signerId().matches(c)) {
                    signs = true;
                    break;
                }
            }
            if (signs) {
                candidates.add(c);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        try {
            Verified v = SignedDataVerifier.verify(info, digests, candidates, false, crypto, replay, limits);
            X509Certificate c = v.certificate();
            return "the signature is valid, but its certificate is not trusted (a partner's new certificate?): "
                    + printable(c.getSubjectX500Principal().getName())
                    + ", SHA-256 " + SignedDataVerifier.fingerprint(c);
        } catch (As2Exception | RuntimeException e) { // none of them verifies: no hint
            return null;
        }
    }

    /**
     * A source to read the signed content again from: its raw header block followed by the stored
     * payload file, possible only when the content was stored as a payload with an identity
     * transfer encoding. It digests with the signers' available digest algorithms.
     */
    private static RecordingReplay replay(Entity content, SignedDataInfo info) throws As2Exception {
        if (content == null || content.payloadFile == null || !content.identityEncoded
                || content.rawHeaderBlock == null) {
            return null;
        }
        Set<DigestAlg> named = EnumSet.noneOf(DigestAlg.class);
        for (SignerData s : info.signers()) {
            if (s.digest() != null && AlgorithmProbe.available(s.digest())) {
                named.add(s.digest());
            }
        }
        return new RecordingReplay(content.rawHeaderBlock, content.payloadFile, named);
    }

    /**
     * Replays the header block and the payload file, digesting what is read; the digests are
     * kept once a pass has been read to its end.
     */
    private static final class RecordingReplay implements ContentSource {
        private final byte[] head;
        private final Path file;
        private final Set<DigestAlg> algorithms;
        private Map<DigestAlg, byte[]> completed;

        RecordingReplay(byte[] head, Path file, Set<DigestAlg> algorithms) {
            this.head = head;
            this.file = file;
            this.algorithms = algorithms;
        }

        /** Non-null once a pass has been read to its end. */
        Map<DigestAlg, byte[]> completed() {
            return completed;
        }

        @Override
        public InputStream open() throws IOException {
            DigestSet set = new DigestSet(algorithms);
            InputStream in = new SequenceInputStream(
                    new ByteArrayInputStream(head), Files.newInputStream(file));
            return new FilterInputStream(in) {
                private boolean ended;

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int n = read(one, 0, 1);
                    return n < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = in.read(b, off, len);
                    if (n > 0) {
                        set.write(b, off, n);
                    } else if (n < 0 && !ended) {
                        ended = true;
                        completed = set.digests();
                    }
                    return n;
                }

                @Override
                public long skip(long n) throws IOException {
                    byte[] buf = new byte[(int) Math.min(BUFFER, Math.max(1, n))];
                    long done = 0;
                    while (done < n) {
                        int r = read(buf, 0, (int) Math.min(buf.length, n - done));
                        if (r < 0) {
                            break;
                        }
                        done += r;
                    }
                    return done;
                }

                @Override
                public boolean markSupported() {
                    return false;
                }
            };
        }
    }

    /** The digests the inbound MIC can name: the peer's {@code micalg}, then its preferences, then the floor. */
    private List<DigestAlg> micAlgorithms(DigestAlg micalg) {
        Set<DigestAlg> set = new LinkedHashSet<>();
        if (micalg != null && AlgorithmProbe.available(micalg)) {
            set.add(micalg);
        }
        if (options != null) {
            for (String token : options.micalgs()) {
                DigestAlg d = MicAlgorithms.fromMicalg(token);
                if (d != null && usable(d)) {
                    set.add(d);
                }
            }
        }
        for (DigestAlg d : new DigestAlg[] { DigestAlg.SHA256, DigestAlg.SHA1 }) {
            if (AlgorithmProbe.available(d)) {
                set.add(d);
            }
        }
        List<DigestAlg> list = new ArrayList<>(set);
        return list.size() > MIC_ALGORITHMS ? List.copyOf(list.subList(0, MIC_ALGORITHMS)) : list;
    }

    private boolean usable(DigestAlg d) {
        return crypto.receives(d.strength()) && AlgorithmProbe.available(d);
    }

    private Map<DigestAlg, byte[]> micDigestsOf(Map<DigestAlg, byte[]> computed, List<DigestAlg> mic,
            RecordingReplay replay) {
        Map<DigestAlg, byte[]> out = new EnumMap<>(DigestAlg.class);
        for (DigestAlg d : mic) {
            byte[] v = computed.get(d);
            if (v != null) {
                out.put(d, v);
            }
        }
        // Also the signer's digest, from the computed digests or else from a completed replay.
        if (signer != null) {
            byte[] v = computed.get(signer.digest());
            if (v == null && replay != null && replay.completed() != null) {
                v = replay.completed().get(signer.digest());
            }
            if (v != null) {
                out.put(signer.digest(), v);
            }
        }
        return out;
    }

    // ---- MICs ----------------------------------------------------------------------------

    private enum Content {
        PAYLOAD,
        RELATED,
        REPORT
    }

    /**
     * Arms the MIC tap on the entity's body. An inner entity is digested with its header block;
     * the outer entity either with a header block rebuilt from HTTP, or over its decoded body, or
     * over its body as received.
     */
    private void startMic(Entity e, Content kind) throws IOException {
        if (signatureSeen) {
            return; // the signature layer supplies the MIC digests
        }
        DigestSet set = new DigestSet(micAlgorithms(null));
        if (!e.outer) {
            // A non-binary, non-multipart payload is digested with line ends canonicalized to CRLF.
            OutputStream sink = kind == Content.PAYLOAD && !"binary".equals(e.transferEncoding)
                    && !e.contentType.type().equals("multipart") ? new CanonicalLineEnds(set) : set;
            sink.write(e.rawHeaderBlock, 0, e.rawHeaderBlock.length);
            e.body = new TeeInputStream(e.body, sink);
        } else if (policy.micIncludeHeadersForBareBody()) {
            byte[] head = bareHeaderBlock();
            set.write(head, 0, head.length);
            e.body = new TeeInputStream(e.body, set);
        } else if (kind != Content.REPORT && !isIdentity(e.transferEncoding)) {
            e.body = new TeeInputStream(TransferEncoding.decoder(e.transferEncoding, e.body), set);
            e.transferEncoding = null;
        } else {
            e.body = new TeeInputStream(e.body, set);
        }
        micTap = set;
    }

    private void finishMic() {
        if (micTap != null) {
            micDigests = micTap.digests();
        }
    }

    /** A header block rebuilt from the HTTP entity headers, with trimmed values. */
    private byte[] bareHeaderBlock() {
        StringBuilder sb = new StringBuilder(128);
        for (String name : ENTITY_HEADERS) {
            String v = http.get(name);
            if (v != null) {
                sb.append(name).append(": ").append(v.trim()).append("\r\n");
            }
        }
        sb.append("\r\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- reports -------------------------------------------------------------------------

    /**
     * A report is kept whole, header block included, under the MDN size limit. A multipart/signed
     * labelled as a report is verified as multipart/signed instead.
     */
    private void report(Entity e, int depth) throws IOException {
        startMic(e, Content.REPORT);
        byte[] head = e.outer ? bareHeaderBlock() : e.rawHeaderBlock;
        int max = limits.maxMdnBytes();
        if (head.length > max) {
            throw new LimitExceededException("maxMdnBytes", max);
        }
        byte[] rest;
        try {
            rest = Streams.readAll(e.body, max - head.length, "maxMdnBytes");
        } catch (LimitExceededException x) {
            throw new LimitExceededException("maxMdnBytes", max);
        }
        Entity signedReport = signatureSeen ? null : mislabelledSigned(e, rest);
        if (signedReport != null) {
            micTap = null; // the signature layer supplies the MIC digests instead
            layers.remove(layers.size() - 1);
            notes.add("a multipart/signed labelled " + e.contentType.mimeType() + " was verified as multipart/signed");
            admit(Layer.SIGNED);
            multipartSigned(signedReport, depth);
            return;
        }
        mdnReport = Bytes.concat(head, rest);
        finishMic();
    }

    /**
     * The entity as multipart/signed, when the already read body has at least two parts and the
     * second is a pkcs7-signature; otherwise null.
     */
    private Entity mislabelledSigned(Entity e, byte[] body) {
        String boundary = e.contentType.parameter("boundary");
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        try {
            MultipartReader mr = new MultipartReader(
                    TransferEncoding.decoder(e.transferEncoding, new ByteArrayInputStream(body)), boundary, limits);
            if (!mr.next(null) || !mr.next(null)
                    || !SmimeTypes.isPkcs7Signature(mr.headers().contentType())) {
                return null;
            }
        } catch (IOException | RuntimeException x) {
            return null;
        }
        String micalg = e.contentType.parameter("micalg");
        ContentType ct = micalg == null
                ? ContentType.of("multipart/signed", "protocol", "application/pkcs7-signature", "boundary", boundary)
                : ContentType.of("multipart/signed", "protocol", "application/pkcs7-signature",
                        "micalg", micalg, "boundary", boundary);
        return new Entity(e.headers, e.rawHeaderBlock, ct, e.contentTypeValue, e.transferEncoding,
                new ByteArrayInputStream(body), e.outer);
    }

    // ---- multipart/related and legacy mixed ----------------------------------------------

    /** Every part of a multipart/related is stored as a payload; at least one is required. */
    private void related(Entity e, int depth) throws IOException {
        MultipartReader mr = new MultipartReader(
                TransferEncoding.decoder(e.transferEncoding, e.body), boundary(e), limits);
        mr.setStrictEpilogue(encryptionSeen);
        int parts = 0;
        while (mr.next(null)) {
            if (depth + 1 > limits.maxMimeDepth()) {
                throw new As2Exception(Failure.MALFORMED,
                        "MIME/CMS nesting deeper than maxMimeDepth (" + limits.maxMimeDepth() + ")");
            }
            parts++;
            payload(partEntity(mr));
        }
        if (parts == 0) {
            throw new As2Exception(Failure.MALFORMED, "multipart/related without any part");
        }
    }

    /**
     * Unwraps a legacy multipart/mixed wrapper holding exactly one part; without a signature the
     * MIC covers that part with its header block.
     */
    private void legacyMixed(Entity e, int depth) throws IOException {
        if (depth + 1 > limits.maxMimeDepth()) {
            throw new As2Exception(Failure.MALFORMED,
                    "MIME/CMS nesting deeper than maxMimeDepth (" + limits.maxMimeDepth() + ")");
        }
        MultipartReader mr = new MultipartReader(
                TransferEncoding.decoder(e.transferEncoding, e.body), boundary(e), limits);
        mr.setStrictEpilogue(encryptionSeen);

        DigestSet mic = signatureSeen ? null : new DigestSet(micAlgorithms(null));
        if (!mr.next(mic)) {
            throw new As2Exception(Failure.MALFORMED, "legacy multipart/mixed wrapper without any part");
        }
        payload(partEntity(mr));
        if (mr.next(null)) {
            throw new As2Exception(Failure.MALFORMED, "legacy multipart/mixed wrapper with more than one part");
        }
        if (mic != null) {
            micDigests = mic.digests();
        }
        notes.add("the legacy multipart/mixed wrapper was unwrapped"
                + (mic == null ? "" : "; the MIC covers the wrapped part with its header block"));
    }

    // ---- payloads ------------------------------------------------------------------------

    private void payload(Entity e) throws IOException {
        int index = payloads.size();
        if (index >= policy.maxPayloads()) {
            throw new LimitExceededException("maxPayloads", policy.maxPayloads());
        }
        InputStream decoded = TransferEncoding.decoder(e.transferEncoding, e.body);
        Path file = quarantine.resolve("payload-" + index + ".part");
        MessageDigest sha = DigestAlg.SHA256.newDigest();
        long size = 0;
        written.add(file);
        try (OutputStream out = createPayloadFile(file)) {
            byte[] buf = buffer();
            for (int n; (n = decoded.read(buf, 0, buf.length)) >= 0; ) {
                sha.update(buf, 0, n);
                out.write(buf, 0, n);
                size += n;
            }
        }
        String raw = rawFilename(e);
        payloads.add(new ReceivedPayload(index, file, raw == null ? null : Filenames.sanitize(raw), raw,
                e.contentTypeValue == null ? "application/octet-stream" : e.contentTypeValue,
                size, sha.digest(), e.headers));
        e.payloadFile = file;
        e.identityEncoded = isIdentity(e.transferEncoding);
    }

    /** {@code filename} (RFC 2183) preferred over the legacy {@code name} parameter. */
    private static String rawFilename(Entity e) {
        String cd = e.headers.get(CONTENT_DISPOSITION);
        if (cd != null) {
            try {
                String f = ContentDisposition.parse(cd).filename();
                if (f != null && !f.isEmpty()) {
                    return f;
                }
            } catch (MimeException ex) {
                // unparseable: fall back to Content-Type name
            }
        }
        String name = e.contentType.parameter("name");
        return name != null && !name.isEmpty() ? name : null;
    }

    private OutputStream createPayloadFile(Path file) throws Verdict {
        try {
            Files.deleteIfExists(file);
            Set<OpenOption> opts = Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            SeekableByteChannel ch = file.getFileSystem().supportedFileAttributeViews().contains("posix")
                    ? Files.newByteChannel(file, opts, PosixFilePermissions.asFileAttribute(OWNER_RW))
                    : Files.newByteChannel(file, opts);
            return new LocalOutput(Channels.newOutputStream(ch), file);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            throw local("creating " + file.getFileName() + " failed", e);
        }
    }

    /** Reports write and close failures of a payload file as local verdicts. */
    private static final class LocalOutput extends FilterOutputStream {
        private final Path file;

        LocalOutput(OutputStream out, Path file) {
            super(out);
            this.file = file;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw local("writing " + file.getFileName() + " failed", e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                out.close();
            } catch (IOException e) {
                throw local("closing " + file.getFileName() + " failed", e);
            }
        }
    }

    /** A local failure: an unexpected processing error that is not hidden by encryption. */
    private static Verdict local(String what, Throwable cause) {
        return new Verdict(Failure.UNEXPECTED_PROCESSING_ERROR, what + ": " + cause, cause, true);
    }

    /** Deletes the written payload files and forgets the payloads. */
    private void deletePayloads() {
        for (Path p : written) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException | RuntimeException e) {
                // nothing more to do for this file
            }
        }
        written.clear();
        payloads.clear();
    }

    // ---- shared plumbing -----------------------------------------------------------------

    private static String boundary(Entity e) throws As2Exception {
        String b = e.contentType.parameter("boundary");
        if (b == null || b.isEmpty()) {
            throw new As2Exception(Failure.MALFORMED, e.contentType.mimeType() + " without a boundary parameter");
        }
        return b;
    }

    private static boolean isIdentity(String cte) {
        return cte == null || cte.isEmpty()
                || cte.equals("binary") || cte.equals("7bit") || cte.equals("8bit");
    }

    /** A pkcs7-mime body labelled identity-encoded that looks like base64 is decoded as base64. */
    private InputStream cmsBody(Entity e) throws IOException {
        if (isIdentity(e.transferEncoding)) {
            BufferedInputStream b = new BufferedInputStream(e.body, BUFFER);
            if (looksLikeBase64(b)) {
                return new BufferedInputStream(TransferEncoding.decoder("base64", b), BUFFER);
            }
            return b;
        }
        return new BufferedInputStream(TransferEncoding.decoder(e.transferEncoding, e.body), BUFFER);
    }

    private static InputStream signatureBody(String cte, InputStream in) throws IOException {
        if (isIdentity(cte)) {
            // Identity-labelled signature parts may still carry base64.
            BufferedInputStream b = new BufferedInputStream(in, BUFFER);
            return looksLikeBase64(b) ? TransferEncoding.decoder("base64", b) : b;
        }
        return TransferEncoding.decoder(cte, in);
    }

    /**
     * Whether the next bytes, after at most {@link #SNIFF_WHITESPACE} whitespace characters, are
     * 'M' and a base64 character, as base64 of a DER SEQUENCE starts. The stream is reset afterwards.
     */
    private static boolean looksLikeBase64(BufferedInputStream b) throws IOException {
        b.mark(SNIFF_WHITESPACE + 2);
        try {
            int c = b.read();
            int skipped = 0;
            while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (++skipped > SNIFF_WHITESPACE) {
                    return false;
                }
                c = b.read();
            }
            if (c != 'M') {
                return false;
            }
            return isBase64Char(b.read());
        } finally {
            b.reset();
        }
    }

    private static boolean isBase64Char(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/';
    }

    /** Fails when any data follows the end of the given structure. */
    private static void expectEnd(InputStream in, String what) throws IOException {
        if (in.read() >= 0) {
            throw new As2Exception(Failure.MALFORMED, "data after " + what);
        }
    }

    private byte[] buffer() {
        if (copyBuffer == null) {
            copyBuffer = new byte[BUFFER * 8];
        }
        return copyBuffer;
    }

    /**
     * Renders a partner-supplied string bounded in length, with control characters and line or
     * paragraph separators escaped as {@code "\x{HHHH}"}.
     */
    static String printable(String text) {
        StringBuilder b = new StringBuilder(Math.min(text.length(), MAX_NAME_CHARS) + 8);
        for (int i = 0; i < text.length(); i++) {
            if (i == MAX_NAME_CHARS) {
                return b.append("...").toString();
            }
            char c = text.charAt(i);
            if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\x{%04x}", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Remembers whether reading the underlying stream failed; closing it does nothing. */
    private static final class FailureTrackingStream extends InputStream {
        private final InputStream in;
        boolean failed;

        FailureTrackingStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            try {
                return in.read();
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw e;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return in.read(b, off, len);
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw e;
            }
        }

        @Override
        public void close() {
        }
    }
}
