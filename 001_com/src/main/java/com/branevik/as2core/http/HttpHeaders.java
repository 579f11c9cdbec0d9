package com.branevik.as2core.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered, multi-value collection of HTTP header fields with name lookup that matches
 * names the case-insensitive way RFC 7230 section 3.2 demands
 */
public final class HttpHeaders implements Iterable<Map.Entry<String, String>> {

    /**
     * The limit name the {@link #read(InputStream, int) parser} gives the line reader, so
     * a header block growing past the configured bound is reported under this name
     */
    public static final String LIMIT_HEADER = "maxHttpHeaderBytes";

    /** Name → value pairs in arrival order; names keep their original case */
    private final List<Map.Entry<String, String>> fields = new ArrayList<>();

    /**
     * Appends a field, leaving any field of the same name in place
     *
     * @param name  the field name, an {@link HttpSyntax#isToken HTTP token}
     * @param value the field value, which must not contain CR, LF or NUL
     * @return this, to chain
     */
    public HttpHeaders add(String name, String value) {
        checkName(name);
        checkValue(value);
        fields.add(Map.entry(name, value));
        return this;
    }

    /**
     * Sets a field: replaces the value of the first field of the same name and removes
     * any later field of that name, or appends when the name is not there
     *
     * @param name  the field name, an {@link HttpSyntax#isToken HTTP token}
     * @param value the field value, which must not contain CR, LF or NUL
     * @return this, to chain
     */
    public HttpHeaders set(String name, String value) {
        checkName(name);
        checkValue(value);
        boolean replaced = false;
        for (int i = 0; i < fields.size();) {
            if (HttpSyntax.equalsIgnoreCaseAscii(fields.get(i).getKey(), name)) {
                if (!replaced) {
                    fields.set(i, Map.entry(name, value));
                    replaced = true;
                    ++i;
                } else {
                    fields.remove(i);
                }
            } else {
                ++i;
            }
        }
        if (!replaced) {
            fields.add(Map.entry(name, value));
        }
        return this;
    }

    /**
     * Removes every field of the given name
     *
     * @param name the field name to remove, or {@code null} to do nothing
     * @return this, to chain
     */
    public HttpHeaders remove(String name) {
        if (name != null) {
            fields.removeIf((e) -> HttpSyntax.equalsIgnoreCaseAscii(e.getKey(), name));
        }
        return this;
    }

