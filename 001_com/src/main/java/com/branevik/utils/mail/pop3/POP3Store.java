/*
 * Keeps one reusable POP3 connection per store and lends it to folders. protocolConnect stores the
 * host, port and credentials and opens the connection with no owner. A folder borrows it through
 * takeConnection and hands it back through releaseConnection; if it is already lent or closed, the
 * folder gets a separate connection that the store never caches. isConnected probes with NOOP and
 * reopens as needed, and close quits the connection and tells any folder holding it. Each method
 * that touches the shared connection synchronizes on the store.
 */
package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Store;
import com.branevik.utils.mail.net.MailProperties;

import java.io.IOException;

public class POP3Store extends Store {

    /**
     * Whether this store connects implicit-over-TLS (pop3s). Fixed for the store's lifetime.
     */
    private final boolean ssl;

    // session properties for this protocol
    final MailProperties props;

    private String host;
    private int port;
    private String user;
    private String password;

    // the one reusable connection, owned by a folder between open/close

    private Pop3Connection conn;
    private POP3Folder connOwner; // null: connection idle, reusable

    public POP3Store(Session session, String protocol) {
        this(session, protocol == null ? "pop3" : protocol, false);
    }

    POP3Store(Session session, String protocol, boolean ssl) {
        super(session, protocol);
        this.ssl = ssl;
        props = new MailProperties(session, protocol);
        // Each listed property is read with a default of false and logged only when debug is on.
        if (props.isDebug()) { // surface the live POP3 defaults
            String[] names = {"rsetbeforequit", "disabletop",
                "starttls.enable", "starttls.required", "disablecapa", "sasl.enable"};
            for (int x = 0; x < names.length; x++) {
                props.debug(props.key(names[x]) + ": " + props.getBoolean(names[x], false));
            }
        }
    }

    @Override
    protected synchronized boolean protocolConnect(String host, int port, String user, String password)
            throws MessagingException {
        // A null host, user or password refuses the connect without contacting the server.
        if (host == null || user == null || password == null) {
            return false;
        }
        // An explicit port wins, then the port property. For example, with -1, no port property
        // and ssl.enable true, the port becomes 995.
        if (port == -1) {
            port = props.getInt("port", -1);
        }
        if (port == -1) {
            // implicit TLS (the SSL store or ssl.enable) defaults to 995, otherwise 110
            port = (ssl || props.getBoolean("ssl.enable", false)) ? 995 : 110;
        }
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        conn = Pop3Connection.open(props, host, port, ssl, user, password);
        // The new connection starts with no owner, so the next folder open borrows it.
        connOwner = null;
        return true;
    }

    private Pop3Connection newConnection() throws MessagingException {
        // Only protocolConnect sets host, so null means credentials were never stored.
        if (host == null) {
            throw new MessagingException("Not connected");
        }
        return Pop3Connection.open(props, host, port, ssl, user, password);
    }

    synchronized Pop3Connection takeConnection(POP3Folder folder)
            throws MessagingException {
        // Only an idle, open cached connection is lent out. Any other caller gets its own
        // connection, which it must close itself.
        if (conn != null && connOwner == null && !conn.isClosed()) {
            connOwner = folder;
            return conn;
        }
        // the cached connection is busy or gone: hand back an independent,
        // uncached connection
        return newConnection();
    }

    synchronized void releaseConnection(Pop3Connection c) {
        // Releasing the cached connection drops it rather than marking it idle, so the next
        // borrower or isConnected opens a fresh one.
        if (c == conn) {
            conn = null;
            connOwner = null;
        }
    }

    @Override
    public synchronized boolean isConnected() {
        if (!super.isConnected()) {
            return false;
        }
        try {
            if (conn == null) {
                conn = newConnection();
            } else if (!conn.noop()) {
                throw new IOException("NOOP failed");
            }
            return true;
        } catch (IOException | MessagingException e) {
            // A connection lent to a folder is left for that folder to close.
            if (conn != null && connOwner == null) {
                conn.close();
                conn = null;
            }
            setConnected(false);
            return false;
        }
    }

    @Override
    public synchronized void close() throws MessagingException {
        // The fields are cleared first so that when the owner shuts down and calls
        // releaseConnection, c no longer matches conn and the store is not changed again.
        Pop3Connection c = conn;
        POP3Folder owner = connOwner;
        conn = null;
        connOwner = null;
        if (c != null) {
            c.quitQuietly();
            // a folder still holding this connection sees the close now
            if (owner != null) {
                owner.connectionLost();
            }
        }
        super.close();
    }

    @Override
    public Folder getDefaultFolder() throws MessagingException {
        // This uses the base connected flag, not the NOOP probe in isConnected.
        checkConnected();
        return new DefaultFolder(this);
    }

    @Override
    public Folder getFolder(String name) throws MessagingException {
        checkConnected();
        return new POP3Folder(this, name);
    }

    private void checkConnected() throws MessagingException {
        if (!super.isConnected()) {
            throw new MessagingException("Not connected");
        }
    }

}
