package com.branevik.utils.mail;

/** thrown when an expunged message is accessed. */
public class MessageRemovedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public MessageRemovedException() {
        super();
    }

    public MessageRemovedException(String s) {
        super(s);
    }
}
