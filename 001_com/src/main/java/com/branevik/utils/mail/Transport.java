package com.branevik.utils.mail;

/**
 * CrushUtils mail - javax.mail.Transport clone; an access point for a
 * message transport service.
 */
public abstract class Transport extends Service {
    public Transport(Session session, String name) {
        super(session, name);
    }

    /** Send the message to the specified addresses. */
    public abstract void sendMessage(Message msg, Address[] addresses) throws MessagingException;
}
