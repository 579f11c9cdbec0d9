/*
 * Holds an OBJECT IDENTIFIER as both its dotted-decimal text and its DER content octets. of()
 * parses and validates the text, then encodes each arc in base-128 through writeBase128.
 * fromContent() goes the other way, rejecting malformed octets and rebuilding the text from them.
 * Both paths accept only minimal forms, so each identifier has a single content encoding, and that
 * encoding is what equals and hashCode compare.
 */
package com.branevik.as2core.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An OBJECT IDENTIFIER: a sequence of arcs such as {@code 1.2.840.113549.1.7.2}.
 *
 * <p>An OID is immutable. It carries both the dotted-decimal string and the DER content octets,
 * derived from one another at construction.</p>
 *
 * <p>Two OIDs are equal exactly when their content octets are.</p>
 */
public final class Oid {
    /** Upper bound on the content length accepted when decoding. */
    private static final int MAX_CONTENT = 256;

    private final String dotted;
    private final byte[] content;

    /**
     * Takes the array without copying; both factories pass a freshly built array that nothing else
     * holds.
     */
    private Oid(String dotted, byte[] content) {
        this.dotted = dotted;
        this.content = content;
    }

    /**
     * Parse and encode a dotted-decimal OID such as {@code "1.2.840.113549.1.7.2"}.
     *
     * <p>The first arc must be 0, 1 or 2, and the second at most 39 unless the first is 2.
     * Later arcs may be of any size.</p>
     */
    public static Oid of(String dotted) {
        // The -1 limit keeps trailing empty strings, so "1.2." yields an empty last arc and is
        // refused instead of being read as 1.2.
        String[] parts = dotted.split("\\.", -1);
        if (parts.length < 2) {
            throw new IllegalArgumentException("OID needs at least two arcs: " + dotted);
        }
        BigInteger[] arcs = new BigInteger[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            // no sign, no whitespace, no leading zeros: "0582" is not an arc, and accepting it
            // would mean one OID having several spellings
            if (p.isEmpty() || (p.length() > 1 && p.charAt(0) == '0')) {
                throw new IllegalArgumentException("bad OID arc '" + p + "' in " + dotted);
            }
            for (int j = 0; j < p.length(); j++) {
                if (p.charAt(j) < '0' || p.charAt(j) > '9') {
                    throw new IllegalArgumentException("bad OID arc '" + p + "' in " + dotted);
                }
            }
            // BigInteger so arcs of any size are kept exactly
            arcs[i] = new BigInteger(p);
        }

        int first = arcs[0].intValueExact();
        // Rules for the leading arcs: a first arc of 0 or 1 allows a second arc of 0..39, so 1.39
        // passes and 1.40 fails. Under a first arc of 2 the second arc is unbounded, as in 2.999.
        if (first > 2 || (first < 2 && arcs[1].compareTo(BigInteger.valueOf(39)) > 0)) {
            throw new IllegalArgumentException("bad leading arcs in OID " + dotted);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the first two arcs pack into one sub-identifier (40*first + second)
        writeBase128(out, BigInteger.valueOf(40L * first).add(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            writeBase128(out, arcs[i]);
        }
        return new Oid(dotted, out.toByteArray());
    }

    /**
     * Build an OID from already-encoded content octets, rejecting empty, overlong, truncated and
     * non-minimal encodings.
     */
    public static Oid fromContent(byte[] content) throws Asn1Exception {
        return fromContent(content, 0, content.length);
    }

    public static Oid fromContent(byte[] buf, int off, int len) throws Asn1Exception {
        if (len <= 0) {
            throw new Asn1Exception("empty OBJECT IDENTIFIER");
        }
        // The 256-octet cap bounds the BigInteger work and the string built for one decoded value.
        if (len > MAX_CONTENT) {
            throw new Asn1Exception("OBJECT IDENTIFIER too long: " + len);
        }

        StringBuilder sb = new StringBuilder();
        int i = off;
        int end = off + len;
        boolean firstSub = true;
        while (i < end) {
            // A sub-identifier may not begin with 0x80, which would be a leading zero group; this
            // keeps each value to exactly one encoding.
            if ((buf[i] & 0xFF) == 0x80) {
                throw new Asn1Exception("non-minimal OBJECT IDENTIFIER sub-identifier");
            }
            // sub-identifiers have no upper bound
            BigInteger v = BigInteger.ZERO;
            int b;
            do {
                // Reaching the end while the previous byte still had its continuation bit set
                // means the last sub-identifier was cut off.
                if (i >= end) {
                    throw new Asn1Exception("truncated OBJECT IDENTIFIER sub-identifier");
                }
                b = buf[i++] & 0xFF;
                v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            } while ((b & 0x80) != 0);

            if (firstSub) {
                // the first two arcs were packed into one sub-identifier
                if (v.compareTo(BigInteger.valueOf(80)) < 0) {
                    int x = v.intValue() / 40;
                    sb.append(x).append('.').append(v.intValue() - 40 * x);
                } else {
                    sb.append("2.").append(v.subtract(BigInteger.valueOf(80)));
                }
                firstSub = false;
            } else {
                sb.append('.').append(v);
            }
        }
        // Only the given slice is copied, so later changes to buf do not reach the Oid.
        return new Oid(sb.toString(), Arrays.copyOfRange(buf, off, end));
    }

    private static void writeBase128(ByteArrayOutputStream out, BigInteger v) {
        // Number of 7-bit groups, at least one so that zero encodes as a single 00. For example,
        // 113549 has 17 bits, which gives 3 groups and the bytes 86 F7 0D.
        int groups = Math.max(1, (v.bitLength() + 6) / 7);
        for (int g = groups - 1; g >= 0; g--) {
            int bits = v.shiftRight(7 * g).intValue() & 0x7F;
            // Every group but the last carries the 0x80 continuation bit, which is how fromContent
            // finds where a sub-identifier ends.
            out.write(g > 0 ? bits | 0x80 : bits);
        }
    }

    /** The DER content octets: the value an OID contributes inside an {@code OBJECT IDENTIFIER} element. */
    public byte[] content() {
        // Cloned so callers cannot alter the octets that equals and hashCode rely on.
        return content.clone();
    }

    /** The complete DER element {@code 06 LL content}. */
    public byte[] encoded() {
        byte[] out = new byte[2 + content.length];
        // short-form length only
        if (content.length > 127) {
            throw new IllegalStateException("OID content longer than 127 octets: " + dotted);
        }
        out[0] = 0x06;
        out[1] = (byte) content.length;
        System.arraycopy(content, 0, out, 2, content.length);
        return out;
    }

    /** Compare against raw content octets without allocating. */
    public boolean contentEquals(byte[] buf, int off, int len) {
        // When len matches, the range form of Arrays.equals compares in place without copying, and
        // it throws if off to off + len lies outside buf.
        return len == content.length && Arrays.equals(content, 0, len, buf, off, off + len);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oid && Arrays.equals(content, ((Oid) o).content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(content);
    }

    @Override
    public String toString() {
        return dotted;
    }
}
