package com.branevik.utils.mail;

/**
 * the base of the mail exceptions. Further exceptions can be
 * chained after this one with {@link #setNextException(Exception)}.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    private Exception next;

    public MessagingException() {
        super();
    }

    public MessagingException(String s) {
        super(s);
    }

    public MessagingException(String s, Exception e) {
        super(s, e);
        next = e;
    }

    /** The next exception in the chain, or {@code null}. */
    public synchronized Exception getNextException() {
        return next;
    }

    /** Add an exception at the end of the chain. */
    public synchronized boolean setNextException(Exception ex) {
        Exception theEnd = this;
        while (theEnd instanceof MessagingException && ((MessagingException) theEnd).next != null)
            theEnd = ((MessagingException) theEnd).next;
        if (theEnd instanceof MessagingException) {
            ((MessagingException) theEnd).next = ex;
            return true;
        }
        return false;
    }

    @Override
    public synchronized Throwable getCause() {
        return next;
    }

    @Override
    public synchronized String toString() {
        String s = super.toString();
        if (next == null)
            return s;
        return s + ";\n  nested exception is:\n\t" + next;
    }
}
