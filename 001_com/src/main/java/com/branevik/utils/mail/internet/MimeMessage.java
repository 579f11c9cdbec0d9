package com.branevik.utils.mail.internet;

import com.branevik.utils.activation.DataHandler;
import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Header;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.Multipart;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.util.SharedByteArrayInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * javax.mail.internet.MimeMessage clone; an RFC 822 / MIME
 * message. A message read from a stream keeps its header block and its raw
 * body (shared with the stream when that is a SharedInputStream); providers
 * fill both lazily through {@link #loadHeaders()} and
 * {@link #getContentStream()}. A new message gets its content through a
 * DataHandler and its headers from the setters.
 */
public class MimeMessage extends Message {
    protected InternetHeaders headers;
    protected Flags flags;
    protected byte[] content;
    protected InputStream contentStream;
    protected DataHandler dh;
    protected Object cachedContent;
    /** True once the content was set here rather than read. */
    protected boolean modified = false;
    protected boolean saved = false;

    public MimeMessage(Session session) {
        super(session);
        headers = new InternetHeaders();
        flags = new Flags();
        modified = true;
    }

    public MimeMessage(Session session, InputStream is) throws MessagingException {
        super(session);
        flags = new Flags();
        parse(is);
        saved = true;
    }

    /** A copy of source, read from what source writes. */
    public MimeMessage(MimeMessage source) throws MessagingException {
        super(source.session);
        flags = (Flags) source.getFlags().clone();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            source.writeTo(b);
        } catch (IOException e) {
            throw new MessagingException("IOException while copying message", e);
        }
        parse(new SharedByteArrayInputStream(b.toByteArray()));
        saved = true;
    }

    protected MimeMessage(Folder folder, int msgnum) {
        super(folder, msgnum);
        flags = new Flags();
        saved = true;
    }

    /** Reads the header block and keeps the rest as the raw body. */
    protected void parse(InputStream is) throws MessagingException {
        if (!(is instanceof SharedInputStream) && !(is instanceof ByteArrayInputStream)
                && !(is instanceof BufferedInputStream))
            is = new BufferedInputStream(is);
        headers = createInternetHeaders(is);
        if (is instanceof SharedInputStream) {
            SharedInputStream sis = (SharedInputStream) is;
            contentStream = sis.newStream(sis.getPosition(), -1);
            content = null;
        } else {
            try {
                content = is.readAllBytes();
                contentStream = null;
            } catch (IOException e) {
                throw new MessagingException("IOException", e);
            }
        }
        cachedContent = null;
        dh = null;
        modified = false;
    }

    protected InternetHeaders createInternetHeaders(InputStream is) throws MessagingException {
        return new InternetHeaders(is);
    }

    /** Providers load the header block here; it runs before any header is read. */
    protected void loadHeaders() throws MessagingException {
    }

    private InternetHeaders headers() throws MessagingException {
        loadHeaders();
        if (headers == null)
            headers = new InternetHeaders();
        return headers;
    }

    /** A header value read as ISO-8859-1 taken again as the UTF-8 it holds. */
    protected String ownHeaderAsUtf8(String s) {
        if (s == null)
            return null;
        return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The raw (still transfer-encoded) body. */
    protected InputStream getContentStream() throws MessagingException {
        if (contentStream != null)
            return ((SharedInputStream) contentStream).newStream(0, -1);
        if (content != null)
            return new SharedByteArrayInputStream(content);
        throw new MessagingException("No MimeMessage content");
    }

    public InputStream getRawInputStream() throws MessagingException {
        return getContentStream();
    }

    /** Whether the parts of nested messages go without names; none here. */
    protected boolean nestedPartsUnnamed() {
        return false;
    }

    /** Whether file names stand in raw UTF-8; not here. */
    protected boolean utf8FileNames() {
        return false;
    }

    /** The message a message/rfc822 part holds. */
    protected MimeMessage createNestedMessage(InputStream is) throws MessagingException {
        return new MimeMessage(session, is);
    }

    // --- headers

    public String[] getHeader(String name) throws MessagingException {
        return headers().getHeader(name);
    }

    public String getHeader(String name, String delimiter) throws MessagingException {
        return headers().getHeader(name, delimiter);
    }

    public void setHeader(String name, String value) throws MessagingException {
        headers().setHeader(name, value);
    }

    public void addHeader(String name, String value) throws MessagingException {
        headers().addHeader(name, value);
    }

    public void removeHeader(String name) throws MessagingException {
        headers().removeHeader(name);
    }

    public void addHeaderLine(String line) throws MessagingException {
        headers().addHeaderLine(line);
    }

    public Enumeration<Header> getAllHeaders() throws MessagingException {
        return headers().getAllHeaders();
    }

    public Enumeration<Header> getMatchingHeaders(String[] names) throws MessagingException {
        return headers().getMatchingHeaders(names);
    }

    public Enumeration<Header> getNonMatchingHeaders(String[] names) throws MessagingException {
        return headers().getNonMatchingHeaders(names);
    }

    public Enumeration<String> getAllHeaderLines() throws MessagingException {
        return headers().getAllHeaderLines();
    }

    public Enumeration<String> getMatchingHeaderLines(String[] names) throws MessagingException {
        return headers().getMatchingHeaderLines(names);
    }

    public Enumeration<String> getNonMatchingHeaderLines(String[] names) throws MessagingException {
        return headers().getNonMatchingHeaderLines(names);
    }

    // --- addresses, subject, dates

    private Address[] addresses(String name) throws MessagingException {
        String s = getHeader(name, ",");
        if (s == null)
            return null;
        InternetAddress[] a = InternetAddress.parse(MimeUtility.unfold(s), false);
        return a.length == 0 ? null : a;
    }

    private void setAddresses(String name, Address[] a) throws MessagingException {
        if (a == null || a.length == 0)
            removeHeader(name);
        else
            setHeader(name, InternetAddress.toString(a));
    }

    private void addAddresses(String name, Address[] a) throws MessagingException {
        Address[] old = addresses(name);
        if (old == null) {
            setAddresses(name, a);
            return;
        }
        List<Address> all = new ArrayList<>(Arrays.asList(old));
        all.addAll(Arrays.asList(a));
        setAddresses(name, all.toArray(new Address[0]));
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        Address[] a = addresses("From");
        return a != null ? a : addresses("Sender");
    }

    public void setFrom(Address address) throws MessagingException {
        setAddresses("From", address == null ? null : new Address[] { address });
    }

    public void setFrom(String address) throws MessagingException {
        setFrom(new InternetAddress(address));
    }

    public void addFrom(Address[] addresses) throws MessagingException {
        addAddresses("From", addresses);
    }

    public Address getSender() throws MessagingException {
        Address[] a = addresses("Sender");
        return a == null ? null : a[0];
    }

    public void setSender(Address address) throws MessagingException {
        setAddresses("Sender", address == null ? null : new Address[] { address });
    }

    @Override
    public Address[] getRecipients(Message.RecipientType type) throws MessagingException {
        return addresses(type.toString());
    }

    public void setRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException {
        setAddresses(type.toString(), addresses);
    }

    public void setRecipient(Message.RecipientType type, Address address) throws MessagingException {
        setRecipients(type, address == null ? null : new Address[] { address });
    }

    public void addRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException {
        addAddresses(type.toString(), addresses);
    }

    @Override
    public Address[] getReplyTo() throws MessagingException {
        Address[] a = addresses("Reply-To");
        return a != null ? a : getFrom();
    }

    public void setReplyTo(Address[] addresses) throws MessagingException {
        setAddresses("Reply-To", addresses);
    }

    @Override
    public String getSubject() throws MessagingException {
        String s = getHeader("Subject", null);
        if (s == null)
            return null;
        try {
            return MimeUtility.decodeText(MimeUtility.unfold(s));
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public void setSubject(String subject) throws MessagingException {
        setSubject(subject, null);
    }

    public void setSubject(String subject, String charset) throws MessagingException {
        if (subject == null)
            removeHeader("Subject");
        else
            setHeader("Subject", MimeUtility.encodeText(subject));
    }

    @Override
    public Date getSentDate() throws MessagingException {
        String s = getHeader("Date", null);
        if (s == null)
            return null;
        return new MailDateFormat().parse(MimeUtility.unfold(s), new ParsePosition(0));
    }

    public void setSentDate(Date d) throws MessagingException {
        if (d == null)
            removeHeader("Date");
        else
            setHeader("Date", new MailDateFormat().format(d));
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        return null;
    }

    public String getMessageID() throws MessagingException {
        return getHeader("Message-ID", null);
    }

    // --- content

    @Override
    public int getSize() throws MessagingException {
        if (content != null)
            return content.length;
        if (contentStream != null) {
            try {
                int n = contentStream.available();
                return n > 0 ? n : -1;
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public String getContentType() throws MessagingException {
        String s = getHeader("Content-Type", null);
        return s == null ? "text/plain" : MimeUtility.unfold(s);
    }

    public String getEncoding() throws MessagingException {
        String s = getHeader("Content-Transfer-Encoding", null);
        return s == null ? null : s.trim();
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return MimeParts.isMimeType(getContentType(), mimeType);
    }

    public String getDisposition() throws MessagingException {
        String s = getHeader("Content-Disposition", null);
        return s == null ? null : ContentType.split(s)[0].trim();
    }

    public void setDisposition(String disposition) throws MessagingException {
        setHeader("Content-Disposition", disposition);
    }

    public void setContentID(String cid) throws MessagingException {
        setHeader("Content-ID", cid);
    }

    public void setContentMD5(String md5) throws MessagingException {
        setHeader("Content-MD5", md5);
    }

    public void setDescription(String description, String charset) throws MessagingException {
        setHeader("Content-Description", MimeUtility.encodeText(description));
    }

    public void setContentLanguage(String[] languages) throws MessagingException {
        setHeader("Content-Language", String.join(",", languages));
    }

    @Override
    public String getFileName() throws MessagingException {
        return MimeParts.fileName(headers(), utf8FileNames());
    }

    public void setFileName(String filename) throws MessagingException {
        String d = getDisposition();
        setHeader("Content-Disposition", (d == null ? "attachment" : d) + "; filename=\""
                + MimeUtility.encodeText(filename).replace("\"", "\\\"") + "\"");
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
        this.modified = true;
        removeHeader("Content-Transfer-Encoding");
        MimeParts.updateHeaders(headers(), dh);
    }

    public void setText(String text) throws MessagingException {
        setDataHandler(new DataHandler(text, "text/plain; charset=UTF-8"));
    }

    public void setContent(Multipart mp) throws MessagingException {
        setDataHandler(new DataHandler(mp, mp.getContentType()));
    }

    public void setContent(Object o, String type) throws MessagingException {
        if (o instanceof Multipart)
            setContent((Multipart) o);
        else
            setDataHandler(new DataHandler(o, type));
    }

    @Override
    public Object getContent() throws IOException, MessagingException {
        if (cachedContent != null)
            return cachedContent;
        Object c;
        if (dh == null && isMimeType("message/rfc822"))
            c = createNestedMessage(getInputStream());
        else
            c = getDataHandler().getContent();
        if (c instanceof MimeMultipart)
            ((MimeMultipart) c).setOwner(this);
        if (c instanceof MimeMultipart || c instanceof Message)
            cachedContent = c;
        return c;
    }

    @Override
    public InputStream getInputStream() throws IOException, MessagingException {
        return getDataHandler().getInputStream();
    }

    // --- flags

    @Override
    public Flags getFlags() throws MessagingException {
        return (Flags) flags.clone();
    }

    @Override
    public boolean isSet(Flags.Flag flag) throws MessagingException {
        return flags.contains(flag);
    }

    @Override
    public void setFlags(Flags flag, boolean set) throws MessagingException {
        if (set)
            flags.add(flag);
        else
            flags.remove(flag);
    }

    // --- writing

    /** Adds MIME-Version, Date and Message-ID where missing and the content headers of new content. */
    public void saveChanges() throws MessagingException {
        InternetHeaders h = headers();
        h.setHeader("MIME-Version", "1.0");
        if (h.getHeader("Date") == null)
            setSentDate(new Date());
        if (h.getHeader("Message-ID") == null)
            h.setHeader("Message-ID", "<" + UUID.randomUUID() + "@" + localHost() + ">");
        if (dh != null)
            MimeParts.updateHeaders(h, dh);
        saved = true;
    }

    private String localHost() {
        InternetAddress a = InternetAddress.getLocalAddress(session);
        String s = a == null ? null : a.getAddress();
        return s == null || s.indexOf('@') < 0 ? "localhost" : s.substring(s.lastIndexOf('@') + 1);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        writeTo(os, null);
    }

    public void writeTo(OutputStream os, String[] ignoreList) throws IOException, MessagingException {
        if (!saved)
            saveChanges();
        MimeParts.writeHeaders(os, headers(), ignoreList);
        if (dh == null)
            MimeParts.copy(getContentStream(), os);
        else
            MimeParts.writeBody(os, dh, getEncoding());
        os.flush();
    }
}
