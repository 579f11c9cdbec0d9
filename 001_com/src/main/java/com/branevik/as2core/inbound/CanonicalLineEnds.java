package com.branevik.as2core.inbound;

import com.branevik.as2core.crypto.DigestSet;

import java.io.OutputStream;

/**
 * Feeds the MIC digests with every bare CR or bare LF turned into CRLF, the canonical form a text
 * payload is signed in (RFC 8551 section 3.1.1).
 */
final class CanonicalLineEnds extends OutputStream {
    private final DigestSet digests;
    /** The last byte was a CR, already written as CRLF: an LF right after it is dropped. */
    private boolean afterCr;

    CanonicalLineEnds(DigestSet digests) {
        this.digests = digests;
    }

    @Override
    public void write(int b) {
        b &= 0xFF;
        if (b == '\n' && afterCr) {
            afterCr = false;
            return;
        }
        afterCr = b == '\r';
        if (b == '\r' || b == '\n') {
            digests.write('\r');
            digests.write('\n');
        } else {
            digests.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        int run = off;
        for (int i = off; i < off + len; i++) {
            byte c = b[i];
            if (c == '\r' || c == '\n') {
                if (i > run) {
                    digests.write(b, run, i - run);
                    afterCr = false;
                }
                write(c);
                run = i + 1;
            }
        }
        if (off + len > run) {
            digests.write(b, run, off + len - run);
            afterCr = false;
        }
    }
}
