package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.BerWriter;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.cms.CmsOids;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Builds a {@code CompressedData} {@code ContentInfo} (RFC 3274 §1.1) for outbound compressed
 * messages.
 *
 * <pre>
 *   ContentInfo ::= SEQUENCE { contentType OID, [0] EXPLICIT CompressedData }
 *   CompressedData ::= SEQUENCE {
 *       version                 INTEGER(0),                 -- §1.1: always 0
 *       compressionAlgorithm    AlgorithmIdentifier,        -- zlib
 *       encapsulatedContentInfo EncapsulatedContentInfo }   -- id-data + [0] eContent
 * </pre>
 *
 * Every constructed element is written with BER indefinite length, and the body as a constructed
 * OCTET STRING under {@code [0] EXPLICIT}. Bytes written into the returned stream are deflated
 * (zlib, RFC 1950) into that OCTET STRING; {@link java.util.zip.Deflater#finish()} on close
 * terminates the stream cleanly.
 */
public final class CompressedDataWriter {

    private CompressedDataWriter() {
    }

    /**
     * Opens a streaming {@code CompressedData} {@code ContentInfo}: the head is written at once and
     * deflated bytes are emitted into BER constructed OCTET STRING segments. Close the returned
     * stream after all content has been written.
     */
    public static OutputStream open(OutputStream out, int level, int segmentSize) throws As2Exception {
        if (out == null) {
            throw new IllegalArgumentException("out is required");
        }
        if (level < Deflater.DEFAULT_COMPRESSION || level > Deflater.BEST_COMPRESSION) {
            throw new IllegalArgumentException("deflate level must be -1..9, got " + level);
        }
        if (segmentSize < 16 || segmentSize > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("segmentSize must be 16..16777216, got " + segmentSize);
        }
        BerWriter w = new BerWriter(out);
        final OutputStream segments;
        try {
            w.beginIndefinite(48); // ContentInfo
            w.writeRaw(Der.oid(CmsOids.COMPRESSED_DATA));
            w.beginIndefinite(Asn1.context(0, true)); // [0] EXPLICIT content
            w.beginIndefinite(48); // CompressedData
            w.writeRaw(Der.integer(0L)); // version
            w.writeRaw(Der.algorithmIdentifier(CmsOids.ZLIB, null)); // compressionAlgorithm
            w.beginIndefinite(48); // EncapsulatedContentInfo
            w.writeRaw(Der.oid(CmsOids.DATA)); // eContentType
            w.beginIndefinite(Asn1.context(0, true)); // [0] EXPLICIT eContent
            segments = w.openChunkedString(36, segmentSize); // constructed BER eContent
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "writing the CompressedData head");
        }
        return new DeflatingStream(out, w, segments, new Deflater(level, false));
    }

    /** Deflates into the OCTET STRING segments; on close, closes the segments and then the enclosing elements. */
    private static final class DeflatingStream extends OutputStream {

        private final OutputStream out;
        private final BerWriter writer;
        private final OutputStream segments;
        private final Deflater deflater;
        private final byte[] buf = new byte[64 * 1024];
        private final byte[] one = new byte[1];
        private boolean closed;
        /** Set by the first failure: the output is then incomplete, and a later write or close must
         *  not go on to terminate it as if it were whole. */
        private boolean failed;

        DeflatingStream(OutputStream out, BerWriter writer, OutputStream segments, Deflater deflater) {
            this.out = out;
            this.writer = writer;
            this.segments = segments;
            this.deflater = deflater;
        }

        @Override
        public void write(int b) throws IOException {
            one[0] = (byte) b;
            write(one, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException("range [" + off + ", " + off + "+" + len
                        + ") outside an array of " + b.length);
            }
            checkOpen();
            if (len == 0) {
                return;
            }
            try {
                deflater.setInput(b, off, len);
                while (!deflater.needsInput()) {
                    drain();
                }
            } catch (IOException | RuntimeException e) {
                abort();
                throw e;
            }

        }

        private void drain() throws IOException {
            int n = deflater.deflate(buf, 0, buf.length, Deflater.NO_FLUSH);
            if (n > 0) {
                segments.write(buf, 0, n);
            }
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
            segments.flush();
        }

        /** Terminates the deflate stream and the enclosing structure. */
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            if (failed) {
                throw new IOException("the CompressedData stream failed earlier; its output is incomplete");
            }
            try {
                deflater.finish();
                while (!deflater.finished()) {
                    drain();
                }
                segments.close(); // ends the indefinite-length OCTET STRING
                writer.end(); // [0] EXPLICIT eContent
                writer.end(); // EncapsulatedContentInfo
                writer.end(); // CompressedData
                writer.end(); // [0] EXPLICIT ContentInfo content
                writer.end(); // ContentInfo
                out.flush();
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw e;
            } finally {
                deflater.end();
            }
        }

        /** Marks the stream failed after a write error and frees the deflater's native memory. */
        private void abort() {
            failed = true;
            deflater.end();
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("stream closed");
            }
            if (failed) {
                throw new IOException("the CompressedData stream failed earlier; its output is incomplete");
            }
        }
    }
}
