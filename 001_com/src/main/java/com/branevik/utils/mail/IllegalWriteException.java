package com.branevik.utils.mail;

/** thrown when a read-only attribute is modified. */
public class IllegalWriteException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public IllegalWriteException(String s) {
        super(s);
    }
}
