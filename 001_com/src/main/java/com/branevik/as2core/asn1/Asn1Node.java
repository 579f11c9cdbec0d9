package com.branevik.as2core.asn1;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One parsed BER element and, for a constructed one, its children, all parsed up front within the
 * caller's depth cap. Definite and indefinite lengths are accepted; the element must fill its
 * buffer exactly. Nodes are immutable: byte results are copies, and the buffer a node reads from is
 * never handed out.
 *
 * <p>Tag tests work on the single identifier octet, as in {@link BerReader.Header}: the class is
 * the octet's top two bits in place ({@link Asn1#CONTEXT} is 0x80), the number its low five.
 */
public final class Asn1Node {
    private static final String CAP = "maxAsn1ElementBytes";
    private static final String DEPTH = "maxAsn1Depth";

    private final byte[] buf;
    private final int start;
    private final int identifier;
    private final int headerLength;
    private final int contentLength;
    private final int encodedLength;
    private final List<Asn1Node> children;

    private Asn1Node(byte[] buf, int start, int identifier, int headerLength, int contentLength,
            int encodedLength, List<Asn1Node> children) {
        this.buf = buf;
        this.start = start;
        this.identifier = identifier;
        this.headerLength = headerLength;
        this.contentLength = contentLength;
        this.encodedLength = encodedLength;
        this.children = children;
    }

    /**
     * Parses exactly one element, held to the caller's element-size and depth caps.
     *
     * @throws LimitExceededException when the input is larger than {@code maxAsn1ElementBytes} or
     *                                nests deeper than {@code maxAsn1Depth}
     * @throws Asn1Exception          for a malformed encoding or bytes after the element
     */
    public static Asn1Node parse(byte[] encoded, Limits limits) throws Asn1Exception, LimitExceededException {
        if (encoded == null || limits == null) {
            throw new IllegalArgumentException("null argument");
        }
        if (encoded.length > limits.maxAsn1ElementBytes()) {
            throw new LimitExceededException(CAP, limits.maxAsn1ElementBytes());
        }
        return parseOwned(encoded.clone(), limits.maxAsn1Depth());
    }

    /**
     * Parses exactly one element from an array the caller hands over and no longer touches.
     *
     * @param depthBudget the constructed levels the element may occupy
     */
    public static Asn1Node parseOwned(byte[] encoded, int depthBudget) throws Asn1Exception, LimitExceededException {
        if (encoded == null) {
            throw new IllegalArgumentException("null argument");
        }
        Asn1Node n = parseAt(encoded, 0, encoded.length, depthBudget);
        if (n.encodedLength != encoded.length) {
            throw new Asn1Exception((encoded.length - n.encodedLength) + " bytes after the element");
        }
        return n;
    }

    /** Parses the element starting at {@code at}, which must end by {@code end}. */
    private static Asn1Node parseAt(byte[] b, int at, int end, int budget) throws Asn1Exception, LimitExceededException {
        int pos = at;
        if (pos >= end) {
            throw truncated(pos);
        }
        int id = b[pos++] & 0xFF;
        Ber.checkIdentifier(id);
        if (pos >= end) {
            throw truncated(pos);
        }
        int first = b[pos++] & 0xFF;
        long len;
        if (first < 0x80) {
            len = first;
        } else if (first == 0x80) {
            Ber.checkIndefiniteAllowed(id);
            len = -1;
        } else {
            int count = Ber.lengthOctets(first);
            len = 0;
            for (int i = 0; i < count; i++) {
                if (pos >= end) {
                    throw truncated(pos);
                }
                len = Ber.appendLengthOctet(len, b[pos++] & 0xFF);
            }
        }
        int header = pos - at;
        boolean constructed = Asn1.isConstructed(id);
        if (constructed && budget <= 0) {
            throw new LimitExceededException(DEPTH, budget);
        }
        if (len >= 0) {
            if (len > end - pos) {
                throw new Asn1Exception(Asn1.describe(id) + " declares " + len + " content bytes but only "
                        + (end - pos) + " remain");
            }
            int contentEnd = pos + (int) len;
            List<Asn1Node> kids = null;
            if (constructed) {
                kids = new ArrayList<>();
                while (pos < contentEnd) {
                    Asn1Node c = parseAt(b, pos, contentEnd, budget - 1);
                    kids.add(c);
                    pos += c.encodedLength;
                }
            }
            return new Asn1Node(b, at, id, header, (int) len, header + (int) len, freeze(kids));
        }
        // Indefinite: children up to the end-of-contents octets (8.1.3.6).
        List<Asn1Node> kids = new ArrayList<>();
        for (;;) {
            if (pos >= end) {
                throw truncated(pos);
            }
            if (b[pos] == 0) {
                if (pos + 1 >= end) {
                    throw truncated(pos + 1);
                }
                if (b[pos + 1] != 0) {
                    throw new Asn1Exception("end-of-contents octets with a non-zero length at offset " + pos);
                }
                int contentLen = pos - at - header;
                return new Asn1Node(b, at, id, header, contentLen, header + contentLen + 2, freeze(kids));
            }
            Asn1Node c = parseAt(b, pos, end, budget - 1);
            kids.add(c);
            pos += c.encodedLength;
        }
    }

