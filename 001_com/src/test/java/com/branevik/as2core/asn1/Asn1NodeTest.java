package com.branevik.as2core.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/** The BER forms other S/MIME writers send: indefinite lengths and segmented strings. */
class Asn1NodeTest {

    private static byte[] hex(String s) {
        return java.util.HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void indefiniteSequenceWithSegmentedOctetString() throws Exception {
        // SEQUENCE (indefinite) { OCTET STRING constructed (indefinite) { "ab", "c" }, UTCTime }
        byte[] ber = hex("30 80 24 80 04 02 6162 04 01 63 00 00 17 0d 3236313231383132303030305a 00 00");
        Asn1Node n = Asn1Node.parse(ber, Limits.defaults());
        assertEquals(2, n.childCount());
        assertArrayEquals("abc".getBytes(), n.child(0).octets());
        assertEquals(Instant.parse("2026-12-18T12:00:00Z"), n.child(1).time());
        assertArrayEquals(ber, n.encoded());
        assertEquals(ber.length - 4, n.contentLength());
    }

    @Test
    void refusesWhatItCannotHold() {
        Limits shallow = Limits.defaults();
        assertThrows(LimitExceededException.class,
                () -> Asn1Node.parse(hex("30 04 30 02 30 00"), new Limits(shallow.maxHeaderBlockBytes(),
                        shallow.maxMimeDepth(), shallow.maxMultipartParts(), shallow.maxBoundaryLength(), 2,
                        shallow.maxAsn1ElementBytes(), shallow.maxSignedAttrsBytes(), shallow.maxSignerInfos(),
                        shallow.maxRecipientInfos(), shallow.maxInflatedBytes(), shallow.maxInflateRatio(),
                        shallow.maxMessageBytes(), shallow.maxMdnBytes(), shallow.maxHttpResponseBytes(),
                        shallow.maxHttpHeaderBytes())));
        assertThrows(Asn1Exception.class, () -> Asn1Node.parse(hex("04 01 61 00"), Limits.defaults()));
        assertThrows(Asn1Exception.class, () -> Asn1Node.parse(hex("04 05 61"), Limits.defaults()));
        assertThrows(Asn1Exception.class, () -> Asn1Node.parse(hex("04 80 00 00"), Limits.defaults()));
    }
}
