package com.branevik.as2core.asn1;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * A malformed ASN.1 encoding. Surfaces as {@link Failure#MALFORMED}.
 */
public class Asn1Exception extends As2Exception {
    private static final long serialVersionUID = 1;
    /** @param message the detail message */
    public Asn1Exception(final String message) { super(Failure.MALFORMED, message); }
    /** @param message the detail message
        @param cause the underlying cause */
    public Asn1Exception(final String message, final Throwable cause) { super(Failure.MALFORMED, message, cause); }
}
