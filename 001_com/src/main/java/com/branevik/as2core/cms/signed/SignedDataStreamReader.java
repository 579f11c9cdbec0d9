package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.BerReader;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.DigestSet;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the outer envelope of a {@code SignedData} (RFC 5652) from a stream, leaving the
 * embedded content readable in buffers of caller-chosen size.
 *
 * <p>Usage: read {@link #content()} to end of stream, call {@link #finish()} to parse the
 * signer information, then take {@link #contentDigests()}. The selected digest algorithms are
 * computed over the content while it streams, the content type OID and the digest
 * algorithms are known before the first byte is read ({@link #encapsulatedContentType()},
 * {@link #digestAlgorithms()}).
 *
 * <p>A {@code ContentInfo} of a type other than {@code signed-data} is rejected as
 * malformed. Revocation information listed before the signer information is skipped and
 * not captured.
 */
public final class SignedDataStreamReader {

    /** Bound on the declared algorithms this reader digests the content with. */
    static final int MAX_DIGESTS = 8;

    private static final int SMALL = 64;

    private final BerReader reader;
    private final Limits limits;
    private final ContentStream content;
    private final DigestSet digests;
    private final List<AlgorithmId> digestAlgorithms;
    private final Oid eContentType;
    private final boolean contentPresent;
    private final int version;
    private final boolean wrapped;

    private Map<DigestAlg, byte[]> results;

    private SignedDataInfo info;
    private boolean failed;

    /**
     * Opens the outer envelope and advances to the start of the content.
     *
     * <p>The digest algorithms listed in the {@code SignedData} select what the reader
     * computes, capped at {@code MAX_DIGESTS} (the extras are ignored). {@code additional}
     * always adds more, independent of the cap.
     *
     * @param in the {@code SignedData} bytes, positioned at its start
     * @param additional extra algorithms to compute, may be {@code null}
     * @throws As2Exception {@link Failure#MALFORMED} for other content types, structure or
     *     size-limit breaches; {@link Failure#TRANSPORT} for transport-level problems
     */
    public SignedDataStreamReader(InputStream in, Limits limits,
        Collection<DigestAlg> additional) throws As2Exception {
        if (in == null || limits == null) {
            throw new IllegalArgumentException("null argument");
        }
        this.limits = limits;
        this.reader = new BerReader(in, limits);
        try {
            BerReader.Header header = required();
            expect(header, 48, "ContentInfo"); // SEQUENCE
            reader.enter();
            header = required();
            if (header.is(6)) { // OBJECT IDENTIFIER: wrapped in a ContentInfo
                Oid contentType = Oid.fromContent(reader.readContent(SMALL));
                if (!CmsOids.SIGNED_DATA.equals(contentType)) {
                    throw new As2Exception(Failure.MALFORMED,
                            "ContentInfo of type " + contentType + " is not signed-data");
                }
                expect(required(), Asn1.context(0, true), "ContentInfo content");
                reader.enter();
                expect(required(), 48, "SignedData"); // SEQUENCE
                reader.enter();
                header = required();
                wrapped = true;
            } else {
                wrapped = false;
            }
            expect(header, 2, "SignedData version"); // INTEGER
            this.version = Structures.version(reader.readNode(SMALL), "SignedData");

            expect(required(), 49, "digestAlgorithms"); // SET
            this.digestAlgorithms = Structures.digestAlgorithms(
                    reader.readNode(limits.maxAsn1ElementBytes()));

            expect(required(), 48, "EncapsulatedContentInfo"); // SEQUENCE
            reader.enter();
            expect(required(), 6, "eContentType"); // OBJECT IDENTIFIER
            this.eContentType = Oid.fromContent(reader.readContent(SMALL));

            InputStream inner = null;
            header = reader.next();
            if (header != null) {
                expect(header, Asn1.context(0, true), "eContent");
                reader.enter();
                header = required();
                // primitive or constructed OCTET STRING
                if (!header.is(4) && !header.is(0x24)) {
                    throw new Asn1Exception("eContent must be an OCTET STRING, found "
                            + Asn1.describe(header.identifier()));
                }
                inner = reader.openString();
            }
            this.contentPresent = inner != null;
            this.digests = new DigestSet(selectDigests(digestAlgorithms, additional));
            this.content = new ContentStream(inner);
        } catch (As2Exception e) {
            throw e;
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "reading signed-data failed");
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable signed-data");
        }
    }

    /**
     * The digest algorithms to compute: the known declared algorithms up to
     * {@link #MAX_DIGESTS}, then the explicitly requested ones on top.
     */
    private static Set<DigestAlg> selectDigests(List<AlgorithmId> declared,
        Collection<DigestAlg> additional) {
        Set<DigestAlg> result = EnumSet.noneOf(DigestAlg.class);
        int declaredEligible = 0;
        for (AlgorithmId algorithm : declared) {
            DigestAlg digest = DigestAlg.fromOid(algorithm.oid());
            if (digest != null && declaredEligible < MAX_DIGESTS) {
                if (result.add(digest)) {
                    declaredEligible++;
                }
            }
        }
        if (additional != null) {
            for (DigestAlg digest : additional) {
                if (digest != null) {
                    result.add(digest);
                }
            }
        }
        return result;
    }

    /**
     * The embedded content; the digests are computed as this stream is read. Empty when
     * the content is absent.
     */
    public InputStream content() {
        return content;
    }

    /** Whether the encapsulated content is present at all (a detached signature may not). */
    public boolean contentPresent() {
        return contentPresent;
    }

    /** The encapsulated content type, known before the content is read. */
    public Oid encapsulatedContentType() {
        return eContentType;
    }

    /** The processable digest algorithms this reader computes, known before the content is read. */
    public Set<DigestAlg> digestAlgorithms() {
        return digests.algorithms();
    }

    /**
     * Finishes the signed-data: parses the certificates and the signer information after the
     * streamed content. The content stream must have been read to end of stream first.
     *
     * @throws As2Exception {@link Failure#MALFORMED} for structural problems or size-limit
     *     breaches; {@link Failure#TRANSPORT} for transport-level problems
     */
    public SignedDataInfo finish() throws As2Exception {
        if (info != null) {
            return info;
        }
        if (failed) {
            throw new IllegalStateException("the signed-data reader failed earlier");
        }
        if (!content.ended) {
            throw new IllegalStateException("content() must be read to EOF before finish()");
        }
        try {
            if (contentPresent) {
                end("eContent");
                end("EncapsulatedContentInfo");
            }
            BerReader.Header header = required();
            List<X509Certificate> certificates = List.of();
            if (header.is(Asn1.context(0, true))) {
                certificates = Structures.certificates(reader.readNode(limits.maxAsn1ElementBytes()));
                header = required();
            }
            if (header.is(Asn1.context(1, true))) {
                reader.skip(); // [1] revocation information, not captured
                header = required();
            }
            expect(header, 49, "signerInfos"); // SET
            Asn1Node signerInfos = reader.readNode(limits.maxAsn1ElementBytes());
            List<SignerData> signers = Structures.signerInfos(signerInfos, limits);
            end("SignedData");
            if (wrapped) {
                end("ContentInfo content");
                end("ContentInfo");
            }
            results = digests.digests();
            info = new SignedDataInfo(version, eContentType, digestAlgorithms,
                    new ArrayList<>(certificates), signers, null);
            return info;
        } catch (As2Exception e) {
            failed = true;
            throw e;
        } catch (IOException e) {
            failed = true;
            throw As2Exception.wrap(e, Failure.TRANSPORT, "reading signed-data failed");
        } catch (RuntimeException e) {
            failed = true;
            throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable signed-data");
        }
    }

    /**
     * The digests over the embedded content, by algorithm. Valid after {@link #finish()}.
     */
    public Map<DigestAlg, byte[]> contentDigests() {
        if (results == null) {
            throw new IllegalStateException("contentDigests() is valid after finish()");
        }
        Map<DigestAlg, byte[]> copy = new EnumMap<>(DigestAlg.class);
        for (Map.Entry<DigestAlg, byte[]> entry : results.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    private BerReader.Header required() throws IOException {
        BerReader.Header header = reader.next();
        if (header == null) {
            throw new Asn1Exception("signed-data ends where another element is required");
        }
        return header;
    }

    private void end(String what) throws IOException {
        BerReader.Header header = reader.next();
        if (header != null) {
            throw new Asn1Exception("unexpected " + Asn1.describe(header.identifier())
                    + " at the end of " + what);
        }
    }

    private static void expect(BerReader.Header header, int identifier, String what)
        throws Asn1Exception {
        if (!header.is(identifier)) {
            throw new Asn1Exception(what + ": expected " + Asn1.describe(identifier)
                    + " but found " + Asn1.describe(header.identifier()));
        }
    }

    /** Serves the inner content and digests it; a null source means empty, absent content. */
    private final class ContentStream extends InputStream {

        private final InputStream source;
        private final byte[] one = new byte[1];
        private boolean ended;
        private boolean closed;

        ContentStream(InputStream source) {
            this.source = source;
            this.ended = source == null;
        }

        @Override
        public int read() throws IOException {
            int result = read(one, 0, 1);
            return result < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (buf == null || off < 0 || len < 0 || off > buf.length - len) {
                throw new IndexOutOfBoundsException("bad range");
            }
            if (closed) {
                throw new IOException("stream closed");
            }
            if (len == 0) {
                return 0;
            }
            if (ended) {
                return -1;
            }
            int n;
            try {
                n = source.read(buf, off, len);
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw e;
            }
            if (n < 0) {
                ended = true;
                return -1;
            }
            digests.write(buf, off, n);
            return n;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
