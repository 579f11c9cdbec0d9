/*
 * Writes an AS2 message body to a file and records the digests a receiver's MIC could match. The
 * constructor fixes the layer list, from the outermost container down to the payload data, along
 * with the boundaries, payload headers and digest algorithms. writeTo descends through the layers:
 * writeBody picks the framing for each one, writeLayer streams the inner entity into an enveloping
 * or compressing writer, and writeEntity writes an inner layer's headers before its body. The
 * outermost layer's MIME headers are not written to the file; httpHeaders sends them as HTTP
 * headers. Digest sets are filled only during the write, so expectedMics needs a completed
 * writeTo.
 */
package com.branevik.as2core.outbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.as2.As2Headers;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.as2.DispositionOptions;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.cms.enveloped.CompressedDataWriter;
import com.branevik.as2core.cms.enveloped.EnvelopedDataWriter;
import com.branevik.as2core.cms.signed.SignedDataBuilder;
import com.branevik.as2core.crypto.AlgorithmProbe;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.DigestSet;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.mime.ContentDisposition;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.Filenames;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.mime.MultipartWriter;
import com.branevik.as2core.mime.TransferEncoding;
import com.branevik.as2core.msg.Layer;
import com.branevik.as2core.msg.SmimeTypes;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Streams one AS2 message body to a file, layer by layer from the outside in, and records the
 * MIC digests of every framing a receiver might hash.
 */
final class MessageWriter {

    /** Segment size handed to the compressed-data writer. */
    static final int COMPRESSED_SEGMENT = 1000;

    /**
     * Shared by the enveloped and auth-enveloped layers; headersOf pairs each container layer with
     * its disposition.
     */
    private static final String PKCS7_MIME_DISPOSITION = "attachment; filename=\"smime.p7m\"";

    private static final String PKCS7_COMPRESSED_DISPOSITION = "attachment; filename=\"smime.p7z\"";
    /**
     * Only the second part of the multipart/signed body, the one holding the detached signature,
     * uses this.
     */
    private static final String SIGNATURE_DISPOSITION = "attachment; filename=\"smime.p7s\"";

    /** The body file is readable and writable by its owner only. */
    private static final Set<PosixFilePermission> OWNER_ONLY = PosixFilePermissions.fromString("rw-------");

    private final OutboundSettings settings;
    private final List<Payload> payloads;
    private final String uuid;
    /**
     * Used only by EnvelopedDataWriter.open.
     */
    private final SecureRandom random;

    /** Outside-in, as on the wire. */
    final List<Layer> layers;

    /**
     * Applied to each enveloping or compressing writer's stream before the inner entity is written
     * into it; watchLayers must replace it before writeTo for the replacement to take effect.
     */
    private UnaryOperator<OutputStream> layerWatch = UnaryOperator.identity();

    /** Boundaries derived from the uuid. */
    private final String signedBoundary;

    /**
     * Used both in the multipart/related Content-Type and to guard each related part's bytes.
     */
    private final String relatedBoundary;

    /** Per payload, the resolved Content-Type and filename. */
    private final String[] contentTypes;

    /**
     * An entry is null when filenames are not preserved, and payloadHeaders then adds no
     * Content-Disposition.
     */
    private final String[] filenames;

    /**
     * The Content-Transfer-Encoding of every payload part; only "base64" makes writePayload
     * encode, and any other value passes the bytes through unchanged.
     */
    private final String cte;
    /**
     * The algorithms each DigestSet here computes, in the order expectedMics reports them.
     */
    private final List<DigestAlg> micAlgs;

    /** Filled in by the write: {@code expectedMics} runs after it. */
    private DigestSet primary;

    /**
     * One digest per distinct header-block prefix, filled only for a single-layer message when
     * headers are to be included.
     */
    private final List<DigestSet> variants = new ArrayList<>();
    /**
     * Hashes the raw payload bytes before any base64 encoding; writePayload feeds it directly,
     * outside any Fanout.
     */
    private DigestSet decoded;
    /**
     * Set only for a bare base64 body, where it hashes the encoded text as written.
     */
    private DigestSet encodedBody;
    /**
     * Cached so that the HTTP headers and the header variants use the same block.
     */
    private MimeHeaders outer;

