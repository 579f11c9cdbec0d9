package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.BerReader;
import com.branevik.as2core.asn1.Oid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Identifies the CMS {@code ContentType} of a {@code ContentInfo} without parsing it: it peeks the
 * first handful of bytes and reads the leading OID, marking and resetting the stream around it.
 *
 * <p>{@code CompressedData}, {@code EnvelopedData}, and {@code SignedData} are each wrapped in a
 * {@code ContentInfo} {@code SEQUENCE} whose first element is the {@code ContentType} OID, so the
 * same read identifies all three. This class only reports which type; it validates nothing else.
 */
public final class ContentInfoSniffer {

    /** Enough bytes to hold a CMS content-type OID plus the headers before it. */
    public static final int PEEK_BYTES = 64;

    private ContentInfoSniffer() {
    }

    /**
     * Reads the {@code ContentInfo}'s {@code ContentType}. The stream must support mark/reset (in
     * practice a {@link java.io.BufferedInputStream}), and is left at the position it was found.
     *
     * @throws Asn1Exception (MALFORMED) if the stream does not begin with a {@code ContentInfo}
     */
    public static Oid peek(InputStream stream, Limits limits) throws As2Exception {
        if (stream == null || limits == null) {
            throw new IllegalArgumentException("stream and limits are required");
        }
        if (!stream.markSupported()) {
            throw new IllegalArgumentException("the stream must support mark/reset");
        }
        byte[] head = new byte[PEEK_BYTES];
        int got = 0;
        stream.mark(PEEK_BYTES);
        try {
            try {
                while (got < PEEK_BYTES) {
                    int n = stream.read(head, got, PEEK_BYTES - got);
                    if (n < 0) {
                        break;
                    }
                    got += n;
                }
            } finally {
                stream.reset();
            }
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "peeking at a ContentInfo");
        }
        return parse(head, got, limits);
    }

    private static Oid parse(byte[] head, int len, Limits limits) throws As2Exception {
        if (len == 0) {
            throw new Asn1Exception("empty input: not a ContentInfo");
        }
        try {
            BerReader ber = new BerReader(new ByteArrayInputStream(head, 0, len), limits);
            BerReader.Header h = ber.next();
            if (h == null || !h.is(48)) {
                throw new Asn1Exception("not a ContentInfo: the input does not start with a SEQUENCE");
            }
            ber.enter();
            h = ber.next();
            if (h == null || !h.is(6)) {
                throw new Asn1Exception("not a ContentInfo: the SEQUENCE does not start with an OBJECT IDENTIFIER");
            }
            // The whole OID must lie within the peeked bytes.
            if (ber.position() + h.length() > len) {
                throw new Asn1Exception(
                        "not a ContentInfo: no complete contentType within the first " + PEEK_BYTES + " bytes");
            }
            return Oid.fromContent(ber.readContent(PEEK_BYTES));
        } catch (As2Exception e) {
            // A structural error passes through; any other failure is reported as not a ContentInfo.
            if (e.failure() == Failure.MALFORMED) {
                throw e;
            }
            throw new Asn1Exception("not a ContentInfo: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new Asn1Exception("not a ContentInfo", e);
        }
    }
}
