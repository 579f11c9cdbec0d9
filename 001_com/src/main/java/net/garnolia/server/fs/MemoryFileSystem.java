package net.garnolia.server.fs;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.fs.LocalFileSystem.FsNames;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbStreamInfo;
import net.garnolia.server.share.SmbVolumeInfo;

/**
 * In-memory {@link SmbFileSystem}: a share whose whole tree lives on the heap
 * and is discarded when the share is closed.
 *
 * <h2>Storage and cost model</h2>
 * <p>Nodes live in a single map keyed by case-folded path; each node keeps its
 * own spelling. File content is held in growable {@code byte[]} buffers and
 * charged against a byte budget ({@link #capacity()}); files and directories
 * together are limited by a node ceiling ({@link #maxNodes()}). Buffers grow
 * by about half their size at a time, shrinking truncates to the exact new
 * length, and the budget is always charged with exact logical sizes. The
 * allocation unit reported to clients is 4096 bytes.</p>
 *
 * <h2>Alternate data streams</h2>
 * <p>Each node holds its alternate data streams, addressed as
 * {@code <path>:<stream>}; their content is charged against the same budget.</p>
 *
 * <h2>Concurrency</h2>
 * <p>A global {@link ReentrantReadWriteLock} serializes structural operations
 * (create, delete, rename, stream creation) against lookups and directory
 * enumeration; content access is additionally synchronized per node.</p>
 */
public final class MemoryFileSystem implements SmbFileSystem {

    private static final SmbLog LOG = SmbLog.of(MemoryFileSystem.class);

    /** Default capacity: sixty-four mebibytes of file content. */
    public static final long DEFAULT_CAPACITY = 64L * 1024 * 1024;

    /** Default node ceiling (files and directories counted together). */
    public static final int DEFAULT_MAX_NODES = 4096;

    /** Reported allocation unit: one NTFS cluster (memory has none of its own). */
    public static final int ALLOCATION_UNIT = 4096;

    /** Directory-listing ceiling. */
    public static final int MAX_LIST_ENTRIES = 65536;

    /** Largest file the indexing scheme can address: just under {@link Integer#MAX_VALUE} bytes. */
    public static final int MAX_FILE_BYTES = Integer.MAX_VALUE - 8;

    /** The filesystem name reported to clients. */
    public static final String FILE_SYSTEM_NAME = "NTFS";

    // --- index ---
    private final ConcurrentHashMap<String, MemNode> nodes = new ConcurrentHashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ConcurrentHashMap<MemOpenFile, Boolean> openFiles = new ConcurrentHashMap<>();

    // --- volume state ---
    private final AtomicLong usedBytes = new AtomicLong();
    private final AtomicLong nextFileId = new AtomicLong(1);
    private final long capacity;
    private final int maxNodes;
    private final String label;
    private final long serialNumber;
    private final boolean readOnly;

    private volatile boolean closed;

    /** A {@value #DEFAULT_CAPACITY}-byte read-write volume labelled {@code MEMORY}. */
    public MemoryFileSystem() {
        this(DEFAULT_CAPACITY, DEFAULT_MAX_NODES, "MEMORY", false);
    }

    /**
     * A read-write volume with the given byte capacity and defaults for
     * everything else.
     *
     * @param capacityBytes maximum total file content in bytes, at least
     *                      {@value #ALLOCATION_UNIT} (smaller values are raised
     *                      to one allocation unit)
     */
    public MemoryFileSystem(long capacityBytes) {
        this(capacityBytes, DEFAULT_MAX_NODES, "MEMORY", false);
    }

    /**
     * @param capacityBytes maximum total file content in bytes (at least one
     *                      {@value #ALLOCATION_UNIT}-byte allocation unit)
     * @param maxNodes      ceiling on files plus directories (at least 1)
     * @param label         the volume label ({@code null} or empty means
     *                      {@code MEMORY}); also seeds the volume serial number
     * @param readOnly      whether every mutation is to be refused
     */
    public MemoryFileSystem(long capacityBytes, int maxNodes, String label, boolean readOnly) {
        this.capacity = Math.max(ALLOCATION_UNIT, capacityBytes);
        this.maxNodes = Math.max(1, maxNodes);
        this.label = label == null || label.isEmpty() ? "MEMORY" : label;
        this.readOnly = readOnly;
        // A per-instance serial number: the label plus identity distinguishes
        // two volumes built with the same label inside one JVM.
        this.serialNumber = LocalFileSystem.FsNames
                .stableId(this.label + "@" + System.identityHashCode(this));
        nodes.put("", new MemNode("", "", true, nextFileId.getAndIncrement(),
                16, System.currentTimeMillis()));
    }

