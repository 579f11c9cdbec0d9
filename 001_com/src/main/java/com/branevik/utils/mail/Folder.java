package com.branevik.utils.mail;

import com.branevik.utils.mail.search.SearchTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * javax.mail.Folder clone; a mailbox of a Store. Messages
 * are numbered from 1. The generic forms of copy, flag setting and search
 * work message by message; providers override them with server commands.
 */
public abstract class Folder implements AutoCloseable {
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 2;

    protected Store store;
    /** The mode the folder is open in, -1 while closed. */
    protected int mode = -1;

    protected Folder(Store store) {
        this.store = store;
    }

    public Store getStore() {
        return store;
    }

    public abstract String getName();

    public abstract String getFullName();

    public abstract boolean exists() throws MessagingException;

    public abstract void open(int mode) throws MessagingException;

    public abstract void close(boolean expunge) throws MessagingException;

    @Override
    public void close() throws MessagingException {
        close(true);
    }

    public abstract boolean isOpen();

    public int getMode() {
        if (!isOpen())
            throw new IllegalStateException("Folder not open");
        return mode;
    }

    /** A folder below this one; only a root folder has any. */
    public Folder getFolder(String name) throws MessagingException {
        throw new MethodNotSupportedException("this folder holds no folders");
    }

    /** The folders below this one. */
    public Folder[] list() throws MessagingException {
        return new Folder[0];
    }

    public abstract int getMessageCount() throws MessagingException;

    public abstract Message getMessage(int msgnum) throws MessagingException;

    public Message[] getMessages() throws MessagingException {
        if (!isOpen())
            throw new IllegalStateException("Folder not open");
        int total = getMessageCount();
        Message[] msgs = new Message[total];
        for (int i = 1; i <= total; i++)
            msgs[i - 1] = getMessage(i);
        return msgs;
    }

    public Message[] getMessages(int start, int end) throws MessagingException {
        Message[] msgs = new Message[end - start + 1];
        for (int i = start; i <= end; i++)
            msgs[i - start] = getMessage(i);
        return msgs;
    }

    public abstract void appendMessages(Message[] msgs) throws MessagingException;

    public abstract Message[] expunge() throws MessagingException;

    /** Copies by appending the messages to the target folder. */
    public void copyMessages(Message[] msgs, Folder folder) throws MessagingException {
        if (!folder.exists())
            throw new FolderNotFoundException(folder, folder.getFullName() + " does not exist");
        folder.appendMessages(msgs);
    }

    public void setFlags(Message[] msgs, Flags flag, boolean value) throws MessagingException {
        for (Message m : msgs) {
            try {
                m.setFlags(flag, value);
            } catch (MessageRemovedException e) {
                // an expunged message keeps no flags
            }
        }
    }

    public void setFlags(int start, int end, Flags flag, boolean value) throws MessagingException {
        for (int i = start; i <= end; i++)
            setFlags(new Message[] { getMessage(i) }, flag, value);
    }

    public void setFlags(int[] msgnums, Flags flag, boolean value) throws MessagingException {
        for (int n : msgnums)
            setFlags(new Message[] { getMessage(n) }, flag, value);
    }

    /** The messages that match the term, tested here one by one. */
    public Message[] search(SearchTerm term) throws MessagingException {
        return search(term, getMessages());
    }

    public Message[] search(SearchTerm term, Message[] msgs) throws MessagingException {
        List<Message> matched = new ArrayList<>();
        for (Message m : msgs)
            if (!m.isExpunged() && term.match(m))
                matched.add(m);
        return matched.toArray(new Message[0]);
    }

    @Override
    public String toString() {
        String s = getFullName();
        return s != null ? s : super.toString();
    }
}
