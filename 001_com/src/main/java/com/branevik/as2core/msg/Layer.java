package com.branevik.as2core.msg;

/**
 * The layers an AS2 message is built from, outermost first when listed. The names are persisted.
 */
public enum Layer {
    /** The payload itself. */
    DATA,
    /** multipart/signed with a detached signature. */
    SIGNED,
    /** application/pkcs7-mime signed-data, the content inside the signature. */
    OPAQUE_SIGNED,
    /** application/pkcs7-mime enveloped-data. */
    ENVELOPED,
    /** application/pkcs7-mime authEnveloped-data (AES-GCM). */
    AUTH_ENVELOPED,
    /** application/pkcs7-mime compressed-data. */
    COMPRESSED,
    /** multipart/related carrying several payloads. */
    RELATED,
    /** multipart/report: a receipt. */
    REPORT
}
