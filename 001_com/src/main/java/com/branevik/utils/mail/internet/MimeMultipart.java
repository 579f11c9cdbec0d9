package com.branevik.utils.mail.internet;

import com.branevik.utils.activation.DataSource;
import com.branevik.utils.mail.BodyPart;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.Multipart;
import com.branevik.utils.mail.util.SharedByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * javax.mail.internet.MimeMultipart clone. One read from a
 * DataSource is split at its boundary lines into MimeBodyParts; a new one
 * gets a boundary of its own.
 */
public class MimeMultipart extends Multipart {
    private MimeMessage owner;

    public MimeMultipart() {
        this("mixed");
    }

    public MimeMultipart(String subtype) {
        contentType = "multipart/" + subtype + "; boundary=\"----=_Part_" + UUID.randomUUID() + "\"";
    }

    public MimeMultipart(DataSource ds) throws MessagingException {
        contentType = ds.getContentType();
        String boundary = new ContentType(contentType).getParameter("boundary");
        if (boundary == null || boundary.isEmpty())
            throw new MessagingException("Missing start boundary");
        byte[] data;
        try (InputStream in = ds.getInputStream()) {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new MessagingException("IO Error", e);
        }
        split(data, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Finds the delimiter lines; the bytes between two are a part, less the line break before the second. */
    private void split(byte[] d, byte[] delim) throws MessagingException {
        int start = -1;
        int i = 0;
        while (i < d.length) {
            int lineEnd = i;
            while (lineEnd < d.length && d[lineEnd] != '\n')
                lineEnd++;
            if (startsWith(d, i, delim)) {
                int after = i + delim.length;
                boolean close = after + 1 < d.length && d[after] == '-' && d[after + 1] == '-';
                boolean onlyDelim = close || blankTo(d, after, lineEnd);
                if (onlyDelim) {
                    if (start >= 0) {
                        int end = i;
                        if (end > start && d[end - 1] == '\n')
                            end--;
                        if (end > start && d[end - 1] == '\r')
                            end--;
                        addPart(d, start, end);
                    }
                    if (close)
                        return;
                    start = Math.min(lineEnd + 1, d.length);
                }
            }
            i = lineEnd + 1;
        }
        if (start < 0)
            throw new MessagingException("Missing start boundary");
        if (start < d.length)
            addPart(d, start, d.length); // no close delimiter: take the rest
    }

    private void addPart(byte[] d, int start, int end) throws MessagingException {
        byte[] b = new byte[Math.max(0, end - start)];
        System.arraycopy(d, start, b, 0, b.length);
        MimeBodyPart p = new MimeBodyPart(new SharedByteArrayInputStream(b));
        super.addBodyPart(p);
    }

    private static boolean startsWith(byte[] d, int at, byte[] p) {
        if (at + p.length > d.length)
            return false;
        for (int x = 0; x < p.length; x++)
            if (d[at + x] != p[x])
                return false;
        return true;
    }

    private static boolean blankTo(byte[] d, int from, int to) {
        for (int x = from; x < to; x++)
            if (d[x] != ' ' && d[x] != '\t' && d[x] != '\r')
                return false;
        return true;
    }

    void setOwner(MimeMessage owner) {
        this.owner = owner;
        for (BodyPart p : parts)
            if (p instanceof MimeBodyPart)
                ((MimeBodyPart) p).owner = owner;
    }

    @Override
    public synchronized void addBodyPart(BodyPart part) throws MessagingException {
        super.addBodyPart(part);
        if (part instanceof MimeBodyPart)
            ((MimeBodyPart) part).owner = owner;
    }

    @Override
    public synchronized void writeTo(OutputStream os) throws IOException, MessagingException {
        String boundary;
        try {
            boundary = "--" + new ContentType(contentType).getParameter("boundary");
        } catch (ParseException e) {
            throw new MessagingException("bad content type " + contentType, e);
        }
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        for (BodyPart p : parts) {
            os.write(b);
            os.write('\r');
            os.write('\n');
            p.writeTo(os);
            os.write('\r');
            os.write('\n');
        }
        os.write(b);
        os.write('-');
        os.write('-');
        os.write('\r');
        os.write('\n');
    }
}
