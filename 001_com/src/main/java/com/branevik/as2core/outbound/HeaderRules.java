package com.branevik.as2core.outbound;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which headers the packager and the HTTP sender own, and the value rules of the headers the
 * packager writes. The name sets compare case-insensitively.
 */
final class HeaderRules {
    /** The MIME entity headers the packager writes on each part. */
    static final Set<String> ENTITY_HEADERS = names("Content-Type", "Content-Transfer-Encoding",
            "Content-Disposition", "Content-ID");
    /** The headers of the message itself, written from the settings. */
    static final Set<String> PACKAGER_HEADERS = names("Message-ID", "AS2-Version", "AS2-From", "AS2-To", "Date",
            "MIME-Version", "Subject", "Disposition-Notification-To", "Disposition-Notification-Options",
            "Receipt-Delivery-Option", "EDIINT-Features", "AS2-Product", "From", "User-Agent",
            "Content-Type", "Content-Transfer-Encoding", "Content-Disposition", "Content-ID");
    /** The headers of the HTTP exchange. */
    static final Set<String> TRANSPORT_HEADERS = names("Host", "Content-Length", "Transfer-Encoding", "Connection",
            "Expect", "TE", "Trailer", "Upgrade", "Keep-Alive", "Proxy-Connection", "Authorization",
            "Proxy-Authorization");

    /** An encoded-word may be 75 characters; "=?UTF-8?B?" and "?=" take 12 of them. */
    private static final int WORD_BYTES = 45;

    private HeaderRules() {
    }

    private static Set<String> names(String... n) {
        TreeSet<String> s = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        s.addAll(List.of(n));
        return Collections.unmodifiableSet(s);
    }

    /** Printable US-ASCII, space included. */
    static boolean isPrintableAscii(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /** Printable US-ASCII or tab: what a header value may hold. */
    static boolean isHeaderText(String s) {
        return s != null && isPrintableAscii(s.replace('\t', ' '));
    }

    /**
     * The Subject as a header value: printable ASCII as it is, anything else as RFC 2047 UTF-8
     * encoded-words, split between characters.
     */
    static String encodeSubject(String subject) {
        if (subject == null) {
            return null;
        }
        if (isPrintableAscii(subject)) {
            return subject;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < subject.length()) {
            int end = i;
            int bytes = 0;
            while (end < subject.length()) {
                int cp = subject.codePointAt(end);
                int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (bytes + n > WORD_BYTES && end > i) {
                    break;
                }
                bytes += n;
                end += Character.charCount(cp);
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append("=?UTF-8?B?").append(Base64.getEncoder()
                    .encodeToString(subject.substring(i, end).getBytes(StandardCharsets.UTF_8))).append("?=");
            i = end;
        }
        return out.toString();
    }

    /** @throws IllegalArgumentException naming {@code what} when the value is not printable ASCII */
    static String requirePrintable(String value, String what) {
        if (!isPrintableAscii(value)) {
            throw new IllegalArgumentException(what + " must be printable US-ASCII");
        }
        return value;
    }

    /** @throws IllegalArgumentException unless the value is an absolute http or https URL with a host */
    static String requireHttpUrl(String url) {
        if (url == null || !isPrintableAscii(url)) {
            throw new IllegalArgumentException("an asynchronous MDN needs an http(s) URL of printable US-ASCII");
        }
        try {
            URI u = new URI(url);
            String scheme = u.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    || u.getHost() == null) {
                throw new IllegalArgumentException("the asynchronous MDN URL must be http(s) with a host: " + url);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("the asynchronous MDN URL does not parse: " + url);
        }
        return url;
    }
}
