package com.branevik.utils.mail;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * javax.mail.Service clone; what Store and Transport share:
 * connecting with host, port, user and password, falling back to the
 * mail.&lt;protocol&gt;.host/.port/.user properties and to the session's
 * Authenticator, and the connected state.
 */
public abstract class Service implements AutoCloseable {
    protected Session session;
    protected final String protocol;
    private boolean connected;

    protected Service(Session session, String protocol) {
        this.session = session;
        this.protocol = protocol;
    }

    public void connect() throws MessagingException {
        connect(null, null, null);
    }

    public void connect(String host, String user, String password) throws MessagingException {
        connect(host, -1, user, password);
    }

    public void connect(String user, String password) throws MessagingException {
        connect(null, user, password);
    }

    /**
     * Connect to the service. A null host, a port of -1 or a null user are
     * taken from the mail.&lt;protocol&gt;.* or mail.* properties; when the
     * provider refuses them, the Authenticator is asked once.
     */
    public synchronized void connect(String host, int port, String user, String password) throws MessagingException {
        if (isConnected())
            throw new IllegalStateException("already connected");
        if (host == null)
            host = property("host");
        if (port == -1) {
            String p = session.getProperty("mail." + protocol + ".port");
            if (p != null) {
                try {
                    port = Integer.parseInt(p.trim());
                } catch (NumberFormatException e) {
                    // the provider falls back to its default port
                }
            }
        }
        if (user == null)
            user = property("user");
        boolean ok;
        AuthenticationFailedException failed = null;
        try {
            ok = protocolConnect(host, port, user, password);
        } catch (AuthenticationFailedException e) {
            ok = false;
            failed = e;
        }
        if (!ok) {
            InetAddress addr;
            try {
                addr = host == null ? null : InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                addr = null;
            }
            PasswordAuthentication pw = session.requestPasswordAuthentication(addr, port, protocol, null, user);
            if (pw != null) {
                user = pw.getUserName();
                password = pw.getPassword();
                ok = protocolConnect(host, port, user, password);
            }
        }
        if (!ok) {
            if (failed != null)
                throw failed;
            throw new AuthenticationFailedException(user == null ? "failed to connect, no user name specified?"
                    : password == null ? "failed to connect, no password specified?" : "failed to connect");
        }
        setConnected(true);
    }

    private String property(String name) {
        String v = session.getProperty("mail." + protocol + "." + name);
        return v != null ? v : session.getProperty("mail." + name);
    }

    /**
     * The provider's own connect; returns false when it lacks what it needs
     * (such as a password). port -1 means the protocol's default.
     */
    protected boolean protocolConnect(String host, int port, String user, String password) throws MessagingException {
        return false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    protected synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public synchronized void close() throws MessagingException {
        setConnected(false);
    }

    @Override
    public String toString() {
        return protocol;
    }
}
