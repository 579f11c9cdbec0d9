/*
 * Builds complete DER elements as byte arrays, each from content bytes or from already-encoded
 * children. Every builder ends in element(), which prefixes one identifier octet and the minimal
 * length from encodeLength; BerWriter also uses encodeLength for its headers. Value builders check
 * their input first (nulls, character sets, bit padding, year ranges) and throw
 * IllegalArgumentException, so any array returned is a whole element. The time builders share
 * utc(), which reads the instant's whole seconds in UTC.
 */
package com.branevik.as2core.asn1;

import com.branevik.as2core.util.Bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Builders for single DER elements.
 *
 * <p>The convention throughout: every {@code byte[]} argument is the <em>content</em> of an
 * element, unless its name says it is already encoded, and every {@code byte[]} result is a
 * <em>complete</em> element — identifier, length and content. Builders validate what they are
 * handed.</p>
 */
public final class Der {
    /**
     * Shared zero-length content that element() uses when given null; it is only read, never
     * written.
     */
    private static final byte[] EMPTY = new byte[0];

    private Der() {
    }

    /**
     * Encode {@code length} as a DER length: short form below 128, otherwise the long form with
     * the fewest octets. 128 itself is {@code 81 80}, not {@code 80}.
     */
    public static byte[] encodeLength(long length) {
        if (length < 0) {
            throw new IllegalArgumentException("negative length: " + length);
        }
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        // n is the count of significant bytes. For 128 the value has 8 bits, so n = (8 + 7) / 8 =
        // 1 and the result is 81 80. For 1000, which has 10 bits, n = 2 and the result is 82 03
        // E8.
        int n = (64 - Long.numberOfLeadingZeros(length) + 7) / 8;
        byte[] out = new byte[1 + n];
        out[0] = (byte) (0x80 | n);
        for (int i = 0; i < n; i++) {
            // Big-endian: octet i takes the most significant byte still remaining, working down to
            // the lowest.
            out[1 + i] = (byte) (length >>> (8 * (n - 1 - i)));
        }
        return out;
    }

    /**
     * Assemble identifier + length + content into one element.
     *
     * @param identifier a single-octet identifier
     * @param content    the element's value, or empty/null
     */
    public static byte[] element(int identifier, byte[] content) {
        Ber.checkEncodable(identifier);
        // Null content is treated as empty, so element(0x05, null) gives 05 00.
        byte[] c = content == null ? EMPTY : content;
        byte[] len = encodeLength(c.length);
        byte[] out = new byte[1 + len.length + c.length];
        out[0] = (byte) identifier;
        System.arraycopy(len, 0, out, 1, len.length);
        System.arraycopy(c, 0, out, 1 + len.length, c.length);
        return out;
    }

    /** SEQUENCE: the concatenation of its already-encoded children, in order. */
    public static byte[] sequence(byte[]... encodedChildren) {
        // 48 is 0x30, the constructed SEQUENCE identifier; the children are concatenated in the
        // order given.
        return element(48, Bytes.concat(encodedChildren));
    }

    /**
     * SET with its children in the order given. Where DER ordering is required, use
     * {@link #setOf(List)}.
     */
    public static byte[] set(byte[]... encodedChildren) {
        // 49 is 0x31, a constructed SET. Unlike setOf, the children's order here is neither
        // checked nor changed.
        return element(49, Bytes.concat(encodedChildren));
    }

    /**
     * SET OF: elements in ascending order of their encodings, the DER rule that gives these sets
     * one byte representation.
     *
     * @throws IllegalArgumentException on a null element
     */
    public static byte[] setOf(List<byte[]> encodedElements) {
        // Copying into a new list leaves the caller's list unsorted and lets each entry be
        // null-checked before sorting. Duplicates are kept and end up next to each other after the
        // sort.
        List<byte[]> sorted = new ArrayList<>(encodedElements.size());
        for (byte[] e : encodedElements) {
            if (e == null) {
                throw new IllegalArgumentException("null element in SET OF");
            }
            sorted.add(e);
        }
        sorted.sort(Bytes::compareUnsigned);
        return element(49, Bytes.concat(sorted.toArray(new byte[0][])));
    }

    /** INTEGER for a value that fits a {@code long}. */
    public static byte[] integer(long v) {
        return integer(BigInteger.valueOf(v));
    }

    /**
     * INTEGER from a {@link BigInteger}. {@link BigInteger#toByteArray()} already produces the
     * minimal two's-complement form, so the octets it returns are taken as they are.
     */
    public static byte[] integer(BigInteger v) {
        if (v == null) {
            throw new IllegalArgumentException("null INTEGER");
        }
        // toByteArray gives 127 as 7F, 128 as 00 80 (keeping a sign octet), -1 as FF and 0 as 00,
        // so integer(128) is 02 02 00 80.
        return element(2, v.toByteArray());
    }

