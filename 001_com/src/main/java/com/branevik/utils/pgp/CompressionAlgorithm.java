/*
 * Converts compression algorithm names to integer ids 0 to 3 and back. id() is the lenient lookup,
 * returning -1 for null or unknown input, while fromString() and list() throw on unknown names.
 */
package com.branevik.utils.pgp;

import java.util.ArrayList;
import java.util.List;

public final class CompressionAlgorithm {
    public static final String ZLIB = "ZLIB";
    public static final String ZIP = "ZIP";
    public static final String BZIP2 = "BZIP2";
    public static final String UNCOMPRESSED = "UNCOMPRESSED";

    /**
     * Declaration order differs from the numeric ids (ZLIB is first here but has id 2), so
     * ordinal() is not the id.
     */
    public enum Enum {

        ZLIB,
        ZIP,
        BZIP2,
        UNCOMPRESSED

    }

    private CompressionAlgorithm() {
    }

    /**
     * Trims and upper-cases before matching and also accepts "NONE" as id 0, so " zlib " gives 2.
     */
    public static int id(String name) {
        if (name == null) {
            return -1;
        }

        switch (name.trim().toUpperCase()) {
            case "UNCOMPRESSED":
            case "NONE":
                return 0;
            case "ZIP":
                return 1;
            case "ZLIB":
                return 2;
            case "BZIP2":
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Matches case-insensitively but does not trim; null matches nothing and so throws.
     */
    public static int fromString(String name) {
        // the array index is the algorithm id
        String[] names = {"UNCOMPRESSED", ZIP, ZLIB, BZIP2};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }

        throw new IllegalArgumentException("The supplied compression parameter is invalid");
    }

    public static String name(int id) {
        String[] names = {UNCOMPRESSED, ZIP, ZLIB, BZIP2};
        return id >= 0 && id < names.length ? names[id] : null;
    }

    /**
     * "zip, bzip2" splits to "zip" and " bzip2", which trim to ids [1, 3]; any bad entry aborts
     * the whole list.
     */
    public static List<Integer> list(String names) {
        List<Integer> l = new ArrayList<>();
        for (String n : names.split(",")) {
            l.add(fromString(n.trim()));
        }
        return l;
    }
}