    private static List<Asn1Node> freeze(List<Asn1Node> kids) {
        return kids == null ? null : Collections.unmodifiableList(kids);
    }

    private static Asn1Exception truncated(int at) {
        return new Asn1Exception("BER input ends inside an element at offset " + at);
    }

    // -- tag tests -------------------------------------------------------------------------------

    public int identifier() {
        return identifier;
    }

    public int tagClass() {
        return identifier & Asn1.CLASS_MASK;
    }

    public int tagNumber() {
        return identifier & Asn1.TAG_NUMBER_MASK;
    }

    public boolean isConstructed() {
        return children != null;
    }

    public boolean is(int id) {
        return identifier == id;
    }

    public boolean isUniversal(int tagNumber) {
        return tagClass() == Asn1.UNIVERSAL && tagNumber() == tagNumber;
    }

    public boolean isContext(int tagNumber) {
        return tagClass() == Asn1.CONTEXT && tagNumber() == tagNumber;
    }

    /** A NULL: identifier 0x05 with no content. */
    public boolean isNull() {
        return identifier == Asn1.ID_NULL && contentLength == 0;
    }

    /** This node, when its identifier octet is {@code id}. */
    public Asn1Node expect(int id) throws Asn1Exception {
        if (identifier != id) {
            throw new Asn1Exception("expected " + Asn1.describe(id) + " but found " + Asn1.describe(identifier));
        }
        return this;
    }

    // -- structure -------------------------------------------------------------------------------

    public Asn1Node child(int i) throws Asn1Exception {
        if (children == null) {
            throw new Asn1Exception("primitive " + Asn1.describe(identifier) + " has no elements");
        }
        if (i < 0 || i >= children.size()) {
            throw new Asn1Exception(Asn1.describe(identifier) + " has no element " + i + " (it has "
                    + children.size() + ")");
        }
        return children.get(i);
    }

    public int childCount() {
        return children == null ? 0 : children.size();
    }

    /** The children in order; empty for a primitive element. */
    public List<Asn1Node> children() {
        return children == null ? List.of() : children;
    }

    // -- raw bytes -------------------------------------------------------------------------------

    /** The content octets; for an indefinite element, without the end-of-contents octets. */
    public byte[] content() {
        int from = start + headerLength;
        return Arrays.copyOfRange(buf, from, from + contentLength);
    }

    public int contentLength() {
        return contentLength;
    }

    /** The element's whole encoding as received. */
    public byte[] encoded() {
        return Arrays.copyOfRange(buf, start, start + encodedLength);
    }

    public int encodedLength() {
        return encodedLength;
    }

    // -- values ----------------------------------------------------------------------------------

