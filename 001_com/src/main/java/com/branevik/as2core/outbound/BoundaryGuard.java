package com.branevik.as2core.outbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.util.Hex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passes a part's body through and fails as soon as a line of it starts with the multipart
 * delimiter {@code --boundary}, which would end the part early for the reader. The boundaries are
 * derived from the message's uuid, so a repackaged message gets the same ones.
 */
final class BoundaryGuard extends FilterOutputStream {
    private final byte[] delimiter;
    /** How much of the delimiter the current line has matched so far; -1 once it cannot match. */
    private int matched;

    BoundaryGuard(OutputStream out, String boundary) {
        super(out);
        this.delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
    }

    /** A boundary for one multipart of the message: the purpose and a digest of the uuid. */
    static String derive(String uuid, String purpose) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((purpose + ":" + uuid).getBytes(StandardCharsets.UTF_8));
            return "----=_" + purpose + "_" + Hex.encode(d).substring(0, 40);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        check(b);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            check(b[i] & 0xFF);
        }
        out.write(b, off, len);
    }

    private void check(int b) throws As2Exception {
        if (matched >= 0) {
            matched = delimiter[matched] == (byte) b ? matched + 1 : -1;
            if (matched == delimiter.length) {
                throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                        "the content holds the multipart delimiter line of its own boundary");
            }
        }
        if (b == '\n') {
            matched = 0;
        }
    }
}
