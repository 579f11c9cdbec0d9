package net.garnolia.server.share;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * An open handle over one node of an {@link SmbFileSystem}.
 *
 * <p>Obtained from {@link SmbFileSystem#open}. Every data operation is positional (no shared file offset),
 * which matches SMB's read/write-by-offset model and means a single handle can serve many concurrent
 * requests from one connection.
 */
public interface SmbOpenFile extends Closeable {

    /** Share-relative path this handle was opened on. */
    String path();

    /** True when the handle refers to a directory rather than a file. */
    boolean isDirectory();

    /** A fresh metadata snapshot of the open node. */
    SmbNodeInfo info() throws IOException;

    /**
     * Reads up to {@code len} bytes starting at {@code offset} into {@code buf[off..]}.
     * Returns the number of bytes read, or {@code -1} at end of file.
     */
    int read(long offset, byte[] buf, int off, int len) throws IOException;

    /** Writes {@code len} bytes from {@code buf[off..]} at {@code offset}, returning the count written. */
    int write(long offset, byte[] buf, int off, int len) throws IOException;

    /**
     * Sets the end-of-file, truncating or growing the file so its size is exactly {@code size}.
     */
    void setEndOfFile(long size) throws IOException;

    /**
     * Updates the creation, last-access and last-write times.
     */
    void setTimes(long createTime, long accessTime, long writeTime) throws IOException;

    /** Replaces the file attributes with {@code attrs} (the {@code FILE_ATTRIBUTE_*} bits). */
    void setAttributes(int attrs) throws IOException;

    /**
     * Marks (or unmarks) the open for deletion on close.
     */
    void setDeleteOnClose(boolean delete) throws IOException;

    /** True when delete-on-close is currently set on this handle. */
    default boolean deletesOnClose() {
        return false;
    }

    /** Flushes any buffered writes for this handle to the back-end store. */
    void flush() throws IOException;

    /**
     * Lists the children of this directory matching {@code wildcard} (see {@link SmbFileSystem#matchesAll}).
     */
    List<SmbNodeInfo> list(String wildcard) throws IOException;

    /** Closes the handle, releasing back-end resources. Must not throw. */
    @Override
    void close();

    /**
     * Gives up the handle without a regular close, for a durable reconnect. The default simply closes it.
     */
    default void abandon() {
        close();
    }

    /**
     * Callback fired when the handle's node has been renamed. Back-ends use it to follow the new path.
     * Default: nothing.
     */
    default void renamed(String newPath) {
    }
}
