package com.branevik.as2core.mime;

import com.branevik.as2core.Failure;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Entry point for decoding a part's body according to its {@code Content-Transfer-Encoding}
 * (RFC 2045 Section 6); decoder details are in {@link Base64DecoderStream} and
 * {@link QuotedPrintableDecoderStream}. A missing or blank encoding, {@code binary},
 * {@code 7bit} and {@code 8bit} pass the bytes through unchanged.
 */
public final class TransferEncoding {

    private TransferEncoding() {}

    /**
     * A stream yielding the decoded content of {@code in}; fails for an unsupported encoding.
     */
    public static InputStream decoder(String cte, InputStream in) throws MimeException {
        Objects.requireNonNull(in, "in");
        String e = cte == null ? "" : MimeChars.lower(cte.trim());
        switch (e) {
            case "", "binary", "7bit", "8bit":
                return in; // identity decoding at byte level
            case "base64":
                return new Base64DecoderStream(in);
            case "quoted-printable":
                return new QuotedPrintableDecoderStream(in);
            default:
                String shown = e.length() > 64 ? e.substring(0, 64) + "..." : e; // do not echo arbitrarily long input
                throw new MimeException(Failure.UNSUPPORTED_FORMAT, "unsupported Content-Transfer-Encoding: " + shown);
        }
    }

    /**
     * Base64 encoding of everything written into the returned stream.
     */
    public static OutputStream base64Encoder(OutputStream out) {
        return new Base64EncoderStream(Objects.requireNonNull(out, "out"));
    }
}