    public static byte[] oid(Oid oid) {
        if (oid == null) {
            throw new IllegalArgumentException("null OID");
        }
        // Builds from the content rather than Oid.encoded(), so the length goes through
        // encodeLength and OIDs longer than 127 octets still encode.
        return element(6, oid.content());
    }

    /** NULL. */
    public static byte[] nullValue() {
        return new byte[] {0x05, 0x00};
    }

    /** BOOLEAN, restricted to DER's single encoding: {@code 0xFF} for true, {@code 0x00} for false. */
    public static byte[] bool(boolean v) {
        return new byte[] {0x01, 0x01, v ? (byte) 0xFF : 0x00};
    }

    /** OCTET STRING. DER forbids the constructed and segmented forms BER permits. */
    public static byte[] octetString(byte[] v) {
        if (v == null) {
            throw new IllegalArgumentException("null OCTET STRING");
        }
        return element(4, v);
    }

    /**
     * BIT STRING from octets and the number of trailing bits that must be ignored. DER requires
     * those bits to be zero, and a string with unused bits to be non-empty.
     *
     * @param v           whole octets
     * @param unusedBits  0..7, ignored trailing bits of the final octet
     */
    public static byte[] bitString(byte[] v, int unusedBits) {
        if (v == null) {
            throw new IllegalArgumentException("null BIT STRING");
        }
        if (unusedBits < 0 || unusedBits > 7) {
            throw new IllegalArgumentException("unused bits must be 0..7: " + unusedBits);
        }
        if (v.length == 0 && unusedBits != 0) {
            throw new IllegalArgumentException("an empty BIT STRING cannot have unused bits");
        }
        // The mask (1 << unusedBits) - 1 selects the ignored low bits. With 3 unused bits the last
        // octet ANDed with 0x07 must be zero, so 0xA8 passes and 0xA9 is refused.
        if (unusedBits != 0 && (v[v.length - 1] & ((1 << unusedBits) - 1)) != 0) {
            throw new IllegalArgumentException("DER requires the " + unusedBits
                    + " unused bits to be zero");
        }
        // The content is the unused-bit count followed by the octets, so {A8} with 3 unused bits
        // gives 03 02 03 A8.
        byte[] content = new byte[v.length + 1];
        content[0] = (byte) unusedBits;
        System.arraycopy(v, 0, content, 1, v.length);
        return element(3, content);
    }

