package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.FolderClosedException;
import com.branevik.utils.mail.FolderNotFoundException;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.MethodNotSupportedException;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class POP3Folder extends Folder {

    /** Upper bound on the message count taken from the server's STAT reply. */
    static final int MAX_MESSAGES = 1_000_000;

    private final POP3Store pstore;
    private final String name;

    private final boolean inbox;

    private boolean opened = false;
    private Pop3Connection conn;

    private int total = -1; // message count, as of open
    private POP3Message[] messages; // cache Message objects for indexes

    // RFC1939 messages have 1-based indexes

    // streaming: keep only one body resident; older bodies re-fetch on demand
    private POP3Message contentHolder;

    // spool files whose deletion failed, retried later
    private final List<Spool> undeleted = new ArrayList<>();

    protected POP3Folder(POP3Store store, String name) {
        super(store);
        pstore = store;
        this.name = name;
        inbox = (name != null && name.toUpperCase(Locale.ROOT).equals("INBOX"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public boolean exists() {
        return inbox;
    }

    @Override
    public void open(int mode) throws MessagingException {
        synchronized (pstore) {
            if (opened) {
                throw new IllegalStateException("Folder is Open");
            }
            if (!inbox) {
                throw new FolderNotFoundException(this, "folder is not INBOX");
            }
            Pop3Connection c = pstore.takeConnection(this);
            int[] stat;
            try {
                stat = c.stat();
            } catch (IOException e) {
                c.quitQuietly();
                pstore.releaseConnection(c);
                throw new MessagingException("Open failed", e);
            }
            conn = c;
            // clamp the server's STAT count so the message cache stays bounded
            total = Math.min(stat[0], MAX_MESSAGES);
            messages = new POP3Message[Math.max(0, total)];
            this.mode = mode;
            opened = true;
        }
    }

    @Override
    public void close(boolean expunge) throws MessagingException {
        synchronized (pstore) {
            if (!opened) {
                throw new IllegalStateException("Folder is not Open");
            }
            Pop3Connection c = conn;
            POP3Message[] ms = messages;
            try {
                if (pstore.props.getBoolean("rsetbeforequit", false)) {
                    c.rset();
                }
                if (expunge && mode == 2) { // read-write
                    for (int x = 0; x < ms.length; x++) {
                        if (ms[x] != null && ms[x].isDeletedFlag()) {
                            c.dele(x + 1);
                        }
                    }
                }
                c.quitQuietly(); // QUIT commits any DELETEs
            } catch (IOException e) {
                throw new MessagingException("Exception deleting messages during close", e);
            } finally {
                shut();
            }
        }
    }

    @Override
    public boolean isOpen() {
        synchronized (pstore) {
            if (!opened) {
                return false;
            }
            try {
                if (!conn.noop()) {
                    throw new IOException("NOOP failed");
                }
                return true;
            } catch (IOException e) {
                shut();
                return false;
            }
        }
    }

    @Override
    public int getMessageCount() throws MessagingException {
        synchronized (pstore) {
            return opened ? total : -1;
        }
    }

    @Override
    public Message getMessage(int msgnum) throws MessagingException {
        synchronized (pstore) {
            checkOpen();
            POP3Message m = messages[msgnum - 1];
            if (m == null) {
                m = new POP3Message(this, msgnum);
                messages[msgnum - 1] = m;
            }
            return m;
        }
    }

    @Override
    public void appendMessages(Message[] msgs) throws MessagingException {
        throw new MethodNotSupportedException("Append not supported");
    }

    @Override
    public Message[] expunge() throws MessagingException {
        throw new MethodNotSupportedException("Expunge not supported");
    }

    /* package-private helpers used by POP3Message */

    POP3Store pop3Store() {
        return pstore;
    }

    void debug(String text) {
        pstore.props.debug(text);
    }

    void checkOpen() {
        if (!opened) {
            throw new IllegalStateException("Folder is not Open");
        }
    }

    byte[] top(int msgnum) throws MessagingException, IOException {
        checkOpen();
        try {
            return conn.top(msgnum, 0);
        } catch (IOException e) {
            throw lost(e);
        }
    }

    boolean retr(int msgnum, OutputStream sink) throws MessagingException, IOException {
        checkOpen();
        try {
            return conn.retr(msgnum, sink);
        } catch (IOException e) {
            throw lost(e);
        }
    }

    int list(int msgnum) throws MessagingException, IOException {
        checkOpen();
        try {
            return conn.list(msgnum);
        } catch (IOException e) {
            throw lost(e);
        }
    }

    /**
     * Closes the folder when the connection is lost, unless the error is an unexpected server
     * reply. An EOFException is thrown as {@link FolderClosedException}; otherwise the exception
     * is returned for the caller to throw.
     */
    private IOException lost(IOException e) throws FolderClosedException {
        if (Pop3Connection.isUnexpectedResponse(e)) {
            return e; // recoverable; do not close the folder
        }
        conn.debug("connection lost: " + e);
        shut();
        // surface a dropped socket as FolderClosedException so callers can reconnect
        if (e instanceof EOFException) {
            throw new FolderClosedException(this, e.toString());
        }
        return e;
    }

    /**
     * Called by POP3Store when it closes a connection this folder still holds, so the folder is
     * closed and any spooled files are reclaimed.
     */
    void connectionLost() {
        if (opened) {
            shut();
        }
    }

    void contentLoaded(POP3Message m) {
        // release the previously streamed message so only one body stays resident
        if (contentHolder != null && contentHolder != m) {
            contentHolder.dropContent();
        }
        contentHolder = m;
        retryDeletes();
    }

    void discard(Spool s) {
        if (!s.discard()) {
            undeleted.add(s);
        }
    }

    private void retryDeletes() {
        for (int x = undeleted.size() - 1; x >= 0; x--) {
            if (undeleted.get(x).deleteFile()) {
                undeleted.remove(x);
            }
        }
    }

    /**
     * Tears down folder state without QUIT, closes the connection and invalidates the message
     * cache.
     */
    private void shut() {
        Pop3Connection c = conn;
        POP3Message[] ms = messages;
        opened = false;
        conn = null;
        total = -1;
        messages = null;
        contentHolder = null;
        if (c != null) {
            c.close();
            pstore.releaseConnection(c);
        }
        if (ms != null) {
            for (int x = 0; x < ms.length; x++) {
                if (ms[x] != null) {
                    ms[x].invalidate();
                }
            }
        }
        retryDeletes();
    }

}
