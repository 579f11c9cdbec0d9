package com.branevik.as2core.compat;

import java.util.ArrayList;
import java.util.List;

/** The compat-layer warnings, in order. */
final class Warnings {

    private static final int SHOW_CHARS = 80;

    private final List<String> list = new ArrayList<>();

    void add(String key, String message) {
        list.add(key + ": " + message);
    }

    void refuse(String key, String message) {
        list.add("refused: " + key + ": " + message);
    }

    List<String> list() {
        return list;
    }

    /** Format a value for a warning: cut it off and replace non-printable characters. */
    static String show(String v) {
        return clean(v, SHOW_CHARS);
    }

    /** A property key, shown up to its first non-token character or SHOW_CHARS characters; "..." marks a cut. */
    static String name(String v) {
        if (v == null) {
            return "(absent)";
        }
        int n = 0;
        while (n < v.length() && n < SHOW_CHARS && isTchar(v.charAt(n))) {
            n++;
        }
        return n == v.length() ? v : v.substring(0, n) + "...";
    }

    private static boolean isTchar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
    }

    /** Format a value: cut it off after max characters and replace non-printable characters with '?'. */
    static String clean(String v, int max) {
        if (v == null) {
            return "(absent)";
        }
        StringBuilder sb = new StringBuilder(Math.min(v.length(), max) + 3);
        for (int i = 0; i < v.length() && i < max; i++) {
            char c = v.charAt(i);
            sb.append(c >= 0x20 && c <= 0x7E ? c : '?');
        }
        if (v.length() > max) {
            sb.append("...");
        }
        return sb.toString();
    }
}
