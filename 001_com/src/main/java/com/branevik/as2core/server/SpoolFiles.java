package com.branevik.as2core.server;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.store.Spool;
import com.branevik.as2core.util.Hex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;

/**
 * Durable file primitives for the spool: atomic replace through a forced sibling temp file, and
 * size-capped reads.
 */
final class SpoolFiles {

    private SpoolFiles() {
    }

    /**
     * How a durable write is forced.
     */
    interface Sync {

        /** Flush regular-file contents and metadata. */
        void file(Path file) throws IOException;

        /** Flush a directory's metadata. */
        void directory(Path dir);
    }

    /** Real durable mode: {@code force(true)} the file or directory. */
    static final Sync SYSTEM = new Sync() {

        /** Opened with {@link LinkOption#NOFOLLOW_LINKS} so a symlink is not followed. */
        @Override
        public void file(Path file) throws IOException {
            try (var ch = FileChannel.open(file,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ch.force(true);
            }
        }

        @Override
        public void directory(Path dir) {
            try (var ch = FileChannel.open(dir, StandardOpenOption.READ)) {
                ch.force(true);
            } catch (IOException | RuntimeException openedNothing) {
                // Best effort: failures to open or force a directory are ignored.
            }
        }
    };

    /**
     * Write {@code data} to {@code target} through a temp file that is moved over the target, so a
     * reader never observes a partial file; a failed write removes the temp.
     *
     * @param random entropy for the temp file's name
     */
    static void writeAtomically(Path target, byte[] data, SecureRandom random) throws IOException {
        var nonce = new byte[8];
        random.nextBytes(nonce);
        var tmp = target.resolveSibling("." + target.getFileName() + "." + Hex.encode(nonce) + ".tmp");
        var completed = false;
        try {
            try (var ch = FileChannel.open(tmp,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                // Restrict permissions before any data is written.
                Spool.restrictToOwner(tmp);
                var buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) {
                    ch.write(buffer);
                }
                ch.force(true);
            }
            Spool.atomicMove(tmp, target);
            completed = true;
        } finally {
            if (!completed) {
                Files.deleteIfExists(tmp);
            }
        }
    }

    /**
     * Read a file whose size must stay within a cap.
     *
     * @return the bytes, or {@code null} when there is no regular file there (a symlink counts as no
     *         file)
     * @throws LimitExceededException when the file is larger than {@code cap}
     */
    static byte[] readCapped(Path file, int cap, String limitName) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        // Bound before reading, since readAllBytes allocates for the whole file.
        if (Files.size(file) > cap) {
            throw new LimitExceededException(limitName, cap);
        }
        // Re-check the bytes actually read: the file may have grown between size() and the read.
        var data = Files.readAllBytes(file);
        if (data.length > cap) {
            throw new LimitExceededException(limitName, cap);
        }
        return data;
    }
}
