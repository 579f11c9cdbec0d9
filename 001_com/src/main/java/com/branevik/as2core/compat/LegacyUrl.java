package com.branevik.as2core.compat;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reads legacy URL strings; malformed input is refused with a warning. */
final class LegacyUrl {

    /** Longer URLs are refused. */
    static final int MAX_URL_CHARS = 8192;
    /** A fragment parameter whose name or value is longer than this is skipped. */
    static final int MAX_PARAM_CHARS = 998;
    /** At most this many fragment parameters are read. */
    static final int MAX_PARAMS = 64;

    private LegacyUrl() {}

    /** The {xxx} substitution tokens, applied in this order with plain String.replace. */
    private static final String[][] VRL_TOKENS = {
            {"{star}", "*"}, {"{at}", "@"}, {"{quote}", "\""}, {"{apos}", "'"},
            {"{plus}", "+"}, {"{colon}", ":"}, {"{percent}", "%"}, {"{amp}", "&"},
            {"{question}", "?"}, {"{slash}", "/"}, {"{backslash}", "\\"}, {"{hash}", "#"},
            {"{pipe}", "|"}, {"{lt}", "<"}, {"{gt}", ">"},
            {"{leftbracket}", "["}, {"{rightbracket}", "]"},
            {"{STAR}", "*"}, {"{AT}", "@"}, {"{QUOTE}", "\""}, {"{APOS}", "'"},
            {"{PLUS}", "+"}, {"{COLON}", ":"}, {"{PERCENT}", "%"}, {"{AMP}", "&"},
            {"{QUESTION}", "?"}, {"{SLASH}", "/"}, {"{BACKSLASH}", "\\"}, {"{HASH}", "#"},
            {"{PIPE}", "|"}, {"{LT}", "<"}, {"{GT}", ">"},
            {"{LEFTBRACKET}", "["}, {"{RIGHTBRACKET}", "]"}
    };

    /** Result of parsing one URL string. url == null means the URL cannot be used. */
    record Parsed(URI url, String user, String password, Map<String, String> params) {}

