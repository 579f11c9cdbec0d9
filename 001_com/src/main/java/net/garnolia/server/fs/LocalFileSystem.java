package net.garnolia.server.fs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbVolumeInfo;

/**
 * {@link SmbFileSystem} implementation backed by a directory
 * on the local file system plus {@code java.nio.file.attribute} views.
 *
 * <p>Every SMB path is resolved under the configured root and
 * canonicalised; symbolic links whose target resolves outside the share
 * are refused (path-escape protection). Path components are validated
 * against Windows name rules (no device names, no reserved
 * characters, correct length limits).
 *
 * <ul>
 *   <li>The file ID is derived from the platform file key where available,
 *       otherwise from a stable hash of the path.</li>
 *   <li>A write-through open forces {@code DSYNC} on the channel
 *       ({@code FILE_WRITE_THROUGH} is therefore honoured).</li>
 * </ul>
 *
 * <p>A maximum-allowed open that cannot get write access falls back to
 * read-only access.
 */
public final class LocalFileSystem implements SmbFileSystem {

    private static final SmbLog LOG = SmbLog.of(LocalFileSystem.class);

    /**
     * Allocation unit used to round file sizes to allocation sizes.
     */
    public static final int ALLOCATION_UNIT = 4096;

    /**
     * Hard cap on entries returned per directory enumeration.
     */
    public static final int MAX_LIST_ENTRIES = 65536;

    /** File-system name reported in volume information. */
    public static final String FILE_SYSTEM_NAME = "NTFS";

    private final Path root;
    private final boolean readOnly;
    private final String label;
    private final long serialNumber;
    /** Lazily resolved volume of the share root. */
    private volatile FileStore store;
    /** All currently open handles, for close-all on shutdown. */
    private final Set<LocalOpenFile> openFiles = ConcurrentHashMap.newKeySet();
    /** Set once {@link #close()} has run; later operations fail. */
    private volatile boolean closed;

    /**
     * Creates a writable share rooted at the given directory with a volume
     * label derived from the directory name.
     *
     * @param root the directory to share (must exist)
     * @throws IllegalArgumentException if the root is not an existing directory
     */
    public LocalFileSystem(final Path root) {
        this(root, false, null);
    }

    /**
     * Creates a share rooted at the given directory.
     *
     * @param root the directory to share (must exist)
     * @param readOnly whether the share is read-only: all mutations fail
     * @throws IllegalArgumentException if the root is not an existing directory
     */
    public LocalFileSystem(final Path root, final boolean readOnly) {
        this(root, readOnly, null);
    }

    /**
     * Creates a share rooted at the given directory.
     *
     * @param root the directory to share (must exist)
     * @param readOnly whether the share is read-only: all mutations fail
     * @param volumeLabel explicit volume label, or {@code null} to derive one
     *         from the root name
     * @throws IllegalArgumentException if the root is not an existing directory
     */
    public LocalFileSystem(final Path root, final boolean readOnly, final String volumeLabel) {
        if (root == null) {
            throw new IllegalArgumentException("root == null");
        }
        final Path real;
        try {
            real = root.toRealPath();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot canonicalise share root " + root, e);
        }
        if (!Files.isDirectory(real)) {
            throw new IllegalArgumentException("share root is not a directory: " + root);
        }
        this.root = real;
        this.readOnly = readOnly;
        final Path name = real.getFileName();
        final String derived = name == null ? null : name.toString();
        this.label = volumeLabel != null ? volumeLabel
                : (derived == null || derived.isEmpty() ? "SHARE" : derived);
        this.serialNumber = FsNames.stableId(real.toString());
    }

    /**
     * Creates a writable share rooted at the given directory path.
     *
     * @param root the directory to share (must exist)
     * @throws IllegalArgumentException if the root is not an existing directory
     */
    public LocalFileSystem(final String root) {
        this(Paths.get(root == null ? "" : root), false, null);
    }

    /**
     * Returns the canonical root directory.
     *
     * @return the root path
     */
    public Path root() {
        return root;
    }

    /**
     * Returns whether the share is read-only.
     *
     * @return {@code true} if mutations are refused
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Returns the number of currently open handles on this share (including
     * handles left in the delete-pending state).
     *
     * @return the open handle count
     */
    public int openHandleCount() {
        return openFiles.size();
    }

    // ------------------------------------------------------------------
    // Path resolution & containment
    // ------------------------------------------------------------------

