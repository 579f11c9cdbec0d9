/*
 * Models one HTTP request or response as pseudo-header fields plus an ordered list of regular
 * fields, and converts it to and from a QPACK field list. The request and response factories and
 * addHeader build outgoing messages, and toFields flattens them with pseudo-headers first.
 * fromFields goes the other way: it checks each field's characters and placement, routes
 * pseudo-headers through applyPseudoHeader, stores the rest, then runs validate for the fields
 * each kind requires. Every rule broken becomes an Http3Exception with H3_MESSAGE_ERROR.
 */
package net.vellano;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vellano.Http3Error.Http3Exception;
import net.vellano.qpack.Qpack;

/**
 * One HTTP request or response, in the shape HTTP/3 demands of it:
 * pseudo-headers precede regular fields, all field names are lowercase,
 * and connection-specific fields are forbidden.
 */
public final class HttpMessage {

    /** Connection-specific fields, forbidden in HTTP/3. */
    private static final List<String> CONNECTION_SPECIFIC =
            List.of("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade");
    /**
     * Fixed at construction, this decides which pseudo-headers are allowed and which are required.
     */
    private final boolean isRequest;

    private String method;          // request only
    private String scheme;
    private String authority;
    private String path;
    /**
     * Zero doubles as "not yet set", which applyPseudoHeader relies on to spot a duplicate
     * :status.
     */
    private int    status;          // response only; otherwise 0
    /**
     * Holds regular fields only, in insertion order, and keeps repeated names.
     */
    private final List<Qpack.Field> headers = new ArrayList<>();

    private HttpMessage(boolean isRequest) {
        this.isRequest = isRequest;
    }

    public static HttpMessage request(String method, String scheme, String authority, String path) {
        var m = new HttpMessage(true);
        m.method = method;
        m.scheme = scheme;
        m.authority = authority;
        m.path = path;
        return m;
    }

    public static HttpMessage response(int status) {
        var m = new HttpMessage(false);
        m.status = status;
        return m;
    }

    public boolean isRequest() { return isRequest; }

    public String method() { return method; }

    public String scheme() { return scheme; }

    public String authority() { return authority; }

    public String path() { return path; }

    public int status() { return status; }

    /**
     * Returns an unmodifiable copy, so callers must use addHeader and removeHeader to change the
     * list.
     */
    public List<Qpack.Field> headers() { return List.copyOf(headers); }

    public HttpMessage addHeader(String name, String value) {
        // Only the name is lowercased; the value is stored as given.
        headers.add(new Qpack.Field(name.toLowerCase(Locale.ROOT), value));
        return this;
    }

