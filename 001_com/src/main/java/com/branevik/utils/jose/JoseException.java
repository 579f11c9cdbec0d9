package com.branevik.utils.jose;

/**
 * A JOSE object that cannot be parsed, signed or verified: a bad header, key,
 * claim or signature input.
 */
public class JoseException extends Exception {

    public JoseException(String message) {
        super(message);
    }

    public JoseException(String message, Throwable cause) {
        super(message, cause);
    }
}
