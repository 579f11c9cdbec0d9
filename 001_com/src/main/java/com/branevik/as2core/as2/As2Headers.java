package com.branevik.as2core.as2;

import com.branevik.as2core.server.EndpointConfig;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Locale;
import java.util.StringJoiner;

/** Values of the AS2 headers Date, EDIINT-Features and AS2-Product. */
public final class As2Headers {
    /** IMF-fixdate (RFC 9110 section 5.6.7), the RFC 1123 form with a two-digit day. */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT).withZone(ZoneOffset.UTC);

    private As2Headers() {
    }

    public static String date(Instant instant) {
        return DATE.format(instant);
    }

    /**
     * The feature tokens joined with ", ".
     *
     * @throws IllegalArgumentException when a token is null or not an HTTP token
     */
    public static String features(Collection<String> tokens) {
        StringJoiner j = new StringJoiner(", ");
        for (String t : tokens) {
            if (!isToken(t)) {
                throw new IllegalArgumentException("EDIINT-Features token is not a token: " + t);
            }
            j.add(t);
        }
        return j.toString();
    }

    /**
     * {@code [PEN-n:]name:version}; the name is lower-cased. A blank pen is left out, and a pen may
     * be given with or without its {@code PEN-} prefix.
     *
     * @throws IllegalArgumentException when the parts do not form a product token
     */
    public static String product(String pen, String name, String version) {
        String p = pen == null || pen.isBlank() ? "" : pen.trim();
        if (p.regionMatches(true, 0, "PEN-", 0, 4)) {
            p = p.substring(4);
        }
        String value = (p.isEmpty() ? "" : "PEN-" + p + ":")
                + (name == null ? "" : name.trim().toLowerCase(Locale.ROOT)) + ":" + (version == null ? "" : version.trim());
        if (!EndpointConfig.isProduct(value)) {
            throw new IllegalArgumentException("not a product token [PEN-<n>:]name:version: " + value);
        }
        return value;
    }

    private static boolean isToken(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
