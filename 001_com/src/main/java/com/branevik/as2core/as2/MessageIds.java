/*
 * Builds and checks message identifiers of the form local@domain inside angle brackets. generate
 * joins a random UUID to a domain that sanitizeDomain reduces to letters, digits, dots and
 * hyphens. isValid first normalizes the id, then checks its characters, its length and the
 * position of its last '@'. Every method is static and no state is kept.
 */
package com.branevik.as2core.as2;

import java.util.UUID;

/**
 * Generation and validation of {@code msg-id} values.
 *
 * <p>The domain of a generated id is sanitized to letters, digits, {@code .} and {@code -}, so
 * ids such as {@code <A@b@c>} or {@code <"a@b"@c>} cannot be constructed.
 */
public final class MessageIds {

    /** The domain used when none, or none usable, is given. */
    public static final String DEFAULT_DOMAIN = "as2.local";

    /** The longest id, without angle brackets, that {@link #isValid} accepts. */
    public static final int MAX_LENGTH = 998;

    /** A DNS name has at most 253 characters. */
    private static final int MAX_DOMAIN = 253;

    private MessageIds() {}

    /** Returns a new {@code <uuid@domain>} with a random UUID and the sanitized domain. */
    public static String generate(String domain) {
        return "<" + UUID.randomUUID() + "@" + sanitizeDomain(domain) + ">";
    }

    /**
     * Produces a nonempty domain of at most 253 characters for the right-hand side of a
     * Message-ID. ASCII letters, digits, {@code .}, and {@code -} are retained and all other
     * characters are removed; leading and trailing dots and hyphens are trimmed. An empty result
     * falls back to {@link #DEFAULT_DOMAIN}.
     */
    static String sanitizeDomain(String domain) {
        if (domain == null) return DEFAULT_DOMAIN;
        StringBuilder sb = new StringBuilder(Math.min(domain.length(), MAX_DOMAIN));
        // Collection stops once 253 characters are kept, and trimming comes after.
        // "-mail.example.com." becomes "mail.example.com", "a b" becomes "ab", and "@@" falls back
        // to as2.local.
        for (int i = 0; i < domain.length() && sb.length() < MAX_DOMAIN; i++) {
            char c = domain.charAt(i);
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (alnum || c == '.' || c == '-') sb.append(c);
        }
        int b = 0;
        int e = sb.length();
        while (b < e && (sb.charAt(b) == '.' || sb.charAt(b) == '-')) b++;
        while (e > b && (sb.charAt(e - 1) == '.' || sb.charAt(e - 1) == '-')) e--;
        return b == e ? DEFAULT_DOMAIN : sb.substring(b, e);
    }

    /** Strips surrounding whitespace and one matched pair of {@code <} {@code >}. */
    public static String normalize(String id) {
        if (id == null) return null;
        String s = id.trim();
        // Only a matched pair is removed, so "<abc" keeps its '<' and then fails isValid.
        if (s.length() >= 2 && s.charAt(0) == '<' && s.charAt(s.length() - 1) == '>') {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * Returns true when {@code id} holds no control character or tab and, once normalized, is
     * non-empty, at most {@link #MAX_LENGTH} characters of printable ASCII without {@code <} or
     * {@code >}, and has text on both sides of its last {@code @}.
     */
    public static boolean isValid(String id) {
        // Tab is checked separately because hasCtl lets it through.
        if (id == null || HeaderText.hasCtl(id) || id.indexOf('\t') >= 0) return false;
        String n = normalize(id);
        if (n.isEmpty() || n.length() > MAX_LENGTH) return false;
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Space is not a VCHAR, so an id with inner spaces is refused.
            if (!HeaderText.isVchar(c) || c == '<' || c == '>') return false;
        }
        int at = n.lastIndexOf('@');
        // The last '@' is used, so "a@b@c" passes with "a@b" as the local part, while "@x" and
        // "x@" fail.
        return at > 0 && at < n.length() - 1;
    }
}
