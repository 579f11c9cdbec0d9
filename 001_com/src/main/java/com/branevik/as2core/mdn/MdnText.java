package com.branevik.as2core.mdn;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The text rules of a disposition notification (RFC 8098): its field block, the address form of
 * the recipient fields, the values a field may hold, and the human-readable part.
 */
final class MdnText {

    /** One field of the disposition-notification block, value unfolded and trimmed. */
    record Field(String name, String value) {
    }

    private MdnText() {
    }

    static boolean isWsp(char c) {
        return c == ' ' || c == '\t';
    }

    /** The address of a recipient field: {@code "rfc822; x"} gives {@code x}. Null or blank gives null. */
    static String address(String value) {
        if (value == null) {
            return null;
        }
        int semi = value.indexOf(';');
        String a = (semi < 0 ? value : value.substring(semi + 1)).trim();
        return a.isEmpty() ? null : a;
    }

    /** Bytes in the named charset; a missing, unknown or unsupported one reads leniently. */
    static String decode(byte[] b, int off, int len, String charset) {
        if (charset != null) {
            try {
                return new String(b, off, len, Charset.forName(charset.trim()));
            } catch (IllegalArgumentException e) {
                // unknown charset: read leniently below
            }
        }
        return decodeLenient(b, off, len);
    }

    /** UTF-8 when the bytes are valid UTF-8, ISO-8859-1 otherwise. */
    static String decodeLenient(byte[] b, int off, int len) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, len)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, off, len, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The fields of a block of {@code name: value} lines. A line starting with whitespace continues
     * the previous field; lines without a colon or with an empty name are skipped.
     */
    static List<Field> parseFields(String text) {
        List<Field> out = new ArrayList<>();
        String name = null;
        StringBuilder value = null;
        for (String line : text.split("\r\n|\r|\n", -1)) {
            if (!line.isEmpty() && isWsp(line.charAt(0))) {
                if (name != null) {
                    value.append(' ').append(line.trim());
                }
                continue;
            }
            if (name != null) {
                out.add(new Field(name, value.toString().trim()));
                name = null;
            }
            int colon = line.indexOf(':');
            if (colon <= 0 || line.substring(0, colon).isBlank()) {
                continue;
            }
            name = line.substring(0, colon).trim();
            value = new StringBuilder(line.substring(colon + 1).trim());
        }
        if (name != null) {
            out.add(new Field(name, value.toString().trim()));
        }
        return out;
    }

    /**
     * Text without control characters. With {@code keepLines} the line breaks stay, as LF;
     * otherwise each becomes a space. Trailing whitespace is dropped.
     */
    static String clean(String text, boolean keepLines) {
        if (text == null) {
            return null;
        }
        String s = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                sb.append(keepLines ? '\n' : ' ');
            } else if (c == '\t' || (c >= 0x20 && c != 0x7F && !(c >= 0x80 && c < 0xA0))) {
                sb.append(c);
            }
        }
        return sb.toString().stripTrailing();
    }

    /** A value a field may carry: ASCII, no control character and no line break (tab allowed). */
    static boolean isFieldValue(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\t' && (c < 0x20 || c > 0x7E)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The human-readable part as 7bit text: every line ending becomes CRLF, and each character
     * that is not printable ASCII or a tab becomes '?'.
     */
    static String sanitizeText(String text) {
        String s = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                sb.append("\r\n");
            } else if (c == '\t' || (c >= 0x20 && c <= 0x7E)) {
                sb.append(c);
            } else if (!Character.isLowSurrogate(c)) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
