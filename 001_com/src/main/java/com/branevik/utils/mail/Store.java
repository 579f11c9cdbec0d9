package com.branevik.utils.mail;

/**
 * CrushUtils mail - javax.mail.Store clone; an access point for a
 * messaging service.
 */
public abstract class Store extends Service {
    protected Store(Session session, String name) {
        super(session, name);
    }

    /** Return the folder with this name. */
    public abstract Folder getFolder(String name) throws MessagingException;

    /** Return the default folder. */
    public abstract Folder getDefaultFolder() throws MessagingException;
}