    /**
     * Resolves an SMB path to a canonical local path under the root,
     * rejecting any result that leaves the root via symbolic links.
     */
    private Path resolve(final String smbPath) throws IOException {
        checkOpen();
        final String normalized = FsNames.normalize(smbPath);
        Path p = root;
        for (String component : FsNames.split(normalized)) {
            FsNames.validateComponent(component);
            p = p.resolve(component);
        }
        return contained(p);
    }

    /**
     * Like {@link #resolve}, but a symbolic link in the last component is returned
     * as the link itself (under the canonical parent) rather than its target.
     */
    private Path resolveEntry(final String smbPath) throws IOException {
        checkOpen();
        final String[] parts = FsNames.split(FsNames.normalize(smbPath));
        Path parent = root;
        for (int i = 0; i < parts.length - 1; i++) {
            FsNames.validateComponent(parts[i]);
            parent = parent.resolve(parts[i]);
        }
        if (parts.length > 0) {
            final String last = parts[parts.length - 1];
            FsNames.validateComponent(last);
            final Path entry = contained(parent).resolve(last);
            if (Files.isSymbolicLink(entry)) {
                return entry;
            }
        }
        return resolve(smbPath);
    }

    /**
     * Ensures the target lies under the (canonical) root even if symbolic links are
     * involved. The deepest existing ancestor is canonicalised immediately: a link that
     * resolves outside the root is denied as an escape; links that stay below the root
     * pass. Not-yet-created path elements are re-appended on top of the canonical
     * ancestor. Must-not-exist targets are vetted later by
     * {@link Files#createDirectory(Path, java.nio.file.attribute.FileAttribute[])} and
     * {@link Files#createFile(Path, java.nio.file.attribute.FileAttribute[])}, which fail
     * if {@code p} already exists, including as a symbolic link.
     */
    private Path contained(final Path candidate) throws IOException {
        // One bounded ascent pass: remember the components we must re-append, then
        // canonicalise the first ancestor that exists. The walk is capped at
        // MAX_COMPONENTS + 1 levels.
        final Deque<Path> missingTail = new ArrayDeque<>();
        Path real = null;
        int depth = 0;
        Path cursor = candidate;
        while (depth <= FsNames.MAX_COMPONENTS + 1 && cursor != null) {
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    real = cursor.toRealPath();
                } catch (IOException e) {
                    // Dangling link or vanished path: the object resolves to nothing.
                    throw new NoSuchFileException("unresolvable path element");
                }
                break;
            }
            final Path name = cursor.getFileName();
            if (name == null) {
                break; // filesystem root (a drive) — nothing to canonicalise below.
            }
            missingTail.push(name);
            cursor = cursor.getParent();
            depth++;
        }
        if (real == null) {
            // No existing ancestor found: refuse rather than "contain" against a root
            // that no longer exists.
            throw new NoSuchFileException("share root is gone");
        }
        // `real` is the "deepest existing ancestor" (or the candidate itself), canonical
        // with every link followed; any deeper elements are plain names. Containment is
        // checked on `real`.
        if (!real.startsWith(root)) {
            LOG.warn("path escape blocked in share {0}: target resolved outside the root", label);
            throw new SmbServerException(0xC0000039, "path escapes the share root");
        }
        // Re-append the not-yet-created tail to the canonical ancestor.
        Path result = real;
        for (Path name : missingTail) {
            result = result.resolve(name);
        }
        return result;
    }

    private void checkOpen() throws SmbServerException {
        if (closed) {
            throw new SmbServerException(0xC00000C9, "share closed");
        }
    }

    private void requireWritable(final String path) throws SmbServerException {
        if (readOnly) {
            throw SmbServerException.readOnly(path);
        }
    }

    // ------------------------------------------------------------------
    // Naming & listing
    // ------------------------------------------------------------------

    @Override
    public SmbNodeInfo stat(final String path) throws IOException {
        try {
            return info(FsNames.displayName(path), resolve(path));
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    /** Snapshot of {@code p}'s state under the supplied SMB {@code name}. */
    private SmbNodeInfo info(final String name, final Path p) throws IOException {
        final BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        final boolean directory = a.isDirectory();
        final long size = directory ? 0L : Math.max(0L, a.size());
        final long modified = epochMillis(a.lastModifiedTime());
        return new SmbNodeInfo(name,
                               size,
                               directory ? 0L : FsNames.roundUp(size, ALLOCATION_UNIT),
                               attributesOf(p, a),
                               epochMillis(a.creationTime()),
                               epochMillis(a.lastAccessTime()),
                               modified,
                               modified, // plain NIO exposes no metadata change time
                               fileId(a, p));
    }

    private int attributesOf(final Path p, final BasicFileAttributes a) {
        int attrs = 0;
        if (a.isDirectory()) {
            attrs |= 0x10; // FILE_ATTRIBUTE_DIRECTORY
        }
        if (readOnly || !Files.isWritable(p)) {
            attrs |= 0x01; // FILE_ATTRIBUTE_READONLY
        }
        try {
            if (Files.isHidden(p)) {
                attrs |= 0x02; // FILE_ATTRIBUTE_HIDDEN
            }
        } catch (IOException e) {
            LOG.debug("isHidden failed for {0}: {1}", p, e.toString());
        }
        return FsNames.normalizeAttributes(attrs, a.isDirectory());
    }

    private static long fileId(final BasicFileAttributes a, final Path p) {
        final Object key = a.fileKey();
        return FsNames.stableId(key != null ? key.toString() : p.toString());
    }

    private static long epochMillis(final FileTime t) {
        final long ms = t.toMillis();
        if (ms < 0L) {
            return 0L;
        }
        return Math.min(ms, FsNames.MAX_TIME_MS);
    }

    @Override
    public List<SmbNodeInfo> list(final String path, final String pattern) throws IOException {
        final Path dir = resolve(path);
        FsNames.checkPattern(pattern);
        final List<SmbNodeInfo> out = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path child : stream) {
                final Path nameElement = child.getFileName();
                if (nameElement == null) {
                    continue;
                }
                final String name = nameElement.toString();
                if (!FsNames.isValidComponent(name) || !FsNames.matches(pattern, name)) {
                    continue;
                }
                if (escapes(child)) {
                    continue; // never advertise entries that point outside the share
                }
                try {
                    out.add(info(name, child));
                } catch (IOException e) {
                    // A dangling link or an entry that vanished mid-scan is simply not listed.
                    LOG.debug("skipping unreadable entry {0}: {1}", name, e.toString());
                }
                if (out.size() >= MAX_LIST_ENTRIES) {
                    LOG.warn("listing truncated at {0} entries in share {1}", MAX_LIST_ENTRIES, label);
                    break;
                }
            }
        } catch (NotDirectoryException e) {
            throw SmbServerException.notADirectory(path);
        }
        FsNames.sortByName(out);
        return out;
    }

    /** Whether {@code child} is a symbolic link resolving outside the share. */
    private boolean escapes(final Path child) {
        try {
            if (!Files.isSymbolicLink(child)) {
                return false;
            }
            return !child.toRealPath().startsWith(root);
        } catch (IOException e) {
            return true; // unresolvable ≙ points to nowhere ≙ not listed
        }
    }

    // ------------------------------------------------------------------
    // Open / create / supersede / overwrite
    // ------------------------------------------------------------------

    @Override
    public SmbOpenFile open(final SmbOpenRequest request) throws IOException {
        if (request == null) {
            throw SmbServerException.invalidParameter("null open request");
        }
        final Path entry = resolveEntry(request.path());
        final Path p = Files.isSymbolicLink(entry) ? resolve(request.path()) : entry;
        final BasicFileAttributes existing = readAttributesOrNull(p);
        final FsNames.OpenPlan plan = FsNames.plan(request, existing != null,
                                                   existing != null && existing.isDirectory());
        if (readOnly && plan.maximumAllowed) {
            // Read-only share: a maximum-allowed request never gets write access.
            plan.write = false;
        }
        if (plan.create || plan.truncate || plan.write) {
            requireWritable(request.path());
        }
        if (plan.directory) {
            if (plan.create) { // create when missing
                try {
                    Files.createDirectory(p);
                } catch (FileAlreadyExistsException e) {
                    if (request.mustCreate()) {
                        throw e;
                    }
                }
            }
            return register(new LocalOpenFile(this, FsNames.normalize(request.path()),
                                              p, entry, true, null, plan));
        }
        // File open: create the object explicitly; createFile fails if `p` already
        // exists, including as a symbolic link.
        if (plan.create) {
            try {
                Files.createFile(p);
            } catch (FileAlreadyExistsException e) {
                if (request.mustCreate()) {
                    throw e;
                }
            }
        }
        final FileChannel channel = (plan.read || plan.write) ? openChannel(p, plan, request) : null;
        try {
            if (plan.truncate) {
                if (channel != null && plan.write) {
                    channel.truncate(0L);
                } else {
                    // Metadata-only access (e.g. FILE_READ_ATTRIBUTES): still truncate.
                    try (FileChannel t = FileChannel.open(p, StandardOpenOption.WRITE)) {
                        t.truncate(0L);
                    }
                }
            }
            if (plan.create && (request.fileAttributes() & 0x01) != 0) { // FILE_ATTRIBUTE_READONLY
                setReadOnlyFlag(p, true);
            }
        } catch (IOException e) {
            if (channel != null) {
                closeQuietly(channel);
            }
            throw e;
        }
        return register(new LocalOpenFile(this, FsNames.normalize(request.path()),
                                          p, entry, false, channel, plan));
    }

    private FileChannel openChannel(final Path p, final FsNames.OpenPlan plan,
                                    final SmbOpenRequest request) throws IOException {
        final Set<OpenOption> options = new LinkedHashSet<>();
        if (plan.read) {
            options.add(StandardOpenOption.READ);
        }
        if (plan.write) {
            options.add(StandardOpenOption.WRITE);
        }
        if (plan.write && plan.writeThrough) {
            options.add(StandardOpenOption.DSYNC);
        }
        try {
            return FileChannel.open(p, options);
        } catch (AccessDeniedException e) {
            // Maximum-allowed request that the host OS refuses write access to:
            // fall back to a read-only channel.
            if (plan.maximumAllowed && plan.read && plan.write) {
                plan.write = false;
                return FileChannel.open(p, EnumSet.of(StandardOpenOption.READ));
            }
            throw e;
        }
    }

    private LocalOpenFile register(final LocalOpenFile f) {
        openFiles.add(f);
        return f;
    }

    private static BasicFileAttributes readAttributesOrNull(final Path p) {
        try {
            return Files.readAttributes(p, BasicFileAttributes.class);
        } catch (IOException e) {
            return null;
        }
    }

    private static void closeQuietly(final FileChannel c) {
        try {
            c.close();
        } catch (IOException e) {
            // best effort
        }
    }

    /**
     * Sets or clears the DOS read-only flag. Without a DOS view, on POSIX, setting
     * removes all write bits and clearing adds the owner write bit.
     */
    private static void setReadOnlyFlag(final Path p, final boolean value) {
        final DosFileAttributeView dos = Files.getFileAttributeView(p, DosFileAttributeView.class);
        if (dos != null) {
            try {
                dos.setReadOnly(value);
            } catch (IOException e) {
                LOG.debug("setReadOnly failed for {0}: {1}", p, e.toString());
            }
            return;
        }
        final PosixFileAttributeView posix = Files.getFileAttributeView(p, PosixFileAttributeView.class);
        if (posix == null) {
            return;
        }
        try {
            final Set<PosixFilePermission> perms =
                    EnumSet.copyOf(posix.readAttributes().permissions());
            if (value) {
                perms.remove(PosixFilePermission.OWNER_WRITE);
                perms.remove(PosixFilePermission.GROUP_WRITE);
                perms.remove(PosixFilePermission.OTHERS_WRITE);
            } else {
                perms.add(PosixFilePermission.OWNER_WRITE);
            }
            posix.setPermissions(perms);
        } catch (IOException | UnsupportedOperationException e) {
            LOG.debug("setPermissions failed for {0}: {1}", p, e.toString());
        }
    }

    // ------------------------------------------------------------------
    // Namespace mutations
    // ------------------------------------------------------------------

    @Override
    public void mkdir(final String path) throws IOException {
        requireWritable(path);
        final Path p = resolve(path);
        if (p.equals(root)) {
            throw new FileAlreadyExistsException(path);
        }
        if (!Files.isDirectory(p.getParent())) {
            throw SmbServerException.pathNotFound(path);
        }
        Files.createDirectory(p);
    }

    @Override
    public void delete(final String path, final boolean directory) throws IOException {
        requireWritable(path);
        final Path p = resolveEntry(path);
        if (p.equals(root)) {
            throw SmbServerException.accessDenied("cannot delete the share root");
        }
        final BasicFileAttributes a = readAttributesOrNull(p);
        if (a == null) {
            throw new NoSuchFileException(path);
        }
        if (directory && !a.isDirectory()) {
            throw SmbServerException.notADirectory(path);
        }
        if (!directory && a.isDirectory()) {
            throw SmbServerException.isADirectory(path);
        }
        // Files.delete does not follow a symbolic link; it deletes the link itself.
        Files.delete(p);
    }

    @Override
    public void rename(final String from, final String to, final boolean replaceExisting) throws IOException {
        requireWritable(from);
        final Path source = resolveEntry(from);
        final Path target = resolve(to);
        if (source.equals(root) || target.equals(root)) {
            throw SmbServerException.accessDenied("cannot rename the share root");
        }
        if (source.equals(target)) {
            // Same resolved entry, e.g. a case-only rename on a case-insensitive volume.
            // Re-spell the entry so the on-disk name matches the requested name.
            final String wanted = SmbPaths.name(FsNames.normalize(to));
            final Path current = source.getFileName();
            if (current != null && !current.toString().equals(wanted)) {
                respell(source, source.resolveSibling(wanted));
            }
            return;
        }
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(from);
        }
        if (target.startsWith(source)) {
            throw SmbServerException.invalidParameter("cannot move a directory into itself");
        }
        if (replaceExisting) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(source, target);
        }
    }

    /**
     * Re-spells the entry at {@code source} so its on-disk name becomes {@code target}.
     * Renames via a temporary sibling so a case-only change is not treated as a no-op;
     * on failure the temporary is moved back.
     */
    private static void respell(final Path source, final Path target) throws IOException {
        // Temporary sibling name made unique with the current nanoTime.
        final Path temp = source.resolveSibling(source.getFileName()
                + ".rename-" + Long.toHexString(System.nanoTime()));
        Files.move(source, temp);
        try {
            Files.move(temp, target);
        } catch (IOException e) {
            try {
                Files.move(temp, source);
            } catch (IOException back) {
                e.addSuppressed(back);
            }
            throw e;
        }
    }

    // ------------------------------------------------------------------
    // Volume information
    // ------------------------------------------------------------------

    @Override
    public long volumeSerialNumber() throws IOException {
        checkOpen();
        return serialNumber;
    }

    @Override
    public SmbVolumeInfo volumeInfo() throws IOException {
        checkOpen();
        FileStore store = this.store;
        if (store == null) {
            store = Files.getFileStore(root);
            this.store = store;
        }
        final long total = Math.max(0L, store.getTotalSpace());
        final long free = Math.min(Math.max(0L, store.getUsableSpace()), total);
        final long reported = store.getBlockSize();
        final int block = (reported < 512L || reported > 1024L * 1024L)
                ? ALLOCATION_UNIT : (int) reported;
        return new SmbVolumeInfo(label, serialNumber, FILE_SYSTEM_NAME,
                                 total, free, block, readOnly || store.isReadOnly());
    }

    // ------------------------------------------------------------------
    // Shutdown
    // ------------------------------------------------------------------

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (LocalOpenFile f : openFiles) {
            f.close(); // also performs any pending delete-on-close
        }
        openFiles.clear();
    }

    @Override
    public String toString() {
        return "LocalFileSystem[" + root + (readOnly ? ", read-only]" : "]");
    }

    // ------------------------------------------------------------------
    // Open file
    // ------------------------------------------------------------------

    /**
     * One open file. Owns the {@link FileChannel} (positional reads/writes
     * are inherently thread-safe) and the delete-on-close flag.
     */
    private static final class LocalOpenFile implements SmbOpenFile {

        private final LocalFileSystem fs;
        private final String smbPath;
        private final Path path;
        private final Path entry; // the name a delete-on-close removes: a link itself, not its target
        private final boolean directory;
        private final FileChannel channel; // null for directories and metadata-only opens

        private final boolean readable;
        private final boolean writable;
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile boolean deleteOnClose;

        LocalOpenFile(final LocalFileSystem fs, final String smbPath, final Path path, final Path entry,
                      final boolean directory, final FileChannel channel, final FsNames.OpenPlan plan) {
            this.fs = fs;
            this.smbPath = smbPath;
            this.path = path;
            this.entry = entry;
            this.directory = directory;
            this.channel = channel;
            // Directories have no data channel — enumeration is served via list(),
            // which uses the directory path directly and needs no READ_DATA bit.
            this.readable = plan.read && channel != null;
            this.writable = plan.write && channel != null;
            this.deleteOnClose = plan.deleteOnClose;
        }

        @Override
        public String path() {
            return smbPath;
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public SmbNodeInfo info() throws IOException {
            checkUsable();
            return fs.info(FsNames.displayName(smbPath), path);
        }

        @Override
        public int read(final long offset, final byte[] dst, final int off, final int len) throws IOException {
            checkUsable();
            FsNames.checkRange(dst, off, len);
            if (directory) {
                throw SmbServerException.isADirectory(smbPath);
            }
            if (!readable) {
                throw SmbServerException.accessDenied(smbPath);
            }
            if (offset < 0L) {
                throw SmbServerException.invalidParameter("negative read offset");
            }
            if (len == 0) {
                return 0;
            }
            final ByteBuffer b = ByteBuffer.wrap(dst, off, len);
            int total = 0;
            while (b.hasRemaining()) {
                final int n = channel.read(b, offset + total);
                if (n <= 0) {
                    break; // end of file
                }
                total += n;
            }
            return total == 0 ? -1 : total;
        }

        @Override
        public int write(final long offset, final byte[] src, final int off, final int len) throws IOException {
            checkUsable();
            FsNames.checkRange(src, off, len);
            if (directory) {
                throw SmbServerException.isADirectory(smbPath);
            }
            if (!writable) {
                throw SmbServerException.accessDenied(smbPath);
            }
            if (offset < 0L) {
                throw SmbServerException.invalidParameter("negative write offset");
            }
            if (len == 0) {
                return 0;
            }
            final ByteBuffer b = ByteBuffer.wrap(src, off, len);
            int total = 0;
            while (b.hasRemaining()) {
                final int n = channel.write(b, offset + total);
                if (n <= 0) {
                    break;
                }
                total += n;
            }
            return total;
        }

        @Override
        public void setEndOfFile(final long size) throws IOException {
            checkUsable();
            if (size < 0L) {
                throw SmbServerException.invalidParameter("negative end of file");
            }
            if (directory) {
                throw SmbServerException.isADirectory(smbPath);
            }
            if (!writable) {
                throw SmbServerException.accessDenied(smbPath);
            }
            final long current = channel.size();
            if (size < current) {
                channel.truncate(size);
            } else if (size > current) {
                // Extend by writing a zero byte at size-1; the gap reads back as zeros.
                channel.write(ByteBuffer.wrap(new byte[]{0}), size - 1L);
            }
        }

        @Override
        public void setTimes(final long created, final long lastAccess, final long lastWrite) throws IOException {
            checkUsable();
            fs.requireWritable(smbPath);
            final BasicFileAttributeView view =
                    Files.getFileAttributeView(path, BasicFileAttributeView.class);
            if (view == null) {
                return;
            }
            try {
                view.setTimes(millisOrNull(lastWrite), // 0 = leave unchanged
                              millisOrNull(lastAccess),
                              millisOrNull(created));
            } catch (IOException | UnsupportedOperationException e) {
                LOG.debug("setTimes failed for {0}: {1}", smbPath, e.toString());
            }
        }

        private static FileTime millisOrNull(final long epochMillis) {
            return epochMillis == 0L ? null
                    : FileTime.fromMillis(Math.min(Math.max(0L, epochMillis),
                                                   FsNames.MAX_TIME_MS));
        }

        @Override
        public void setAttributes(final int fileAttributes) throws IOException {
            checkUsable();
            fs.requireWritable(smbPath);
            if (fileAttributes == 0) {
                return; // interpreted as "leave unchanged"
            }
            setReadOnlyFlag(path, (fileAttributes & 0x01) != 0); // FILE_ATTRIBUTE_READONLY
        }

        @Override
        public void setDeleteOnClose(final boolean delete) throws IOException {
            checkUsable();
            if (delete) {
                fs.requireWritable(smbPath);
                if (directory && !isEmptyDirectory()) {
                    throw SmbServerException.notEmpty(smbPath);
                }
            }
            deleteOnClose = delete;
        }

        @Override
        public boolean deletesOnClose() {
            return deleteOnClose;
        }

        private boolean isEmptyDirectory() throws IOException {
            // Far cheaper than listing: iterator() pulls a single entry.
            try (DirectoryStream<Path> s = Files.newDirectoryStream(path)) {
                return !s.iterator().hasNext();
            } catch (NoSuchFileException e) {
                return true;
            }
        }

        @Override
        public void flush() throws IOException {
            checkUsable();
            if (channel != null && writable) {
                channel.force(false); // content only, not metadata
            }
        }

        @Override
        public List<SmbNodeInfo> list(final String pattern) throws IOException {
            checkUsable();
            if (!directory) {
                throw SmbServerException.notADirectory(smbPath);
            }
            return fs.list(smbPath, pattern);
        }

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            fs.openFiles.remove(this);
            if (channel != null) {
                closeQuietly(channel);
            }
            if (deleteOnClose && !fs.readOnly) {
                try {
                    Files.deleteIfExists(entry);
                } catch (IOException e) {
                    LOG.debug("delete-on-close failed for {0}: {1}", smbPath, e.toString());
                }
            }
        }

        private void checkUsable() throws IOException {
            if (closed.get()) {
                throw new ClosedChannelException();
            }
            fs.checkOpen();
        }

        @Override
        public String toString() {
            return "LocalOpenFile[" + smbPath + (directory ? ", dir]" : "]");
        }
    }

    // ------------------------------------------------------------------
    // Name & metadata helpers
    // ------------------------------------------------------------------

    /**
     * Package-private helpers shared by the file system and its open handles:
     * Windows name validation, attribute normalisation, stable identifiers and
     * allocation rounding.
     */
    static final class FsNames {

        /** Maximum length of a single path component (NTFS limit). */
        static final int MAX_COMPONENT = 255;
        /** Maximum number of path components we are willing to resolve. */
        static final int MAX_COMPONENTS = 128;
        /** Maximum accepted path length in characters. */
        static final int MAX_PATH_CHARS = 8192;
        /** Maximum accepted length of a server-side search pattern. */
        static final int MAX_PATTERN_CHARS = 260;
        /** Largest timestamp representable as a signed FILETIME, in Unix epoch millis. */
        static final long MAX_TIME_MS = 910692730085477L;

        private static final String[] EMPTY = {};

        /** DOS device names reserved on Windows (compared before the first dot). */
        private static final java.util.Set<String> RESERVED = java.util.Set.of(
                "CON", "PRN", "AUX", "NUL",
                "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
                "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",
                "CONIN$", "CONOUT$");

        private FsNames() {
        }

        /** Normalises with bounds enforcement; maps traversal to an invalid-name error. */
        static String normalize(final String smbPath) throws SmbServerException {
            final String in = smbPath == null ? "" : smbPath;
            if (in.length() > MAX_PATH_CHARS) {
                throw SmbServerException.invalidName("path too long");
            }
            try {
                return SmbPaths.normalize(in);
            } catch (IllegalArgumentException e) {
                throw SmbServerException.invalidName("path escapes the share root");
            }
        }

        /** Splits an already-normalised path into its components. */
        static String[] split(final String normalized) throws SmbServerException {
            if (normalized.isEmpty()) {
                return EMPTY;
            }
            final String[] parts = normalized.split("\\\\");
            if (parts.length > MAX_COMPONENTS) {
                throw new SmbServerException(0xC0000039, "path too deep");
            }
            return parts;
        }

        /**
         * Last component of an SMB path; an {@link IllegalArgumentException} from
         * {@link SmbPaths#name} yields an empty name instead.
         */
        static String displayName(final String smbPath) {
            try {
                return SmbPaths.name(smbPath == null ? "" : smbPath);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }

        /** Validates one component against Windows naming rules. */
        static void validateComponent(final String component) throws SmbServerException {
            if (!isValidComponent(component)) {
                throw SmbServerException.invalidName("illegal name component");
            }
        }

        /** Windows component-name validation (pure). */
        static boolean isValidComponent(final String component) {
            if (component == null || component.isEmpty() || component.length() > MAX_COMPONENT) {
                return false;
            }
            final String name = component;
            if (name.equals(".") || name.equals("..")) {
                return false;
            }
            for (int i = 0; i < name.length(); i++) {
                final char c = name.charAt(i);
                // NUL .. 0x1F (incl. tab) and DEL
                if (c < 0x20 || c == 0x7F) {
                    return false;
                }
                if (c == '/' || c == '\\' || c == ':' || c == '*' || c == '?'
                    || c == '"' || c == '<' || c == '>' || c == '|') {
                    return false;
                }
            }
            final char last = name.charAt(name.length() - 1);
            if (last == '.' || last == ' ') { // Windows strips trailing dots/spaces
                return false;
            }
            final int dot = name.indexOf('.');
            final String base = dot < 0 ? name : name.substring(0, dot);
            return !RESERVED.contains(base.toUpperCase(Locale.ROOT));
        }

        /** Rejects absurd server-side search patterns before any filesystem work. */
        static void checkPattern(final String pattern) throws SmbServerException {
            if (pattern != null && pattern.length() > MAX_PATTERN_CHARS) {
                throw SmbServerException.invalidName("search pattern too long");
            }
        }

        static boolean matches(final String pattern, final String name) {
            return SmbFileSystem.matches(name, pattern);
        }

        /** Case-insensitive folding (approximated by ROOT lower-case). */
        static String fold(final String s) {
            return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT);
        }

        /** Sorts listing entries Windows-style (case-insensitive, ordinal tie-break). */
        static void sortByName(final List<net.garnolia.server.share.SmbNodeInfo> entries) {
            entries.sort((a, b) -> {
                final int c = a.name().compareToIgnoreCase(b.name());
                return c != 0 ? c : a.name().compareTo(b.name());
            });
        }

        /** Pure open decision, shared so the function stays testable. */
        static final class OpenPlan {
            boolean directory;
            boolean create;
            boolean truncate;
            boolean read;
            boolean write;
            boolean maximumAllowed;
            boolean writeThrough;
            boolean deleteOnClose;
        }

        static OpenPlan plan(final SmbOpenRequest request, final boolean existing,
                             final boolean existingIsDirectory) throws IOException {
            if (request.wantsDirectory() && request.wantsFile()) {
                throw SmbServerException.invalidParameter(
                        "FILE_DIRECTORY_FILE and FILE_NON_DIRECTORY_FILE are mutually exclusive");
            }
            if (existing) {
                if (request.mustCreate()) {
                    throw new FileAlreadyExistsException(request.path());
                }
                if (existingIsDirectory && request.wantsFile()) {
                    throw SmbServerException.isADirectory(request.path());
                }
                if (!existingIsDirectory && request.wantsDirectory()) {
                    throw SmbServerException.notADirectory(request.path());
                }
            } else if (!request.createsIfMissing()) {
                throw new java.nio.file.NoSuchFileException(request.path());
            }
            final OpenPlan p = new OpenPlan();
            p.directory = existing ? existingIsDirectory : request.wantsDirectory();
            p.create = !existing;
            p.truncate = existing && request.truncates();
            if (p.directory && p.truncate) {
                throw SmbServerException.invalidParameter("cannot truncate a directory");
            }
            p.maximumAllowed = (request.desiredAccess() & 0x02000000) != 0; // MAXIMUM_ALLOWED
            p.read = !p.directory && request.wantsRead();
            p.write = !p.directory && request.wantsWrite();
            p.writeThrough = (request.createOptions() & 0x02) != 0;
            p.deleteOnClose = request.deleteOnClose();
            return p;
        }

        /**
         * Normalises the file-attribute mask returned to (and accepted from) the
         * client: directory flag forced to match the object, unused defined bits
         * masked off, and {@code FILE_ATTRIBUTE_NORMAL} used when nothing else is set.
         */
        static int normalizeAttributes(final int attributes, final boolean directory) {
            int a = attributes & 0x000000B7; // defined bits only
            if (directory) {
                a |= 0x10; // FILE_ATTRIBUTE_DIRECTORY
            } else {
                a &= ~0x10;
            }
            final int others = a & ~0x80; // everything but FILE_ATTRIBUTE_NORMAL
            return others == 0 ? 0x80 : others;
        }

        static long roundUp(final long size, final int unit) {
            if (size <= 0L) {
                return 0L;
            }
            final long slack = unit - 1L;
            if (size > Long.MAX_VALUE - slack) {
                return Long.MAX_VALUE; // no overflow near Long.MAX_VALUE
            }
            return (size + slack) / unit * unit;
        }

        static void checkRange(final byte[] a, final int off, final int len) throws SmbServerException {
            if (a == null) {
                throw SmbServerException.invalidParameter("null buffer");
            }
            if (off < 0 || len < 0 || off > a.length - len) {
                throw SmbServerException.invalidParameter(
                        "buffer window out of range: off=" + off + " len=" + len + " cap=" + a.length);
            }
        }

        /**
         * Stable pseudo-random identifier derived from a string (SplitMix64
         * finaliser over the string hash); the lowest bit is always set, so it
         * is never {@code 0}.
         */
        static long stableId(final String s) {
            long x = s == null ? 0L : (long) (s.hashCode() & 0xFFFFFFFFL);
            x ^= (x >>> 30);
            x *= 0xBF58476D1CE4E5B9L;
            x ^= (x >>> 27);
            x *= 0x94D049BB133111EBL;
            x ^= (x >>> 31);
            return x | 1L;
        }
    }
}
