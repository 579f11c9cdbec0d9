package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.BerReader;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CmsOids;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * UNTRUSTED input. Parses a {@code CompressedData} {@code ContentInfo} (RFC 3274) and inflates
 * its eContent:
 *
 * <pre>
 *   ContentInfo ::= SEQUENCE { contentType OID, [0] EXPLICIT CompressedData }
 *   CompressedData ::= SEQUENCE { version INTEGER(0), compressionAlgorithm AlgorithmIdentifier,
 *                                 encapsulatedContentInfo EncapsulatedContentInfo }
 *   EncapsulatedContentInfo ::= SEQUENCE { eContentType OID, eContent [0] EXPLICIT OCTET STRING }
 *   compressionAlgorithm = zlib -- the only algorithm accepted here
 * </pre>
 *
 * The eContent is expected to be zlib (RFC 1950: a 2-byte header, deflate, an Adler-32 trailer):
 * the first two bytes are peeked and the {@link Inflater} is built in zlib mode when the CMF/FLG
 * check and the method nibble say a zlib stream follows. Otherwise the body is inflated as raw
 * deflate (RFC 1951), with {@link #wasRawDeflate()} reporting which case was seen; gzip (magic
 * {@code 1F 8B}, RFC 1952) is rejected with an error naming the format. See {@link InflatingStream}.
 *
 * Bounded: output is metered against {@code maxInflatedBytes}, and past a grace floor of
 * {@link #RATIO_GRACE} output bytes also against {@code maxInflateRatio}. Corruption (an inflater
 * error, a stream truncated before its end, trailing data after it, a preset dictionary) is
 * {@link Failure#DECOMPRESSION_FAILED}.
 *
 * {@link #content()} does not descend into the inflated content: a nested EnvelopedData or
 * SignedData must be opened by its own reader.
 */
public final class CompressedDataReader {

    /**
     * While no more than this many decompressed bytes have been produced, the inflate-ratio guard is
     * skipped and only {@code maxInflatedBytes} bounds the output -- so a payload is not refused
     * before enough input has arrived for the ratio to mean anything.
     */
    static final long RATIO_GRACE = 1L << 20;

    private static final int SMALL = 128;

    private final InputStream source;
    private final Limits limits;
    private boolean strictTrailer = true;
    private boolean started;
    private boolean rawDeflate;

    private Oid encapsulatedContentType;

    /**
     * @param in a CompressedData {@code ContentInfo}; not closed
     * @param limits the caps to enforce
     */
    public CompressedDataReader(InputStream in, Limits limits) {
        if (in == null || limits == null) {
            throw new IllegalArgumentException("in and limits are required");
        }
        this.source = in;
        this.limits = limits;
    }

    /**
     * Whether the content stream also rejects bytes after the {@code ContentInfo}.
     * Default {@code true}: the input this class reads must then be exactly one {@code ContentInfo}.
     * Set {@code false} only when more data follows in the enclosing body. Call before {@code content()}.
     */
    public void setStrictTrailer(boolean strict) {
        if (started) {
            throw new IllegalStateException("content() was already called");
        }
        this.strictTrailer = strict;
    }

    /**
     * Reads to the eContent OCTET STRING and returns a stream inflating it.
     *
     * <p><b>Lazy.</b> The ContentInfo and CompressedData are parsed up to the eContent header, and
     * inflation happens as the body is read. In practice:
     * <ul>
     *   <li>A header defect (the wrong OID, version or algorithm, or an eContent that is not an OCTET
     *       STRING) throws before this returns.</li>
     *   <li>Corruption inside the compressed stream (a checksum mismatch, truncated data) throws on the
     *       read that reaches it, not from {@code content()}.</li>
     *   <li>Trailing data, and with {@link #setStrictTrailer} bytes after the ContentInfo, are checked
     *       once the inflated content ends, so a violation throws from the read that reaches the end.</li>
     * </ul>
     * Read the stream to its end before acting on inflated content -- never act on a partial read.
     *
     * @throws com.branevik.as2core.LimitExceededException past a cap
     * @throws Asn1Exception (MALFORMED) on a structural defect
     * @throws As2Exception (DECOMPRESSION_FAILED) on an unsupported compression algorithm
     */
    public InputStream content() throws As2Exception {
        if (started) {
            throw new IllegalStateException("content() was already called");
        }
        started = true;
        try {
            return open();
        } catch (As2Exception e) {
            throw e;
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "reading the CompressedData");
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.MALFORMED, "reading the CompressedData");
        }
    }

    /** True when the body was raw deflate (RFC 1951) rather than zlib (RFC 1950). Valid once reading has started. */
    public boolean wasRawDeflate() {
        return rawDeflate;
    }

    /** The eContentType; {@code null} until {@link #content()} has read it. */
    public Oid encapsulatedContentType() {
        return encapsulatedContentType;
    }

    private InputStream open() throws IOException {
        BerReader ber = new BerReader(strictTrailer ? new BufferedInputStream(source, 8192) : source, limits);
        BerReader.Header h = ber.next();
        if (h == null) {
            throw new Asn1Exception("empty input: no ContentInfo");
        }
        expect(h, 48, "ContentInfo");
        ber.enter();
        Oid type = readOid(ber, "ContentInfo.contentType");
        if (!type.equals(CmsOids.COMPRESSED_DATA)) {
            throw new Asn1Exception("content type " + type + " is not compressedData");
        }
        expect(required(ber, "ContentInfo.content"), Asn1.context(0, true), "ContentInfo [0] EXPLICIT content");
        ber.enter();

        expect(required(ber, "CompressedData"), 48, "CompressedData");
        ber.enter();
        expect(required(ber, "CompressedData.version"), 2, "CompressedData.version");
        int version = Asn1Node.parse(Der.element(2, ber.readContent(SMALL)), limits).intValue();
        if (version != 0) {
            throw new Asn1Exception("CompressedData version " + version + " (RFC 3274 \u00a71.1: always 0)");
        }
        expect(required(ber, "compressionAlgorithm"), 48, "compressionAlgorithm");
        AlgorithmId alg = AlgorithmId.parse(ber.readNode(limits.maxAsn1ElementBytes()));
        if (!alg.oid().equals(CmsOids.ZLIB)) {
            throw new As2Exception(Failure.DECOMPRESSION_FAILED, "compression algorithm " + alg.oid()
                    + " is not supported (RFC 3274 defines only zlib)");
        }
        if (!alg.paramsAbsentOrNull()) {
            throw new Asn1Exception("zlib compression takes no parameters");
        }

        expect(required(ber, "EncapsulatedContentInfo"), 48, "EncapsulatedContentInfo");
        ber.enter();
        encapsulatedContentType = readOid(ber, "eContentType");
        // eContent is OPTIONAL in the type but required here.
        expect(required(ber, "eContent"), Asn1.context(0, true), "eContent [0] EXPLICIT");
        ber.enter();
        h = required(ber, "eContent OCTET STRING");
        // primitive (4) or constructed (36) OCTET STRING
        if (!h.is(4) && !h.is(36)) {
            throw new Asn1Exception("eContent: expected an OCTET STRING but found " + Asn1.describe(h.identifier()));
        }
        return new InflatingStream(ber, ber.openString());
    }

    // ---- inflation ----

    /**
     * Inflates the {@code eContent} OCTET STRING lazily. Once the compressed stream ends, it checks
     * that nothing follows it and that the enclosing BER structure closes, before reporting the end.
     */
    private final class InflatingStream extends InputStream {

        private static final int IN_CHUNK = 16 * 1024;

        private final BerReader ber;
        private InputStream compressed;
        private Inflater inflater;
        private final byte[] in = new byte[IN_CHUNK];
        private final byte[] one = new byte[1];
        private boolean dummyFed;
        private long produced;
        private boolean done;
        private IOException failure;
        private boolean closed;

        InflatingStream(BerReader ber, InputStream compressed) {
            this.ber = ber;
            this.compressed = compressed;
        }

        @Override
        public int read() throws IOException {
            int r = read(one, 0, 1);
            return r < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException("range [" + off + ", " + off + "+" + len
                        + ") outside an array of " + b.length);
            }
            if (failure != null) {
                throw failure;
            }
            if (closed) {
                throw new IOException("stream closed");
            }
            if (len == 0) {
                return 0;
            }
            if (done) {
                return -1;
            }
            try {
                return inflate(b, off, len);
            } catch (DataFormatException e) {
                throw fail(new As2Exception(Failure.DECOMPRESSION_FAILED, "corrupt compressed data", e));
            } catch (IOException e) {
                throw fail(e);
            } catch (RuntimeException e) {
                throw fail(As2Exception.wrap(e, Failure.DECOMPRESSION_FAILED, "decompression failed"));
            }
        }

        private int inflate(byte[] b, int off, int len) throws IOException, DataFormatException {
            if (inflater == null) {
                start();
            }
            while (true) {
                if (inflater.finished()) {
                    finish();
                    return -1;
                }
                if (inflater.needsInput()) {
                    int n = compressed.read(in, 0, in.length);
                    if (n < 0) {
                        // A nowrap Inflater may need one extra dummy byte to finish a raw deflate stream.
                        if (rawDeflate && !dummyFed) {
                            dummyFed = true;
                            in[0] = 0;
                            inflater.setInput(in, 0, 1);
                            continue;
                        }
                        throw corrupt("the compressed data ends before the end of the "
                                + (rawDeflate ? "deflate" : "zlib") + " stream");
                    }
                    if (n == 0) {
                        continue;
                    }
                    if (dummyFed) {
                        throw corrupt("data after the end of the deflate stream");
                    }
                    inflater.setInput(in, 0, n);
                }
                if (inflater.needsDictionary()) {
                    throw corrupt("the zlib stream needs a preset dictionary");
                }
                // Ask for at most one byte past what the cap still allows, so an overshoot is detected
                // without leaving decided but undelivered output in the inflater.
                long room = limits.maxInflatedBytes() - produced + 1;
                int want = (int) Math.min(len, room);
                int r = inflater.inflate(b, off, want);
                if (r > 0) {
                    produced += r;
                    if (produced > limits.maxInflatedBytes()) {
                        throw new LimitExceededException("maxInflatedBytes", limits.maxInflatedBytes());
                    }
                    // The ratio guard engages only past the grace floor, once enough input has arrived
                    // for the ratio to mean anything.
                    long consumed = Math.max(1, inflater.getBytesRead());
                    if (produced > RATIO_GRACE && produced > consumed * limits.maxInflateRatio()) {
                        throw new LimitExceededException("maxInflateRatio", limits.maxInflateRatio());
                    }
                    return r;
                }
            }
        }

        private void start() throws IOException {
            int got = 0;
            while (got < 2) {
                int n = compressed.read(in, got, 2 - got);
                if (n < 0) {
                    break;
                }
                got += n;
            }
            if (got == 0) {
                throw corrupt("the compressed content is empty");
            }
            int b0 = in[0] & 0xFF;
            int b1 = got > 1 ? in[1] & 0xFF : -1;
            // gzip is not zlib; name what the peer sent rather than reporting corrupt deflate.
            if (b0 == 0x1F && b1 == 0x8B) {
                throw corrupt("gzip data where RFC 3274 requires zlib (RFC 1950)");
            }
            // b0 is CMF and b1 FLG if this is zlib: the method nibble must be 8 (deflate) and the
            // CMF/FLG pair must be a multiple of 31 (RFC 1950 §2.2). Anything else is taken as raw deflate.
            boolean zlib = b1 >= 0 && (b0 & 0x0F) == 8 && (((b0 << 8) | b1) % 31) == 0;
            rawDeflate = !zlib;
            inflater = new Inflater(rawDeflate);
            inflater.setInput(in, 0, got);
        }

        private void finish() throws IOException {
            int remaining = inflater.getRemaining();
            if (remaining > (dummyFed ? 1 : 0)) {
                throw corrupt("data after the end of the compressed stream");
            }
            if (!dummyFed) {
                // The compressed string must hold nothing past the end of the stream.
                while (true) {
                    int n = compressed.read(in, 0, in.length);
                    if (n == 0) {
                        continue;
                    }
                    if (n > 0) {
                        throw corrupt("data after the end of the compressed stream");
                    }
                    break;
                }
            }
            end();
            // Close the five entered levels: eContent [0], EncapsulatedContentInfo, CompressedData,
            // ContentInfo [0] and ContentInfo; none may hold another element.
            for (int i = 0; i < 5; i++) {
                if (ber.next() != null) {
                    throw new Asn1Exception("unexpected element after the compressed content");
                }
            }
            // With the trailer check off, the caller owns the rest of the stream.
            if (strictTrailer && !ber.atEndOfStream()) {
                throw new Asn1Exception("bytes follow the ContentInfo");
            }
            done = true;
            compressed = null;
        }

        private IOException fail(IOException e) {
            failure = e;
            end();
            compressed = null;
            return e;
        }

        private void end() {
            if (inflater != null) {
                inflater.end();
            }
        }

        @Override
        public void close() {
            closed = true;
            end();
            compressed = null;
        }
    }

    private static BerReader.Header required(BerReader ber, String what) throws IOException {
        BerReader.Header h = ber.next();
        if (h == null) {
            throw new Asn1Exception(what + " is missing");
        }
        return h;
    }

    private static void expect(BerReader.Header h, int identifier, String what) throws Asn1Exception {
        if (!h.is(identifier)) {
            throw new Asn1Exception(what + ": expected " + Asn1.describe(identifier)
                    + " but found " + Asn1.describe(h.identifier()));
        }
    }

    private static Oid readOid(BerReader ber, String what) throws IOException {
        expect(required(ber, what), 6, what);
        return Oid.fromContent(ber.readContent(SMALL));
    }

    private static As2Exception corrupt(String why) {
        return new As2Exception(Failure.DECOMPRESSION_FAILED, why);
    }
}
