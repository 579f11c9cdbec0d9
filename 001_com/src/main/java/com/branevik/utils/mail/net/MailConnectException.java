package com.branevik.utils.mail.net;

import com.branevik.utils.mail.MessagingException;

/** a connection to the mail server that could not be made; it keeps host, port and timeout. */
public class MailConnectException extends MessagingException {
    private static final long serialVersionUID = 1L;
    private final String host;
    private final int port;
    private final int connectionTimeout;

    public MailConnectException(SocketConnectException cex) {
        super("Couldn't connect to host, port: " + cex.getHost() + ", " + cex.getPort() + "; timeout "
                + cex.getConnectionTimeout() + (cex.getSocketFactory() != null ? "; using socket factory class "
                        + cex.getSocketFactory() : ""), cex.getException());
        this.host = cex.getHost();
        this.port = cex.getPort();
        this.connectionTimeout = cex.getConnectionTimeout();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
