package com.branevik.as2core.inbound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.DigestSet;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A text payload's MIC is taken over CRLF line ends, however its lines arrived. */
class CanonicalLineEndsTest {

    @Test
    void bareCrAndLfDigestAsCrlf() throws Exception {
        DigestSet mixed = DigestSet.of(DigestAlg.SHA256);
        CanonicalLineEnds c = new CanonicalLineEnds(mixed);
        byte[] a = "a\nb\r".getBytes(StandardCharsets.US_ASCII);
        c.write(a, 0, a.length);
        c.write('\n'); // the LF of a CRLF split across writes
        byte[] b = "c\rd\r\n".getBytes(StandardCharsets.US_ASCII);
        c.write(b, 0, b.length);

        DigestSet canonical = DigestSet.of(DigestAlg.SHA256);
        byte[] crlf = "a\r\nb\r\nc\r\nd\r\n".getBytes(StandardCharsets.US_ASCII);
        canonical.write(crlf, 0, crlf.length);
        assertArrayEquals(canonical.digest(DigestAlg.SHA256), mixed.digest(DigestAlg.SHA256));
    }
}
