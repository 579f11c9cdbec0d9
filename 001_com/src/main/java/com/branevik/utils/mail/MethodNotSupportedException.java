package com.branevik.utils.mail;

/** thrown when a method is not supported by the implementation. */
public class MethodNotSupportedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public MethodNotSupportedException(String s) {
        super(s);
    }
}
