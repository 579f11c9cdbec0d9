package net.garnolia.server.engine;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.util.SmbLog;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.SmbServerStats;

/**
 * Open-handle table: issues SMB2 {@code FileId}s and resolves them back to
 * {@link OpenHandle}s, with the handle count capped (by default at
 * {@link #DEFAULT_MAX_HANDLES}).
 *
 * <p>Thread-safe. Registration never blocks: the cap is enforced by a {@code size()}
 * check in {@link #register}, so concurrent registrations can overshoot it slightly.
 */
public final class HandleTable {

    private static final SmbLog LOG = SmbLog.of(HandleTable.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The default handle cap. At the cap {@link #register} fails with
     * {@code STATUS_TOO_MANY_OPENED_FILES}.
     */
    public static final int DEFAULT_MAX_HANDLES = 4096;

    /** How many fresh FileIds {@link #register} tries before giving up. */
    private static final int ID_ATTEMPTS = 8;

    private final Map<Key, OpenHandle> handles = new ConcurrentHashMap<>();
    private final AtomicLong volatileIds = new AtomicLong(1);
    private final int maxHandles;
    private final SmbServerStats stats;

    /** A table with the default {@link #DEFAULT_MAX_HANDLES} cap and no statistics. */
    public HandleTable() {
        this(DEFAULT_MAX_HANDLES, null);
    }

    /**
     * @param maxHandles the open-handle cap, raised to at least 1
     * @param stats      the statistics to credit opens and closes to, or {@code null}
     */
    public HandleTable(int maxHandles, SmbServerStats stats) {
        this.maxHandles = Math.max(1, maxHandles);
        this.stats = stats;
    }

    /**
     * Registers a live handle under a fresh {@code FileId}.
     *
     * <p>The first 8 bytes of the identifier are random from a {@link SecureRandom} and
     * the last 8 are a per-table counter, so a FileId cannot be derived from knowing
     * another one.
     *
     * @throws SmbServerException {@code STATUS_TOO_MANY_OPENED_FILES} at the table's cap,
     *         {@code STATUS_INSUFF_SERVER_RESOURCES} if no unique id could be allocated
     */
    public byte[] register(OpenHandle handle) throws SmbServerException {
        if (handle == null) {
            throw new IllegalArgumentException("handle == null");
        }
        // Checked without a lock; concurrent registrations may overshoot the cap slightly.
        if (handles.size() >= maxHandles) {
            throw new SmbServerException(0xC000011F, // STATUS_TOO_MANY_OPENED_FILES
                "this session already holds " + handles.size() + " open handles, the configured maximum");
        }
        for (int attempt = 0; attempt < ID_ATTEMPTS; attempt++) {
            byte[] id = newFileId();
            Key key = new Key(id);
            handle.fileId(id);
            if (handles.putIfAbsent(key, handle) == null) {
                if (stats != null) {
                    stats.handleOpened();
                }
                return id;
            }
        }
        throw new SmbServerException(0xC0000205, // STATUS_INSUFF_SERVER_RESOURCES
            "could not allocate a unique FileId after " + ID_ATTEMPTS + " attempts");
    }

    /** The next identifier: 8 random bytes, then 8 counter bytes. */
    private byte[] newFileId() {
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        long counter = volatileIds.getAndIncrement();
        for (int i = 0; i < 8; i++) {
            id[8 + i] = (byte) (counter >>> (8 * i));
        }
        return id;
    }

    /** The handle for an open FileId, or {@code null} for an identifier that names nothing. */
    public OpenHandle get(byte[] fileId) {
        if (fileId == null || fileId.length != 16) {
            return null;
        }
        return handles.get(new Key(fileId));
    }

    /**
     * Deregisters a FileId, returning the handle or {@code null} when it was not open.
     */
    public OpenHandle remove(byte[] fileId) {
        if (fileId == null || fileId.length != 16) {
            return null;
        }
        OpenHandle removed = handles.remove(new Key(fileId));
        if (removed != null && stats != null) {
            stats.handleClosed();
        }
        return removed;
    }

    /**
     * Closes a handle end to end: drops it from the table, applies a pending
     * delete-on-close to the node, and closes the node.
     *
     * @return whether the FileId named an open handle
     */
    public boolean close(byte[] fileId) {
        OpenHandle removed = remove(fileId);
        if (removed == null) {
            return false;
        }
        release(removed, false);
        return true;
    }

    /** Open handles on a path, matched case-insensitively. */
    public List<OpenHandle> openOn(String path) {
        String want = path == null ? "" : path;
        List<OpenHandle> out = new ArrayList<>();
        for (OpenHandle handle : handles.values()) {
            if (want.equalsIgnoreCase(handle.path())) {
                out.add(handle);
            }
        }
        return out;
    }

    /** Open handles that were requested through a given tree. */
    public List<OpenHandle> openOnTree(int treeId) {
        List<OpenHandle> out = new ArrayList<>();
        for (OpenHandle handle : handles.values()) {
            if (handle.treeId() == treeId) {
                out.add(handle);
            }
        }
        return out;
    }

    /** A snapshot of every open handle. */
    public List<OpenHandle> all() {
        return Collections.unmodifiableList(new ArrayList<>(handles.values()));
    }

    /** Abandons every handle opened through a given tree; returns the number removed. */
    public int closeTree(int treeId) {
        int n = 0;
        for (OpenHandle handle : openOnTree(treeId)) {
            if (handles.remove(new Key(handle.fileId()), handle)) {
                if (stats != null) {
                    stats.handleClosed();
                }
                release(handle, true);
                n++;
            }
        }
        return n;
    }

    /**
     * Abandons every handle, reporting each one to the statistics as closed. A handle
     * a concurrent CLOSE already removed is skipped rather than counted twice.
     */
    public void closeAll() {
        for (OpenHandle handle : new ArrayList<>(handles.values())) {
            if (handles.remove(new Key(handle.fileId()), handle)) {
                if (stats != null) {
                    stats.handleClosed();
                }
                release(handle, true);
            }
        }
    }

    /**
     * Gives a removed handle up: a pending delete-on-close is passed to the node first,
     * then the handle is abandoned (teardown without a CLOSE) or closed.
     */
    private void release(OpenHandle handle, boolean abandoned) {
        if (handle.deleteOnClose()) {
            // Armed before the handle is given up, so the requested deletion still happens.
            try {
                handle.file().setDeleteOnClose(true);
            } catch (IOException | RuntimeException e) {
                LOG.debug("could not apply delete-on-close to {0}: {1}",
                    new Object[]{handle.path(), String.valueOf(e)});
            }
        }
        if (abandoned) {
            handle.abandon();
        } else {
            handle.close();
        }
    }

    /** The number of open handles. */
    public int size() {
        return handles.size();
    }

    /** The cap this table enforces. */
    public int maxHandles() {
        return maxHandles;
    }

    @Override
    public String toString() {
        return "HandleTable[" + handles.size() + "/" + maxHandles + "]";
    }

    /** Map key comparing FileIds by their byte content. */
    private static final class Key {

        private final byte[] id;
        private final int hash;

        Key(byte[] id) {
            this.id = id;
            this.hash = Arrays.hashCode(id);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            return Arrays.equals(id, ((Key) o).id);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
