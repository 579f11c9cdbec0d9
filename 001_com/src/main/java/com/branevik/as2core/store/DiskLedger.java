package com.branevik.as2core.store;

import com.branevik.as2core.LimitExceededException;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Disk-pressure admission for spool writes: a write is refused before it
 * would eat into the volume's free-space floor.
 *
 * <p>The floor is {@code max(minFreeBytes, minFreePercent% of volume total)}.
 * Free space is measured on every admission; bytes held by open
 * {@link Reservation}s are counted against the remaining headroom, so
 * concurrent admissions never promise more than was measured. A failing
 * measurement is refused with a {@link LimitExceededException} carrying
 * the cause.
 */
public final class DiskLedger {
    /** Limit name reported in {@link LimitExceededException} refusals. */
    public static final String LIMIT_NAME = "spoolReservableBytes";

    private final long minFreeBytes;
    private final int minFreePercent;
    private final SpaceProvider space;

    private long reserved; // guarded by `this`

    /** Construct against the volume holding {@code spoolRoot}. */
    public DiskLedger(Path spoolRoot, long minFreeBytes, int minFreePercent) {
        this(minFreeBytes, minFreePercent,
                new FileStoreSpace(Objects.requireNonNull(spoolRoot, "spoolRoot")));
    }

    /** Test seam: explicit space measurements. */
    DiskLedger(long minFreeBytes, int minFreePercent, SpaceProvider space) {
        if (minFreeBytes < 0) {
            throw new IllegalArgumentException("minFreeBytes must be >= 0: " + minFreeBytes);
        }
        if (minFreePercent < 0 || minFreePercent > 100) {
            throw new IllegalArgumentException("minFreePercent must be 0..100: " + minFreePercent);
        }
        this.minFreeBytes = minFreeBytes;
        this.minFreePercent = minFreePercent;
        this.space = Objects.requireNonNull(space, "space");
    }

    /** Volume-measurement seam. */
    interface SpaceProvider {
        long usableSpace() throws IOException;
        long totalSpace() throws IOException;
    }

    /**
     * A slice of the ledger held for one writer. Closing returns the bytes
     * to the pool; closing twice is a no-op.
     */
    public final class Reservation implements AutoCloseable {
        private long bytes;
        private boolean closed;

        private Reservation(long bytes) { this.bytes = bytes; }

        /** Bytes currently held. */
        public long bytes() {
            synchronized (DiskLedger.this) {
                return bytes;
            }
        }

        /**
         * Grow the hold by another admission, checked like
         * {@link DiskLedger#reserve}. On {@link LimitExceededException}
         * the hold is unchanged.
         */
        public void grow(long more) throws LimitExceededException {
            if (more < 0) {
                throw new IllegalArgumentException("more must be >= 0: " + more);
            }
            synchronized (DiskLedger.this) {
                if (closed) throw new IllegalStateException("reservation closed");
                admit(more); // throws before `bytes`/`reserved` change
                bytes += more;
            }
        }

        /** Return the held bytes; a second close is a no-op. */
        @Override
        public void close() {
            synchronized (DiskLedger.this) {
                if (!closed) {
                    closed = true;
                    reserved -= bytes;
                }
            }
        }
    }

    /**
     * Admit {@code bytes} and hold them until the returned
     * {@link Reservation} closes.
     *
     * @throws LimitExceededException the measured headroom minus outstanding
     *         reservations cannot cover {@code bytes}, or the volume could
     *         not be measured
     */
    public Reservation reserve(long bytes) throws LimitExceededException {
        if (bytes < 0) {
            throw new IllegalArgumentException("bytes must be >= 0: " + bytes);
        }
        synchronized (this) {
            admit(bytes); // throws before any mutation
            return new Reservation(bytes);
        }
    }

    /** Measure and apply the admission, mutating {@code reserved} only
     *  on success. */
    private void admit(long bytes) throws LimitExceededException {
        long usable, total;
        try {
            usable = Math.max(0, space.usableSpace());
            total = Math.max(0, space.totalSpace());
        } catch (IOException | RuntimeException e) {
            // Unmeasurable volume: refuse, keeping the cause.
            LimitExceededException ex = new LimitExceededException(LIMIT_NAME, 0);
            ex.initCause(e);
            throw ex;
        }
        long headroom = headroom(usable, total);
        if (bytes > headroom) {
            // Report the remaining headroom, never negative.
            throw new LimitExceededException(LIMIT_NAME, Math.max(0, headroom));
        }
        reserved += bytes;
    }

    /** Space available to new admissions: usable minus the floor, minus
     *  outstanding reservations; {@code Long.MIN_VALUE} when the subtraction
     *  would underflow. */
    private long headroom(long usable, long total) {
        long floor = Math.max(minFreeBytes, percentOf(total, minFreePercent));
        long headroom = usable - floor;
        if (reserved > 0 && headroom < Long.MIN_VALUE + reserved) {
            return Long.MIN_VALUE;
        }
        return headroom - reserved;
    }

    /** {@code total * percent / 100}, computed without overflowing. */
    static long percentOf(long total, int percent) {
        return (total / 100) * percent + (total % 100) * percent / 100;
    }

    /** Bytes currently held by reservations (diagnostic). */
    public synchronized long reservedBytes() {
        return reserved;
    }

    /** Measured bytes usable right now. */
    public long usableBytes() throws IOException {
        return space.usableSpace();
    }

    /** Real volume measurement via the spool root's {@link FileStore}. */
    private static final class FileStoreSpace implements SpaceProvider {
        private final Path root;
        private volatile FileStore store;

        FileStoreSpace(Path root) {
            this.root = root.toAbsolutePath().normalize();
        }

        private FileStore store() throws IOException {
            FileStore s = store;
            if (s == null) {
                // The root's store is cached once the root exists; until then
                // the nearest existing ancestor is measured on each call.
                if (Files.exists(root)) {
                    s = Files.getFileStore(root);
                    store = s;
                } else {
                    Path p = root.getParent();
                    while (p != null && !Files.exists(p)) {
                        p = p.getParent();
                    }
                    if (p == null) {
                        throw new IOException("no existing ancestor of " + root);
                    }
                    s = Files.getFileStore(p);
                }
            }
            return s;
        }

        @Override
        public long usableSpace() throws IOException {
            return store().getUsableSpace();
        }

        @Override
        public long totalSpace() throws IOException {
            return store().getTotalSpace();
        }
    }
}
