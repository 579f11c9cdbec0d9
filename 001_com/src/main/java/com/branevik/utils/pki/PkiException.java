package com.branevik.utils.pki;

import java.security.GeneralSecurityException;

/** A key, certificate or PEM text that cannot be read or made. */
public class PkiException extends GeneralSecurityException {
    private static final long serialVersionUID = 1L;

    public PkiException(String message) {
        super(message);
    }

    public PkiException(String message, Throwable cause) {
        super(message, cause);
    }
}
