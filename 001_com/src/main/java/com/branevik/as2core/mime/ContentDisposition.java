package com.branevik.as2core.mime;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Parsed {@code Content-Disposition}: a disposition type plus parameters (notably
 * {@code filename}, recovered from RFC 2231 continuations, encoded values and RFC 2047 words).
 */
public final class ContentDisposition {

    private static final String FILENAME = "filename";

    private final String type;
    private final Map<String, String> parameters;
    private final boolean plainParsedFilename;

    private ContentDisposition(String type, Map<String, String> parameters,
            boolean plainParsedFilename) {
        this.type = type;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        this.plainParsedFilename = plainParsedFilename;
    }

    /**
     * Parses a {@code Content-Disposition} header value. A non-token disposition type is a
     * {@link MimeException}; parameters are lenient.
     */
    public static ContentDisposition parse(String value) throws MimeException {
        Objects.requireNonNull(value, "value");
        int semi = value.indexOf(';');
        String t = MimeChars.trimWsp(semi < 0 ? value : value.substring(0, semi));
        if (!MimeChars.isToken(t)) {
            throw new MimeException("Content-Disposition type is missing or not a token");
        }
        Set<String> rfc2231 = new HashSet<>();
        Map<String, String> params =
                semi < 0 ? Map.of() : MimeParameters.parse(value.substring(semi), rfc2231);
        return new ContentDisposition(MimeChars.lower(t), params,
                params.containsKey(FILENAME) && !rfc2231.contains(FILENAME));
    }

    /** Disposition {@code attachment} with the given {@code filename}. */
    public static ContentDisposition attachment(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("filename is null");
        }
        Map<String, String> p = new LinkedHashMap<>();
        p.put(FILENAME, filename);
        return new ContentDisposition("attachment", p, false);
    }

    /** Lower-cased disposition type, e.g. {@code attachment} or {@code inline}. */
    public String type() {
        return type;
    }

    /**
     * The {@code filename} parameter, or null. A plain (non-RFC 2231) parsed {@code filename}
     * that happens to be an RFC 2047 word sequence is decoded.
     */
    public String filename() {
        String f = parameters.get(FILENAME);
        if (f == null || !plainParsedFilename) {
            return f;
        }
        String decoded = EncodedWords.decodeIfEncoded(f);
        return decoded != null ? decoded : f;
    }

    /** Single parameter value, case-insensitive on the name, or null. */
    public String parameter(String name) {
        return name == null ? null : parameters.get(MimeChars.lower(name));
    }

    /** All decoded parameters in encounter order, immutable. */
    public Map<String, String> parameters() {
        return parameters;
    }

    /**
     * Renders the disposition. A parameter value that is not printable ASCII is emitted as an
     * ASCII-quoted fallback plus an RFC 2231 {@code name*} form.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type);
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            String v = e.getValue();
            sb.append("; ");
            if (MimeChars.isPrintableAscii(v)) {
                sb.append(MimeParameters.format(e.getKey(), v));
            } else {
                sb.append(e.getKey()).append('=')
                        .append(MimeChars.quote(asciiFallback(v)));
                sb.append("; ").append(e.getKey()).append("*=UTF-8''")
                        .append(MimeChars.percentEncodeUtf8(v));
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentDisposition d && type.equals(d.type)
                && parameters.equals(d.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, parameters);
    }

    private static String asciiFallback(String v) {
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); ) {
            int cp = v.codePointAt(i);
            sb.append(cp >= 0x20 && cp <= 0x7E ? (char) cp : '_');
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
