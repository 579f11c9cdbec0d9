package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.IllegalWriteException;
import com.branevik.utils.mail.MessageRemovedException;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.internet.InternetHeaders;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.utils.mail.internet.SharedInputStream;
import com.branevik.utils.mail.util.SharedByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class POP3Message extends MimeMessage {

    // RFC1939 messages have 1-based message numbers

    private final POP3Folder pfolder;

    // byte sizes of the parsed header block and raw list size, so getSize()
    // can answer LIST - hdrSize without fetching the body; -1 = not yet known

    private int hdrSize = -1;

    private int listSize = -1;

    private boolean listSizeKnown = false;

    // streaming: only a non-null raw stream means fetch() already ran

    private SharedInputStream raw;

    // spool backing raw; null until the full message was fetched

    private Spool spool;

    // body byte length, for getSize() once the body has been fetched

    private int bodyLength = 0;

    private boolean bodyKnown = false;

    public POP3Message(Folder folder, int msgnum) throws MessagingException {
        super(folder, msgnum);
        pfolder = (POP3Folder) folder;
    }

    private Object lock() {
        return pfolder.pop3Store();
    }

    @Override
    protected void loadHeaders() throws MessagingException {
        synchronized (lock()) {
            if (headers != null) {
                return;
            }
            pfolder.checkOpen();
            // Fall back to the full fetch when TOP is disabled (the disabletop
            // property) or the TOP command fails.
            if (pfolder.pop3Store().props.getBoolean("disabletop", false)) {
                fetch();
                return;
            }
            byte[] top;
            try {
                top = pfolder.top(msgnum);
            } catch (IOException e) {
                throw new MessagingException("error loading POP3 headers", e);
            }
            if (top == null) {
                fetch();
                return;
            }
            SharedByteArrayInputStream in = new SharedByteArrayInputStream(top);
            headers = createInternetHeaders(in);
            hdrSize = (int) in.getPosition(); // bytes taken by the header block
            return;
        }
    }

    // retrieves the whole message into a spool and parses it; headers already loaded are kept
    private void fetch() throws MessagingException {
        if (raw != null) {
            return;
        }
        pfolder.checkOpen();
        Spool sp = new Spool();
        SharedInputStream in = null;
        try {
            if (pfolder.retr(msgnum, sp)) {
                in = sp.finish();
            }
        } catch (IOException e) {
            sp.discard();
            throw new MessagingException("error fetching POP3 content", e);
        } catch (MessagingException e) {
            sp.discard(); // no stream will own the spool on this path
            throw e;
        }
        if (in == null) { // -ERR reply
            sp.discard();
            throw new MessageRemovedException("can't retrieve message #" + msgnum
                    + " in POP3Message.getContentStream");
        }
        InternetHeaders top = headers; // headers already loaded, if any
        try {
            parse((InputStream) in);
        } catch (MessagingException e) {
            sp.discard(); // bad headers: don't leak the spool file
            throw e;
        }
        // keep headers already loaded over the freshly parsed ones
        if (top != null) {
            headers = top;
        }
        bodyLength = (int) Math.min(Integer.MAX_VALUE, sp.size() - in.getPosition());
        bodyKnown = true;
        raw = in;
        spool = sp;
        if (sp.getFile() != null) {
            pfolder.debug("message " + msgnum + " (" + sp.size() + " bytes) spooled to " + sp.getFile());
        }
        pfolder.contentLoaded(this);
    }

    @Override
    protected InputStream getContentStream() throws MessagingException {
        synchronized (lock()) {
            fetch(); // stream + parse, must run before super's check
            return super.getContentStream();
        }
    }

    @Override
    public int getSize() throws MessagingException {
        synchronized (lock()) {
            if (bodyKnown) {
                return bodyLength; // body already fetched
            }
            if (listSizeKnown) {
                return listSize; // already measured via LIST
            }
            pfolder.checkOpen();
            if (headers == null) {
                loadHeaders(); // may fetch the whole message
            }
            if (bodyKnown) {
                return bodyLength;
            }
            // getSize() should not fetch the body; ask LIST for the message
            // size and subtract the parsed header block.
            int n;
            try {
                n = pfolder.list(msgnum);
            } catch (IOException e) {
                throw new MessagingException("error getting size", e);
            }
            if (n < 0) {
                return -1; // server did not report a size
            }
            listSize = n - Math.max(0, hdrSize);
            listSizeKnown = true;
            return listSize;
        }
    }

    @Override
    public void writeTo(OutputStream os, String[] ignoreList)
            throws IOException, MessagingException {
        if (ignoreList != null || modified) {
            super.writeTo(os, ignoreList); // metadata changed: synthesize
            return;
        }
        // stream the spooled bytes straight to the sink
        InputStream in;
        synchronized (lock()) {
            fetch();
            in = raw.newStream(0, -1); // independent view of the message
        }
        // copy outside the lock
        try {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) {
                os.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        os.flush();
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        throw new IllegalWriteException("POP3 messages are read-only");
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        throw new IllegalWriteException("POP3 messages are read-only");
    }

    @Override
    public void removeHeader(String name) throws MessagingException {
        throw new IllegalWriteException("POP3 messages are read-only");
    }

    @Override
    public void addHeaderLine(String line) throws MessagingException {
        throw new IllegalWriteException("POP3 messages are read-only");
    }

    @Override
    public void saveChanges() throws MessagingException {
        throw new IllegalWriteException("POP3 messages are read-only");
    }

    boolean isDeletedFlag() {
        return flags.contains(Flags.Flag.DELETED);
    }

    /**
     * Drops cached state when the folder is closed or the connection lost.
     */
    void invalidate() {
        headers = null;
        hdrSize = -1;
        listSize = -1;
        listSizeKnown = false;
        bodyLength = 0;
        bodyKnown = false;
        dropContent();
    }

    // releases the body and any spool file backing it
    void dropContent() {
        content = null;
        cachedContent = null;
        if (contentStream != null) {
            try {
                contentStream.close();
            } catch (IOException e) {
                // ignore
            }
            contentStream = null;
        }
        raw = null;
        if (spool != null) {
            pfolder.discard(spool); // delete now, or queue for retry
            spool = null;
        }
    }

}
