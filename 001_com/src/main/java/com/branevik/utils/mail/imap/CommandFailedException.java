package com.branevik.utils.mail.imap;

/** NO response to a command. */
class CommandFailedException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    CommandFailedException(Response response) {
        super(response);
    }
}