    MessageWriter(OutboundSettings settings, List<Payload> payloads, String uuid, SecureRandom random) {
        this.settings = settings;
        this.payloads = payloads;
        this.uuid = uuid;
        this.random = random;
        layers = layersFor(settings, payloads.size());
        signedBoundary = BoundaryGuard.derive(uuid, "signed");
        relatedBoundary = BoundaryGuard.derive(uuid, "related");
        cte = settings.transferEncoding();
        int n = payloads.size();
        contentTypes = new String[n];
        filenames = new String[n];
        for (int k = 0; k < n; k++) {
            Payload p = payloads.get(k);
            // A payload without its own Content-Type falls back to the settings' default.
            contentTypes[k] = p.contentType() != null ? p.contentType() : settings.defaultContentType();
            filenames[k] = settings.preserveFilename() ? Filenames.sanitize(p.filename()) : null;
        }
        micAlgs = micAlgorithms(settings);
    }

    /** Outside-in, as on the wire. */
    static List<Layer> layersFor(OutboundSettings s, int payloadCount) {
        // Worked case: signed, encrypted with a GCM cipher, compression AFTER_SIGNING and two
        // payloads gives [AUTH_ENVELOPED, COMPRESSED, SIGNED, RELATED]. With BEFORE_SIGNING and
        // one payload it gives [AUTH_ENVELOPED, SIGNED, COMPRESSED, DATA].
        List<Layer> l = new ArrayList<>(5);
        if (s.encrypted())
            l.add(s.envelopeOptions().cipher().isGcm() ? Layer.AUTH_ENVELOPED : Layer.ENVELOPED);
        boolean signed = s.signed();
        Compression c = s.compression();
        if (signed && c == Compression.AFTER_SIGNING) l.add(Layer.COMPRESSED);
        if (signed) l.add(Layer.SIGNED);
        // Without signing, AFTER_SIGNING still compresses, in the same place as BEFORE_SIGNING:
        // just above the innermost layer.
        if (c == Compression.BEFORE_SIGNING || (!signed && c == Compression.AFTER_SIGNING))
            l.add(Layer.COMPRESSED);
        // The innermost layer is always DATA or RELATED, so a one-element list means a bare
        // payload or a bare multipart/related.
        l.add(payloadCount > 1 ? Layer.RELATED : Layer.DATA);
        // The list is handed out through the package-visible field, so it is made unmodifiable.
        return List.copyOf(l);
    }

    /**
     * The requested receipt MIC algorithms that are available, the signing digest, then SHA-256
     * and SHA-1 when available.
     */
    static List<DigestAlg> micAlgorithms(OutboundSettings s) {
        // Insertion order is kept and duplicates collapse: a requested SHA-256 that is also the
        // signing digest appears once, in its first position.
        Set<DigestAlg> set = new LinkedHashSet<>();
        DispositionOptions o = s.dispositionOptions();
        // Requested receipt algorithms count only when disposition options exist, and unavailable
        // ones are dropped; the signing digest is added without an availability probe.
        if (o != null)
            for (DigestAlg d : s.signedReceiptMicalgs())
                if (AlgorithmProbe.available(d)) set.add(d);
        if (s.signed()) set.add(s.signOptions().digest());
        for (DigestAlg d : new DigestAlg[] {DigestAlg.SHA256, DigestAlg.SHA1})
            if (AlgorithmProbe.available(d)) set.add(d);
        return List.copyOf(set);
    }

