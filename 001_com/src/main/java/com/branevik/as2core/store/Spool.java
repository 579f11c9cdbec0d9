/*
 * Keeps each message's bytes in a per-message directory tree under one root and moves files
 * between containers without losing them. The constructor fixes an absolute, normalized root;
 * messageDir checks the id with checkUuid, builds the in or out, day and id levels plus the
 * quarantine and verified containers, and narrows each to its owner through restrictToOwner.
 * atomicMove renames in one step where the filesystem allows and otherwise falls back to
 * moveByCopy, which stages a forced copy beside the destination before deleting the source.
 * Durability rests on forceDirectory after each rename or creation, and deleteTree removes a
 * subtree without following links out of it.
 */
package com.branevik.as2core.store;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The on-disk area a message store keeps a message's bytes in, under the spool root.
 * The layout is {@code <root>/<in|out>/<yyyyMMdd>/<messageID>/{quarantine,verified}/}.
 * <p>
 * {@link #messageDir(MessageStore.Direction, LocalDate, String)} creates a message's
 * whole subtree at once. {@link #atomicMove} is the rename moves between containers go through.
 * The spool is pure filesystem work.
 */
public final class Spool {

    /**
     * The longest message id the spool will use; {@link #checkUuid} rejects a longer one rather
     * than let the path grow without bound.
     */
    static final int MAX_UUID_LENGTH = 128;

    /** The permissions {@link #restrictToOwner} gives a spooled directory. */
    private static final Set<PosixFilePermission> DIR_PERMS = EnumSet.of(PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);

    /** The permissions {@link #restrictToOwner} gives a spooled file. */
    private static final Set<PosixFilePermission> FILE_PERMS = EnumSet.of(PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE);

    /**
     * Windows device names. One of these as the whole of a file's base name is a device, not a
     * file, so a write of {@code PRN.adj} reaches the printer instead. The match is on the name,
     * not the extension, which is why {@code NUL.adj} is no different.
     */
    private static final Set<String> WINDOWS_DEVICES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM0", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT0", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /**
     * Absolute and normalized once in the constructor, so the startsWith test in messageDir
     * compares paths of the same form.
     */
    private final Path root;

    /**
     * Opens the spool at {@code root}. The directory and any missing parents are created if they
     * do not exist, so a first run needs nothing else in place.
     *
     * @throws IOException if the directory cannot be created
     */
    public Spool(Path root) throws IOException {
        // toAbsolutePath resolves a relative root against the working directory at construction,
        // and normalize removes "." and ".." so later prefix checks compare plain paths.
        this.root = Objects.requireNonNull(root, "root").toAbsolutePath().normalize();
        // A root this call creates is the store's to lock; one that already exists is left
        // exactly as it was made.
        boolean existed = Files.isDirectory(this.root);
        // A no-op for a directory already there; a path that exists as something other than a
        // directory makes it throw.
        Files.createDirectories(this.root);
        if (!existed) {
            restrictToOwner(this.root);
        }
    }

    /** The directory this spool sits in. */
    public Path root() {
        return root;
    }

    /**
     * Creates a message's whole spool subtree and returns it,
     * {@code <root>/<in|out>/<yyyyMMdd>/<messageID>/{quarantine,verified}/}.
     * <p>
     * The id becomes one path component, so it is validated: one containing a separator, a
     * {@code ..}, or a drive separator could name any directory on disk. Rejected: anything that
     * is not {@code [A-Za-z0-9._-]}, one starting or ending with a dot (a leading one hides the
     * directory; a trailing one is dropped by Windows, aliasing two distinct ids), anything past
     * {@link #MAX_UUID_LENGTH}, and the Windows device names.
     * <p>
     * Calling again for the same id completes a partial subtree.
     *
     * @param direction which container family
     * @param day       the UTC day the message is shelved under
     * @param uuid      the message id
     * @return {@code <root>/<in|out>/<yyyyMMdd>/<messageID>/}
     * @throws IOException              if the tree cannot be created
     * @throws IllegalArgumentException if the id is not a valid path component
     */
    public Path messageDir(MessageStore.Direction direction, LocalDate day, String uuid) throws IOException {
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(day, "day");
        checkUuid(uuid);
        // Any direction other than INBOUND is shelved under "out".
        Path side = root.resolve(direction == MessageStore.Direction.INBOUND ? "in" : "out");
        // Day directories use the same YYYYMMDD naming as the journal's day files.
        Path dayDir = side.resolve(JournalFormat.yyyyMMdd(day));
        Path dir = dayDir.resolve(uuid);
        // The id is safe as one component; this keeps the subtree under the root even so.
        if (!dir.normalize().startsWith(root) || !dir.getParent().equals(dayDir)) {
            throw new IllegalArgumentException("message directory escapes the spool root");
        }
        Path quarantine = dir.resolve("quarantine");
        Path verified = dir.resolve("verified");
        // createDirectories makes every missing level down to each container and leaves existing
        // ones alone, which is why a repeat call fills in a partial tree.
        Files.createDirectories(quarantine);
        Files.createDirectories(verified);
        // The side and day directories, the message directory and its containers are all made
        // owner-only.
        for (Path p : List.of(side, dayDir, dir, quarantine, verified)) {
            restrictToOwner(p);
        }
        return dir;
    }

    /**
     * Rejects an id that cannot safely be one path component: empty, too long, starting or ending
     * with a dot, carrying any character outside {@code [A-Za-z0-9._-]}, or naming a Windows
     * device. Case is kept.
     */
    static void checkUuid(String uuid) {
        // Null, empty and over-128-character ids are refused first, so the charAt calls below
        // always have an index to read.
        if (uuid == null || uuid.isEmpty() || uuid.length() > MAX_UUID_LENGTH) {
            throw new IllegalArgumentException("message id for the spool must be 1.." + MAX_UUID_LENGTH + " characters");
        }
        // Rejecting a leading dot also rules out "." and "..", which would name the day directory
        // or its parent.
        if (uuid.charAt(0) == '.' || uuid.charAt(uuid.length() - 1) == '.') {
            throw new IllegalArgumentException("message id for the spool must not start or end with '.'");
        }
        for (int i = 0; i < uuid.length(); i++) {
            char c = uuid.charAt(i);
            // An explicit ASCII range test, so letters and digits from other scripts are refused.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.';
            if (!ok) {
                throw new IllegalArgumentException("message id for the spool contains a character outside [A-Za-z0-9._-]");
            }
        }
        // Devices are matched on the whole base name: "prn.1" is one. Everything from the first
        // dot is dropped because every device name is reserved regardless of any extension.
        int dot = uuid.indexOf('.');
        // Locale.ROOT keeps the upper-casing independent of the default locale. "nul.adj" gives
        // base "NUL" and "Com1" gives "COM1", both refused; "COM10" is not in the set and passes.
        String base = (dot < 0 ? uuid : uuid.substring(0, dot)).toUpperCase(java.util.Locale.ROOT);
        if (WINDOWS_DEVICES.contains(base)) {
            throw new IllegalArgumentException("message id for the spool is a Windows device name");
        }
    }

    /**
     * Narrows {@code p} to its owner. A directory gets the owner's read, write, and execute bits, a
     * file the read and write bits; group and other get nothing.
     * <p>
     * On a POSIX filesystem the mode is set. A filesystem with ACLs but no POSIX view gets a
     * single owner-only ACL entry. Otherwise the {@link java.io.File} permission flags are
     * narrowed to the owner as far as the platform allows.
     *
     * @throws IOException          if the caller cannot alter the file
     * @throws NullPointerException if {@code p} is null
     */
    public static void restrictToOwner(Path p) throws IOException {
        Objects.requireNonNull(p, "p");
        // readAttributes follows a link, so the kind of the target decides which permission set
        // applies.
        boolean dir = Files.readAttributes(p, BasicFileAttributes.class).isDirectory();
        // A null view means the filesystem lacks that support; POSIX, then ACL, then the
        // java.io.File flags are tried in order and only the first available is applied.
        PosixFileAttributeView posix = Files.getFileAttributeView(p, PosixFileAttributeView.class);
        if (posix != null) {
            // The set replaces the whole mode, leaving 700 for a directory and 600 for a file.
            posix.setPermissions(dir ? DIR_PERMS : FILE_PERMS);
            return;
        }
        // A filesystem that speaks only ACLs: replace the entry list with one owner-only entry,
        // so the grant is the owner's alone.
        AclFileAttributeView acl = Files.getFileAttributeView(p, AclFileAttributeView.class);
        if (acl != null) {
            applyOwnerOnlyAcl(acl, dir);
            return;
        }
        // Neither view is available: fall back to the java.io.File flags.
        java.io.File f = p.toFile();
        // Clear each permission for everyone, then grant it back to the owner alone, so the
        // process is not locked out of its own subtree.
        f.setReadable(false, false);
        f.setReadable(true, true);
        f.setWritable(false, false);
        f.setWritable(true, true);
        f.setExecutable(false, false);
        // Execute is granted back only on a directory, where it allows traversal; a file is left
        // without it.
        if (dir) {
            f.setExecutable(true, true);
        }
    }

    /**
     * Leaves one allow entry for the file's owner holding every permission, and nothing else.
     * {@link AclFileAttributeView#setAcl} replaces the whole list, so any inherited grant is
     * dropped rather than coexisting. On a directory the entry is inherited by files and
     * directories created under it.
     */
    static void applyOwnerOnlyAcl(AclFileAttributeView view, boolean directory) throws IOException {
        UserPrincipal owner = view.getOwner();
        // The single entry names the current owner with every permission, so the owner keeps full
        // access once the old list is replaced.
        AclEntry.Builder b = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class));
        if (directory) {
            b.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT);
        }
        view.setAcl(List.of(b.build()));
    }

    /**
     * Attempts {@link #restrictToOwner} and swallows what it throws, including the
     * {@link UnsupportedOperationException} a view may raise, which is not an {@link IOException}.
     */
    static void restrictQuietly(Path p) {
        try {
            // Lets narrowing fail without aborting the caller, as for the staging file in
            // moveByCopy.
            restrictToOwner(p);
        } catch (IOException | RuntimeException ignored) {
            // Best effort.
        }
    }

    /**
     * Moves {@code from} to {@code to} atomically.
     * <p>
     * Only {@link AtomicMoveNotSupportedException} selects the copy fallback, which writes the
     * destination in full before removing the source, so a crash mid-move leaves the message in
     * at least one place. Any other failure is thrown.
     *
     * @throws IOException          if the move fails
     * @throws NullPointerException if either path is null
     */
    public static void atomicMove(Path from, Path to) throws IOException {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        try {
            // ATOMIC_MOVE makes the rename all-or-nothing; any failure other than the unsupported
            // case, such as a missing source, propagates.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // moveByCopy forces the directories itself, so the return skips the forceParent below.
            moveByCopy(from, to);
            return;
        }
        // Sync the directory so the rename is durable.
        forceParent(to);
    }

    /**
     * The fallback for when no atomic move is available: write the destination in full, then
     * remove the source.
     * <p>
     * A regular file is copied with {@link FileChannel#transferTo} to a temporary sibling, forced,
     * renamed into place, and only then is the source removed. A crash before the rename leaves
     * the message in the source; a crash after leaves it at the destination, or in both.
     * Anything that is not a regular file is moved with a plain replacing move instead.
     */
    static void moveByCopy(Path from, Path to) throws IOException {
        // Links are not followed: the source's own attributes decide how it is moved.
        BasicFileAttributes attrs = Files.readAttributes(from, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // The attributes were read with NOFOLLOW_LINKS, so a link here is moved as the link
        // itself, not the file it points to.
        if (!attrs.isRegularFile()) {
            // A directory, a link or another non-file kind is moved as is rather than copied.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            forceParent(to);
            return;
        }
        // The target is made absolute so getParent yields the directory that will hold it even for
        // a bare file name.
        Path target = to.toAbsolutePath().normalize();
        Path dir = target.getParent();
        if (dir == null) {
            throw new IOException("no parent directory for " + target);
        }
        // The staging file sits in the destination's own directory, so the final rename stays
        // within one directory; "m.bin" stages as ".m.bin.<hex>.moving", a name distinct from the
        // target.
        Path tmp = dir.resolve("." + target.getFileName() + "."
                + Long.toHexString(ThreadLocalRandom.current().nextLong()) + ".moving");
        boolean placed = false;
        try {
            // CREATE_NEW refuses a name that already exists rather than writing into it.
            try (FileChannel in = FileChannel.open(from, StandardOpenOption.READ);
                    FileChannel out = FileChannel.open(tmp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                // Owner-only from the start, while the content is being written.
                restrictQuietly(tmp);
                // size is fixed before the loop, so bytes appended to the source during the copy
                // are not carried over.
                long size = in.size();
                for (long pos = 0; pos < size;) {
                    // transferTo may move fewer bytes than asked, so it repeats from the new
                    // position until size bytes are written; a zero return means the source ended
                    // early.
                    long n = in.transferTo(pos, size - pos, out);
                    if (n <= 0) {
                        throw new IOException("source shrank while being copied: " + from);
                    }
                    pos += n;
                }
                // force(true) puts the bytes and file metadata on disk before the rename makes
                // them visible under the target name.
                out.force(true);
            }
            // Carry over the POSIX permissions where both sides have them, and the modification time.
            PosixFileAttributeView src = Files.getFileAttributeView(from, PosixFileAttributeView.class);
            PosixFileAttributeView dst = Files.getFileAttributeView(tmp, PosixFileAttributeView.class);
            if (src != null && dst != null) {
                // The source's mode replaces the owner-only mode set at creation, so the moved
                // file keeps the permissions it had.
                dst.setPermissions(src.readAttributes().permissions());
            }
            // attrs was read from the source before the copy, so the original modification time is
            // kept rather than the copy's.
            Files.setLastModifiedTime(tmp, attrs.lastModifiedTime());
            try {
                // The atomic rename is tried first; if the filesystem refuses it, the staging file
                // replaces the target with a plain move.
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException sameDirectory) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Set only after the rename, so any failure before it leaves placed false and the
            // finally block removes the partial staging file.
            placed = true;
        } finally {
            if (!placed) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException | RuntimeException keepOriginalFailure) {
                    // The failed move's cause is the report.
                }
            }
        }
        // Forcing the destination directory before the delete makes the new name durable first; a
        // crash between the two steps leaves the message at both paths, never at neither.
        forceDirectory(dir);
        // If this delete throws, the target is already in place and the source remains, so the
        // caller sees an error with the message in both places.
        Files.delete(from);
        forceParent(from);
    }

    /** Forces the parent directory of {@code p}, where one exists. */
    private static void forceParent(Path p) {
        // A root path has no parent, and then there is nothing to force.
        Path parent = p.toAbsolutePath().getParent();
        if (parent != null) {
            forceDirectory(parent);
        }
    }

    /**
     * Creates {@code dir} and any missing ancestors, forcing the parent of each new directory,
     * and returns the directories that were missing, outermost first.
     */
    static List<Path> createDirectoriesDurably(Path dir) throws IOException {
        Path abs = dir.toAbsolutePath().normalize();
        List<Path> missing = new ArrayList<>();
        // Climbs until an existing directory, prepending each missing one; with /a existing and
        // /a/b/c requested, missing ends as [/a/b, /a/b/c].
        for (Path p = abs; p != null && !Files.isDirectory(p); p = p.getParent()) {
            missing.add(0, p);
        }
        Files.createDirectories(abs);
        for (Path p : missing) {
            // Each new directory's entry lives in its parent, so the example forces /a then /a/b;
            // a directory that already existed returns an empty list and forces nothing.
            if (p.getParent() != null) {
                forceDirectory(p.getParent());
            }
        }
        return missing;
    }

    /**
     * Deletes the tree at {@code p}. Links are removed and never followed, so the delete cannot
     * reach outside the tree. A path that does not exist, or an entry that vanishes during the
     * walk, is not an error.
     *
     * @throws IOException if the tree cannot be removed, a failure other than a path vanishing
     */
    public static void deleteTree(Path p) throws IOException {
        Objects.requireNonNull(p, "p");
        // NOFOLLOW makes a dangling link count as present, so it is still removed; a path absent
        // altogether returns without walking.
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // No FOLLOW_LINKS option is passed, so the walk reports a link as an entry rather than
        // entering what it points at; if p itself is a link, only the link is deleted.
        Files.walkFileTree(p, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, new LinkSafeDeleter());
    }

    private static final class LinkSafeDeleter extends SimpleFileVisitor<Path> {
        /**
         * A directory entry that is a link or some other special kind is deleted itself, without
         * descending into it.
         */
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // Skipping the subtree after deleting keeps the walk from trying to list what was
            // beneath the entry.
            if (attrs.isSymbolicLink() || attrs.isOther()) {
                delete(dir);
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Links are not followed, so a link arrives here as itself and only the link is removed.
            delete(file);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // An entry that is already gone is what we wanted of it.
            if (exc instanceof NoSuchFileException) {
                return FileVisitResult.CONTINUE;
            }
            throw exc;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            // A failure while walking the directory, other than an entry vanishing, is reported
            // rather than followed by an attempt to delete it.
            if (exc != null && !(exc instanceof NoSuchFileException)) {
                // Rethrowing leaves this directory, and whatever could not be removed under it, in
                // place.
                throw exc;
            }
            // Emptied by now, but tolerant of a concurrent remover: a delete that loses the race
            // left nothing for this one either.
            delete(dir);
            return FileVisitResult.CONTINUE;
        }
    }

    private static void delete(Path p) throws IOException {
        try {
            // deleteIfExists returns quietly for an entry already gone, which is what lets a
            // concurrent removal go unreported; a directory that is not yet empty still throws.
            Files.deleteIfExists(p);
        } catch (AccessDeniedException e) {
            // Possibly a DOS read-only entry; clear the flag where the view exists.
            java.nio.file.attribute.DosFileAttributeView dos =
                    Files.getFileAttributeView(p, java.nio.file.attribute.DosFileAttributeView.class,
                            LinkOption.NOFOLLOW_LINKS);
            // Without a DOS view the read-only flag cannot be the cause, so the original denial is
            // rethrown.
            if (dos == null) {
                throw e;
            }
            // Clears only that one attribute; if the retry is denied again, that
            // AccessDeniedException propagates.
            dos.setReadOnly(false);
            // One retry: a second denial is not the read-only flag's doing.
            Files.deleteIfExists(p);
        }
    }

    /**
     * Forces {@code dir}'s entries to stable storage, best effort. A filesystem that cannot sync
     * a directory ({@link FileChannel#force} of a directory is unsupported on some) is ignored.
     */
    static void forceDirectory(Path dir) {
        // Opening a directory for READ and forcing it asks the filesystem to persist its entries,
        // which is what makes a rename or creation inside it durable.
        try (FileChannel ch = FileChannel.open(dir, StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException | RuntimeException ignored) {
            // Unsyncable here; nothing more to do.
        }
    }
}