    /**
     * Trims the string, splits off the fragment at the first '#', reads the user-info and the fragment parameters. Malformed input is refused
     * with a warning; user-info together with an '@' after the '#' is refused, as it points at an unencoded '#' inside a password.
     */
    static Parsed parse(String raw, Warnings w, String key) {
        String s = raw.trim();
        if (s.length() > MAX_URL_CHARS) {
            w.refuse(key, "is longer than " + MAX_URL_CHARS + " characters");
            return new Parsed(null, null, null, Map.of());
        }
        int hash = s.indexOf('#');
        String fragment = hash >= 0 ? s.substring(hash + 1) : null;
        if (hash >= 0) {
            s = s.substring(0, hash);
        }
        String scheme = scheme(s);
        if ("as2".equals(scheme)) {
            w.add(key, "as2:// is sent as http://, as the legacy engine did");
            scheme = "http";
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            String why = scheme == null
                    ? "it does not start with a scheme and '://'"
                    : "the scheme is '" + Warnings.show(scheme) + "'";
            w.refuse(key, "is not an http:// or https:// URL (" + why + ")");
            return refused(fragment, w, key, null, null);
        }
        String rest = s.substring(s.indexOf("://") + 3);
        // The user-info ends at the LAST '@' before the first '/'; the host follows it, up to the next '/' or '?'.
        int slash = rest.indexOf('/');
        int at = rest.lastIndexOf('@', (slash < 0 ? rest.length() : slash) - 1);
        int authEnd = rest.length();
        for (int i = at + 1; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?') {
                authEnd = i;
                break;
            }
        }
        String hostPort = rest.substring(at + 1, authEnd);
        String tail = rest.substring(authEnd);
        // With user-info, an '@' in the fragment means an unencoded '#' inside the password cut the URL there.
        if (at >= 0 && fragment != null && fragment.indexOf('@') >= 0) {
            w.refuse(key, "has user-info and an '@' after the '#': an unencoded '#' in the password cut the URL there, and the credentials would go "
                    + "to a host taken from the password (legacy sent them there); write the '#' as %23 or {hash}");
            return new Parsed(null, null, null, Map.of());
        }
        String user = null, password = null;
        if (at > 0) {
            String userInfo = rest.substring(0, at);
            int colon = userInfo.indexOf(':');
            String u = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
            String p = colon < 0 ? "" : decode(userInfo.substring(colon + 1));
            if (colon < 0) {
                w.add(key, "the user-info has no ':' and so no password; an empty password is sent");
            }
            if (u.isEmpty()) {
                if (!p.isEmpty()) {
                    w.add(key, "the user-info has a password but no user name; no credentials are sent");
                }
            } else {
                user = u;
                password = p;
            }
        }
        if (hostPort.isEmpty()) {
            w.refuse(key, "has no host");
            return refused(fragment, w, key, user, password);
        }
        String pathPart = tail.indexOf('?') < 0 ? tail : tail.substring(0, tail.indexOf('?'));
        if (pathPart.indexOf('@') >= 0) {
            w.add(key, "the path holds an '@'; if it ends a password that contains an unencoded '/', "
                    + "write that '/' as %2F or {slash}: as written, the text before the '/' is the host");
        }
        String path = tail.isEmpty() || tail.charAt(0) == '?' ? "/" + tail : tail;
        String text = scheme + "://" + hostPort + encodeIllegal(path);
        URI url;
        try {
            url = new URI(text);
        } catch (URISyntaxException e) {
            w.refuse(key, "is not a valid URL: " + Warnings.show(e.getReason()));
            return refused(fragment, w, key, user, password);
        }
        if (url.getHost() == null || url.getRawUserInfo() != null) {
            w.refuse(key, "has no host and port java.net.URI accepts (a port is digits only; underscores and other characters "
                    + "outside RFC 3986 are not allowed in host names)");
            return refused(fragment, w, key, user, password);
        }
        if (url.getPort() == 0 || url.getPort() > 65535) {
            w.refuse(key, "has a port outside 1..65535");
            return refused(fragment, w, key, user, password);
        }
        if (user != null && scheme.equals("http")) {
            w.add(key, "Basic credentials in an http:// URL travel unencrypted; v2 cannot send them safely (use https://)");
        }
        Map<String, String> params = fragment == null ? Map.of() : fragment(fragment, w, key);
        return new Parsed(url, user, password, params);
    }

    private static Parsed refused(String fragment, Warnings w, String key, String user, String password) {
        // an '@' in the fragment of a refused URL may point at an unencoded '#' inside a password
        if (fragment != null && fragment.indexOf('@') >= 0) {
            w.add(key, "the fragment holds an '@': if the '#' before it belongs to a password, write it as %23 or {hash} "
                    + "(as written, the URL ends at the '#')");
        }
        return new Parsed(null, user, password, Map.of());
    }

    /** The lowercased scheme of a single URL, or null when the string does not start with "scheme://". */
    static String scheme(String s) {
        int sep = s.indexOf("://");
        if (sep <= 0 || !isAlpha(s.charAt(0))) {
            return null;
        }
        for (int i = 1; i < sep; i++) {
            char c = s.charAt(i);
            if (!isAlpha(c) && !(c >= '0' && c <= '9') && c != '+' && c != '-' && c != '.') {
                return null;
            }
        }
        return s.substring(0, sep).toLowerCase(Locale.ROOT);
    }

    private static boolean isAlpha(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /** Fragment -> at most MAX_PARAMS parameters, each split at the FIRST '=', trimmed, both lengths <= MAX_PARAM_CHARS. */
    static Map<String, String> fragment(String fragment, Warnings w, String key) {
        Map<String, String> params = new LinkedHashMap<>();
        int subParams = 0, withoutEq = 0, tooLong = 0;
        // a segment without '=' that holds an '@' is most likely part of a password cut off by an unencoded '#'
        boolean withoutEqHasAt = false;
        for (String seg : fragment.split("&")) {
            int eq = seg.indexOf('=');
            if (eq < 0) {
                // its content is never quoted: it may hold a secret
                if (!seg.isBlank()) {
                    withoutEq++;
                    withoutEqHasAt |= seg.indexOf('@') >= 0;
                }
                continue;
            }
            String name = seg.substring(0, eq).trim();
            String value = seg.substring(eq + 1).trim();
            if (name.isEmpty()) {
                w.add(key, "a fragment parameter without a name is ignored");
                continue;
            }
            if (name.length() > MAX_PARAM_CHARS || value.length() > MAX_PARAM_CHARS) {
                tooLong++;
                continue;
            }
            if (params.size() >= MAX_PARAMS && !params.containsKey(name)) {
                if (subParams++ == 0) {
                    w.add(key, "more than " + MAX_PARAMS + " fragment parameters; the rest are ignored");
                }
                continue;
            }
            params.put(name, value);
        }
        if (withoutEq > 0) {
            w.add(key, count(withoutEq, "fragment segment has", "fragment segments have") + " no '=' and " + (withoutEq == 1 ? "is" : "are")
                    + " ignored (not quoted: it may hold a secret)" + (withoutEqHasAt ? "; an unencoded '#' in a password starts the fragment: write it as %23 or {hash}" : ""));
        }
        if (tooLong > 0) {
            w.add(key, count(tooLong, "fragment parameter is", "fragment parameters are") + " longer than " + MAX_PARAM_CHARS + " characters and ignored");
        }
        return params;
    }

    static String count(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /**
     * A user name or password: percent-decoded ('+' stays '+') unless it holds "% " or ends with '%'; a string that cannot be decoded is
     * kept as it is. ASCII control characters other than \t..\r are replaced by '_', as the value is sent in an HTTP header; then the VRL
     * tokens are replaced.
     */
    static String decode(String s) {
        String r = s;
        if (r.indexOf("% ") < 0 && !r.endsWith("%")) {
            try {
                r = URLDecoder.decode(r.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                r = s;
            }
        }
        StringBuilder sb = new StringBuilder(r.length());
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            sb.append(c < 0x20 && (c < '\t' || c > '\r') ? '_' : c);
        }
        r = sb.toString();
        for (String[] t : VRL_TOKENS) {
            r = r.replace(t[0], t[1]);
        }
        return r;
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Percent-encodes (as UTF-8) the characters java.net.URI refuses to parse, and nothing else; a '%' that does not begin an escape
     * sequence becomes "%25".
     */
    static String encodeIllegal(String tail) {
        StringBuilder sb = new StringBuilder(tail.length() + 16);
        for (int i = 0; i < tail.length(); ) {
            char c = tail.charAt(i);
            if (c == '%') {
                boolean escape = i + 2 < tail.length() && isHex(tail.charAt(i + 1)) && isHex(tail.charAt(i + 2));
                sb.append(escape ? "%" : "%25");
                i++;
            } else if (isAllowed(c)) {
                sb.append(c);
                i++;
            } else {
                int cp = tail.codePointAt(i);
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
                i += Character.charCount(cp);
            }
        }
        return sb.toString();
    }

    private static boolean isAllowed(char c) {
        // unreserved characters, sub-delims and ':', '@', '/', '?'
        if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
            return true;
        }
        return "-._~!$&'()*+,;=:@/?".indexOf(c) >= 0;
    }

    private static boolean isHex(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    // host names that count as loopback
    private static final Set<String> LOOPBACK_NAMES = Set.of("localhost", "localhost.localdomain", "localhost6", "localhost6.localdomain6",
            "ip6-localhost", "ip6-loopback");

    /**
     * Does the URL point at this machine? Loopback names and names under ".localhost", IPv4 literals in inet_aton syntax in 127/8 or 0.0.0.0,
     * and IPv6 loopback, any-local or IPv4-compatible 127.x.x.x literals count; a malformed host does not.
     */
    static boolean isLoopback(String url) {
        String h = host(url);
        if (h == null) {
            return false;
        }
        if (LOOPBACK_NAMES.contains(h) || h.endsWith(".localhost")) {
            return true;
        }
        long v4 = inetAton(h);
        if (v4 >= 0) {
            return v4 >>> 24 == 127 || v4 == 0;
        }
        // an IPv6 literal: getByName parses it without a host lookup
        if (h.indexOf(':') >= 0 && (h.charAt(0) == ':' || isHex(h.charAt(0)))) {
            try {
                InetAddress a = InetAddress.getByName(h);
                if (a.isLoopbackAddress() || a.isAnyLocalAddress()) {
                    return true;
                }
                // the IPv4-compatible form ::127.x.x.x
                byte[] b = a.getAddress();
                if (b.length == 16 && (b[12] & 0xFF) == 127) {
                    for (int i = 0; i < 12; i++) {
                        if (b[i] != 0) {
                            return false;
                        }
                    }
                    return true;
                }
            } catch (UnknownHostException | SecurityException | IllegalArgumentException ignored) {
                return false; // an unparsable literal is not this machine
            }
        }
        return false;
    }

    /** The lowercase host of a URL without user-info, brackets, IPv6 zone, port or trailing dot; null if there is none. */
    private static String host(String url) {
        String a;
        try {
            a = new URI(url.trim()).getRawAuthority();
        } catch (URISyntaxException e) {
            return null;
        }
        if (a == null) {
            return null;
        }
        a = a.substring(a.lastIndexOf('@') + 1);
        String h;
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            if (close < 0) {
                return null;
            }
            h = a.substring(1, close);
            // the IPv6 zone names an interface and says nothing about loopback
            int zone = h.indexOf('%');
            h = zone < 0 ? h : h.substring(0, zone);
        } else {
            int colon = a.indexOf(':');
            h = colon < 0 ? a : a.substring(0, colon);
        }
        h = h.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        return h.isEmpty() ? null : h;
    }

    /**
     * The BSD inet_aton syntax: 1..4 dot-separated parts, the last part filling all remaining bytes, every part in decimal, octal ("leading 0")
     * or hex ("leading 0x"); an empty part fails ("1..1"). Returns the combined address, or -1 if the host is not an IPv4 literal.
     */
    static long inetAton(String h) {
        String[] parts = h.split("\\.", -1);
        if (parts.length > 4) {
            return -1;
        }
        long result = 0;
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) {
                return -1;
            }
            int radix = 10, start = 0;
            if (p.length() > 1 && p.charAt(0) == '0') {
                boolean hex = p.charAt(1) == 'x' || p.charAt(1) == 'X';
                radix = hex ? 16 : 8;
                start = hex ? 2 : 1;
            }
            long v = 0;
            for (int k = start; k < p.length(); k++) {
                char c = p.charAt(k);
                int d = c < 0x80 ? Character.digit(c, radix) : -1;
                if (d < 0) {
                    return -1;
                }
                v = v * radix + d;
                if (v > 0xFFFFFFFFL) { // stops a very long part from overflowing the long
                    return -1;
                }
            }
            boolean last = i == parts.length - 1;
            long max = last ? (0xFFFFFFFFL >>> (8 * i)) : 255;
            if (v > max) {
                return -1;
            }
            result |= last ? v : v << (8 * (3 - i));
        }
        return result;
    }

    /** The URL as it may appear in a log: scheme and host only; user-info, path, query and fragment are hidden. */
    static String redact(String url) {
        if (url == null) {
            return null;
        }
        URI u;
        try {
            u = new URI(url.trim());
        } catch (URISyntaxException e) {
            return "(not a valid URL)";
        }
        String auth = u.getRawAuthority();
        if (u.isOpaque() || u.getScheme() == null || auth == null) {
            return "(not a scheme://host URL)";
        }
        StringBuilder sb = new StringBuilder(Warnings.show(u.getScheme().toLowerCase(Locale.ROOT))).append("://");
        int at = auth.lastIndexOf('@');
        if (at >= 0) {
            sb.append("***@");
            auth = auth.substring(at + 1);
        }
        // a secret may itself contain '@': with an '@' after the authority the split may be wrong, so the host is hidden
        String path = u.getRawPath();
        boolean atAfterAuthority = path != null && path.indexOf('@') >= 0
                || u.getRawQuery() != null && u.getRawQuery().indexOf('@') >= 0
                || u.getRawFragment() != null && u.getRawFragment().indexOf('@') >= 0;
        sb.append(!atAfterAuthority && plainHostPort(auth) ? Warnings.show(auth) : "(host hidden)");
        if (path != null && !path.isEmpty()) {
            sb.append(path.equals("/") ? "/" : "/...");
        }
        if (u.getRawQuery() != null) {
            sb.append("?...");
        }
        if (u.getRawFragment() != null) {
            sb.append("#...");
        }
        return sb.toString();
    }

    /**
     * Is the authority a plain host or a bracketed IPv6 literal, with digits (or nothing) after the ':'? The port test is syntactic only:
     * 0 or 65536+ pass too.
     */
    private static boolean plainHostPort(String a) {
        String port;
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            if (close < 0 || close + 1 < a.length() && a.charAt(close + 1) != ':') {
                return false;
            }
            port = close + 1 < a.length() ? a.substring(close + 2) : null;
        } else {
            int colon = a.indexOf(':');
            if (colon == 0 || a.isEmpty()) {
                return false; // ":443" and "": not a host
            }
            port = colon < 0 ? null : a.substring(colon + 1);
        }
        if (port != null) {
            for (int i = 0; i < port.length(); i++) {
                if (port.charAt(i) < '0' || port.charAt(i) > '9') {
                    return false;
                }
            }
        }
        return true;
    }
}
