package net.garnolia.server.engine;

import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;

/**
 * The NTFS alternate-data-stream syntax folded into an SMB2 path.
 *
 * <p>An alternate stream is named inside the file name as {@code file:stream:$DATA}; the trailing
 * {@code $DATA} is the stream type, the only one accepted. So
 * {@code file.txt:secret:$DATA} names the stream {@code secret} on {@code file.txt},
 * {@code file.txt::$DATA} names the unnamed (default) stream of {@code file.txt}, and
 * {@code file.txt:secret} is shorthand for the same {@code $DATA} stream. A path with no colon names an
 * ordinary file or directory.
 *
 * <p>A stream is not a separate tree node: it lives on the file it is attached to, so this class only
 * rewrites the path string into a {@link #base} handed to the {@link
 * net.garnolia.server.share.SmbFileSystem} and a {@link #stream} selector for the open handle.
 *
 * <p>The colon can only appear in the final path component; a colon anywhere earlier, or more than two
 * colons, is a malformed name.
 */
final class StreamName {

    /** The stream type this server understands; accepted implicitly, anything else is rejected. */
    private static final String DATA_TYPE = "$DATA";

    /** Longest a stream name may be. */
    private static final int MAX_STREAM_NAME = 255;

    /** The path of the file the stream is attached to, empty for a root stream. */
    final String base;
    /** The stream's own name; {@code null} names the unnamed default stream of {@link #base}. */
    final String stream;

    private StreamName(String base, String stream) {
        this.base = base;
        this.stream = stream;
    }

    /**
     * Parses {@code path}, splitting a stream selector off the end of it.
     *
     * @throws SmbServerException {@code OBJECT_NAME_INVALID} for a malformed stream name
     */
    static StreamName parse(String path) throws SmbServerException {
        int colon = path.indexOf(':');
        if (colon < 0) {
            return new StreamName(path, null);
        }
        // A colon must be in the final component.
        if (path.indexOf('\\', colon) >= 0) {
            throw invalid(path, "a colon may only appear in the last name of a path");
        }
        String base = path.substring(0, colon);
        String rest = path.substring(colon + 1);
        // name[:type] — a single colon names a $DATA stream; a second must be the $DATA marker.
        String name = rest;
        String type = "";
        int second = rest.indexOf(':');
        if (second >= 0) {
            name = rest.substring(0, second);
            type = rest.substring(second + 1);
            if (type.indexOf(':') >= 0) {
                throw invalid(path, "too many colons");
            }
        }
        if (!type.isEmpty() && !type.equalsIgnoreCase(DATA_TYPE)) {
            throw invalid(path, "stream type " + type + " is not supported");
        }
        if (name.isEmpty()) {
            if (type.isEmpty()) {
                throw invalid(path, "empty stream name");
            }
            // "file::$DATA" — an explicit request for the default stream.
            return new StreamName(base, null);
        }
        if (name.length() > MAX_STREAM_NAME) {
            throw invalid(path, "stream name too long");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c < 0x20) {
                throw invalid(path, "stream name holds a forbidden character");
            }
        }
        return new StreamName(base, name);
    }

    /**
     * Parses {@code path} and rejects a stream reference a share that exposes no streams cannot honour.
     *
     * @throws SmbServerException {@code OBJECT_NAME_INVALID} for a malformed stream or for one on a share
     *         with no named streams
     */
    static StreamName forShare(String path, SmbFileSystem fs) throws SmbServerException {
        StreamName n = parse(path);
        if (n.stream != null && !fs.supportsStreams()) {
            throw invalid(path, "this share has no named streams");
        }
        return n;
    }

    /** True when this names an alternate stream rather than the file or directory itself. */
    boolean isStream() {
        return stream != null;
    }

    /** The canonical in-engine path: the base, with the stream selector re-appended when present. */
    String path() {
        return stream == null ? base : base + ":" + stream;
    }

    /**
     * Strips any stream selector from {@code canonical}, yielding the path of the file it is attached to.
     */
    static String baseOf(String canonical) {
        if (canonical == null) {
            return "";
        }
        int colon = canonical.indexOf(':');
        return colon < 0 ? canonical : canonical.substring(0, colon);
    }

    private static SmbServerException invalid(String path, String why) {
        return new SmbServerException(StatusCodes.STATUS_OBJECT_NAME_INVALID,
                CreateHandler.describe(path) + ": " + why);
    }

    @Override
    public String toString() {
        return path();
    }
}
