package com.branevik.utils.mail;

import com.branevik.utils.activation.DataHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** javax.mail.BodyPart clone; one part of a Multipart. */
public abstract class BodyPart {
    protected Multipart parent;

    public Multipart getParent() {
        return parent;
    }

    public abstract String getContentType() throws MessagingException;

    public abstract boolean isMimeType(String mimeType) throws MessagingException;

    public abstract String getFileName() throws MessagingException;

    public abstract String[] getHeader(String name) throws MessagingException;

    public abstract DataHandler getDataHandler() throws MessagingException;

    public abstract Object getContent() throws IOException, MessagingException;

    public abstract InputStream getInputStream() throws IOException, MessagingException;

    public abstract void writeTo(OutputStream os) throws IOException, MessagingException;
}
