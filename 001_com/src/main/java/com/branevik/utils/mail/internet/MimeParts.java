package com.branevik.utils.mail.internet;

import com.branevik.utils.activation.DataHandler;
import com.branevik.utils.activation.DataSource;
import com.branevik.utils.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownServiceException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;

/** What MimeMessage and MimeBodyPart share: file names, type tests, the decoding data source and writing a body. */
final class MimeParts {
    private MimeParts() {
    }

    /** One value of a part, read on demand. */
    interface Value<T> {
        T get() throws MessagingException;
    }

    /** Delivers a part's content with its Content-Transfer-Encoding undone. */
    static final class PartSource implements DataSource {
        private final Value<InputStream> raw;
        private final Value<String> type, encoding, name;

        PartSource(Value<InputStream> raw, Value<String> type, Value<String> encoding, Value<String> name) {
            this.raw = raw;
            this.type = type;
            this.encoding = encoding;
            this.name = name;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            try {
                return MimeUtility.decode(raw.get(), encoding.get());
            } catch (MessagingException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new UnknownServiceException("Writing not supported");
        }

        @Override
        public String getContentType() {
            try {
                return type.get();
            } catch (MessagingException e) {
                return "application/octet-stream";
            }
        }

        @Override
        public String getName() {
            try {
                return name.get();
            } catch (MessagingException e) {
                return null;
            }
        }
    }

    static boolean isMimeType(String contentType, String mimeType) {
        try {
            return new ContentType(contentType).match(mimeType);
        } catch (ParseException e) {
            return contentType != null && contentType.equalsIgnoreCase(mimeType);
        }
    }

    /** The filename of Content-Disposition, else the name of Content-Type, encoded words and RFC 2231 undone. */
    static String fileName(InternetHeaders h, boolean utf8) {
        String name = param(h.getHeader("Content-Disposition", null), "filename");
        if (name == null)
            name = param(h.getHeader("Content-Type", null), "name");
        if (name == null)
            return null;
        if (utf8)
            name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        try {
            return MimeUtility.decodeText(MimeUtility.unfold(name));
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    private static String param(String header, String name) {
        if (header == null)
            return null;
        try {
            ContentType ct = new ContentType(header.indexOf('/') < 0 ? "x/" + header : header);
            String v = ct.getParameter(name);
            if (v != null)
                return v;
            v = ct.getParameter(name + "*");
            if (v == null) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; ct.getParameter(name + "*" + i + "*") != null || ct.getParameter(name + "*" + i) != null; i++)
                    b.append(ct.getParameter(name + "*" + i + "*") != null ? ct.getParameter(name + "*" + i + "*")
                            : ct.getParameter(name + "*" + i));
                if (b.length() == 0)
                    return null;
                v = b.toString();
            }
            // RFC 2231: charset'language'percent-encoded
            int q1 = v.indexOf('\''), q2 = q1 < 0 ? -1 : v.indexOf('\'', q1 + 1);
            if (q2 < 0)
                return v;
            String cs = v.substring(0, q1);
            return URLDecoder.decode(v.substring(q2 + 1).replace("+", "%2B"),
                    cs.isEmpty() ? "US-ASCII" : MimeUtility.javaCharset(cs));
        } catch (ParseException | UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Sets Content-Type and Content-Transfer-Encoding for content given through a DataHandler. */
    static void updateHeaders(InternetHeaders h, DataHandler dh) throws MessagingException {
        String type = dh.getContentType();
        if (type == null)
            type = "application/octet-stream";
        h.setHeader("Content-Type", type);
        if (h.getHeader("Content-Transfer-Encoding") != null)
            return;
        String enc = "7bit";
        if (!isMimeType(type, "multipart/*") && !isMimeType(type, "message/rfc822")) {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                dh.writeTo(b);
                for (byte x : b.toByteArray())
                    if (x < 0 || x == 0) {
                        enc = "base64";
                        break;
                    }
            } catch (IOException e) {
                throw new MessagingException("cannot read the content", e);
            }
        }
        h.setHeader("Content-Transfer-Encoding", enc);
    }

    static void writeHeaders(OutputStream os, InternetHeaders h, String[] ignore) throws IOException {
        Enumeration<String> e = h.getNonMatchingHeaderLines(ignore);
        while (e.hasMoreElements()) {
            os.write(e.nextElement().getBytes(StandardCharsets.ISO_8859_1));
            os.write('\r');
            os.write('\n');
        }
        os.write('\r');
        os.write('\n');
    }

    /** Writes a DataHandler's content in the given transfer encoding. */
    static void writeBody(OutputStream os, DataHandler dh, String encoding) throws IOException {
        if ("base64".equalsIgnoreCase(encoding)) {
            OutputStream b64 = Base64.getMimeEncoder(76, new byte[] { '\r', '\n' }).wrap(new FilterOutputStream(os) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
            dh.writeTo(b64);
            b64.close();
            os.write('\r');
            os.write('\n');
        } else {
            dh.writeTo(os);
        }
    }

    static void copy(InputStream in, OutputStream os) throws IOException {
        try {
            in.transferTo(os);
        } finally {
            in.close();
        }
    }
}
