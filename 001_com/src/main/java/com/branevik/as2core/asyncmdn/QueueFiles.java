/*
 * Supplies the file operations the job queue uses: turning a uuid into a portable filename stem,
 * writing a file and forcing it to disk, publishing it by rename, syncing the directory, and
 * limiting access to the owner. For durable storage the order is writeDurably to a temporary path,
 * rename to the final name, then a directory sync from probeDirectorySync so the rename itself
 * survives a crash. writeDurably and forceDirectory run with the thread's interrupt status
 * cleared. The restrict, delete and probe helpers swallow errors, so a platform lacking a feature
 * still works.
 */
package com.branevik.as2core.asyncmdn;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Filesystem helpers for the queue, kept apart from its policy.
 */
final class QueueFiles {

  static final String JOB = ".job";

  static final String BODY = ".body";

  static final String BAD = ".bad";

  static final String TMP = ".tmp";

  static final String LOCK = ".lock";

  /** Bounds a uuid so a bad one cannot produce a ridiculous filename. */
  static final int MAX_STEM = 128;

  /**
   * Read, write and execute for the owner only (0700); execute lets the directory be searched.
   */
  private static final Set<PosixFilePermission> DIR_PERMS =
      EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
          PosixFilePermission.OWNER_EXECUTE);

  /**
   * Read and write for the owner only (0600).
   */
  private static final Set<PosixFilePermission> FILE_PERMS =
      EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

  /**
   * Windows device names, which Windows treats as devices even with an extension
   * ({@code AUX.txt}).
   */
  private static final Set<String> WINDOWS_DEVICES = Set.of("con", "prn", "aux", "nul",
      "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
      "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9",
      "conin$", "conout$");

  private QueueFiles() {
  }

  /**
   * Turns a uuid into a filename stem, or {@code null} if it cannot safely be one.
   *
   * <p>The alphabet is fixed: ASCII letters and digits, and {@code - _ .} after the first character.</p>
   *
   * @return a short lower-case stem, or {@code null} when no job for this uuid may be written
   */
  static String stem(String uuid) {
    // Null, empty, and anything longer than 128 characters are refused before any scanning.
    if (uuid == null || uuid.isEmpty() || uuid.length() > MAX_STEM) {
      return null;
    }
    for (int i = 0; i < uuid.length(); i++) {
      char c = uuid.charAt(i);
      boolean alphanumeric = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
      // Separators are allowed, but never leading.
      if (alphanumeric || (i > 0 && (c == '-' || c == '_' || c == '.'))) {
        continue;
      }
      return null;
    }
    // Windows strips a trailing dot, so "id." and "id" would address one file.
    if (uuid.endsWith(".")) {
      return null;
    }
    // Lower-casing makes stems case-insensitive, so Job1 and job1 map to the same file, as they
    // would on a case-insensitive filesystem.
    String lower = uuid.toLowerCase(Locale.ROOT);
    int dot = lower.indexOf('.');
    // Only the part before the first dot is compared: aux.x and Com1.job are refused, while auxx
    // passes.
    if (WINDOWS_DEVICES.contains(dot < 0 ? lower : lower.substring(0, dot))) {
      return null;
    }
    return lower;
  }

  /**
   * Creates the directory and restricts it to its owner where the platform allows, best effort.
   */
  static void prepareDirectory(Path dir) throws IOException {
    Files.createDirectories(dir);
    // createDirectories does not fail when the directory already exists, so an existing directory
    // is restricted as well.
    restrictQuietly(dir);
  }

  /**
   * Writes {@code bytes} to {@code tmp} and forces them to stable storage before closing.
   *
   * <p>Not built on {@code Files.write}: it offers no fsync. On failure the temp file is deleted.</p>
   *
   * @throws IOException the data cannot be made durable
   */
  static void writeDurably(Path tmp, byte[] bytes) throws IOException {
    uninterrupted(() -> {
      // Set only after force returns, so any failed write or sync leaves it false and the temp
      // file is removed.
      boolean durable = false;
      // Opened outside the try, so a path that already exists is not deleted below.
      FileChannel channel = open(tmp);
      try (channel) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // One FileChannel.write may write fewer bytes than remain, so it loops until the buffer is
        // drained.
        while (buffer.hasRemaining()) {
          channel.write(buffer);
        }
        // `true` forces metadata too, such as the file length.
        channel.force(true);
        durable = true;
      } finally {
        if (!durable) {
          deleteQuietly(tmp);
        }
      }
    });
  }

  /**
   * Runs {@code step} with the caller's interrupt status cleared, and restores it afterwards.
   */
  private static void uninterrupted(IoAction step) throws IOException {
    // FileChannel is interruptible: with the flag set, a write or force would close the channel
    // with ClosedByInterruptException. The flag is cleared for the step and set again afterwards.
    boolean interrupted = Thread.interrupted(); // clears, returning what it cleared
    try {
      step.run();
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static FileChannel open(Path tmp) throws IOException {
    // CREATE_NEW fails if the temp path already exists, so an existing file is never written over.
    Set<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    // Where POSIX permissions are supported, the file is created owner-only from the start. Probed on the
    // parent directory, where the file is created.
    if (Files.getFileAttributeView(tmp.getParent(), PosixFileAttributeView.class) != null) {
      FileAttribute<Set<PosixFilePermission>> owner =
          PosixFilePermissions.asFileAttribute(FILE_PERMS);
      return FileChannel.open(tmp, options, owner);
    }
    FileChannel channel = FileChannel.open(tmp, options);
    // Without POSIX support the file exists briefly with default access before restrictQuietly
    // narrows it.
    restrictQuietly(tmp);
    return channel;
  }

  /**
   * Publishes {@code from} at {@code to} with an atomic move, falling back to a replacing move.
   */
  static void rename(Path from, Path to) throws IOException {
    try {
      // With ATOMIC_MOVE, whether an existing target is replaced or refused depends on the
      // platform; a refusal lands in the catch below.
      Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException | FileAlreadyExistsException e) {
      // Non-atomic fallback, replacing any existing target.
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Fsyncs a directory so the renames inside it survive power loss as well as process death.
   *
   * @throws IOException where this platform cannot sync a directory
   */
  static void forceDirectory(Path dir) throws IOException {
    uninterrupted(() -> {
      // Platforms that cannot open a directory as a channel, or cannot force one, throw here, and
      // the probe relies on that.
      try (FileChannel channel = FileChannel.open(dir, StandardOpenOption.READ)) {
        channel.force(true);
      }
    });
  }

  /**
   * Probes whether this platform will fsync a directory; when it will not, the returned sync does nothing.
   */
  static DirectorySync probeDirectorySync(Path dir) {
    try {
      forceDirectory(dir);
      // One successful sync is taken to mean later ones will work, so later calls go straight to
      // forceDirectory and can still throw.
      return QueueFiles::forceDirectory;
    } catch (IOException | RuntimeException e) {
      // The no-op lets callers sync unconditionally on platforms without directory fsync.
      return sealed -> { };
    }
  }

  /**
   * Moves {@code from} to {@code to}, refusing to replace anything already there.
   *
   * <p>Not {@link #rename}: its fallback overwrites an existing target.</p>
   */
  static void moveAside(Path from, Path to) throws IOException {
    // Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException if the target exists,
    // so a file set aside never hides an earlier one.
    Files.move(from, to);
  }

  /**
   * Deletes {@code file} without raising.
   *
   * @return whether the delete succeeded (or the file was already gone)
   */
  static boolean deleteQuietly(Path file) {
    try {
      // deleteIfExists returns false for a missing file, which still counts as success here.
      Files.deleteIfExists(file);
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * Restricts the file or directory to its owner where the platform offers the control, silently where it
   * does not.
   */
  static void restrictQuietly(Path target) {
    try {
      boolean directory = Files.isDirectory(target);
      PosixFileAttributeView posix = Files.getFileAttributeView(target, PosixFileAttributeView.class);
      if (posix != null) {
        // Set directly on the existing path, so the umask does not apply.
        posix.setPermissions(directory ? DIR_PERMS : FILE_PERMS);
        return;
      }
      AclFileAttributeView acl = Files.getFileAttributeView(target, AclFileAttributeView.class);
      if (acl != null) {
        // Builds one ALLOW entry with every permission for the owner. setAcl replaces the whole
        // list, so every other principal loses access.
        AclEntry.Builder owner = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(acl.getOwner())
            .setPermissions(EnumSet.allOf(AclEntryPermission.class));
        if (directory) {
          // Let files and subdirectories inherit the owner's entry.
          owner.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT);
        }
        acl.setAcl(List.of(owner.build()));
        return;
      }
      // No attribute view at all: fall back to java.io.File permission bits.
      File file = target.toFile();
      // Each pair clears the bit for everyone, then grants it to the owner alone.
      file.setReadable(false, false);
      file.setReadable(true, true);
      file.setWritable(false, false);
      file.setWritable(true, true);
      file.setExecutable(false, false); // clear the group/other bits the umask granted
      if (directory) {
        file.setExecutable(true, true); // without search a directory cannot be traversed
      }
    } catch (IOException | RuntimeException e) {
      // Best effort: a failed restriction is not an error.
    }
  }
  /** An action that may throw {@link IOException}. */
  @FunctionalInterface
  private interface IoAction {
    void run() throws IOException;
  }
  /** The directory-sync capability. */
  @FunctionalInterface
  interface DirectorySync {
    void force(Path directory) throws IOException;
  }
}