    /**
     * Returns the value of the first field of the given name
     *
     * @param name the field name
     * @return the first matching value, or {@code null} when the name is not present; a
     * field carrying an empty value therefore reads back as the empty string
     */
    public String get(String name) {
        if (name != null) {
            for (Map.Entry<String, String> e : fields) {
                if (HttpSyntax.equalsIgnoreCaseAscii(e.getKey(), name)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns every value of the given field name, in arrival order
     *
     * @param name the field name
     * @return the values; an unmodifiable empty list when absent (never {@code null})
     */
    public List<String> getAll(String name) {
        List<String> out = new ArrayList<>();
        if (name != null) {
            for (Map.Entry<String, String> e : fields) {
                if (HttpSyntax.equalsIgnoreCaseAscii(e.getKey(), name)) {
                    out.add(e.getValue());
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Tells whether any field carries the given name, with a present but empty value
     * counting (a header is present when its line is present)
     *
     * @param name the field name
     * @return whether the field is present
     */
    public boolean contains(String name) {
        return get(name) != null;
    }

    /**
     * Returns every field in arrival order
     *
     * @return an unmodifiable snapshot; names keep their original case
     */
    public List<Map.Entry<String, String>> entries() {
        return List.copyOf(fields);
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return entries().iterator();
    }

    /**
     * Returns the field count (a repeated name counts once per occurrence)
     *
     * @return the number of fields
     */
    public int size() {
        return fields.size();
    }

    /**
     * Tells whether the collection holds no fields
     *
     * @return whether there are no fields
     */
    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /**
     * Writes the fields, each as {@code name: value CRLF}; the blank line that ends the
     * header block is not written here
     *
     * @param out the sink, which must be non-null
     * @throws IOException if writing the fields fails
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(toBytes());
    }

    /**
     * Serializes the fields as {@code name: value CRLF} lines
     *
     * @return the wire form; names keep their original case (HTTP comparison is
     * case-insensitive, so no normalization happens)
     */
    public byte[] toBytes() {
        var bos = new ByteArrayOutputStream(16 + 32 * fields.size());
        for (Map.Entry<String, String> e : fields) {
            // Names are tokens and values forbid CR/LF/NUL, so the wire form is exactly
            // name ':' SP value CRLF; values above U+00FF were rejected at add time
            bos.writeBytes(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
            bos.write(':');
            bos.write(' ');
            bos.writeBytes(e.getValue().getBytes(StandardCharsets.ISO_8859_1));
            bos.write('\r');
            bos.write('\n');
        }
        return bos.toByteArray();
    }

    /**
     * Reads a header block: fields up to and including the blank line, with obs-fold
     * (RFC 7230 section 3.2.4) unfolded into a single space
     *
     * @param in       the stream, positioned at the first field line, from which exactly
     *                 the header block is consumed
     * @param maxBytes the bound on total header-block bytes (all lines plus their line
     *                 breaks)
     * @return the collected fields
     * @throws EOFException           if the stream ends before the blank line
     * @throws IOException            if the block is larger than {@code maxBytes}, for
     *                                a bare CR, a missing field name, a name that is
     *                                not a token, a continuation line at the start of
     *                                the block, a NUL in a value, or if reading fails
     * @throws IllegalArgumentException if {@code in} is null or {@code maxBytes} is not
     *                                  positive
     */
    public static HttpHeaders read(InputStream in, int maxBytes) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive: " + maxBytes);
        }
        return readFields(new LineInput(in, maxBytes, LIMIT_HEADER));
    }

    /**
     * The field reader behind {@link #read}: it uses the caller's line reader and byte
     * budget, consuming exactly through the blank line that ends the block
     *
     * @param lines the byte-counting line reader, positioned at the first field line
     * @return the collected fields
     * @throws IOException as {@link #read} documents
     */
    static HttpHeaders readFields(LineInput lines) throws IOException {
        var headers = new HttpHeaders();
        String name = null;
        StringBuilder value = null;
        while (true) {
            int len = lines.readLine();
            if (len < 0) {
                throw new EOFException("stream ended inside the header block");
            }
            if (len == 0) {
                // The blank line that ends the block
                if (name != null) {
                    headers.addReceived(name, value);
                }
                return headers;
            }
            int first = lines.at(0);
            if (HttpSyntax.isOws(first)) {
                // obs-fold: a line starting with whitespace continues the previous
                // field's value, unfolded into a single space
                if (name == null) {
                    throw HttpSyntax.malformed(
                            "header block starts with a continuation line");
                }
                String more = HttpSyntax.trimOws(lines.text(len));
                if (!more.isEmpty()) {
                    if (value.length() > 0) {
                        value.append(' ');
                    }
                    value.append(more);
                }
                continue;
            }
            if (name != null) {
                headers.addReceived(name, value);
            }
            String line = lines.text(len);
            int colon = line.indexOf(':');
            if (colon <= 0) { // no colon, or an empty field name (":value")
                throw HttpSyntax.malformed("header line without a field name and colon");
            }
            name = line.substring(0, colon);
            if (!HttpSyntax.isToken(name)) {
                throw HttpSyntax.malformed("header field name is not a token");
            }
            // The value with its surrounding OWS trimmed
            value = new StringBuilder(HttpSyntax.trimOws(line.substring(colon + 1)));
        }
    }

    /**
     * Adds a received field: the eight-bit octets a received value may hold ride
     * through losslessly, NUL is rejected
     */
    private void addReceived(String name, StringBuilder value) throws IOException {
        if (value.indexOf("\0") >= 0) {
            throw HttpSyntax.malformed("NUL in a header field value");
        }
        fields.add(Map.entry(name, value.toString()));
    }

    private static void checkName(String name) {
        if (!HttpSyntax.isToken(name)) {
            throw new IllegalArgumentException("header field name is not a token: " + name);
        }
    }

    /**
     * Forbids the line-splitting characters outright: a value containing CR, LF or NUL
     * reaching the wire is the classic header-injection vector, so it is a programming
     * error here, never something to escape or strip; a value above U+00FF is rejected
     * because it would not survive the ISO-8859-1 wire encoding
     */
    private static void checkValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("header field value is null");
        }
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '\r' || c == '\n' || c == '\u0000') {
                throw new IllegalArgumentException("header field value contains CR, LF or NUL");
            }
            if (c > 0xff) {
                throw new IllegalArgumentException("header field value contains a char above U+00FF");
            }
        }
    }

    /**
     * Renders the fields, redacting the values of credential-bearing fields so that a
     * stray log line cannot leak them
     *
     * @return the fields with {@code Authorization}, {@code Proxy-Authorization},
     * {@code Cookie} and {@code Set-Cookie} values replaced by a placeholder
     */
    @Override
    public String toString() {
        var sb = new StringBuilder("HttpHeaders[");
        for (int i = 0; i < fields.size(); ++i) {
            Map.Entry<String, String> e = fields.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append(": ")
                    .append(sensitive(e.getKey()) ? "<redacted>" : e.getValue());
        }
        return sb.append(']').toString();
    }

    private static boolean sensitive(String name) {
        return HttpSyntax.equalsIgnoreCaseAscii(name, "Authorization")
                || HttpSyntax.equalsIgnoreCaseAscii(name, "Proxy-Authorization")
                || HttpSyntax.equalsIgnoreCaseAscii(name, "Cookie")
                || HttpSyntax.equalsIgnoreCaseAscii(name, "Set-Cookie");
    }
}
