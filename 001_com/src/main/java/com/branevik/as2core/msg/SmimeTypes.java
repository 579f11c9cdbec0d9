package com.branevik.as2core.msg;

import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.mime.ContentType;

/**
 * The S/MIME and multipart media types of AS2 (RFC 4130, RFC 8551, RFC 5402): which layer a
 * Content-Type announces, and the Content-Types the writers put on each layer.
 */
public final class SmimeTypes {
    private static final String PKCS7_MIME = "application/pkcs7-mime";
    private static final String PKCS7_SIGNATURE = "application/pkcs7-signature";

    private SmimeTypes() {
    }

    /**
     * The layer a Content-Type announces. An application/pkcs7-mime is read by its smime-type,
     * and is {@code null} when that names no layer; every type that is no AS2 layer is
     * {@link Layer#DATA}.
     */
    public static Layer classify(ContentType ct) {
        if (ct == null) {
            return Layer.DATA;
        }
        if (isPkcs7Mime(ct)) {
            String smime = ct.parameter("smime-type");
            if (smime == null) {
                return null;
            }
            return switch (smime.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "enveloped-data" -> Layer.ENVELOPED;
                case "authenveloped-data" -> Layer.AUTH_ENVELOPED;
                case "compressed-data" -> Layer.COMPRESSED;
                case "signed-data" -> Layer.OPAQUE_SIGNED;
                default -> null;
            };
        }
        if (ct.is("multipart/signed")) {
            return Layer.SIGNED;
        }
        if (ct.is("multipart/related")) {
            return Layer.RELATED;
        }
        if (ct.is("multipart/report")) {
            return Layer.REPORT;
        }
        return Layer.DATA;
    }

    /** The layer of a CMS content type, or {@code null} when it is none. */
    public static Layer layerOf(Oid contentType) {
        if (CmsOids.ENVELOPED_DATA.equals(contentType)) {
            return Layer.ENVELOPED;
        }
        if (CmsOids.AUTH_ENVELOPED_DATA.equals(contentType)) {
            return Layer.AUTH_ENVELOPED;
        }
        if (CmsOids.COMPRESSED_DATA.equals(contentType)) {
            return Layer.COMPRESSED;
        }
        if (CmsOids.SIGNED_DATA.equals(contentType)) {
            return Layer.OPAQUE_SIGNED;
        }
        return null;
    }

    /** application/pkcs7-mime, or the older application/x-pkcs7-mime. */
    public static boolean isPkcs7Mime(ContentType ct) {
        return ct != null && (ct.is(PKCS7_MIME) || ct.is("application/x-pkcs7-mime"));
    }

    /** application/pkcs7-signature, or the older application/x-pkcs7-signature. */
    public static boolean isPkcs7Signature(ContentType ct) {
        return ct != null && (ct.is(PKCS7_SIGNATURE) || ct.is("application/x-pkcs7-signature"));
    }

    public static ContentType enveloped() {
        return ContentType.of(PKCS7_MIME, "smime-type", "enveloped-data", "name", "smime.p7m");
    }

    public static ContentType authEnveloped() {
        return ContentType.of(PKCS7_MIME, "smime-type", "authEnveloped-data", "name", "smime.p7m");
    }

    public static ContentType compressed() {
        return ContentType.of(PKCS7_MIME, "smime-type", "compressed-data", "name", "smime.p7z");
    }

    public static ContentType signature() {
        return ContentType.of(PKCS7_SIGNATURE, "name", "smime.p7s");
    }

    /** multipart/signed with the micalg token spelled in the given style. */
    public static ContentType signed(String boundary, DigestAlg digest, DigestAlg.MicalgStyle style) {
        return ContentType.of("multipart/signed", "protocol", PKCS7_SIGNATURE,
                "micalg", digest.micalg(style), "boundary", boundary);
    }

    /** multipart/related whose root part has the media type {@code type} and the Content-ID {@code startCid}. */
    public static ContentType related(String boundary, String type, String startCid) {
        return ContentType.of("multipart/related", "type", type, "start", startCid, "boundary", boundary);
    }

    /** multipart/report of a disposition notification. */
    public static ContentType report(String boundary) {
        return ContentType.of("multipart/report", "report-type", "disposition-notification", "boundary", boundary);
    }
}
