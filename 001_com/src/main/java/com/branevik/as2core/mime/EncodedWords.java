package com.branevik.as2core.mime;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * RFC 2047 encoded-word (B and Q) decoding, used for {@code filename} recovery in
 * {@link ContentDisposition}.
 */
final class EncodedWords {

    private EncodedWords() {
    }

    /**
     * Decodes {@code s} if it consists solely of one or more well-formed encoded-words.
     * Adjacent encoded-words separated by linear white space are joined without that
     * white space (RFC 2047 §6.2); word sequences of one charset are decoded as a unit.
     *
     * @return the decoded text, or {@code null} when {@code s} is not an encoded-word
     *         sequence (plain text is never mangled).
     */
    static String decodeIfEncoded(String s) {
        String t = s.trim();
        if (!t.startsWith("=?") || !t.endsWith("?=")) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        String pendingCharset = null;
        int i = 0;
        int n = t.length();
        while (i < n) {
            // skip folding/whitespace that separates encoded-words
            while (i < n && (MimeChars.isWsp(t.charAt(i)) || t.charAt(i) == '\r' || t.charAt(i) == '\n')) {
                i++;
            }
            if (i >= n) {
                break;
            }
            if (!t.startsWith("=?", i)) {
                return null;
            }
            int q1 = t.indexOf('?', i + 2);
            if (q1 < 0 || q1 + 2 >= n || t.charAt(q1 + 2) != '?') {
                return null;
            }
            int q2 = q1 + 2;
            int end = t.indexOf("?=", q2 + 1);
            if (end < 0) {
                return null;
            }
            String charset = t.substring(i + 2, q1);
            int star = charset.indexOf('*');
            if (star >= 0) {
                charset = charset.substring(0, star);
            }
            if (!MimeChars.isToken(charset)) {
                return null;
            }
            String text = t.substring(q2 + 1, end);
            byte[] bytes;
            char enc = t.charAt(q1 + 1);
            if (enc == 'B' || enc == 'b') {
                bytes = decodeB(text);
            } else if (enc == 'Q' || enc == 'q') {
                bytes = decodeQ(text);
            } else {
                return null;
            }
            if (bytes == null) {
                return null;
            }
            if (pendingCharset != null && !MimeChars.equalsIgnoreCaseAscii(pendingCharset, charset)) {
                // a new charset can never extend a multi-byte sequence of the previous one
                out.append(MimeChars.decodeCharset(pendingCharset, pending.toByteArray()));
                pending.reset();
            }
            pendingCharset = charset;
            pending.write(bytes, 0, bytes.length);
            i = end + 2;
        }
        if (pendingCharset != null) {
            out.append(MimeChars.decodeCharset(pendingCharset, pending.toByteArray()));
        }
        return out.toString();
    }

    private static byte[] decodeB(String text) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] decodeQ(String text) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_') {
                bos.write(' ');
            } else if (c == '=') {
                if (i + 2 >= text.length()) {
                    return null;
                }
                int h = MimeChars.hexValue(text.charAt(i + 1));
                int l = MimeChars.hexValue(text.charAt(i + 2));
                if (h < 0 || l < 0) {
                    return null;
                }
                bos.write((h << 4) | l);
                i += 2;
            } else if (c > 0x20 && c < 0x7F) {
                bos.write(c);
            } else {
                return null;
            }
        }
        return bos.toByteArray();
    }
}
