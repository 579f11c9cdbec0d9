package com.branevik.utils.pgp;

import java.util.ArrayList;
import java.util.List;

public final class HashAlgorithm {

    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String RIPEMD160 = "RIPEMD160";
    public static final String SHA256 = "SHA256";
    public static final String SHA384 = "SHA384";
    public static final String SHA512 = "SHA512";
    public static final String SHA224 = "SHA224";

    private HashAlgorithm() {
    }

    // each row: algorithm id, canonical name, then accepted aliases
    private static final String[][] ALIASES = new String[][]{
            {"1", MD5},
            {"2", SHA1, "SHA-1", "SHA"},
            {"3", RIPEMD160, "RIPEMD-160"},
            {"8", SHA256, "SHA-256"},
            {"9", SHA384, "SHA-384"},
            {"10", SHA512, "SHA-512"},
            {"11", SHA224, "SHA-224"}
    };

    public static int fromString(String name) {
        for (String[] a : ALIASES) {
            for (int i = 1; i < a.length; i++) {
                if (a[i].equalsIgnoreCase(name)) {
                    return Integer.parseInt(a[0]);
                }
            }
        }

        throw new IllegalArgumentException("The supplied hash algorithm parameter is invalid : " + name);
    }

    public static List<Integer> list(String names) {
        List<Integer> l = new ArrayList<>();
        for (String n : names.split(",")) {
            l.add(fromString(n.trim()));
        }
        return l;
    }

    // the preferences written into a new key: each hash once, and no MD5
    public static List<Integer> keyGenerationList(String names) {
        List<Integer> l = new ArrayList<>();
        for (Integer id : list(names)) {
            if (id != 1 && !l.contains(id)) {
                l.add(id);
            }
        }
        return l;
    }

    public static String name(int id) {
        for (String[] a : ALIASES) {
            if (Integer.parseInt(a[0]) == id) {
                return a[1];
            }
        }
        return null;
    }
}
