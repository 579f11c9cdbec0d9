package com.branevik.as2core.http;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * The character classes of HTTP/1.1 (RFC 9110 section 5.6, RFC 9112): tokens, optional whitespace,
 * visible ASCII, hex digits, and the exception a protocol violation is reported with.
 */
public final class HttpSyntax {
    private HttpSyntax() {
    }

    /** Case-insensitive comparison in ASCII only; false when either side is null. */
    public static boolean equalsIgnoreCaseAscii(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            if (x != y && lower(x) != lower(y)) {
                return false;
            }
        }
        return true;
    }

    /** The value of a hex digit, or -1 when c is not one. */
    public static int hexValue(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /** OWS: space or horizontal tab. */
    public static boolean isOws(int c) {
        return c == ' ' || c == '\t';
    }

    /** A non-empty run of tchar. */
    public static boolean isToken(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!isTchar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Only VCHAR, 0x21 to 0x7E: no space, control or non-ASCII character. */
    public static boolean isVisibleAscii(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x21 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /** The text without leading and trailing OWS. */
    public static String trimOws(String s) {
        int b = 0;
        int e = s.length();
        while (b < e && isOws(s.charAt(b))) {
            b++;
        }
        while (e > b && isOws(s.charAt(e - 1))) {
            e--;
        }
        return s.substring(b, e);
    }

    /** A malformed-message failure for a protocol violation; the caller throws it or attaches it. */
    public static As2Exception malformed(String message) {
        return new As2Exception(Failure.MALFORMED, "HTTP: " + message);
    }

    private static boolean isTchar(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
            return true;
        }
        return "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
    }

    private static char lower(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + 32) : c;
    }
}
