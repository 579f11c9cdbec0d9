package com.branevik.utils.mail;

/** thrown when no provider serves a protocol. */
public class NoSuchProviderException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public NoSuchProviderException(String message) {
        super(message);
    }

    public NoSuchProviderException(String message, Exception e) {
        super(message, e);
    }
}
