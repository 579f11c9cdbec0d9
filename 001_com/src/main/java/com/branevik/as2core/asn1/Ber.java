package com.branevik.as2core.asn1;

/**
 * The identifier and length rules of X.690 section 8.1 shared by the readers and writers: a single
 * identifier octet (the low-tag-number form only), indefinite length for constructed encodings
 * only, and long-form lengths that fit a {@code long}.
 */
final class Ber {
    private Ber() {
    }

    /**
     * An identifier this package can write.
     *
     * @throws IllegalArgumentException for a value that is no octet or needs the high-tag-number form
     */
    static void checkEncodable(int identifier) {
        if (identifier < 0 || identifier > 0xFF) {
            throw new IllegalArgumentException("identifier octet out of range: " + identifier);
        }
        if ((identifier & Asn1.TAG_NUMBER_MASK) == Asn1.TAG_NUMBER_MASK) {
            throw new IllegalArgumentException("the high-tag-number form is not supported: "
                    + Asn1.describe(identifier));
        }
    }

    /**
     * An identifier octet read from input: end-of-contents octets are not an element (8.1.5) and
     * the high-tag-number form (8.1.2.4) is not supported.
     */
    static void checkIdentifier(int identifier) throws Asn1Exception {
        if (identifier == 0) {
            throw new Asn1Exception("end-of-contents octets where an element was expected");
        }
        if ((identifier & Asn1.TAG_NUMBER_MASK) == Asn1.TAG_NUMBER_MASK) {
            throw new Asn1Exception("unsupported high-tag-number form " + Asn1.describe(identifier));
        }
    }

    /** The indefinite form is for constructed encodings only (8.1.3.2). */
    static void checkIndefiniteAllowed(int identifier) throws Asn1Exception {
        if (!Asn1.isConstructed(identifier)) {
            throw new Asn1Exception("indefinite length on primitive " + Asn1.describe(identifier));
        }
    }

    /**
     * The number of subsequent length octets the first octet of a long-form length announces
     * (8.1.3.5). 0xFF is reserved; more than eight cannot be held.
     */
    static int lengthOctets(int firstOctet) throws Asn1Exception {
        if (firstOctet == 0xFF) {
            throw new Asn1Exception("reserved length octet 0xff");
        }
        int n = firstOctet & 0x7F;
        if (n == 0 || n > 8) {
            throw new Asn1Exception("long-form length with " + n + " octets is not supported");
        }
        return n;
    }

    /** The length so far with one more long-form octet appended. */
    static long appendLengthOctet(long len, int octet) throws Asn1Exception {
        if (len > (Long.MAX_VALUE >>> 8)) {
            throw new Asn1Exception("length does not fit 63 bits");
        }
        return (len << 8) | (octet & 0xFF);
    }
}
