package com.branevik.utils.mail.internet;

import com.branevik.utils.mail.Header;
import com.branevik.utils.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * the header block of a message or body part, in order.
 * Lines are read as ISO-8859-1 so that raw UTF-8 bytes survive for
 * MimeMessage.ownHeaderAsUtf8; a continuation line is kept with its header.
 */
public class InternetHeaders {
    /** One header as read: its name and its whole raw line (folds included). */
    static final class Line extends Header {
        final String line;

        Line(String line) {
            super(nameOf(line), null);
            this.line = line;
            int c = line.indexOf(':');
            this.value = c < 0 ? "" : trimLeading(line.substring(c + 1));
        }

        Line(String name, String value) {
            super(name, value);
            this.line = name + ": " + value;
        }

        private static String nameOf(String line) {
            int c = line.indexOf(':');
            return (c < 0 ? line : line.substring(0, c)).trim();
        }

        private static String trimLeading(String s) {
            int i = 0;
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\r' || s.charAt(i) == '\n'))
                i++;
            return s.substring(i);
        }
    }

    protected final List<Line> headers = new ArrayList<>();

    public InternetHeaders() {
    }

    /** Reads header lines up to and including the empty line that ends them, and no further. */
    public InternetHeaders(InputStream is) throws MessagingException {
        load(is);
    }

    public void load(InputStream is) throws MessagingException {
        try {
            StringBuilder current = null;
            while (true) {
                String line = readLine(is);
                if (line == null || line.isEmpty())
                    break;
                if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && current != null) {
                    current.append("\r\n").append(line);
                    continue;
                }
                if (current != null)
                    headers.add(new Line(current.toString()));
                current = new StringBuilder(line);
            }
            if (current != null)
                headers.add(new Line(current.toString()));
        } catch (IOException e) {
            throw new MessagingException("Error in input stream", e);
        }
    }

    /** One line without its CRLF or LF, or null at the end of the stream. */
    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(80);
        int c;
        boolean any = false;
        while ((c = is.read()) >= 0) {
            any = true;
            if (c == '\n')
                break;
            b.write(c);
        }
        if (!any)
            return null;
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public String[] getHeader(String name) {
        List<String> v = new ArrayList<>();
        for (Line h : headers)
            if (h.getName().equalsIgnoreCase(name))
                v.add(h.getValue());
        return v.isEmpty() ? null : v.toArray(new String[0]);
    }

    /** All values of the header joined by delimiter, or only the first when delimiter is null. */
    public String getHeader(String name, String delimiter) {
        String[] v = getHeader(name);
        if (v == null)
            return null;
        if (v.length == 1 || delimiter == null)
            return v[0];
        return String.join(delimiter, v);
    }

    public void setHeader(String name, String value) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                headers.set(i, new Line(name, value));
                for (int j = headers.size() - 1; j > i; j--)
                    if (headers.get(j).getName().equalsIgnoreCase(name))
                        headers.remove(j);
                return;
            }
        }
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        headers.add(new Line(name, value));
    }

    public void removeHeader(String name) {
        headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
    }

    public void addHeaderLine(String line) {
        if (!headers.isEmpty() && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
            Line last = headers.remove(headers.size() - 1);
            headers.add(new Line(last.line + "\r\n" + line));
        } else {
            headers.add(new Line(line));
        }
    }

    private static boolean listed(String name, String[] names) {
        if (names != null)
            for (String n : names)
                if (n.equalsIgnoreCase(name))
                    return true;
        return false;
    }

    private List<Line> select(String[] names, boolean match) {
        List<Line> l = new ArrayList<>();
        for (Line h : headers)
            if (listed(h.getName(), names) == match)
                l.add(h);
        return l;
    }

    public Enumeration<Header> getAllHeaders() {
        return Collections.enumeration(new ArrayList<Header>(headers));
    }

    public Enumeration<Header> getMatchingHeaders(String[] names) {
        return Collections.enumeration(new ArrayList<Header>(select(names, true)));
    }

    public Enumeration<Header> getNonMatchingHeaders(String[] names) {
        return Collections.enumeration(new ArrayList<Header>(select(names, false)));
    }

    private static Enumeration<String> lines(List<Line> l) {
        List<String> s = new ArrayList<>();
        for (Line h : l)
            s.add(h.line);
        return Collections.enumeration(s);
    }

    public Enumeration<String> getAllHeaderLines() {
        return lines(headers);
    }

    public Enumeration<String> getMatchingHeaderLines(String[] names) {
        return lines(select(names, true));
    }

    public Enumeration<String> getNonMatchingHeaderLines(String[] names) {
        return lines(select(names, false));
    }
}
