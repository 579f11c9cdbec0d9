package com.branevik.utils.mail.imap;

/** BAD response to a command (or parse/protocol error). */
class BadCommandException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    BadCommandException(Response response) {
        super(response);
    }
}
