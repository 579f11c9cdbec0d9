package com.branevik.as2core.cms;

import com.branevik.as2core.asn1.Oid;

/**
 * The object identifiers the kit works with.
 */
public final class CmsOids {
    private CmsOids() {}

    // CMS content types
    public static final Oid DATA = Oid.of("1.2.840.113549.1.7.1");
    public static final Oid SIGNED_DATA = Oid.of("1.2.840.113549.1.7.2");
    public static final Oid ENVELOPED_DATA = Oid.of("1.2.840.113549.1.7.3");

    /** AuthEnvelopedData (RFC 5083) */
    public static final Oid AUTH_ENVELOPED_DATA = Oid.of("1.2.840.113549.1.9.16.1.23");

    /** CompressedData (RFC 3274) */
    public static final Oid COMPRESSED_DATA = Oid.of("1.2.840.113549.1.9.16.1.9");

    // Attributes
    /** content-type attribute */
    public static final Oid ATTR_CONTENT_TYPE = Oid.of("1.2.840.113549.1.9.3");

    /** message-digest attribute */
    public static final Oid ATTR_MESSAGE_DIGEST = Oid.of("1.2.840.113549.1.9.4");

    /** signing-time attribute */
    public static final Oid ATTR_SIGNING_TIME = Oid.of("1.2.840.113549.1.9.5");

    /** S/MIME capabilities — algorithm preference advertisement */
    public static final Oid ATTR_SMIME_CAPABILITIES = Oid.of("1.2.840.113549.1.9.15");

    /** CMS algorithm protection attribute */
    public static final Oid ATTR_CMS_ALGORITHM_PROTECTION = Oid.of("1.2.840.113549.1.9.52");

    /** signing-certificate-v2 attribute */
    public static final Oid ATTR_SIGNING_CERTIFICATE_V2 =
            Oid.of("1.2.840.113549.1.9.16.2.47");

    /** zlib compression algorithm (RFC 3274) */
    public static final Oid ZLIB = Oid.of("1.2.840.113549.1.9.16.3.8");

    /** Subject key identifier certificate extension */
    public static final String EXT_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
}
