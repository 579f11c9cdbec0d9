/*
 * Provides the ASCII character classes, space-and-tab trimming, quote removal and quote-aware
 * splitting shared by the header parsers and validators in this package. Checks test single UTF-16
 * chars, so anything outside printable ASCII fails the VCHAR test. lowerAscii folds case without
 * depending on the locale, and micalg maps hash-algorithm tokens to DigestAlg values.
 */
package com.branevik.as2core.as2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.crypto.DigestAlg;

import java.util.ArrayList;
import java.util.List;

/**
 * RFC 5234 core rules applied to the narrow value grammars this package recognizes.
 *
 * <p>A value token here is printable ASCII and inner whitespace, except {@code "}, {@code ,},
 * {@code ;}, and {@code =}.</p>
 */
final class HeaderText {

    private HeaderText() {}

    /** CTL: C0 controls and DEL, HTAB included. */
    static boolean isCtl(char c) {
        return c < 0x20 || c == 0x7f;
    }

    /** WSP := SP / HTAB. */
    static boolean isWsp(char c) {
        return c == ' ' || c == '\t';
    }

    /** VCHAR := ASCII printable range. Non-ASCII is intentionally excluded here. */
    static boolean isVchar(char c) {
        return c >= 0x21 && c <= 0x7e;
    }

    /** True when {@code s} holds a control character other than HTAB. */
    static boolean hasCtl(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tab is the one control character let through, so tab-separated values still parse;
            // rejectCtl and MessageIds.isValid inherit this.
            if (isCtl(c) && c != '\t') return true;
        }
        return false;
    }

    static void rejectCtl(String s, String what) throws As2Exception {
        if (hasCtl(s)) {
            throw new As2Exception(Failure.MALFORMED, what + " contains a control character");
        }
    }

    /**
     * Only space and tab are trimmed, unlike String.trim. An all-whitespace string gives the empty
     * string.
     */
    static String trimWsp(String s) {
        int b = 0;
        int e = s.length();
        while (b < e && isWsp(s.charAt(b))) b++;
        while (e > b && isWsp(s.charAt(e - 1))) e--;
        return s.substring(b, e);
    }

    /** Removes one fully quoted {@code quoted-string}. Escapes are not interpreted. */
    static String unquote(String s) {
        s = trimWsp(s);
        // Removes one pair and trims inside it, so ' " sha256 " ' gives "sha256". A lone '"' is
        // returned unchanged.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            s = trimWsp(s.substring(1, s.length() - 1));
        }
        return s;
    }

    /**
     * Splits on one delimiter while recognizing {@code quoted-string} boundaries. A backslash
     * quoted-pair is skipped so an escaped quote cannot end the string.
     */
    static List<String> split(String s, char delimiter, String what) throws As2Exception {
        List<String> out = new ArrayList<>();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                // The character after a backslash is skipped, so in "a\"b" the escaped quote does
                // not close the string.
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delimiter) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // An open quote at the end is an error rather than being merged into the last item. Items
        // are not trimmed, and the list always has at least one entry; empty input gives [""].
        if (quoted) throw new As2Exception(Failure.MALFORMED, what + " has an unterminated quoted string");
        out.add(s.substring(start));
        return out;
    }

    /** Non-empty value token with no leading or trailing whitespace. */
    static boolean isValueToken(String s) {
        // Inner spaces are allowed, so "sha 256" passes while " sha256" does not.
        if (s == null || s.isEmpty() || isWsp(s.charAt(0)) || isWsp(s.charAt(s.length() - 1))) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(isVchar(c) || isWsp(c)) || c == '"' || c == ',' || c == ';' || c == '=') return false;
        }
        return true;
    }

    /**
     * Maps a micalg token to its algorithm; besides the forms {@link DigestAlg#fromMicalg} knows,
     * {@code sha384} and {@code rsa-sha384} map to SHA-384.
     */
    static DigestAlg micalg(String token) {
        DigestAlg alg = DigestAlg.fromMicalg(token);
        // A null token returns null. The fallback accepts forms such as "RSA-SHA384" after
        // lowercasing and removing the prefix.
        if (alg != null || token == null) return alg;
        token = lowerAscii(unquote(token));
        if (token.startsWith("rsa-")) token = token.substring(4);
        return token.equals("sha384") ? DigestAlg.SHA384 : null;
    }

    /** ABNF ALPHA is ASCII only; String's locale-dependent case conversions are avoided. */
    static String lowerAscii(String s) {
        // The array is created only when an uppercase ASCII letter is found, so lowercase input
        // returns the same string. Non-ASCII letters are left unchanged.
        char[] c = null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                if (c == null) c = s.toCharArray();
                c[i] = (char) (ch + ('a' - 'A'));
            }
        }
        return c == null ? s : new String(c);
    }
}
