package net.garnolia.server.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.util.SmbLog;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;

/**
 * One SMB {@code FileId} for one open of one file. Distinct from {@link SmbOpenFile}: that
 * object <i>is</i> the open as the {@link net.garnolia.server.share.SmbFileSystem} sees it, while
 * this one adds the protocol-level state &mdash; the {@code DeleteOnClose} flag, the granted
 * access, and the directory-enumeration cursor that lets the next query-directory continue
 * where it stopped.
 *
 * <p>The {@code FileId} is a 16-byte value valid only until the handle is closed.
 */
public final class OpenHandle {

    private static final SmbLog LOG = SmbLog.of(OpenHandle.class);

    /** {@code FileId} is a fixed 16 bytes. */
    public static final int FILE_ID_SIZE = 16;

    private final SmbOpenFile file;
    private final int desiredAccess;
    private final int shareAccess;
    private final int createOptions;
    private final int treeId;
    private final boolean directory;
    private final long createdAt = System.currentTimeMillis();

    /** The 16-byte handle, assigned within this package. */
    private byte[] fileId = new byte[FILE_ID_SIZE];

    /** Whether the file is to be deleted when this open closes. */
    private boolean deleteOnClose;

    /** Set by {@link #close()} and {@link #abandon()}. */
    private boolean closed;

    /** The path this open currently names, updated by {@link #renamed(String)}. */
    private volatile String path;

    // ---- directory enumeration cursor ----------------------------------------------

    /** The held directory listing, or {@code null} when none is in progress. */
    private List<SmbNodeInfo> enumeration;

    /** The next entry to return; meaningless while {@link #enumeration} is null. */
    private int enumerationIndex;

    /**
     * @param file the backend open (never null)
     */
    public OpenHandle(SmbOpenFile file) {
        this(file, 0, 0, 0, 0, false);
    }

    /**
     * @param file the backend open (never null)
     * @param request the client's create request, which carries the access and options this open
     *     was granted with
     * @param treeId the {@code TreeId} the open was made under
     */
    public OpenHandle(SmbOpenFile file, SmbOpenRequest request, int treeId) {
        this(file, request == null ? 0 : request.desiredAccess(),
                request == null ? 0 : request.shareAccess(),
                request == null ? 0 : request.createOptions(),
                treeId,
                request != null && request.deleteOnClose());
    }

    /**
     * @param file the backend open (never null)
     * @param desiredAccess the access mask granted
     * @param shareAccess the share mode consented to
     * @param createOptions the create options it was opened with
     * @param treeId the {@code TreeId} the open was made under
     * @param deleteOnClose whether {@code DeleteOnClose} is initially set
     */
    public OpenHandle(
            SmbOpenFile file,
            int desiredAccess,
            int shareAccess,
            int createOptions,
            int treeId,
            boolean deleteOnClose) {
        if (file == null) {
            throw new IllegalArgumentException("file == null");
        }
        this.file = file;
        this.desiredAccess = desiredAccess;
        this.shareAccess = shareAccess;
        this.createOptions = createOptions;
        this.treeId = treeId;
        this.deleteOnClose = deleteOnClose;
        this.path = file.path() == null ? "" : file.path();
        this.directory = file.isDirectory();
    }

    /** @return the {@code FileId} (a copy, safe to mutate) */
    public byte[] fileId() {
        return fileId.clone();
    }

    /** Sets the {@code FileId}; it must be exactly 16 bytes. */
    void fileId(byte[] id) {
        if (id == null || id.length != FILE_ID_SIZE) {
            throw new IllegalArgumentException("FileId must be exactly 16 bytes");
        }
        this.fileId = id.clone();
    }

    public SmbOpenFile file() {
        return file;
    }

    /** @return the path this open currently names */
    public String path() {
        return path;
    }

    /** Re-points the open after a rename. */
    public void renamed(String newPath) {
        this.path = newPath;
        file.renamed(newPath);
    }

    public int shareAccess() {
        return shareAccess;
    }

    public int desiredAccess() {
        return desiredAccess;
    }

    public int createOptions() {
        return createOptions;
    }

    public int treeId() {
        return treeId;
    }

    public boolean deleteOnClose() {
        return deleteOnClose;
    }

    public void deleteOnClose(boolean value) {
        this.deleteOnClose = value;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isClosed() {
        return closed;
    }

    public long createdAt() {
        return createdAt;
    }

    // =================================================================================
    // Directory enumeration cursor
    // =================================================================================

    /**
     * The held enumeration listing, or {@code null} when none is in progress.
     */
    public List<SmbNodeInfo> enumeration() {
        return enumeration;
    }

    /**
     * Installs a copy of a freshly built listing and resets the cursor.
     */
    public void enumeration(List<SmbNodeInfo> entries) {
        this.enumeration = entries == null
            ? null
            : new ArrayList<SmbNodeInfo>(entries);
        this.enumerationIndex = 0;
    }

    /** @return the next entry to return within the held listing */
    public int enumerationIndex() {
        return enumerationIndex;
    }

    public void enumerationIndex(int index) {
        this.enumerationIndex = Math.max(0, index);
    }

    /** Drops the listing and resets the cursor. */
    public void resetEnumeration() {
        this.enumeration = null;
        this.enumerationIndex = 0;
    }

    // =================================================================================
    // Attributes
    // =================================================================================

    /** @return the node's current information, read through the backend */
    public SmbNodeInfo info() throws IOException {
        return file.info();
    }

    // =================================================================================
    // Close
    // =================================================================================

    /**
     * Closes the backend open. Idempotent; a runtime failure of the backend is logged, not
     * thrown.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            file.close();
        } catch (RuntimeException e) {
            LOG.warn("closing " + describe() + " failed", e);
        }
    }

    /**
     * Releases a handle through the backend's abandon path instead of a regular close.
     * Idempotent; a runtime failure of the backend is logged, not thrown.
     */
    public void abandon() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            file.abandon();
        } catch (RuntimeException e) {
            LOG.warn("abandoning " + describe() + " failed", e);
        }
    }

    private String describe() {
        return (directory ? "directory handle " : "file handle ") + (path.isEmpty() ? "<share root>" : path);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("OpenHandle[");
        for (byte b : fileId) {
            sb.append(String.format("%02x", b));
        }
        sb.append(' ').append(describe()).append(" tid=").append(treeId);
        sb.append(String.format(" access=0x%08X share=0x%08X", desiredAccess, shareAccess));
        if (deleteOnClose) {
            sb.append(" deleteOnClose");
        }
        if (closed) {
            sb.append(" closed");
        }
        sb.append(']');
        return sb.toString();
    }

    /** @return whether {@code id} names this handle */
    boolean hasFileId(byte[] id) {
        return id != null && Arrays.equals(this.fileId, id);
    }
}