    // Case-insensitive lookup; returns the first match or null.
    public String header(String name) {
        // Lowercasing the query is enough because stored names are already lowercase.
        var n = name.toLowerCase(Locale.ROOT);
        for (var f : headers) {
            if (f.name().equals(n)) return f.value();
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return header(name) != null;
    }

    /** Removes every field with this name, case-insensitively. */
    public void removeHeader(String name) {
        var n = name.toLowerCase(Locale.ROOT);
        headers.removeIf(f -> f.name().equals(n));
    }

    /** The declared length, or -1 when absent, malformed or negative. */
    public long contentLength() {
        // For example, " 42 " gives 42, while "-5", "abc" and a missing field each give -1. Only
        // the first content-length field is read.
        var v = header("content-length");
        if (v == null) return -1;
        try {
            long n = Long.parseLong(v.trim());
            return n < 0 ? -1 : n;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** As a field section: pseudo-headers first, then regular fields. */
    public List<Qpack.Field> toFields() {
        // The extra capacity of four covers the most pseudo-headers a request adds.
        var fields = new ArrayList<Qpack.Field>(headers.size() + 4);
        if (isRequest) {
            // :method is added unconditionally, while the other three request pseudo-headers are
            // skipped when null.
            fields.add(new Qpack.Field(":method", method));
            if (scheme != null) fields.add(new Qpack.Field(":scheme", scheme));
            if (authority != null) fields.add(new Qpack.Field(":authority", authority));
            if (path != null) fields.add(new Qpack.Field(":path", path));
        } else {
            fields.add(new Qpack.Field(":status", Integer.toString(status)));
        }
        fields.addAll(headers);
        return fields;
    }

    /**
     * Builds a message from a decoded field section, enforcing the HTTP/3
     * well-formedness rules. Any violation is {@code H3_MESSAGE_ERROR}.
     */
    public static HttpMessage fromFields(List<Qpack.Field> fields, boolean expectRequest)
            throws Http3Exception {
        var m = new HttpMessage(expectRequest);
        // Flips to true at the first regular field, after which any pseudo-header is rejected.
        boolean regular = false;
        for (var f : fields) {
            var name = f.name();
            var value = f.value();
            if (name.isEmpty()) {
                throw messageError("a field name is empty");
            }
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Unlike addHeader, this path rejects uppercase names rather than lowercasing
                // them, so mixed-case input fails.
                if (c >= 'A' && c <= 'Z') {
                    throw messageError("field name \"" + name + "\" contains uppercase, which RFC 9114 section 4.2 forbids");
                }
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\0') {
                    throw messageError("field name \"" + name + "\" contains whitespace");
                }
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Tab is the only control character allowed in a value, and DEL (0x7f) is rejected
                // as well.
                if ((c < 0x20 && c != '\t') || c == 0x7f) {
                    throw messageError("value of \"" + name + "\" contains a control character");
                }
            }
            if (name.startsWith(":")) {
                if (regular) {
                    throw messageError("pseudo-header \"" + name + "\" appears after a regular field");
                }
                m.applyPseudoHeader(name, value);
            } else {
                regular = true;
                // The list holds lowercase names, which matches here because uppercase names were
                // already rejected above.
                if (CONNECTION_SPECIFIC.contains(name)) {
                    throw messageError("connection-specific header \"" + name + "\" is forbidden in HTTP/3");
                }
                // For example, "te: trailers" passes, while "te: gzip" or "te: Trailers" fails.
                if (name.equals("te") && !value.equals("trailers")) {
                    throw messageError("TE may only carry \"trailers\" in HTTP/3");
                }
                m.headers.add(new Qpack.Field(name, value));
            }
        }
        // Runs only after every field is applied, since a missing pseudo-header can only be known
        // once the section ends.
        m.validate();
        return m;
    }

    private void applyPseudoHeader(String name, String value) throws Http3Exception {
        switch (name) {
            // Each request pseudo-header is refused in a response, and its null check refuses a
            // second occurrence.
            case ":method"    -> { if (!isRequest) throw messageError(":method in a response"); if (method != null) throw messageError("duplicate :method"); method = value; }
            case ":scheme"    -> { if (!isRequest) throw messageError(":scheme in a response"); if (scheme != null) throw messageError("duplicate :scheme"); scheme = value; }
            case ":authority" -> { if (!isRequest) throw messageError(":authority in a response"); if (authority != null) throw messageError("duplicate :authority"); authority = value; }
            case ":path"      -> { if (!isRequest) throw messageError(":path in a response"); if (path != null) throw messageError("duplicate :path"); path = value; }
            case ":status" -> {
                if (isRequest) throw messageError(":status in a request");
                if (status != 0) throw messageError("duplicate :status");
                try {
                    status = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw messageError("non-numeric :status \"" + value + "\"");
                }
                // For example, "200" is kept, "99" and "600" fail the range check, and "2xx" fails
                // parsing.
                if (status < 100 || status > 599) throw messageError(":status " + status + " is outside 100..599");
            }
            default -> throw messageError("unknown pseudo-header \"" + name + "\"");
        }
    }

    private void validate() throws Http3Exception {
        if (!isRequest) {
            if (status == 0) throw messageError("response has no :status");
            return;
        }
        if (method == null) throw messageError("request has no :method");
        // Compared case-sensitively, so only the exact token CONNECT takes this branch.
        if (method.equals("CONNECT")) {
            // CONNECT carries only :method and :authority.
            if (scheme != null || path != null) throw messageError("CONNECT must not carry :scheme or :path");
            if (authority == null) throw messageError("CONNECT requires :authority");
            return;
        }
        // :authority is not required outside CONNECT.
        if (scheme == null) throw messageError("request has no :scheme");
        if (path == null) throw messageError("request has no :path");
        if (path.isEmpty()) throw messageError("request has an empty :path");
        // For example, "/index" and "*" pass, while "index" or a full URL fails.
        if (!path.startsWith("/") && !path.equals("*")) {
            throw messageError("request :path \"" + path + "\" is neither absolute nor \"*\"");
        }
    }

    private static Http3Exception messageError(String detail) {
        return new Http3Exception(Http3Error.MESSAGE_ERROR, detail);
    }

    @Override
    public String toString() {
        // Null parts print as "null", as with the absent scheme and path of a CONNECT request.
        return isRequest ? method + " " + path + " (" + scheme + "://" + authority + ")" : "HTTP " + status;
    }
}
