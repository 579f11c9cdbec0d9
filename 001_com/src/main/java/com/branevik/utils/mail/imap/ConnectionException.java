package com.branevik.utils.mail.imap;

/** BYE response, I/O error, or other connection level failure. */
class ConnectionException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    ConnectionException(Response response) {
        super(response);
    }

    ConnectionException(String message) {
        super(message);
    }
}
