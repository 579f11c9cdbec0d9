package com.branevik.utils.mail.internet;

import com.branevik.utils.mail.MessagingException;

/** a header or address that cannot be parsed. */
public class ParseException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public ParseException() {
        super();
    }

    public ParseException(String s) {
        super(s);
    }
}
