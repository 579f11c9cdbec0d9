package com.branevik.as2core.asn1;

/**
 * Identifier-octet constants for ASN.1 tags.
 *
 * <pre>
 *  - an identifier octet is a class (2 bits), a form (1 bit: primitive or constructed), and a number (5 bits, with 31 reserved as the escape for the high-tag-number form): low-tag-number form only here;
 *  - the plain tag constants are tag numbers, the ID_ constants full identifier octets.
 * </pre>
 *
 * {@link #tagClass} and {@link #tagNumber} take an identifier octet apart; {@link #context} builds a
 * context-specific one.
 */
public final class Asn1 {
    private Asn1() { }



    // Identifier-octet fields.
    /** Universal class. */
    public static final int UNIVERSAL = 0x00;
    /** Application class. */
    public static final int APPLICATION = 0x40;
    /** Context-specific: what {@code [n]} brackets read as. */
    public static final int CONTEXT = 0x80;
    /** Private class. */
    public static final int PRIVATE = 0xC0;
    /** The constructed-form bit. */
    public static final int CONSTRUCTED = 0x20;
    /** Mask of the class bits of an identifier octet. */
    public static final int CLASS_MASK = 0xC0;
    /** Mask of the tag-number bits of an identifier octet. */
    public static final int TAG_NUMBER_MASK = 0x1F;

    /** Universal BOOLEAN tag number. */
    public static final int BOOLEAN = 0x01;
    /** Universal INTEGER tag number. */
    public static final int INTEGER = 0x02;
    /** Universal BIT STRING tag number. */
    public static final int BIT_STRING = 0x03;
    /** Universal OCTET STRING tag number. */
    public static final int OCTET_STRING = 0x04;
    /** Universal NULL tag number. */
    public static final int NULL = 0x05;
    /** Universal OBJECT IDENTIFIER tag number. */
    public static final int OBJECT_IDENTIFIER = 0x06;
    /** Universal UTF8String tag number. */
    public static final int UTF8_STRING = 0x0C;
    /** Universal SEQUENCE tag number. */
    public static final int SEQUENCE = 0x10;
    /** Universal SET tag number. */
    public static final int SET = 0x11;
    /** Universal PrintableString tag number. */
    public static final int PRINTABLE_STRING = 0x13;
    /** Universal T61String tag number. */
    public static final int T61_STRING = 0x14;
    /** Universal IA5String tag number. */
    public static final int IA5_STRING = 0x16;
    /** Universal UTCTime tag number. */
    public static final int UTC_TIME = 0x17;
    /** Universal GeneralizedTime tag number. */
    public static final int GENERALIZED_TIME = 0x18;
    /** Universal BMPString tag number. */
    public static final int BMP_STRING = 0x1E;

    /** Universal ENUMERATED tag number. */
    public static final int ENUMERATED = 0x0A;
    /** Universal NumericString tag number. */
    public static final int NUMERIC_STRING = 0x12;
    /** Universal VisibleString tag number. */
    public static final int VISIBLE_STRING = 0x1A;
    /** Universal GeneralString tag number. */
    public static final int GENERAL_STRING = 0x1B;
    /** Universal UniversalString tag number. */
    public static final int UNIVERSAL_STRING = 0x1C;

    // Full identifier octets.
    /** Full SEQUENCE identifier byte (universal, constructed, number 16). */
    public static final int ID_SEQUENCE = 0x30;
    /** Full SET identifier byte. */
    public static final int ID_SET = 0x31;
    /** Full OCTET STRING identifier byte (primitive form). */
    public static final int ID_OCTET_STRING = 0x04;
    /** Constructed OCTET STRING (BER string-of-string form); DER never uses it. */
    public static final int ID_OCTET_STRING_CONSTRUCTED = 0x24;
    /** Full INTEGER identifier byte. */
    public static final int ID_INTEGER = 0x02;
    /** Full OBJECT IDENTIFIER identifier byte. */
    public static final int ID_OID = 0x06;
    /** Full NULL identifier byte. */
    public static final int ID_NULL = 0x05;
    /** Full BOOLEAN identifier byte. */
    public static final int ID_BOOLEAN = 0x01;
    /** Full BIT STRING identifier byte (primitive form). */
    public static final int ID_BIT_STRING = 0x03;
    /** Full UTCTime identifier byte. */
    public static final int ID_UTC_TIME = 0x17;
    /** Full GeneralizedTime identifier byte. */
    public static final int ID_GENERALIZED_TIME = 0x18;



