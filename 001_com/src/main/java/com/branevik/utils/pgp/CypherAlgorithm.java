/*
 * Converts cipher algorithm names to integer ids 0 to 13 and back through two separate lookups.
 * id() is a switch that trims, upper-cases and turns '-' into '_' before matching, and returns -1
 * on null or unknown input. fromString(), list() and name() instead scan the ALIASES table, where
 * matching is exact apart from letter case. "NONE" has no row in that table, so id("NONE") is 0
 * but fromString("NONE") throws and name(0) returns null.
 */
package com.branevik.utils.pgp;

import java.util.ArrayList;
import java.util.List;

public final class CypherAlgorithm {

    public static final String NONE = "NONE";
    public static final String TRIPLE_DES = "TRIPLE_DES";
    public static final String CAST5 = "CAST5";
    public static final String BLOWFISH = "BLOWFISH";
    public static final String AES_128 = "AES_128";
    public static final String AES_192 = "AES_192";
    public static final String AES_256 = "AES_256";
    public static final String TWOFISH = "TWOFISH";
    public static final String DES = "DES";
    public static final String SAFER = "SAFER";
    public static final String IDEA = "IDEA";
    public static final String CAMELLIA_128 = "CAMELLIA_128";
    public static final String CAMELLIA_192 = "CAMELLIA_192";
    public static final String CAMELLIA_256 = "CAMELLIA_256";

    /**
     * Enum order is not id order (IDEA is id 1 but is declared eleventh), so ordinal() cannot
     * stand in for id().
     */
    public enum Enum {

        NONE,
        TRIPLE_DES,
        CAST5,
        BLOWFISH,
        AES_128,
        AES_192,
        AES_256,
        TWOFISH,
        DES,
        SAFER,
        IDEA,
        CAMELLIA_128,
        CAMELLIA_192,
        CAMELLIA_256

    }

    private CypherAlgorithm() {
    }

    public static int id(String name) {
        if (name == null) {
            return -1;
        }

        // Because dashes are normalised first, "aes-256" becomes "AES_256" and gives 9, while
        // "3-des" becomes "3_DES", matches no case and gives -1.
        switch (name.trim().toUpperCase().replace('-', '_')) {
            case "NONE":
                return 0;
            case "IDEA":
                return 1;
            case "TRIPLE_DES":
            case "3DES":
                return 2;
            case "CAST5":
                return 3;
            case "BLOWFISH":
                return 4;
            case "SAFER":
                return 5;
            case "DES":
                return 6;
            case "AES_128":
            case "AES128":
                return 7;
            case "AES_192":
            case "AES192":
                return 8;
            case "AES_256":
            case "AES256":
                return 9;
            case "TWOFISH":
                return 10;
            case "CAMELLIA_128":
                return 11;
            case "CAMELLIA_192":
                return 12;
            case "CAMELLIA_256":
                return 13;
            default:
                return -1;
        }
    }

    /**
     * Skips column 0 of each row, so the id string itself is never accepted as a name. There is no
     * trimming, and null matches no alias, so both untrimmed names and null throw
     * IllegalArgumentException.
     */
    public static int fromString(String name) {
        for (String[] a : ALIASES) {
            for (int i = 1; i < a.length; i++) {
                if (a[i].equalsIgnoreCase(name)) {
                    return Integer.parseInt(a[0]);
                }
            }
        }

        throw new IllegalArgumentException("The supplied cypher algorithm parameter is invalid : " + name);
    }

    // each row: algorithm id, canonical name, then accepted aliases
    private static final String[][] ALIASES = new String[][]{
            {"2", TRIPLE_DES, "TRIPLE-DES", "3DES", "3-DES"},
            {"3", CAST5, "CAST_5", "CAST-5"},
            {"4", BLOWFISH},
            {"7", AES_128, "AES128", "AES-128"},
            {"9", AES_256, "AES256", "AES-256"},
            {"8", AES_192, "AES192", "AES-192"},
            {"10", TWOFISH},
            {"6", DES},
            {"5", SAFER},
            {"1", IDEA},
            {"11", CAMELLIA_128},
            {"12", CAMELLIA_192},
            {"13", CAMELLIA_256}
    };

    /**
     * "aes256, 3des" trims to "aes256" and "3des" and returns [9, 2]; the first unknown entry
     * throws and the partial list is discarded.
     */
    public static List<Integer> list(String names) {
        List<Integer> l = new ArrayList<>();
        for (String n : names.split(",")) {
            l.add(fromString(n.trim()));
        }
        return l;
    }

    /**
     * Returns column 1, the canonical name, of the first row whose id matches. Ids with no row,
     * such as 0 or a negative number, return null.
     */
    public static String name(int id) {
        for (String[] a : ALIASES) {
            if (Integer.parseInt(a[0]) == id) {
                return a[1];
            }
        }
        return null;
    }

}
