package com.branevik.utils.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** javax.mail.Multipart clone; the body parts of a multipart content. */
public abstract class Multipart {
    protected List<BodyPart> parts = new ArrayList<>();
    protected String contentType;

    public String getContentType() {
        return contentType;
    }

    public synchronized int getCount() throws MessagingException {
        return parts.size();
    }

    public synchronized BodyPart getBodyPart(int index) throws MessagingException {
        return parts.get(index);
    }

    public synchronized void addBodyPart(BodyPart part) throws MessagingException {
        part.parent = this;
        parts.add(part);
    }

    public abstract void writeTo(OutputStream os) throws IOException, MessagingException;
}
