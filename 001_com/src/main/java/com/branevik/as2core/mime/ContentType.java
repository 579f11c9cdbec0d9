/*
 * Holds a Content-Type value as a lower-cased type and subtype plus an ordered, unmodifiable
 * parameter map. parse splits the header at the first ';', checks and lower-cases the media type,
 * and passes the rest to MimeParameters.parse. of and withParameter build values from code, and
 * each name goes through putParameter, which checks it and lower-cases it. An instance never
 * changes after it is built; withParameter returns a new one. toString writes the parameters back
 * in map order through MimeParameters.format.
 */
package com.branevik.as2core.mime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Parsed, immutable {@code Content-Type}: media type plus parameters. Lenient on parameters;
 * strict on the media type, which must be {@code type/subtype} with RFC 2045 tokens.
 */
public final class ContentType {

    private final String type;
    private final String subtype;
    private final Map<String, String> parameters;

    private ContentType(String type, String subtype, Map<String, String> parameters) {
        this.type = type;
        this.subtype = subtype;
        // Copying into a LinkedHashMap keeps the encounter order and cuts the link to the caller's
        // map.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * Parses a {@code Content-Type} header value.
     *
     * @throws MimeException when the media type is not a valid {@code type/subtype} token pair
     */
    public static ContentType parse(String value) throws MimeException {
        Objects.requireNonNull(value, "value");
        int semi = value.indexOf(';');
        String media = semi < 0 ? value : value.substring(0, semi);
        // A comment after the media type, as in "text/plain (note)", is dropped. It is rejected if
        // skipComment returns a negative position or if anything other than whitespace follows the
        // position it returns.
        int paren = media.indexOf('(');
        if (paren >= 0) {
            int close = MimeParameters.skipComment(media, paren);
            if (close < 0 || !MimeChars.trimWsp(media.substring(close)).isEmpty()) {
                throw new MimeException("malformed media type in Content-Type");
            }
            media = media.substring(0, paren);
        }
        int slash = media.indexOf('/');
        if (slash < 0) {
            throw new MimeException("Content-Type without a subtype");
        }
        // Whitespace around each half is trimmed, so "Text / Plain" becomes text and plain.
        String t = MimeChars.trimWsp(media.substring(0, slash));
        String s = MimeChars.trimWsp(media.substring(slash + 1));
        if (!MimeChars.isToken(t) || !MimeChars.isToken(s)) {
            throw new MimeException("Content-Type type or subtype is not a token");
        }
        // The substring keeps its leading ';' for the parameter parser.
        Map<String, String> params =
                semi < 0 ? Map.of() : MimeParameters.parse(value.substring(semi));
        return new ContentType(MimeChars.lower(t), MimeChars.lower(s), params);
    }

    /** Builder-style factory: {@code of("multipart/mixed", "boundary", "xxx")}. */
    public static ContentType of(String mimeType, String... nameValuePairs) {
        Objects.requireNonNull(mimeType, "mimeType");
        int slash = mimeType.indexOf('/');
        // Unlike parse, of does not trim the two halves before the token check.
        if (slash < 0 || !MimeChars.isToken(mimeType.substring(0, slash))
                || !MimeChars.isToken(mimeType.substring(slash + 1))) {
            throw new IllegalArgumentException("not a type/subtype: " + mimeType);
        }
        // An odd count is rejected before the loop, so nameValuePairs[i + 1] is always in range.
        if (nameValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("parameter names and values must come in pairs");
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            putParameter(params, nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return new ContentType(MimeChars.lower(mimeType.substring(0, slash)),
                MimeChars.lower(mimeType.substring(slash + 1)), params);
    }

    public String type() {
        return type;
    }

    public String subtype() {
        return subtype;
    }

    /** The lower-cased {@code type/subtype} without parameters. */
    public String mimeType() {
        return type + "/" + subtype;
    }

    /** Case-insensitive comparison of the media type against {@code type/subtype}. */
    public boolean is(String mimeType) {
        // Only the argument is trimmed. A string that carries parameters, such as "text/plain;
        // charset=x", never matches.
        return mimeType != null && MimeChars.equalsIgnoreCaseAscii(mimeType.trim(), mimeType());
    }

    /** Single parameter value (continuations and charset-encoded values decoded), or null. */
    public String parameter(String name) {
        return name == null ? null : parameters.get(MimeChars.lower(name));
    }

    /** All parameters decoded, lower-cased names in header encounter order, immutable. */
    public Map<String, String> parameters() {
        return parameters;
    }

    /** Returns a copy with the parameter added or replaced; {@code null} value removes it. */
    public ContentType withParameter(String name, String value) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>(parameters);
        if (value == null) {
            // A removal checks the name too, so invalid names fail the same way whether they are
            // added or removed.
            if (!MimeChars.isAttribute(name)) {
                throw new IllegalArgumentException(
                        "parameter name is not an RFC 2231 attribute: " + name);
            }
            params.remove(MimeChars.lower(name));
        } else {
            putParameter(params, name, value);
        }
        return new ContentType(type, subtype, params);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mimeType());
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            sb.append("; ").append(MimeParameters.format(e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Parameter values are compared case-sensitively. Map.equals ignores the order of
        // parameters.
        return o instanceof ContentType c && type.equals(c.type) && subtype.equals(c.subtype)
                && parameters.equals(c.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, subtype, parameters);
    }

    private static void putParameter(Map<String, String> params, String name, String value) {
        if (!MimeChars.isAttribute(name)) {
            throw new IllegalArgumentException("parameter name is not an RFC 2231 attribute: "
                    + name);
        }
        Objects.requireNonNull(value, "value of " + name);
        // A name that is already present has its value replaced in place, because LinkedHashMap
        // keeps the first insertion position; "Charset" and "charset" are the same key.
        params.put(MimeChars.lower(name), value);
    }
}
