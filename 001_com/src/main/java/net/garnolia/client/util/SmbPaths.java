package net.garnolia.client.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Share-relative SMB paths: components separated by '\', no leading or trailing separator,
 * "" for the share root.
 */
public final class SmbPaths {

    private SmbPaths() {}

    /** Normalises separators, drops "." and resolves ".."; a path that leaves the root is refused. */
    public static String normalize(String path) {
        if (path == null) return "";
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.replace('/', '\\').split("\\\\")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (parts.isEmpty()) throw new IllegalArgumentException("path escapes the share root: " + path);
                parts.removeLast();
                continue;
            }
            parts.addLast(part);
        }
        return String.join("\\", parts);
    }

    /** Last component ("" for the root). */
    public static String name(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('\\');
        return i < 0 ? path : path.substring(i + 1);
    }

    /** Everything but the last component ("" at the top). */
    public static String parent(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('\\');
        return i < 0 ? "" : path.substring(0, i);
    }

    public static boolean isDot(String name) {
        return ".".equals(name) || "..".equals(name);
    }

    public static String join(String parent, String child) {
        if (parent == null || parent.isEmpty()) return child == null ? "" : child;
        if (child == null || child.isEmpty()) return parent;
        return parent + "\\" + child;
    }

    /** Splits \\server\share[\path] into { server, share, path }. */
    public static String[] parseUnc(String unc) {
        if (unc == null) throw new IllegalArgumentException("no UNC path");
        String s = unc.replace('/', '\\');
        if (!s.startsWith("\\\\")) throw new IllegalArgumentException("not a UNC path: " + unc);
        s = s.substring(2);
        int a = s.indexOf('\\');
        if (a <= 0 || a == s.length() - 1) throw new IllegalArgumentException("no share in UNC path: " + unc);
        String server = s.substring(0, a);
        String rest = s.substring(a + 1);
        int b = rest.indexOf('\\');
        String share = b < 0 ? rest : rest.substring(0, b);
        String path = b < 0 ? "" : normalize(rest.substring(b + 1));
        if (share.isEmpty()) throw new IllegalArgumentException("no share in UNC path: " + unc);
        return new String[] { server, share, path };
    }
}
