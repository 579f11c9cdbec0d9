package com.branevik.as2core.outbound;

/** Where the compressed-data layer goes relative to the signature (RFC 5402). */
public enum Compression {
    NONE,
    BEFORE_SIGNING,
    AFTER_SIGNING
}