    /**
     * The string value: the content of a primitive element, or the joined segments of a constructed
     * string, whose segments must be OCTET STRINGs (X.690 8.7.3.2).
     */
    public byte[] octets() throws Asn1Exception {
        if (children == null) {
            return content();
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(contentLength);
        appendSegments(out);
        return out.toByteArray();
    }

    private void appendSegments(java.io.ByteArrayOutputStream out) throws Asn1Exception {
        for (Asn1Node c : children) {
            if (c.identifier == Asn1.ID_OCTET_STRING) {
                out.write(c.buf, c.start + c.headerLength, c.contentLength);
            } else if (c.identifier == Asn1.ID_OCTET_STRING_CONSTRUCTED) {
                c.appendSegments(out);
            } else {
                throw new Asn1Exception("a segment of a constructed string must be an OCTET STRING, found "
                        + Asn1.describe(c.identifier));
            }
        }
    }

    public Oid oid() throws Asn1Exception {
        requirePrimitive();
        return Oid.fromContent(buf, start + headerLength, contentLength);
    }

    /** An INTEGER value that fits an {@code int}. */
    public int intValue() throws Asn1Exception {
        BigInteger v = integer();
        if (v.bitLength() > 31) {
            throw new Asn1Exception("INTEGER " + v + " is out of range");
        }
        return v.intValue();
    }

    /** The two's-complement value of the content. */
    public BigInteger integer() throws Asn1Exception {
        requirePrimitive();
        if (contentLength == 0) {
            throw new Asn1Exception("INTEGER without content octets");
        }
        return new BigInteger(buf, start + headerLength, contentLength);
    }

    /** The bytes of a primitive BIT STRING after its unused-bits octet. */
    public byte[] bitStringBytes() throws Asn1Exception {
        requirePrimitive();
        if (contentLength == 0) {
            throw new Asn1Exception("BIT STRING without its unused-bits octet");
        }
        int unused = buf[start + headerLength] & 0xFF;
        if (unused > 7 || (contentLength == 1 && unused != 0)) {
            throw new Asn1Exception("BIT STRING with " + unused + " unused bits");
        }
        int from = start + headerLength + 1;
        return Arrays.copyOfRange(buf, from, from + contentLength - 1);
    }

    /**
     * A UTCTime ({@code YYMMDDhhmm[ss]} with {@code Z} or an offset; years 50..99 are 19xx) or a
     * GeneralizedTime ({@code YYYYMMDDhh[mm[ss[.fff]]]} with {@code Z} or an offset).
     */
    public Instant time() throws Asn1Exception {
        if (tagClass() != Asn1.UNIVERSAL
                || (tagNumber() != Asn1.UTC_TIME && tagNumber() != Asn1.GENERALIZED_TIME)) {
            throw new Asn1Exception("expected a UTCTime or GeneralizedTime but found " + Asn1.describe(identifier));
        }
        String s = new String(octets(), StandardCharsets.US_ASCII);
        boolean utc = tagNumber() == Asn1.UTC_TIME;
        try {
            int i = 0;
            int year;
            if (utc) {
                year = digits(s, 0, 2);
                year += year < 50 ? 2000 : 1900;
                i = 2;
            } else {
                year = digits(s, 0, 4);
                i = 4;
            }
            int month = digits(s, i, 2);
            int day = digits(s, i + 2, 2);
            int hour = digits(s, i + 4, 2);
            i += 6;
            int minute = 0;
            int second = 0;
            int nanos = 0;
            if (i + 2 <= s.length() && isDigit(s.charAt(i))) {
                minute = digits(s, i, 2);
                i += 2;
                if (i + 2 <= s.length() && isDigit(s.charAt(i))) {
                    second = digits(s, i, 2);
                    i += 2;
                    if (!utc && i < s.length() && (s.charAt(i) == '.' || s.charAt(i) == ',')) {
                        int f = ++i;
                        while (i < s.length() && isDigit(s.charAt(i))) {
                            i++;
                        }
                        if (i == f) {
                            throw new Asn1Exception("empty fraction in " + s);
                        }
                        String frac = (s.substring(f, Math.min(i, f + 9)) + "000000000").substring(0, 9);
                        nanos = Integer.parseInt(frac);
                    }
                }
            } else if (utc) {
                throw new Asn1Exception("UTCTime without minutes: " + s);
            }
            ZoneOffset offset;
            if (i < s.length() && s.charAt(i) == 'Z' && i + 1 == s.length()) {
                offset = ZoneOffset.UTC;
            } else if (i + 5 == s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                int h = digits(s, i + 1, 2);
                int m = digits(s, i + 3, 2);
                offset = ZoneOffset.ofHoursMinutes(s.charAt(i) == '-' ? -h : h, s.charAt(i) == '-' ? -m : m);
            } else {
                throw new Asn1Exception("time without a zone: " + s);
            }
            return LocalDateTime.of(year, month, day, hour, minute, second, nanos).toInstant(offset);
        } catch (DateTimeException e) {
            throw new Asn1Exception("invalid time " + s, e);
        }
    }

    private static int digits(String s, int at, int n) throws Asn1Exception {
        if (at + n > s.length()) {
            throw new Asn1Exception("time too short: " + s);
        }
        int v = 0;
        for (int i = at; i < at + n; i++) {
            char c = s.charAt(i);
            if (!isDigit(c)) {
                throw new Asn1Exception("non-digit in time: " + s);
            }
            v = v * 10 + (c - '0');
        }
        return v;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private void requirePrimitive() throws Asn1Exception {
        if (children != null) {
            throw new Asn1Exception("expected a primitive encoding but found constructed " + Asn1.describe(identifier));
        }
    }

    @Override
    public String toString() {
        return Asn1.describe(identifier) + ", " + encodedLength + " bytes";
    }
}
