package com.branevik.utils.mail;

import com.branevik.utils.activation.DataHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * javax.mail.Message clone; a message with its number in
 * its folder, its expunged state and the attributes every message has.
 */
public abstract class Message {
    protected int msgnum = 0;
    protected boolean expunged = false;
    protected Folder folder = null;
    protected Session session = null;

    /** The kinds of recipient. */
    public static class RecipientType implements Serializable {
        private static final long serialVersionUID = 1L;
        public static final RecipientType TO = new RecipientType("To");
        public static final RecipientType CC = new RecipientType("Cc");
        public static final RecipientType BCC = new RecipientType("Bcc");

        protected String type;

        protected RecipientType(String type) {
            this.type = type;
        }

        protected Object readResolve() throws ObjectStreamException {
            if (type.equals("To"))
                return TO;
            if (type.equals("Cc"))
                return CC;
            if (type.equals("Bcc"))
                return BCC;
            return this;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    protected Message() {
    }

    protected Message(Folder folder, int msgnum) {
        this.folder = folder;
        this.msgnum = msgnum;
        this.session = folder == null || folder.getStore() == null ? null : folder.getStore().session;
    }

    protected Message(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public int getMessageNumber() {
        return msgnum;
    }

    protected void setMessageNumber(int msgnum) {
        this.msgnum = msgnum;
    }

    public boolean isExpunged() {
        return expunged;
    }

    protected void setExpunged(boolean expunged) {
        this.expunged = expunged;
    }

    public Folder getFolder() {
        return folder;
    }

    public abstract Address[] getFrom() throws MessagingException;

    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

    /** The To, Cc and Bcc recipients together, or null when there are none. */
    public Address[] getAllRecipients() throws MessagingException {
        List<Address> all = new ArrayList<>();
        for (RecipientType t : new RecipientType[] { RecipientType.TO, RecipientType.CC, RecipientType.BCC }) {
            Address[] a = getRecipients(t);
            if (a != null)
                Collections.addAll(all, a);
        }
        return all.isEmpty() ? null : all.toArray(new Address[0]);
    }

    public abstract Address[] getReplyTo() throws MessagingException;

    public abstract String getSubject() throws MessagingException;

    public abstract Date getSentDate() throws MessagingException;

    public abstract Date getReceivedDate() throws MessagingException;

    public abstract int getSize() throws MessagingException;

    public abstract Flags getFlags() throws MessagingException;

    public boolean isSet(Flags.Flag flag) throws MessagingException {
        return getFlags().contains(flag);
    }

    public abstract void setFlags(Flags flag, boolean set) throws MessagingException;

    public void setFlag(Flags.Flag flag, boolean set) throws MessagingException {
        setFlags(new Flags(flag), set);
    }

    public abstract String[] getHeader(String name) throws MessagingException;

    public abstract String getContentType() throws MessagingException;

    public abstract boolean isMimeType(String mimeType) throws MessagingException;

    public abstract String getFileName() throws MessagingException;

    public abstract DataHandler getDataHandler() throws MessagingException;

    public abstract Object getContent() throws IOException, MessagingException;

    public abstract InputStream getInputStream() throws IOException, MessagingException;

    public abstract void writeTo(OutputStream os) throws IOException, MessagingException;
}
