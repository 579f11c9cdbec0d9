package net.garnolia.server.share;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A virtual file system exposed as one SMB share.
 *
 * <p>Path arguments are share-relative and {@code \}-separated (the share root is the empty path);
 * matching is case-insensitive, as on Windows.
 *
 * <p>Operations signal filesystem conditions by throwing the matching {@link java.io.IOException} subtypes
 * ({@link java.nio.file.NoSuchFileException}, {@link java.nio.file.AccessDeniedException},
 * {@link java.nio.file.FileAlreadyExistsException}, {@link java.nio.file.DirectoryNotEmptyException}) which
 * {@link net.garnolia.server.engine.StatusMapper} turns into the corresponding NT status, or by throwing a
 * {@link net.garnolia.server.SmbServerException} directly.
 */
public interface SmbFileSystem {

    /** The node at {@code path}. */
    SmbNodeInfo stat(String path) throws IOException;

    /**
     * Children of the directory at {@code path} whose name matches the wildcard {@code pattern};
     * {@code null} or {@code *} lists everything.
     */
    List<SmbNodeInfo> list(String path, String pattern) throws IOException;

    /** Opens (and, per {@link SmbOpenRequest#createDisposition()}, creates) the node the request names. */
    SmbOpenFile open(SmbOpenRequest request) throws IOException;

    /**
     * The access rights actually granted on {@code path}, at most {@code candidate}. The default grants
     * {@code candidate} unchanged, the right answer for a share with no permission model.
     */
    default int effectiveAccess(String path, boolean directory, int candidate) throws IOException {
        return candidate;
    }

    /** Creates the directory at {@code path}. */
    void mkdir(String path) throws IOException;

    /** Deletes the node at {@code path}; a directory must be empty unless {@code recursive} is true. */
    void delete(String path, boolean recursive) throws IOException;

    /**
     * Renames the node at {@code from} to {@code to}. Replacing an existing file is permitted iff
     * {@code replaceIfExists}.
     */
    void rename(String from, String to, boolean replaceIfExists) throws IOException;

    /** Capacity and label of the share's volume. */
    SmbVolumeInfo volumeInfo() throws IOException;

    /**
     * The volume serial number, or 0 when there is no volume information.
     */
    default long volumeSerialNumber() throws IOException {
        SmbVolumeInfo v = volumeInfo();
        return v == null ? 0 : v.serialNumber();
    }

    /**
     * Whether this file system stores named <em>alternate data streams</em>. When true an open may carry an
     * NTFS stream reference ({@code file.txt:secret:$DATA}); when false such a name is rejected.
     * Defaults to false so an ordinary file system is unaffected.
     */
    default boolean supportsStreams() {
        return false;
    }

    /**
     * The named alternate data streams attached to the file at {@code path} (share-relative, no stream
     * component), excluding the unnamed default stream. Defaults to no streams.
     */
    default List<SmbStreamInfo> streams(String path) throws IOException {
        return Collections.emptyList();
    }

    /** Releases any resources held for the share. */
    void close();

    /**
     * True when a wildcard {@code pattern} matches everything (an empty/{@code *}/DOS-{@code <} pattern) and
     * so can be dropped when building a backing listing.
     */
    static boolean matchesAll(String pattern) {
        return pattern == null || pattern.isEmpty() || pattern.equals("*") || pattern.equals("<");
    }

    /**
     * SMB wildcard match of {@code name} against {@code pattern}, case-insensitively: {@code *} and {@code ?}
     * are honoured, and the DOS wildcards {@code <}, {@code >} and {@code "} act as {@code *}, {@code ?} and
     * {@code .}.
     */
    static boolean matches(String name, String pattern) {
        if (name == null) {
            return false;
        }
        if (matchesAll(pattern)) {
            return true;
        }
        // Greedy `*` backtracking with `<`→`*` and `>`→`?` wildcards.
        int n = 0;
        int pi = 0;
        int starP = -1;
        int starN = -1;
        int len = name.length();
        int plen = pattern.length();
        while (n < len) {
            char pc = (pi < plen) ? wildcard(pattern.charAt(pi)) : 0;
            if (pi < plen && (pc == '?' || equalsIgnoreCase(pc, name.charAt(n)))) {
                n++;
                pi++;
            } else if (pi < plen && pc == '*') {
                starP = pi++;
                starN = n;
            } else if (starP >= 0) {
                pi = starP + 1;
                n = ++starN;
            } else {
                return false;
            }
        }
        while (pi < plen && wildcard(pattern.charAt(pi)) == '*') {
            pi++;
        }
        return pi == plen;
    }

    /** Maps the DOS wildcards {@code <}→{@code *}, {@code >}→{@code ?}, {@code "}→{@code .}; others pass. */
    private static char wildcard(char c) {
        return c == '<' ? '*' : c == '>' ? '?' : c == '"' ? '.' : c;
    }

    /** Case-insensitive char compare, through both upper and lower case. */
    private static boolean equalsIgnoreCase(char a, char b) {
        if (a == b) {
            return true;
        }
        char ua = Character.toUpperCase(a);
        char ub = Character.toUpperCase(b);
        return ua == ub || Character.toLowerCase(ua) == Character.toLowerCase(ub);
    }
}
