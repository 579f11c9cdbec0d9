package com.branevik.as2core.as2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.util.Bytes;

import java.util.Arrays;
import java.util.Base64;

/**
 * The result of a message integrity check: the digest itself and the algorithm that produced it, as one
 * value.
 *
 * The wire field is the base64 digest, a comma, and the micalg token:
 * `B64esb1BjsQhyFa3N8qvCkMInx60=, sha-1`.
 *
 * @param algorithm the digest algorithm
 * @param value the digest bytes, defensively copied
 */
public record Mic(DigestAlg algorithm, byte[] value) {
    public Mic(DigestAlg algorithm, byte[] value) {
        if (algorithm == null || value == null) throw new IllegalArgumentException("algorithm and value are required");
        if (value.length != algorithm.length())
            throw new IllegalArgumentException(algorithm + " digest must be " + algorithm.length() + " bytes, got " + value.length);
        this.algorithm = algorithm;
        this.value = value.clone();
    }

    /** The digest bytes, defensively copied. */
    public byte[] value() {
        return value.clone();
    }

    /**
     * Parse a `Received-Content-MIC` field value.
     *
     * Parsing is token- and length-based rather than split(','):
     * <pre>
     *  - the trailing token after the last comma or semicolon (or, failing that, whitespace) is the micalg;
     *  - everything ahead of it is the base64 digest, with whitespace stripped;
     *  - the decoded length must match the algorithm's digest length, which rejects oversized and truncated MICs without ever buffering them.
     * </pre>
     *
     * @param fieldValue the raw MIC field value
     * @throws As2Exception {@link Failure#MALFORMED} if the field is empty, carries no algorithm, names one
     *                      we do not know, or its digest is not the algorithm's length
     */
    public static Mic parse(String fieldValue) throws As2Exception {
        if (fieldValue == null || fieldValue.isBlank()) throw malformed("is empty");
        HeaderText.rejectCtl(fieldValue, "Received-Content-MIC");
        String text = HeaderText.trimWsp(fieldValue);
        int cut = Math.max(text.lastIndexOf(','), text.lastIndexOf(';'));
        if (cut < 0) for (int i = text.length() - 1; i >= 0 && cut < 0; i--) if (HeaderText.isWsp(text.charAt(i))) cut = i;
        if (cut < 0) throw malformed("has no algorithm");
        DigestAlg alg = HeaderText.micalg(text.substring(cut + 1));
        if (alg == null) throw malformed("names an unknown algorithm");
        int expectedChars = 4 * ((alg.length() + 2) / 3); // base64 of exactly the digest is 4*ceil(n/3) chars: length-gate while accumulating so an oversized field never materialises
        StringBuilder b64 = new StringBuilder(expectedChars);
        for (int i = 0; i < cut; i++) {
            char ch = text.charAt(i);
            if (HeaderText.isWsp(ch)) continue;
            if (b64.length() >= expectedChars) throw malformed("is longer than a " + alg + " digest");
            b64.append(ch);
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(b64.toString());
        } catch (IllegalArgumentException e) {
            throw malformed("is not valid base64");
        }
        if (raw.length != alg.length()) throw malformed("does not hold a " + alg + " digest");
        return new Mic(alg, raw);
    }

    private static As2Exception malformed(String what) {
        return new As2Exception(Failure.MALFORMED, "Received-Content-MIC " + what);
    }

    /**
     * Render as the wire form in the given style. The default style is AS2.
     *
     * @param style the micalg spelling to use, or null for the AS2 convention
     * @return the field value
     */
    public String format(DigestAlg.MicalgStyle style) {
        DigestAlg.MicalgStyle s = (style == null) ? DigestAlg.MicalgStyle.AS2 : style;
        return Base64.getEncoder().encodeToString(value) + ", " + algorithm.micalg(s);
    }

    /**
     * Render with the algorithm token copied verbatim. The token must name this MIC's algorithm.
     *
     * @param algToken the algorithm token to copy verbatim
     * @return the field value
     */
    public String formatWithToken(String algToken) {
        if (!HeaderText.isValueToken(algToken)) throw new IllegalArgumentException("MIC algorithm token is empty or holds a character the field cannot carry");
        if (HeaderText.micalg(algToken) != algorithm) // echoing must not certify a digest the bytes were not computed with
            throw new IllegalArgumentException("MIC algorithm token does not name " + algorithm);
        return Base64.getEncoder().encodeToString(value) + ", " + algToken;
    }

    /**
     * Render the wire form, copying the matched option's token verbatim when the peer's options carry
     * one for this algorithm; otherwise render in the {@code fallback} style.
     *
     * @param options the peer's parsed {@code Disposition-Notification-Options}, or null on a default path
     * @param fallback the style to render with when no option's token names this algorithm
     * @return the field value
     */
    public String formatFor(DispositionOptions options, DigestAlg.MicalgStyle fallback) {
        String token = (options == null) ? null : options.tokenFor(algorithm);
        return (token == null) ? format(fallback) : formatWithToken(token);
    }

    /**
     * Compare two MICs for an exact algorithm + digest match.
     *
     * @param other the MIC to compare against
     * @return true if both name the same algorithm and carry the same digest bytes
     */
    public boolean matches(Mic other) {
        return other != null && other.algorithm == algorithm && Bytes.constantTimeEquals(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mic m && matches(m);
    }

    @Override
    public int hashCode() {
        return 31 * algorithm.hashCode() + Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "Mic[" + algorithm + ", " + Base64.getEncoder().encodeToString(value) + "]";
    }
}