    long writeTo(Path file) throws IOException {
        // Creating the file first gives a new file owner-only permissions; when it already exists
        // or the file system has no POSIX attributes, its permissions are left as they are.
        try {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
        } catch (UnsupportedOperationException | FileAlreadyExistsException ok) {
            /* the open below creates or truncates it */
        }
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.WRITE,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Capped sits above this 64 KiB buffer, so it counts every byte before buffering and
            // its count equals the file length.
            OutputStream buf = new BufferedOutputStream(Channels.newOutputStream(ch), 65536);
            Capped capped = new Capped(buf, settings.limits().maxMessageBytes());
            writeOuter(capped);
            capped.flush(); // everything reaches the channel before it is forced
            // Data and metadata reach storage before the length is returned.
            ch.force(true);
            return capped.count;
        }
    }

    private MimeHeaders outerHeaders() {
        if (outer == null) {
            MimeHeaders h = headersOf(0);
            // For the other outer layers headersOf builds no Content-ID, so this removal matters
            // only for a bare payload.
            if (layers.get(0) == Layer.DATA) h.remove("Content-ID"); // a lone payload's headers go to HTTP without it
            outer = h;
        }
        return outer;
    }

    /** Writes the outermost layer; a bare body is hashed in each framing a receiver might use. */
    private void writeOuter(OutputStream out) throws IOException {
        Layer top = layers.get(0);
        // With container layers the outermost body carries no digests here; writeSigned or
        // writeEntity fill the primary set deeper down.
        if (layers.size() > 1) {
            writeBody(0, out);
            return;
        }
        DigestSet body = new DigestSet(micAlgs);
        List<DigestSet> sinks = new ArrayList<>();
        sinks.add(body);
        // A bare base64 payload is hashed twice: decoded over the raw bytes and body over the
        // base64 text as written.
        if (top == Layer.DATA && cte.equals("base64")) {
            decoded = new DigestSet(micAlgs); // the decoded bytes come first
            primary = decoded; // and the encoded ones are kept as well
            encodedBody = body;
        } else primary = body;
        // Each variant set already holds its header prefix when the Fanout starts feeding it the
        // body bytes.
        if (settings.micIncludeHeadersForBareBody()) {
            // each header-block variant is hashed ahead of the same body bytes
            for (byte[] prefix : bareHeaderVariants(top)) {
                DigestSet d = new DigestSet(micAlgs);
                d.write(prefix);
                variants.add(d);
                sinks.add(d);
            }
        }
        // The Fanout feeds the body and each variant but not decoded, which writePayload fills
        // itself.
        writeBody(0, new Fanout(out, sinks));
    }

    /**
     * The distinct header blocks a receiver might prepend to a bare body: the Content-Type alone,
     * for a data layer that plus the Content-Transfer-Encoding, and the complete outer headers.
     */
    private List<byte[]> bareHeaderVariants(Layer top) {
        // Example: a bare RELATED body has only a Content-Type, so the first and last blocks are
        // equal and one prefix remains. A DATA body with no filename or extra headers yields two
        // prefixes.
        List<byte[]> out = new ArrayList<>();
        MimeHeaders entity = outerHeaders();
        String type = entity.get("Content-Type");
        addDistinct(out, new MimeHeaders().add("Content-Type", type).toBytes());
        if (top == Layer.DATA) {
            MimeHeaders withCte = new MimeHeaders().add("Content-Type", type)
                    .add("Content-Transfer-Encoding", cte);
            addDistinct(out, withCte.toBytes());
        }
        addDistinct(out, entity.toBytes());
        return out;
    }

    /**
     * Byte arrays compare by identity, so contents are compared one by one; the list holds at most
     * three entries.
     */
    private static void addDistinct(List<byte[]> list, byte[] b) {
        for (byte[] x : list) if (Arrays.equals(x, b)) return;
        list.add(b);
    }

    /**
     * Reached only through writeLayer, for the entity inside an enveloping or compressing layer.
     */
    private void writeEntity(int i, OutputStream out) throws IOException {
        MimeHeaders h = headersOf(i);
        OutputStream target = out;
        // Only unsigned messages get here with i as the innermost layer; signed content is written
        // by writeSigned instead.
        if (!settings.signed() && i == layers.size() - 1) {
            // an unsigned message's MIC covers the innermost entity with its headers
            primary = new DigestSet(micAlgs);
            target = new Fanout(out, List.of(primary));
            // For a DATA payload the raw bytes are also offered, so the receiver's MIC can match
            // with or without headers.
            if (layers.get(i) == Layer.DATA) decoded = new DigestSet(micAlgs);
        }
        target.write(h.toBytes());
        writeBody(i, target);
    }

    private void writeBody(int i, OutputStream out) throws IOException {
        switch (layers.get(i)) {
            case ENVELOPED, AUTH_ENVELOPED -> {
                // The Detachable sits between the container writer and the outer stream so that a
                // failed layer can be cut off before its close emits more bytes.
                Detachable sink = new Detachable(out);
                writeLayer(i, sink, layerWatch.apply(EnvelopedDataWriter.open(sink,
                        settings.recipients(), settings.envelopeOptions(), random, settings.policy())));
            }
            case COMPRESSED -> {
                Detachable sink = new Detachable(out);
                writeLayer(i, sink, layerWatch.apply(
                        CompressedDataWriter.open(sink, settings.compressionLevel(), COMPRESSED_SEGMENT)));
            }
            case SIGNED -> writeSigned(i, out);
            case RELATED -> writeRelated(out);
            // DATA is produced only for a single payload, so it is always payload 0.
            case DATA -> writePayload(0, out);
            default -> throw new IllegalStateException("layer " + layers.get(i) + " is never sent");
        }
    }

    /**
     * Closing b closes the container, which writes its trailer through sink; Detachable.close only
     * flushes, so the enclosing stream stays open.
     */
    private void writeLayer(int i, Detachable sink, OutputStream layer) throws IOException {
        boolean done = false;
        try {
            OutputStream b = new BufferedOutputStream(layer, 65536);
            writeEntity(i + 1, b);
            b.close();
            done = true;
        } finally {
            // On failure, detaching first means the container's close still releases its
            // resources, but any trailer it writes is dropped, and an error from that close cannot
            // hide the first one.
            if (!done) {
                sink.detach();
                try {
                    layer.close();
                } catch (IOException | RuntimeException close) { /* the original failure is the answer */ }
            }
        }
    }

    /**
     * The digest covers the first part's MIME headers and then its body, which is exactly the
     * content the detached signature must cover.
     */
    private void writeSigned(int i, OutputStream out) throws IOException {
        MultipartWriter mw = new MultipartWriter(out, signedBoundary);
        MimeHeaders h1 = headersOf(i + 1);
        OutputStream part1 = mw.startPart(h1);
        DigestAlg signDigest = settings.signOptions().digest();
        List<DigestAlg> algs = new ArrayList<>(micAlgs);
        if (!algs.contains(signDigest)) algs.add(signDigest); // the signature needs this digest
        primary = new DigestSet(algs);
        primary.write(h1.toBytes());
        // The Fanout sits above the guard, so the digest sees the same bytes that are handed to
        // the first part.
        writeBody(i + 1, new Fanout(new BoundaryGuard(part1, signedBoundary), List.of(primary)));
        // The signature is built from the finished digest, so the first part must be fully written
        // before this call.
        byte[] signature = SignedDataBuilder.detached(settings.signKey(), settings.signCertificate(),
                primary.digest(signDigest), settings.signOptions());
        MimeHeaders h2 = new MimeHeaders()
                .add("Content-Type", SmimeTypes.signature().toString())
                .add("Content-Transfer-Encoding", "base64")
                .add("Content-Disposition", SIGNATURE_DISPOSITION);
        OutputStream part2 = mw.startPart(h2);
        OutputStream b64 = TransferEncoding.base64Encoder(part2);
        b64.write(signature);
        b64.close();
        mw.finish();
    }

    /**
     * Parts follow payload order; headersOf names payload 0 as the root through its media type and
     * Content-ID.
     */
    private void writeRelated(OutputStream out) throws IOException {
        MultipartWriter mw = new MultipartWriter(out, relatedBoundary);
        for (int k = 0; k < payloads.size(); k++) {
            OutputStream part = mw.startPart(payloadHeaders(k));
            writePayload(k, new BoundaryGuard(part, relatedBoundary));
        }
        mw.finish();
    }

    private void writePayload(int k, OutputStream out) throws IOException {
        Payload p = payloads.get(k);
        boolean base64 = cte.equals("base64");
        OutputStream enc = base64 ? TransferEncoding.base64Encoder(out) : out;
        long declared = p.length();
        long n = 0;
        byte[] buf = new byte[65536];
        // A negative declared length means unknown, and the length checks are skipped.
        try (InputStream in = p.source().open()) {
            if (in == null)
                throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                        "payload " + (k + 1) + " source opened no stream");
            for (int r; (r = in.read(buf, 0, buf.length)) != -1; ) {
                n += r;
                // The excess is caught before the chunk is written. Example: with 100 bytes
                // declared and two 64 KiB reads, n becomes 65536 on the first read and the error
                // is thrown before any byte is written.
                if (declared >= 0 && n > declared) throw lengthMismatch(k, declared, "more");
                if (decoded != null) decoded.write(buf, 0, r);
                enc.write(buf, 0, r);
            }
        }
        // a source that no longer has its declared length is refused
        if (declared >= 0 && n != declared) throw lengthMismatch(k, declared, "only " + n);
        // Only the encoder is closed to finish the base64 output; a plain stream belongs to the
        // caller and stays open.
        if (base64) enc.close();
    }

    private static As2Exception lengthMismatch(int k, long declared, String got) {
        return new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                "payload " + (k + 1) + " declared " + declared + " bytes but its source delivered "
                        + got + " bytes; it changed after it was queued");
    }

    private MimeHeaders headersOf(int i) {
        return switch (layers.get(i)) {
            case ENVELOPED -> pkcs7(SmimeTypes.enveloped(), PKCS7_MIME_DISPOSITION);
            case AUTH_ENVELOPED -> pkcs7(SmimeTypes.authEnveloped(), PKCS7_MIME_DISPOSITION);
            case COMPRESSED -> pkcs7(SmimeTypes.compressed(), PKCS7_COMPRESSED_DISPOSITION);
            // The signed Content-Type carries the boundary and a micalg built from the signing
            // digest in the configured style.
            case SIGNED -> new MimeHeaders().add("Content-Type",
                    SmimeTypes.signed(signedBoundary, settings.signOptions().digest(),
                            settings.micalgStyle()).toString());
            // The related type names the root by its media type without parameters and by payload
            // 0's Content-ID.
            case RELATED -> new MimeHeaders().add("Content-Type",
                    SmimeTypes.related(relatedBoundary, mediaType(contentTypes[0]),
                            contentId(0)).toString());
            case DATA -> payloadHeaders(0);
            default -> throw new IllegalStateException("layer " + layers.get(i) + " is never sent");
        };
    }

    private static MimeHeaders pkcs7(ContentType ct, String disposition) {
        return new MimeHeaders()
                .add("Content-Type", ct.toString())
                .add("Content-Transfer-Encoding", "binary")
                .add("Content-Disposition", disposition);
    }

    /**
     * The block is rebuilt on each call, in a fixed order: Content-Type, encoding, optional
     * disposition, Content-ID, then the payload's extra headers in the map's iteration order.
     */
    private MimeHeaders payloadHeaders(int k) {
        MimeHeaders h = new MimeHeaders()
                .add("Content-Type", contentTypes[k])
                .add("Content-Transfer-Encoding", cte);
        if (filenames[k] != null) h.add("Content-Disposition", attachmentDisposition(filenames[k]));
        h.add("Content-ID", contentId(k));
        for (var e : payloads.get(k).extraHeaders().entrySet()) h.add(e.getKey(), e.getValue());
        return h;
    }

    /**
     * A printable-ASCII filename is quoted here, with {@code "} and {@code \} backslash-escaped;
     * any other name goes through {@code ContentDisposition}.
     */
    static String attachmentDisposition(String filename) {
        // Example: a"b.txt becomes attachment; filename="a\"b.txt".
        if (!HeaderRules.isPrintableAscii(filename))
            return ContentDisposition.attachment(filename).toString();
        StringBuilder sb = new StringBuilder(filename.length() + 24).append("attachment; filename=\"");
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c); // printable ASCII only
        }
        return sb.append('"').toString();
    }

    /** Every payload's header block must fit the configured cap. */
    void checkHeaderBlocks() throws LimitExceededException {
        // payloadHeaders is the same builder the write uses, so the measured blocks match the ones
        // sent.
        int max = settings.limits().maxHeaderBlockBytes();
        for (int k = 0; k < payloads.size(); k++)
            if (payloadHeaders(k).toBytes().length > max)
                throw new LimitExceededException("maxHeaderBlockBytes", max);
    }

    /** {@code <uuid-k@domain>}, with k counted from 1. */
    String contentId(int k) {
        return "<" + uuid + "-" + (k + 1) + "@" + settings.messageIdDomain() + ">";
    }

    private static String mediaType(String contentType) {
        try {
            // A MimeException here is rethrown as an IllegalStateException.
            return ContentType.parse(contentType).mimeType(); // without parameters
        } catch (MimeException unreachable) {
            throw new IllegalStateException("canonical Content-Type does not parse", unreachable);
        }
    }

    /** The HTTP headers of the message, including the outer entity's MIME headers. */
    HttpHeaders httpHeaders(String messageId, Instant date) {
        HttpHeaders h = new HttpHeaders();
        h.add("Message-ID", messageId);
        h.add("AS2-Version", settings.version().headerValue());
        h.add("AS2-From", As2Ids.format(settings.as2From()));
        h.add("AS2-To", As2Ids.format(settings.as2To()));
        h.add("Date", As2Headers.date(date));
        h.add("MIME-Version", "1.0");
        h.add("Subject", settings.subjectHeader());
        // The outer entity's MIME headers travel as HTTP headers because writeOuter writes only
        // its body to the file.
        for (MimeHeaders.Field f : outerHeaders()) h.add(f.name(), f.value());
        // The notification headers are sent only when a receipt is requested; the delivery option
        // only for asynchronous receipts.
        if (settings.mdn() != MdnMode.NONE) {
            h.add("Disposition-Notification-To", settings.dispositionNotificationTo());
            DispositionOptions o = settings.dispositionOptions();
            if (o != null) h.add("Disposition-Notification-Options", o.format());
            if (settings.mdn() == MdnMode.ASYNC)
                h.add("Receipt-Delivery-Option", settings.asyncMdnUrl());
        }
        if (settings.version().supportsFeaturesHeader() && !settings.features().isEmpty())
            h.add("EDIINT-Features", As2Headers.features(settings.features()));
        if (settings.version().atLeast(As2Version.V1_3) && settings.product() != null)
            h.add("AS2-Product", settings.product());
        if (settings.fromHeader() != null) h.add("From", settings.fromHeader());
        if (settings.userAgent() != null) h.add("User-Agent", settings.userAgent());
        for (var e : settings.extraHttpHeaders()) h.add(e.getKey(), e.getValue());
        return h;
    }

    /** Every framing the receiver might have hashed, deduplicated. */
    List<Mic> expectedMics() {
        // primary is set only during writeTo, so a completed write must come first.
        List<Mic> out = new java.util.ArrayList<>();
        // the primary digest first, then the header variants, the decoded and the encoded body
        List<DigestSet> sets = new java.util.ArrayList<>();
        sets.add(primary);
        sets.addAll(variants);
        // In the bare base64 case decoded is primary, and it is listed once.
        if (decoded != null && decoded != primary) sets.add(decoded); // else the same bytes
        if (encodedBody != null) sets.add(encodedBody);
        for (DigestSet d : sets)
            for (DigestAlg alg : micAlgs) {
                Mic m = new Mic(alg, d.digest(alg));
                boolean dup = false;
                // Each candidate is compared with every MIC kept so far; sets with identical bytes
                // add nothing.
                for (Mic x : out) dup |= x.matches(m);
                if (!dup) out.add(m);
            }
        return out;
    }

    /** Wraps the output stream of every container layer. */
    void watchLayers(UnaryOperator<OutputStream> watch) {
        // writeBody reads the field when each container is opened.
        layerWatch = watch;
    }

    /** The signed and related multipart boundaries. */
    String[] boundaries() {
        // A new array on each call, signed boundary first.
        return new String[] {signedBoundary, relatedBoundary};
    }

    /** Writes through and feeds every byte to the digest sinks. */
    private static final class Fanout extends OutputStream {
        private final OutputStream out;
        private final DigestSet[] sinks;

        Fanout(OutputStream out, List<DigestSet> sinks) {
            this.out = out;
            this.sinks = sinks.toArray(new DigestSet[0]);
        }

        @Override public void write(int b) throws IOException {
            // The wrapped stream gets the bytes first, so a write that fails there never reaches
            // the digests.
            out.write(b);
            for (DigestSet d : sinks) d.write(b);
        }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            for (DigestSet d : sinks) d.write(b, off, len);
        }

        @Override public void flush() throws IOException {
            out.flush();
        }

        // close only flushes: the wrapped stream may still owe its closing bytes
        @Override
        public void close() throws IOException {
            out.flush();
        }
    }

    /**
     * The sink a container encrypts or compresses into. Once detached after a failure it drops
     * every byte, so the failed container cannot append its trailer to the file.
     */
    private static final class Detachable extends OutputStream {
        private final OutputStream out;
        private boolean detached;

        Detachable(OutputStream out) {
            this.out = out;
        }

        void detach() {
            // Never reset; after this, writes and flushes do nothing.
            detached = true;
        }

        @Override public void write(int b) throws IOException {
            if (!detached) out.write(b);
        }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            if (!detached) out.write(b, off, len);
        }

        @Override public void flush() throws IOException {
            if (!detached) out.flush();
        }

        @Override public void close() throws IOException {
            // Only flushes, so closing a container does not close the stream it writes into.
            flush();
        }
    }

    /** Counts every byte written and refuses to go past the message size cap. */
    private static final class Capped extends FilterOutputStream {
        private final long max;
        long count;

        Capped(OutputStream out, long max) {
            super(out);
            this.max = max;
        }

        @Override
        public void write(int b) throws IOException {
            // The check runs before the write, so an overflowing call writes nothing. Example:
            // with max 100 and count 90, a 20-byte write throws and count stays 90.
            if (count + 1 > max) throw new LimitExceededException("maxMessageBytes", max);
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (count + len > max) throw new LimitExceededException("maxMessageBytes", max);
            // The inherited single-array write also comes through here, so every path counts its
            // bytes.
            out.write(b, off, len);
            count += len;
        }
    }

}
