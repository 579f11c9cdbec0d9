package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.MethodNotSupportedException;

/** The root folder of a POP3 store: it holds no messages and offers the one folder, INBOX. */
class DefaultFolder extends Folder {
    DefaultFolder(POP3Store store) {
        super(store);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public Folder getFolder(String name) throws MessagingException {
        if (!name.equalsIgnoreCase("INBOX"))
            throw new MessagingException("only INBOX supported");
        return store.getFolder("INBOX");
    }

    @Override
    public Folder[] list() throws MessagingException {
        return new Folder[] { getFolder("INBOX") };
    }

    @Override
    public void open(int mode) throws MessagingException {
        throw new MethodNotSupportedException("open");
    }

    @Override
    public void close(boolean expunge) throws MessagingException {
        throw new MethodNotSupportedException("close");
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public int getMessageCount() throws MessagingException {
        return 0;
    }

    @Override
    public Message getMessage(int msgno) throws MessagingException {
        throw new MethodNotSupportedException("getMessage");
    }

    @Override
    public void appendMessages(Message[] msgs) throws MessagingException {
        throw new MethodNotSupportedException("Append not supported");
    }

    @Override
    public Message[] expunge() throws MessagingException {
        throw new MethodNotSupportedException("expunge");
    }
}
