package com.branevik.utils.mail.internet;

import com.branevik.utils.activation.DataHandler;
import com.branevik.utils.mail.BodyPart;
import com.branevik.utils.mail.Header;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.Multipart;
import com.branevik.utils.mail.util.SharedByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/** javax.mail.internet.MimeBodyPart clone; one MIME part of a multipart. */
public class MimeBodyPart extends BodyPart {
    protected InternetHeaders headers;
    protected byte[] content;
    protected InputStream contentStream;
    protected DataHandler dh;
    protected Object cachedContent;
    /** The message this part belongs to, for its nested-message hooks. */
    MimeMessage owner;

    public MimeBodyPart() {
        headers = new InternetHeaders();
    }

    /** A part read from a stream: its header block and then its raw content. */
    public MimeBodyPart(InputStream is) throws MessagingException {
        headers = new InternetHeaders(is);
        if (is instanceof SharedInputStream) {
            SharedInputStream sis = (SharedInputStream) is;
            contentStream = sis.newStream(sis.getPosition(), -1);
        } else {
            try {
                content = is.readAllBytes();
            } catch (IOException e) {
                throw new MessagingException("Error reading input stream", e);
            }
        }
    }

    protected InputStream getContentStream() throws MessagingException {
        if (contentStream != null)
            return ((SharedInputStream) contentStream).newStream(0, -1);
        if (content != null)
            return new SharedByteArrayInputStream(content);
        throw new MessagingException("No MimeBodyPart content");
    }

    public InputStream getRawInputStream() throws MessagingException {
        return getContentStream();
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return headers.getHeader(name);
    }

    public String getHeader(String name, String delimiter) throws MessagingException {
        return headers.getHeader(name, delimiter);
    }

    public void setHeader(String name, String value) throws MessagingException {
        headers.setHeader(name, value);
    }

    public void addHeader(String name, String value) throws MessagingException {
        headers.addHeader(name, value);
    }

    public Enumeration<Header> getAllHeaders() throws MessagingException {
        return headers.getAllHeaders();
    }

    @Override
    public String getContentType() throws MessagingException {
        String s = headers.getHeader("Content-Type", null);
        return s == null ? "text/plain" : MimeUtility.unfold(s);
    }

    public String getEncoding() throws MessagingException {
        String s = headers.getHeader("Content-Transfer-Encoding", null);
        return s == null ? null : s.trim();
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return MimeParts.isMimeType(getContentType(), mimeType);
    }

    public String getDisposition() throws MessagingException {
        String s = headers.getHeader("Content-Disposition", null);
        return s == null ? null : ContentType.split(s)[0].trim();
    }

    public void setDisposition(String disposition) throws MessagingException {
        headers.setHeader("Content-Disposition", disposition);
    }

    public String getContentID() throws MessagingException {
        return headers.getHeader("Content-ID", null);
    }

    @Override
    public String getFileName() throws MessagingException {
        return MimeParts.fileName(headers, owner != null && owner.utf8FileNames());
    }

    public void setFileName(String filename) throws MessagingException {
        String d = getDisposition();
        headers.setHeader("Content-Disposition", (d == null ? "attachment" : d) + "; filename=\""
                + MimeUtility.encodeText(filename).replace("\"", "\\\"") + "\"");
    }

    public int getSize() throws MessagingException {
        if (content != null)
            return content.length;
        try {
            return contentStream == null ? -1 : contentStream.available();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public DataHandler getDataHandler() throws MessagingException {
        if (dh != null)
            return dh;
        return new DataHandler(new MimeParts.PartSource(this::getContentStream, this::getContentType, this::getEncoding,
                this::getFileName));
    }

    public void setDataHandler(DataHandler dh) throws MessagingException {
        this.dh = dh;
        this.cachedContent = null;
        headers.removeHeader("Content-Transfer-Encoding");
        MimeParts.updateHeaders(headers, dh);
    }

    public void setText(String text) throws MessagingException {
        setDataHandler(new DataHandler(text, "text/plain; charset=UTF-8"));
    }

    public void setContent(Object o, String type) throws MessagingException {
        setDataHandler(new DataHandler(o, o instanceof Multipart ? ((Multipart) o).getContentType() : type));
    }

    /** The content: a String for text, a MimeMultipart, a MimeMessage for message/rfc822, else a stream. */
    @Override
    public Object getContent() throws IOException, MessagingException {
        if (cachedContent != null)
            return cachedContent;
        Object c;
        if (dh == null && isMimeType("message/rfc822"))
            c = owner != null ? owner.createNestedMessage(getInputStream())
                    : new MimeMessage(null, getInputStream());
        else
            c = getDataHandler().getContent();
        if (c instanceof MimeMultipart)
            ((MimeMultipart) c).setOwner(owner);
        if (c instanceof MimeMultipart || c instanceof MimeMessage)
            cachedContent = c;
        return c;
    }

    @Override
    public InputStream getInputStream() throws IOException, MessagingException {
        return getDataHandler().getInputStream();
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        MimeParts.writeHeaders(os, headers, null);
        if (dh == null)
            MimeParts.copy(getContentStream(), os);
        else
            MimeParts.writeBody(os, dh, getEncoding());
    }
}
