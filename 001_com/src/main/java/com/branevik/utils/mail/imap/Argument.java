package com.branevik.utils.mail.imap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A command argument list that may contain literals. Short atoms and strings
 * are rendered inline; anything that needs the synchronizing literal form
 * (<code>{n}</code>) is held separately so the writer can transmit it after a
 * command continuation round trip.
 */
final class Argument {
    static final class Literal {
        final byte[] data;

        Literal(byte[] data) {
            this.data = data;
        }
    }

    // the argument list; byte[] entries are inline data, Literal entries
    // require a continuation round trip before they are sent
    final List<Object> parts = new ArrayList<>();
    private ByteArrayOutputStream cur = new ByteArrayOutputStream();
    private boolean first = true;

    private void space() {
        if (!first)
            cur.write(' ');
        first = false;
    }

    /** An atom (unquoted string). */
    Argument atom(String s) {
        space();
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        cur.write(b, 0, b.length);
        return this;
    }

    /** A number. */
    Argument number(long n) {
        return atom(Long.toString(n));
    }

    /** An ISO-8859-1 string. */
    Argument string(String s) {
        return bytes(latin1(s), false);
    }

    /** A UTF-8 string; non-ASCII is quoted when utf8Quoted, otherwise sent as a literal. */
    Argument utf8String(String s, boolean utf8Quoted) {
        return bytes(s.getBytes(StandardCharsets.UTF_8), utf8Quoted);
    }

    /** A byte string; quoted when possible, literal for non-ASCII unless utf8Quoted. */
    Argument bytes(byte[] b, boolean utf8Quoted) {
        space();
        boolean quote = b.length == 0;
        boolean literal = false;
        for (int x = 0; x < b.length && !literal; x++) {
            int c = b[x] & 0xff;
            if (c == 0 || c == '\r' || c == '\n') {
                literal = true; // only literals can contain CR, LF or NUL
            } else if (c > 0x7f) {
                if (utf8Quoted)
                    quote = true;
                else
                    literal = true;
            } else if (c <= 0x20 || c == 0x7f || c == '(' || c == ')' || c == '{' || c == '%' || c == '*'
                    || c == '"' || c == '\\') {
                quote = true;
            }
        }
        if (literal) {
            byte[] head = ("{" + b.length + "}").getBytes(StandardCharsets.ISO_8859_1);
            cur.write(head, 0, head.length);
            flushText();
            parts.add(new Literal(b));
        } else if (quote) {
            cur.write('"');
            for (int x = 0; x < b.length; x++) {
                if (b[x] == '"' || b[x] == '\\')
                    cur.write('\\');
                cur.write(b[x]);
            }
            cur.write('"');
        } else {
            cur.write(b, 0, b.length);
        }
        return this;
    }

    /** A literal, regardless of content. */
    Argument literal(byte[] b) {
        space();
        byte[] head = ("{" + b.length + "}").getBytes(StandardCharsets.ISO_8859_1);
        cur.write(head, 0, head.length);
        flushText();
        parts.add(new Literal(b));
        return this;
    }

    /** Another parenthesized list. */
    Argument list(Argument inner) {
        space();
        cur.write('(');
        appendParts(inner);
        cur.write(')');
        return this;
    }

    /** Append the pieces of another arguments list (contributes nothing when empty). */
    Argument append(Argument inner) {
        if (inner.isEmpty())
            return this;
        space();
        appendParts(inner);
        return this;
    }

    private void appendParts(Argument inner) {
        inner.flushText();
        for (int x = 0; x < inner.parts.size(); x++) {
            Object p = inner.parts.get(x);
            if (p instanceof Literal) {
                flushText();
                parts.add(p);
            } else {
                byte[] b = (byte[]) p;
                cur.write(b, 0, b.length);
            }
        }
    }

    /** True when no arguments have been added. */
    boolean isEmpty() {
        return first;
    }

    /** True when at least one argument is a literal. */
    boolean hasLiteral() {
        for (int x = 0; x < parts.size(); x++) {
            if (parts.get(x) instanceof Literal)
                return true;
        }
        return false;
    }

    private void flushText() {
        if (cur.size() > 0)
            parts.add(cur.toByteArray());
        cur = new ByteArrayOutputStream();
    }

    List<Object> getParts() {
        flushText();
        return parts;
    }

    /** Encode a String as ISO-8859-1 bytes. */
    static byte[] latin1(String s) {
        byte[] b = new byte[s.length()];
        for (int x = 0; x < b.length; x++)
            b[x] = (byte) s.charAt(x);
        return b;
    }
}