    // ------------------------------------------------------------------
    // Accessors and seeding
    // ------------------------------------------------------------------

    /** @return the byte budget for file content. */
    public long capacity() {
        return capacity;
    }

    /** @return the total file content currently held, in bytes. */
    public long usedBytes() {
        return usedBytes.get();
    }

    /** @return the node ceiling (files plus directories). */
    public int maxNodes() {
        return maxNodes;
    }

    /** @return the number of nodes currently held, the root included. */
    public int nodeCount() {
        return nodes.size();
    }

    /** @return whether this volume refuses every mutation. */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** @return the number of currently open handles against this volume. */
    public int openHandleCount() {
        return openFiles.size();
    }

    /**
     * Creates a directory and any missing ancestors, for staging a tree into the
     * volume before serving it.
     *
     * @param path the SMB-path of the directory ({@code ""} is the existing root)
     * @return this filesystem, for chaining
     * @throws IOException if the path is invalid or occupied by a non-directory,
     *                     or the node ceiling is exhausted
     */
    public MemoryFileSystem seedDirectory(String path) throws IOException {
        String normalized = resolvePath(path);
        if (normalized.isEmpty()) {
            return this;
        }
        lock.writeLock().lock();
        try {
            StringBuilder sb = new StringBuilder();
            for (String component : FsNames.split(normalized)) {
                if (sb.length() > 0) {
                    sb.append('\\');
                }
                sb.append(component);
                String prefix = sb.toString();
                MemNode existing = node(prefix);
                if (existing == null) {
                    createNode(prefix, true, 16);
                } else if (!existing.directory) {
                    throw SmbServerException.notADirectory(prefix);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        return this;
    }

    /**
     * Creates or replaces a file with the given bytes, creating missing
     * ancestors, for staging content into the volume before serving it.
     *
     * @param path    the SMB-path of the file
     * @param content the file's initial content ({@code null} treated as empty)
     * @return this filesystem, for chaining
     * @throws IOException if the path is invalid, the path is a directory, the
     *                     content exceeds the budget, or a ceiling is exhausted
     */
    public MemoryFileSystem seedFile(String path, byte[] content) throws IOException {
        String normalized = resolvePath(path);
        if (normalized.isEmpty()) {
            throw SmbServerException.isADirectory("");
        }
        byte[] data = content == null ? new byte[0] : content;
        if (data.length > MAX_FILE_BYTES) {
            throw SmbServerException.diskFull(path);
        }
        seedDirectory(SmbPaths.parent(normalized));
        lock.writeLock().lock();
        try {
            MemNode node = node(normalized);
            if (node == null) {
                node = createNode(normalized, false, 128);
            } else if (node.directory) {
                throw SmbServerException.isADirectory(path);
            }
            node.replaceContent(data, this);
        } finally {
            lock.writeLock().unlock();
        }
        return this;
    }

    // ------------------------------------------------------------------
    // Path resolution and guards
    // ------------------------------------------------------------------

    /**
     * Resolves an SMB-path to its normalized form, validating every component
     * and refusing everything once closed.
     */
    private String resolvePath(String smbPath) throws SmbServerException {
        checkOpen();
        String normalized = FsNames.normalize(smbPath);
        for (String component : FsNames.split(normalized)) {
            FsNames.validateComponent(component);
        }
        return normalized;
    }

    private void checkOpen() throws SmbServerException {
        if (closed) {
            throw new SmbServerException(-1073741623, "share closed");
        }
    }

    private void requireWritable(String path) throws SmbServerException {
        if (readOnly) {
            throw SmbServerException.readOnly(path);
        }
    }

    private MemNode node(String normalizedPath) {
        return nodes.get(FsNames.fold(normalizedPath));
    }

    /** @return the parent node, or a precise not-found failure (caller holds a lock). */
    private MemNode requireParentDirectory(String normalizedPath) throws SmbServerException {
        String parentPath = SmbPaths.parent(normalizedPath);
        MemNode parent = node(parentPath);
        if (parent == null) {
            throw SmbServerException.pathNotFound(parentPath);
        }
        if (!parent.directory) {
            throw SmbServerException.notADirectory(parentPath);
        }
        return parent;
    }

    /**
     * Inserts a brand-new node under its parent (caller holds the write lock).
     *
     * @return the new node
     * @throws SmbServerException the parent is missing or not a directory, or
     *                            the node ceiling is exhausted
     */
    private MemNode createNode(String normalizedPath, boolean directory, int attributes)
            throws SmbServerException {
        MemNode parent = requireParentDirectory(normalizedPath);
        if (nodes.size() >= maxNodes) {
            throw SmbServerException.diskFull("share holds its maximum of " + maxNodes + " entries");
        }
        String name = SmbPaths.name(normalizedPath);
        String canonical = parent.path.isEmpty() ? name : parent.path + '\\' + name;
        long now = System.currentTimeMillis();
        MemNode node = new MemNode(canonical, name, directory, nextFileId.getAndIncrement(),
                FsNames.normalizeAttributes(attributes, directory), now);
        nodes.put(FsNames.fold(canonical), node);
        parent.lastWriteTime = now;
        parent.changeTime = now;
        return node;
    }

    /**
     * @param key the case-folded path key of a directory
     * @return whether any node sits beneath it (for the root, whose prefix is
     *         empty, any other node counts)
     */
    private boolean hasChildren(String key) {
        String prefix = key.isEmpty() ? "" : key + '\\';
        for (String other : nodes.keySet()) {
            if (other.length() > prefix.length() && other.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reserves (or releases) content bytes against the volume budget.
     *
     * @param delta the byte change; negative values release
     * @throws SmbServerException {@code STATUS_DISK_FULL} when growth would
     *                            exceed {@link #capacity()}
     */
    private void reserve(long delta) throws SmbServerException {
        if (delta <= 0) {
            usedBytes.addAndGet(delta);
            return;
        }
        if (usedBytes.addAndGet(delta) > capacity) {
            usedBytes.addAndGet(-delta);
            throw SmbServerException.diskFull("content budget of " + capacity + " bytes exhausted");
        }
    }

    // ------------------------------------------------------------------
    // SmbFileSystem — read-only inspection
    // ------------------------------------------------------------------

    @Override
    public SmbNodeInfo stat(String path) throws IOException {
        String[] stream = splitStream(path);
        String normalized = stream != null ? stream[0] : resolvePath(path);
        lock.readLock().lock();
        try {
            MemNode node = node(normalized);
            if (node != null && stream != null) {
                node = node.streams.get(FsNames.fold(stream[1]));
            }
            return node == null ? null : info(node);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportsStreams() {
        return true;
    }

    /** {@inheritDoc} — only the alternate data streams are listed. */
    @Override
    public List<SmbStreamInfo> streams(String path) throws IOException {
        String normalized = resolvePath(path);
        lock.readLock().lock();
        try {
            MemNode node = node(normalized);
            if (node == null) {
                throw new java.nio.file.NoSuchFileException(path);
            }
            List<SmbStreamInfo> out = new ArrayList<>(node.streams.size());
            for (MemNode s : node.streams.values()) {
                out.add(new SmbStreamInfo(s.name, s.contentSize()));
            }
            return out;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Splits an {@code <smb-path>:<streamname>} into owner path and stream
     * name, returning {@code null} for a plain path. The first colon
     * separates; a stream name that is empty or holds another colon or a
     * backslash is refused.
     *
     * @return {@code [normalizedOwnerPath, streamName]}, or {@code null} for a
     *         plain path
     * @throws SmbServerException for a malformed stream designator
     */
    private String[] splitStream(String smbPath) throws SmbServerException {
        int colon = smbPath == null ? -1 : smbPath.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = smbPath.substring(colon + 1);
        if (name.isEmpty() || name.indexOf(':') >= 0 || name.indexOf('\\') >= 0) {
            throw SmbServerException.invalidName(smbPath);
        }
        return new String[]{resolvePath(smbPath.substring(0, colon)), name};
    }

    /**
     * Opens (per the plan) an alternate data stream of an existing node,
     * creating the stream when the plan asks for it.
     */
    private SmbOpenFile openStream(SmbOpenRequest request, String[] stream) throws IOException {
        lock.writeLock().lock();
        try {
            MemNode owner = node(stream[0]);
            if (owner == null) {
                throw new java.nio.file.NoSuchFileException(stream[0]);
            }
            String key = FsNames.fold(stream[1]);
            MemNode existing = owner.streams.get(key);
            FsNames.OpenPlan plan = FsNames.plan(request, existing != null, false);
            if (readOnly && plan.maximumAllowed) {
                plan.write = false;
            }
            if (plan.create || plan.truncate || plan.write) {
                requireWritable(request.path());
            }
            MemNode node = existing;
            if (plan.create) {
                node = new MemNode(owner, stream[1], System.currentTimeMillis());
                owner.streams.put(key, node);
                owner.changeTime = node.changeTime;
            }
            if (node == null) {
                throw new java.nio.file.NoSuchFileException(request.path());
            }
            if (plan.truncate) {
                node.replaceContent(new byte[0], this);
            }
            MemOpenFile handle = new MemOpenFile(this, node, plan);
            openFiles.put(handle, Boolean.TRUE);
            return handle;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Removes an ADS from its owner, charging its bytes back. */
    private void unlinkStream(MemNode stream) {
        String key = FsNames.fold(stream.name);
        if (stream.owner.streams.get(key) != stream) {
            return; // already gone (e.g. the owner was deleted first)
        }
        stream.owner.streams.remove(key);
        stream.deleted = true;
        stream.discardContent(this);
        stream.owner.changeTime = System.currentTimeMillis();
    }

    private SmbNodeInfo info(MemNode node) {
        long size = node.directory ? 0 : node.contentSize();
        int attributes = node.attributes;
        if (readOnly) {
            attributes |= 1;
        }
        return new SmbNodeInfo(node.name, size,
                node.directory ? 0 : FsNames.roundUp(size, ALLOCATION_UNIT),
                FsNames.normalizeAttributes(attributes, node.directory),
                node.createTime, node.lastAccessTime, node.lastWriteTime, node.changeTime,
                node.fileId);
    }

    @Override
    public List<SmbNodeInfo> list(String path, String pattern) throws IOException {
        String normalized = resolvePath(path);
        FsNames.checkPattern(pattern);
        lock.readLock().lock();
        try {
            MemNode dir = node(normalized);
            if (dir == null) {
                throw new java.nio.file.NoSuchFileException(path);
            }
            if (!dir.directory) {
                throw SmbServerException.notADirectory(path);
            }
            String prefix = FsNames.fold(dir.path);
            if (!prefix.isEmpty()) {
                prefix = prefix + '\\';
            }
            List<SmbNodeInfo> out = new ArrayList<>();
            for (MemNode candidate : nodes.values()) {
                String other = FsNames.fold(candidate.path);
                // Direct children only: under the prefix, and no further "\" below it.
                if (other.length() <= prefix.length()
                        || !other.startsWith(prefix)
                        || other.indexOf('\\', prefix.length()) >= 0) {
                    continue;
                }
                if (FsNames.matches(pattern, candidate.name)) {
                    out.add(info(candidate));
                    if (out.size() >= MAX_LIST_ENTRIES) {
                        break;
                    }
                }
            }
            FsNames.sortByName(out);
            return out;
        } finally {
            lock.readLock().unlock();
        }
    }

    // ------------------------------------------------------------------
    // SmbFileSystem — mutations
    // ------------------------------------------------------------------

    @Override
    public SmbOpenFile open(SmbOpenRequest request) throws IOException {
        if (request == null) {
            throw SmbServerException.invalidParameter("null open request");
        }
        String[] stream = splitStream(request.path());
        if (stream != null) {
            return openStream(request, stream);
        }
        String normalized = resolvePath(request.path());
        lock.writeLock().lock();
        try {
            MemNode existing = node(normalized);
            FsNames.OpenPlan plan = FsNames.plan(request, existing != null,
                    existing != null && existing.directory);
            if (readOnly && plan.maximumAllowed) {
                plan.write = false; // maximum-allowed degrades to read on a read-only share
            }
            if (plan.create || plan.truncate || plan.write) {
                requireWritable(request.path());
            }
            MemNode node = existing;
            if (plan.create) {
                if (normalized.isEmpty()) {
                    throw new FileAlreadyExistsException("");
                }
                node = createNode(normalized, plan.directory,
                        plan.directory ? 16 : request.fileAttributes());
            }
            if (node == null) {
                throw new java.nio.file.NoSuchFileException(request.path());
            }
            if (plan.truncate) {
                node.replaceContent(new byte[0], this);
            }
            MemOpenFile handle = new MemOpenFile(this, node, plan);
            openFiles.put(handle, Boolean.TRUE);
            return handle;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void mkdir(String path) throws IOException {
        requireWritable(path);
        String normalized = resolvePath(path);
        if (normalized.isEmpty()) {
            throw new FileAlreadyExistsException("");
        }
        lock.writeLock().lock();
        try {
            if (node(normalized) != null) {
                throw new FileAlreadyExistsException(path);
            }
            createNode(normalized, true, 16);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        requireWritable(path);
        String[] stream = splitStream(path);
        if (stream != null) {
            lock.writeLock().lock();
            try {
                MemNode owner = node(stream[0]);
                MemNode s = owner == null ? null
                        : owner.streams.get(FsNames.fold(stream[1]));
                if (s == null) {
                    throw new java.nio.file.NoSuchFileException(path);
                }
                unlinkStream(s);
            } finally {
                lock.writeLock().unlock();
            }
            return;
        }
        String normalized = resolvePath(path);
        if (normalized.isEmpty()) {
            throw SmbServerException.accessDenied("cannot delete the share root");
        }
        lock.writeLock().lock();
        try {
            MemNode node = node(normalized);
            if (node == null) {
                throw new java.nio.file.NoSuchFileException(path);
            }
            if (directory && !node.directory) {
                throw SmbServerException.notADirectory(path);
            }
            if (!directory && node.directory) {
                throw SmbServerException.isADirectory(path);
            }
            unlink(node);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes a node from the index (caller holds the write lock). Directories
     * must be empty; a file's content is charged back and its slot invalidated,
     * so open handles learn of the unlink through {@link MemNode#deleted}.
     */
    private void unlink(MemNode node) throws IOException {
        String key = FsNames.fold(node.path);
        if (node.directory && hasChildren(key)) {
            throw SmbServerException.notEmpty(node.path);
        }
        nodes.remove(key);
        node.deleted = true;
        node.discardContent(this);
        for (MemNode s : node.streams.values()) {
            s.deleted = true;
            s.discardContent(this);
        }
        node.streams.clear();
        MemNode parent = node(SmbPaths.parent(node.path));
        if (parent != null) {
            long now = System.currentTimeMillis();
            parent.lastWriteTime = now;
            parent.changeTime = now;
        }
    }

    @Override
    public void rename(String from, String to, boolean replaceExisting) throws IOException {
        requireWritable(from);
        String source = resolvePath(from);
        String target = resolvePath(to);
        if (source.isEmpty() || target.isEmpty()) {
            throw SmbServerException.accessDenied("cannot rename the share root");
        }
        lock.writeLock().lock();
        try {
            String sourceKey = FsNames.fold(source);
            String targetKey = FsNames.fold(target);
            MemNode node = nodes.get(sourceKey);
            if (node == null) {
                throw new java.nio.file.NoSuchFileException(from);
            }
            if (sourceKey.equals(targetKey)) {
                // Case-only rename: re-spell in place, same bytes, same identity.
                respell(node, target);
                return;
            }
            if (targetKey.startsWith(sourceKey + '\\')) {
                throw SmbServerException.invalidParameter("cannot move a directory into itself");
            }
            MemNode victim = nodes.get(targetKey);
            if (victim != null) {
                if (!replaceExisting) {
                    throw new FileAlreadyExistsException(to);
                }
                unlink(victim);
            }
            MemNode parent = requireParentDirectory(target);
            String name = SmbPaths.name(target);
            String canonical = parent.path.isEmpty() ? name : parent.path + '\\' + name;
            // Move the node and, for a directory, every node strictly beneath it.
            List<MemNode> moving = new ArrayList<>();
            moving.add(node);
            if (node.directory) {
                String prefix = sourceKey + '\\';
                for (MemNode other : nodes.values()) {
                    if (FsNames.fold(other.path).startsWith(prefix)) {
                        moving.add(other);
                    }
                }
            }
            int cut = node.path.length();
            for (MemNode m : moving) {
                nodes.remove(FsNames.fold(m.path));
            }
            for (MemNode m : moving) {
                String rebuilt = m == node ? canonical : canonical + m.path.substring(cut);
                m.path = rebuilt;
                m.name = SmbPaths.name(rebuilt);
                m.respellStreams();
                nodes.put(FsNames.fold(rebuilt), m);
            }
            long now = System.currentTimeMillis();
            node.changeTime = now;
            parent.lastWriteTime = now;
            parent.changeTime = now;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Re-spells a single node in place (identity and size unchanged; change time updated). */
    private void respell(MemNode node, String target) {
        MemNode parent = node(SmbPaths.parent(target));
        String name = SmbPaths.name(target);
        String canonical = parent == null || parent.path.isEmpty() ? name : parent.path + '\\' + name;
        node.path = canonical;
        node.name = name;
        node.respellStreams();
        node.changeTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // SmbFileSystem — volume
    // ------------------------------------------------------------------

    @Override
    public long volumeSerialNumber() throws IOException {
        checkOpen();
        return serialNumber;
    }

    @Override
    public SmbVolumeInfo volumeInfo() throws IOException {
        checkOpen();
        long used = Math.min(capacity, Math.max(0, usedBytes.get()));
        return new SmbVolumeInfo(label, serialNumber, FILE_SYSTEM_NAME,
                capacity, capacity - used, ALLOCATION_UNIT, readOnly);
    }

    /**
     * Closes every open handle and discards the whole tree. Afterwards every
     * operation on the volume is refused.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (MemOpenFile f : openFiles.keySet()) {
            f.close();
        }
        openFiles.clear();
        lock.writeLock().lock();
        try {
            nodes.clear();
            usedBytes.set(0);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String toString() {
        return "MemoryFileSystem[" + label + ", " + nodes.size() + " nodes, "
                + usedBytes.get() + '/' + capacity + " bytes"
                + (readOnly ? ", read-only]" : "]");
    }

    // ------------------------------------------------------------------
    // Node: one file or directory in the tree
    // ------------------------------------------------------------------

    /**
     * A single node: identity and timestamps plus, for a file, its content
     * buffer. The path-derived fields ({@link #path}, {@link #name}) are
     * rebuilt under the global write lock when an ancestor moves; content
     * access is serialized per node.
     */
    private static final class MemNode {
        volatile String path;
        volatile String name;
        final boolean directory;
        final long fileId;
        volatile int attributes;
        volatile long createTime;
        volatile long lastAccessTime;
        volatile long lastWriteTime;
        volatile long changeTime;
        volatile boolean deleted;

        /** {@code null} for a default-stream node; the owning node for an ADS. */
        final MemNode owner;

        /** Case-folded stream name to stream node. */
        final Map<String, MemNode> streams = new LinkedHashMap<>();

        /** Content buffer; {@code data.length >= size}. */
        private byte[] data;
        private int size;

        MemNode(String path, String name, boolean directory, long fileId, int attributes, long now) {
            this(path, name, directory, fileId, attributes, now, null);
        }

        /** An alternate data stream under an existing owner. */
        MemNode(MemNode owner, String name, long now) {
            this(owner.path + ':' + name, name, false, owner.fileId,
                    FsNames.normalizeAttributes(128, false), now, owner);
        }

        private MemNode(String path, String name, boolean directory, long fileId,
                        int attributes, long now, MemNode owner) {
            this.path = path;
            this.name = name;
            this.directory = directory;
            this.fileId = fileId;
            this.attributes = attributes;
            this.createTime = now;
            this.lastAccessTime = now;
            this.lastWriteTime = now;
            this.changeTime = now;
            this.data = new byte[0];
            this.owner = owner;
        }

        /** Re-spells every owned stream after the owner moved (write lock held). */
        void respellStreams() {
            for (MemNode s : streams.values()) {
                s.path = path + ':' + s.name;
            }
        }

        // --- synchronized content access ---

        synchronized int contentSize() {
            return size;
        }

        /** Copies up to {@code len} bytes from {@code offset}; -1 at or past the end. */
        synchronized int read(long offset, byte[] dst, int off, int len) {
            if (offset >= size) {
                return -1;
            }
            int n = (int) Math.min(len, (long) size - offset);
            System.arraycopy(data, (int) offset, dst, off, n);
            lastAccessTime = System.currentTimeMillis();
            return n;
        }

        synchronized int write(long offset, byte[] src, int off, int len, MemoryFileSystem fs)
                throws SmbServerException {
            if (deleted) {
                throw SmbServerException.pathNotFound(path);
            }
            long end = offset + len;
            if (end > MAX_FILE_BYTES) {
                throw SmbServerException.diskFull(path);
            }
            if (end > size) {
                fs.reserve(end - size);
                int previous = size;
                grow((int) end);
                if (offset > previous) {
                    // A write's own span is filled in below; only the gap between
                    // the old end and the write start is zeroed here.
                    Arrays.fill(data, previous, (int) offset, (byte) 0);
                }
                size = (int) end;
            }
            System.arraycopy(src, off, data, (int) offset, len);
            long now = System.currentTimeMillis();
            lastWriteTime = now;
            changeTime = now;
            return len;
        }

        synchronized void resize(long newSize, MemoryFileSystem fs) throws SmbServerException {
            if (deleted) {
                throw SmbServerException.pathNotFound(path);
            }
            if (newSize > MAX_FILE_BYTES) {
                throw SmbServerException.diskFull(path);
            }
            int target = (int) newSize;
            if (target > size) {
                fs.reserve((long) target - size);
                int previous = size;
                grow(target);
                Arrays.fill(data, previous, target, (byte) 0);
            } else if (target < size) {
                fs.reserve((long) target - size); // negative: releases
                data = Arrays.copyOf(data, target);
            }
            size = target;
            long now = System.currentTimeMillis();
            lastWriteTime = now;
            changeTime = now;
        }

        /** Replaces the whole content (create-with-truncate, seeding). */
        synchronized void replaceContent(byte[] content, MemoryFileSystem fs) throws SmbServerException {
            if (directory) {
                return;
            }
            fs.reserve((long) content.length - size);
            data = content.clone();
            size = content.length;
            long now = System.currentTimeMillis();
            lastWriteTime = now;
            changeTime = now;
        }

        /** Drops the content, charging its bytes back to the volume budget. */
        synchronized void discardContent(MemoryFileSystem fs) {
            if (directory || size == 0) {
                return;
            }
            fs.usedBytes.addAndGet(-size);
            data = new byte[0];
            size = 0;
        }

        /** Grows {@link #data} geometrically until it fits {@code needed} bytes. */
        private void grow(int needed) {
            if (data.length >= needed) {
                return;
            }
            long headroom = data.length + (data.length >> 1) + 16L;
            int target = (int) Math.min(MAX_FILE_BYTES, Math.max((long) needed, headroom));
            data = Arrays.copyOf(data, target);
        }
    }

    // ------------------------------------------------------------------
    // Open file
    // ------------------------------------------------------------------

    /**
     * A handle onto one node with the access rights fixed at open time. Every
     * operation revalidates the node: a handle that survived its node's unlink
     * surfaces {@link java.nio.file.NoSuchFileException} instead of
     * resurrecting a node.
     */
    private static final class MemOpenFile implements SmbOpenFile {

        private final MemoryFileSystem fs;
        private final MemNode node;
        private final boolean readable;
        private final boolean writable;
        private final AtomicBoolean closed = new AtomicBoolean();

        /** Whether {@code FILE_DELETE_ON_CLOSE} is armed on this handle. */
        private volatile boolean deleteOnClose;

        MemOpenFile(MemoryFileSystem fs, MemNode node, FsNames.OpenPlan plan) {
            this.fs = fs;
            this.node = node;
            this.readable = plan.read;
            this.writable = plan.write;
            this.deleteOnClose = plan.deleteOnClose;
        }

        @Override
        public String path() {
            return node.path;
        }

        @Override
        public boolean isDirectory() {
            return node.directory;
        }

        @Override
        public SmbNodeInfo info() throws IOException {
            checkUsable();
            return fs.info(node);
        }

        @Override
        public int read(long offset, byte[] dst, int off, int len) throws IOException {
            checkUsable();
            FsNames.checkRange(dst, off, len);
            if (node.directory) {
                throw SmbServerException.isADirectory(node.path);
            }
            if (!readable) {
                throw SmbServerException.accessDenied(node.path);
            }
            if (offset < 0 || offset > MAX_FILE_BYTES) {
                throw SmbServerException.invalidParameter("read offset out of range");
            }
            if (len == 0) {
                return 0;
            }
            return node.read(offset, dst, off, len);
        }

        @Override
        public int write(long offset, byte[] src, int off, int len) throws IOException {
            checkUsable();
            FsNames.checkRange(src, off, len);
            if (node.directory) {
                throw SmbServerException.isADirectory(node.path);
            }
            if (!writable) {
                throw SmbServerException.accessDenied(node.path);
            }
            if (offset < 0 || offset > MAX_FILE_BYTES - len) {
                throw SmbServerException.invalidParameter("write offset out of range");
            }
            if (len == 0) {
                return 0;
            }
            return node.write(offset, src, off, len, fs);
        }

        @Override
        public void setEndOfFile(long size) throws IOException {
            checkUsable();
            if (size < 0) {
                throw SmbServerException.invalidParameter("negative end of file");
            }
            if (node.directory) {
                throw SmbServerException.isADirectory(node.path);
            }
            if (!writable) {
                throw SmbServerException.accessDenied(node.path);
            }
            node.resize(size, fs);
        }

        @Override
        public void setTimes(long created, long lastAccess, long lastWrite) throws IOException {
            checkUsable();
            fs.requireWritable(node.path);
            if (created != 0) {
                node.createTime = created;
            }
            if (lastAccess != 0) {
                node.lastAccessTime = lastAccess;
            }
            if (lastWrite != 0) {
                node.lastWriteTime = lastWrite;
            }
            node.changeTime = System.currentTimeMillis();
        }

        @Override
        public void setAttributes(int fileAttributes) throws IOException {
            checkUsable();
            fs.requireWritable(node.path);
            if (fileAttributes == 0) {
                return; // all-zero attributes: keep current
            }
            node.attributes = FsNames.normalizeAttributes(fileAttributes, node.directory);
            node.changeTime = System.currentTimeMillis();
        }

        @Override
        public void setDeleteOnClose(boolean delete) throws IOException {
            checkUsable();
            if (delete) {
                fs.requireWritable(node.path);
                if (node.directory) {
                    fs.lock.readLock().lock();
                    try {
                        if (fs.hasChildren(FsNames.fold(node.path))) {
                            throw SmbServerException.notEmpty(node.path);
                        }
                    } finally {
                        fs.lock.readLock().unlock();
                    }
                }
            }
            this.deleteOnClose = delete;
        }

        /** {@inheritDoc} — an in-memory share always honors delete-on-close. */
        @Override
        public boolean deletesOnClose() {
            return true;
        }

        @Override
        public void flush() throws IOException {
            checkUsable(); // memory has no buffered state to persist
        }

        @Override
        public List<SmbNodeInfo> list(String pattern) throws IOException {
            checkUsable();
            if (!node.directory) {
                throw SmbServerException.notADirectory(node.path);
            }
            return fs.list(node.path, pattern);
        }

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            fs.openFiles.remove(this);
            if (!deleteOnClose || fs.readOnly || node.deleted || fs.closed) {
                return;
            }
            // FILE_DELETE_ON_CLOSE: remove the node (or drop the stream) now this
            // handle is going away, unless it was already unlinked or replaced.
            fs.lock.writeLock().lock();
            try {
                if (node.owner != null) {
                    fs.unlinkStream(node);
                } else if (fs.nodes.get(FsNames.fold(node.path)) == node) {
                    fs.unlink(node);
                }
            } catch (IOException e) {
                LOG.debug("delete-on-close failed for {0}: {1}", new Object[]{node.path, e.toString()});
            } finally {
                fs.lock.writeLock().unlock();
            }
        }

        private void checkUsable() throws IOException {
            if (closed.get()) {
                throw new ClosedChannelException();
            }
            if (node.deleted) {
                throw new java.nio.file.NoSuchFileException(node.path);
            }
            fs.checkOpen();
        }

        @Override
        public String toString() {
            return "MemOpenFile[" + node.path + (node.directory ? ", dir]" : "]");
        }
    }
}
