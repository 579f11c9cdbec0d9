package com.branevik.utils.mail.internet;

import com.branevik.utils.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** MIME helpers: encoded words (RFC 2047), unfolding, charsets and transfer decodings. */
public class MimeUtility {
    private static final Pattern WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    private MimeUtility() {
    }

    /**
     * Decodes the encoded words in an unstructured header value. The white
     * space between two adjacent encoded words is dropped.
     */
    public static String decodeText(String etext) throws UnsupportedEncodingException {
        if (etext == null || etext.indexOf("=?") < 0)
            return etext;
        StringBuilder out = new StringBuilder();
        Matcher m = WORD.matcher(etext);
        int last = 0;
        boolean prevWord = false;
        while (m.find()) {
            String between = etext.substring(last, m.start());
            if (!(prevWord && between.trim().isEmpty()))
                out.append(between);
            out.append(decodeWord(m.group(1), m.group(2), m.group(3)));
            last = m.end();
            prevWord = true;
        }
        out.append(etext.substring(last));
        return out.toString();
    }

    private static String decodeWord(String charset, String enc, String text) throws UnsupportedEncodingException {
        int star = charset.indexOf('*'); // RFC 2231 language
        if (star > 0)
            charset = charset.substring(0, star);
        byte[] b;
        if (enc.equalsIgnoreCase("B")) {
            try {
                b = Base64.getMimeDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                throw new UnsupportedEncodingException("bad base64 in encoded word: " + text);
            }
        } else {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '_')
                    o.write(' ');
                else if (c == '=' && i + 2 < text.length()) {
                    o.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                } else
                    o.write(c);
            }
            b = o.toByteArray();
        }
        try {
            return new String(b, Charset.forName(javaCharset(charset)));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(charset);
        }
    }

    /** Removes the line breaks of folded header lines. */
    public static String unfold(String s) {
        if (s == null)
            return null;
        return s.replaceAll("\\r?\\n([ \\t])", "$1").replaceAll("\\r?\\n", "");
    }

    /** The Java name of a MIME charset; one Java does not know is returned as given. */
    public static String javaCharset(String charset) {
        if (charset == null)
            return null;
        String c = charset.trim();
        if (c.equalsIgnoreCase("utf8"))
            return "UTF-8";
        if (c.equalsIgnoreCase("latin1"))
            return "ISO-8859-1";
        try {
            return Charset.forName(c).name();
        } catch (IllegalArgumentException e) {
            return c;
        }
    }

    /** Encodes text as one B encoded UTF-8 word when it is not plain ASCII. */
    public static String encodeText(String text) {
        if (text == null || StandardCharsets.US_ASCII.newEncoder().canEncode(text))
            return text;
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    /** A stream that undoes a Content-Transfer-Encoding: base64, quoted-printable, or none (7bit, 8bit, binary). */
    public static InputStream decode(InputStream is, String encoding) throws MessagingException {
        if (encoding == null)
            return is;
        String e = encoding.trim().toLowerCase(Locale.ENGLISH);
        switch (e) {
        case "base64":
            return Base64.getMimeDecoder().wrap(is);
        case "quoted-printable":
            return new QPDecoder(is);
        case "7bit":
        case "8bit":
        case "binary":
        case "":
            return is;
        default:
            throw new MessagingException("Unknown encoding: " + encoding);
        }
    }

    /** Quoted-printable decoding; a soft line break ("=" at line end) joins the lines. */
    private static final class QPDecoder extends FilterInputStream {
        private final PushbackInputStream pin;

        QPDecoder(InputStream in) {
            super(new PushbackInputStream(in, 2));
            this.pin = (PushbackInputStream) this.in;
        }

        @Override
        public int read() throws IOException {
            while (true) {
                int c = pin.read();
                if (c != '=')
                    return c;
                int a = pin.read();
                if (a == '\r') {
                    int b = pin.read();
                    if (b != '\n' && b >= 0)
                        pin.unread(b);
                    continue;
                }
                if (a == '\n')
                    continue;
                if (a < 0)
                    return -1;
                int b = pin.read();
                int hi = Character.digit(a, 16), lo = b < 0 ? -1 : Character.digit(b, 16);
                if (hi < 0 || lo < 0) {
                    if (b >= 0)
                        pin.unread(b);
                    pin.unread(a);
                    return '=';
                }
                return hi << 4 | lo;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int c = read();
                if (c < 0)
                    return n == 0 ? -1 : n;
                b[off + n++] = (byte) c;
                if (pin.available() <= 0)
                    break;
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return pin.available() > 0 ? 1 : 0;
        }
    }
}
