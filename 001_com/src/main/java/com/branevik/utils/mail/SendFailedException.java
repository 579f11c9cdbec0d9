package com.branevik.utils.mail;

/** thrown when a message could not be sent; it tells which addresses took it, which did not and which were invalid. */
public class SendFailedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    protected transient Address[] validSent;
    protected transient Address[] validUnsent;
    protected transient Address[] invalid;

    public SendFailedException() {
        super();
    }

    public SendFailedException(String s) {
        super(s);
    }

    public SendFailedException(String s, Exception e) {
        super(s, e);
    }

    public SendFailedException(String msg, Exception ex, Address[] validSent, Address[] validUnsent, Address[] invalid) {
        super(msg, ex);
        this.validSent = validSent;
        this.validUnsent = validUnsent;
        this.invalid = invalid;
    }

    public Address[] getValidSentAddresses() {
        return validSent;
    }

    public Address[] getValidUnsentAddresses() {
        return validUnsent;
    }

    public Address[] getInvalidAddresses() {
        return invalid;
    }
}
