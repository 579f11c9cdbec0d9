package com.branevik.utils.jose;

/** A JWS, JWK or JWT that cannot be read, made or accepted. */
public class JoseException extends Exception {
    private static final long serialVersionUID = 1L;

    public JoseException(String message) {
        super(message);
    }

    public JoseException(String message, Throwable cause) {
        super(message, cause);
    }
}