    /**
     * UTF8String. Rejected on unpaired surrogates, so invalid UTF-8 is never produced.
     */
    public static byte[] utf8String(String s) {
        if (s == null) {
            throw new IllegalArgumentException("null UTF8String");
        }
        try {
            // A fresh encoder set to REPORT throws CharacterCodingException on an unpaired
            // surrogate, where String.getBytes would substitute a replacement instead.
            ByteBuffer bb = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(s));
            // The encoder's buffer can be larger than its data, so only the remaining bytes are
            // copied out.
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            return element(12, b);
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("string is not valid Unicode (unpaired surrogate)", e);
        }
    }

    public static byte[] printableString(String s) {
        if (s == null) {
            throw new IllegalArgumentException("null PrintableString");
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isPrintable(c)) {
                throw new IllegalArgumentException(
                        "character U+" + String.format("%04X", (int) c) + " at index " + i
                                + " is not allowed in a PrintableString");
            }
            // The narrowing cast loses nothing, because every character isPrintable accepts is
            // ASCII.
            b[i] = (byte) c;
        }
        return element(19, b);
    }

    /**
     * The PrintableString repertoire: A-Z, a-z, 0-9, and space ' ( ) + , - . / : = ?
     */
    public static boolean isPrintable(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || " '()+,-./:=?".indexOf(c) >= 0;
    }

    public static byte[] ia5String(String s) {
        if (s == null) {
            throw new IllegalArgumentException("null IA5String");
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // IA5 covers the 7-bit range, so any char up to 0x7F, control characters included, is
            // accepted and cast straight to one byte.
            if (c > 0x7F) {
                throw new IllegalArgumentException(
                        "character U+" + String.format("%04X", (int) c) + " at index " + i
                                + " is not allowed in an IA5String");
            }
            b[i] = (byte) c;
        }
        return element(22, b);
    }

    /**
     * UTCTime: {@code YYMMDDHHMMSSZ}. Because the encoding carries only two digits of year, it
     * cannot represent dates outside 1950..2049, and RFC 5280 fixes that window; a value outside
     * it is refused rather than written with an ambiguous century.
     */
    public static byte[] utcTime(Instant t) {
        LocalDateTime d = utc(t);
        int y = d.getYear();
        if (y < 1950 || y > 2049) {
            throw new IllegalArgumentException("UTCTime cannot represent the year " + y
                    + " unambiguously (RFC 5280 window is 1950..2049)");
        }
        // y % 100 keeps the two low digits, so 1999 gives 99 and 2049 gives 49. two() pads single
        // digits, so month 3 becomes 03.
        String s = two(y % 100) + two(d.getMonthValue()) + two(d.getDayOfMonth())
                + two(d.getHour()) + two(d.getMinute()) + two(d.getSecond()) + "Z";
        return element(23, s.getBytes(StandardCharsets.US_ASCII));
    }

    /** GeneralizedTime: {@code YYYYMMDDHHMMSSZ}, no fraction of a second. */
    public static byte[] generalizedTime(Instant t) {
        LocalDateTime d = utc(t);
        int y = d.getYear();
        // The year must fit the four digits of the %04d format, and negative years are refused
        // rather than printed with a sign.
        if (y < 0 || y > 9999) {
            throw new IllegalArgumentException("GeneralizedTime cannot represent the year " + y);
        }
        String s = String.format("%04d", y) + two(d.getMonthValue()) + two(d.getDayOfMonth())
                + two(d.getHour()) + two(d.getMinute()) + two(d.getSecond()) + "Z";
        return element(24, s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The RFC 5280 time rule: UTCTime inside 1950..2049, GeneralizedTime outside it.
     */
    public static byte[] time(Instant t) {
        int y = utc(t).getYear();
        // The year is computed here and again inside the chosen builder. Both go through utc(), so
        // they agree: 2049 stays UTCTime and 2050 switches to GeneralizedTime.
        return (y >= 1950 && y <= 2049) ? utcTime(t) : generalizedTime(t);
    }

    /**
     * An EXPLICIT context tag wrapping one already-encoded element: a constructed
     * {@code [number]} whose single child is the inner element.
     */
    public static byte[] explicit(int tagNumber, byte[] encodedInner) {
        if (encodedInner == null) {
            throw new IllegalArgumentException("null inner element");
        }
        // The inner element is taken whole as content, so the result is the context identifier and
        // a length, followed by the inner element's own identifier, length and content.
        return element(Asn1.context(tagNumber, true), encodedInner);
    }

    /**
     * An IMPLICIT context tag: the given content under a context-specific identifier.
     * {@code constructed} is whether the underlying type is itself constructed.
     */
    public static byte[] implicit(int tagNumber, boolean constructed, byte[] content) {
        // Unlike explicit, the given content stands in place of the underlying type's own
        // identifier and length; null content yields an empty element.
        return element(Asn1.context(tagNumber, constructed), content);
    }

    /**
     * Re-tag an already-encoded element without re-encoding it, by replacing its identifier
     * octet. The new identifier must keep the original's constructed bit.
     */
    public static byte[] retag(byte[] encoded, int newIdentifier) {
        Ber.checkEncodable(newIdentifier);
        if (encoded == null || encoded.length < 2) {
            throw new IllegalArgumentException("not an encoded element");
        }
        int old = encoded[0] & 0xFF;
        // A first octet with all five low bits set begins a multi-octet tag number, which a single
        // replacement octet could not stand for.
        if ((old & 0x1F) == 0x1F) {
            throw new IllegalArgumentException("cannot retag a high-tag-number element");
        }
        // implicit tagging never turns a primitive encoding into a constructed one or back
        if ((old & 0x20) != (newIdentifier & 0x20)) {
            throw new IllegalArgumentException("retagging " + Asn1.describe(old)
                    + " as " + Asn1.describe(newIdentifier)
                    + " would change the constructed bit");
        }
        // The clone leaves the caller's array unchanged. The length and content octets carry over
        // as they are, since only the identifier octet differs.
        byte[] out = encoded.clone();
        out[0] = (byte) newIdentifier;
        return out;
    }

    /**
     * AlgorithmIdentifier: {@code SEQUENCE { algorithm OID, parameters ANY OPTIONAL }}, with
     * already-encoded parameters or null.
     */
    public static byte[] algorithmIdentifier(Oid oid, byte[] encodedParamsOrNull) {
        return sequence(oid(oid), encodedParamsOrNull);
    }

    private static LocalDateTime utc(Instant t) {
        if (t == null) {
            throw new IllegalArgumentException("null time");
        }
        try {
            // Only whole epoch seconds are used, so sub-second parts are dropped rather than
            // rounded. ofEpochSecond throws DateTimeException beyond LocalDateTime's year range,
            // and that is reported here as IllegalArgumentException.
            return LocalDateTime.ofEpochSecond(t.getEpochSecond(), 0, ZoneOffset.UTC);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("time out of range: " + t, e);
        }
    }

    private static String two(int v) {
        // Zero-pads values 0..9; every caller passes a non-negative value below 100.
        return v < 10 ? "0" + v : Integer.toString(v);
    }
}