    /**
     * An {@code [n]} identifier octet.
     *
     * @param tagNumber the context tag number, 0..30 (the low-tag-number form)
     * @param constructed true for the constructed form
     * @return the identifier octet
     * @throws IllegalArgumentException if {@code tagNumber} needs the high-tag-number form
     */
    public static int context(int tagNumber, boolean constructed) {
        if (tagNumber < 0 || tagNumber > 30) {
            throw new IllegalArgumentException(
                    "context tag number " + tagNumber + " needs the high-tag-number form, which this package does not support");
        }
        return CONTEXT | (constructed ? CONSTRUCTED : 0) | tagNumber;
    }

    /** The class bits (one of {@link #UNIVERSAL}, {@link #CONTEXT}, ...) of an identifier octet. */
    public static int tagClass(int identifier) { return identifier & CLASS_MASK; }

    /** The tag-number bits (0..30) of a low-tag-number identifier octet. */
    public static int tagNumber(int identifier) { return identifier & TAG_NUMBER_MASK; }

    /** Whether the constructed-form bit is set. */
    public static boolean isConstructed(int identifier) { return (identifier & CONSTRUCTED) != 0; }

    /**
     * Human-readable identifier octet, for error messages only.
     *
     * <p>Names the universal types and tells the other classes apart. The high-tag-number form reads as
     * {@code "high-tag-number universal"} rather than a guessed number.</p>
     *
     * @param identifier the identifier octet to render
     * @return a name like {@code OCTET STRING (0x04)}
     */
    public static String describe(int identifier) {
        int id = identifier & 0xFF;
        String hex = String.format("(0x%02x)", id);
        int number = id & TAG_NUMBER_MASK;
        String form = (id & CONSTRUCTED) != 0 ? " constructed " : " ";
        switch (id & CLASS_MASK) {
            case UNIVERSAL -> {
                if (number == TAG_NUMBER_MASK) return "high-tag-number universal " + hex;
                if (number == SEQUENCE || number == SET) form = (id & CONSTRUCTED) != 0 ? " " : " primitive ";
                return universalName(number) + form + hex;
            }
            case APPLICATION -> {
                return "[APPLICATION " + number + "]" + form + hex;
            }
            case CONTEXT -> {
                return "[" + number + "]" + form + hex;
            }
            default -> {
                return "[PRIVATE " + number + "]" + form + hex;
            }
        }
    }

    /**
     * Names for the universal tag numbers, for diagnostics; unnamed numbers read as
     * {@code UNIVERSAL n}.
     */
    private static String universalName(final int number) {
        return switch (number) {
            case 0 -> "END-OF-CONTENTS";
            case 1 -> "BOOLEAN";
            case 2 -> "INTEGER";
            case 3 -> "BIT STRING";
            case 4 -> "OCTET STRING";
            case 5 -> "NULL";
            case 6 -> "OBJECT IDENTIFIER";
            case 7 -> "ObjectDescriptor";
            case 8 -> "EXTERNAL";
            case 9 -> "REAL";
            case 10 -> "ENUMERATED";
            case 11 -> "EMBEDDED PDV";
            case 12 -> "UTF8String";
            case 13 -> "RELATIVE-OID";
            case 16 -> "SEQUENCE";
            case 17 -> "SET";
            case 18 -> "NumericString";
            case 19 -> "PrintableString";
            case 20 -> "T61String";
            case 21 -> "VideotexString";
            case 22 -> "IA5String";
            case 23 -> "UTCTime";
            case 24 -> "GeneralizedTime";
            case 25 -> "GraphicString";
            case 26 -> "VisibleString";
            case 27 -> "GeneralString";
            case 28 -> "UniversalString";
            case 29 -> "CHARACTER STRING";
            case 30 -> "BMPString";
            default -> "UNIVERSAL " + number;
        };
    }
}
