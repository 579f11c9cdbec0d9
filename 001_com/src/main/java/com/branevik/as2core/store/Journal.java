package com.branevik.as2core.store;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.zip.CRC32;

/**
 * The lifecycle journal: an append-only, CRC-framed record under {@code <dir>/journal},
 * written by one background thread (group commit) and read back on demand for replay.
 *
 * <h3>Writer thread</h3>
 *
 * <p>All appends go through a bounded queue; one writer thread owns the channel, the
 * rotation decisions and the file header. Every instance holds a lock file for its
 * lifetime: an exclusive {@link FileLock} plus a process-wide registry keyed by file
 * identity. A second opener fails immediately with a
 * {@link Failure#UNEXPECTED_PROCESSING_ERROR}, never waits. Lock-file channels that cannot
 * be closed safely are parked and reused by the next acquire of the same file.
 *
 * <h3>Durability</h3>
 *
 * <p>{@code force=false} appends may sit in the OS page cache within the group-commit
 * window; {@code force=true} appends block until the force that covers them has completed.
 * Recovery drops a torn tail. A record with {@code seq <= durableSeq()} is durable.
 *
 * <h3>File header write point</h3>
 *
 * <p>A new day file is created with {@code CREATE_NEW} and its 5-byte header is written
 * and forced before the first record frame and before the directory is forced.
 */
public final class Journal implements Closeable {

    // ---------------------------------------------------------------------------
    // Defaults
    // ---------------------------------------------------------------------------

    static final String LOCK_FILE = ".lock";

    // ---------------------------------------------------------------------------
    // Options
    // ---------------------------------------------------------------------------

    /** Tuning knobs. */
    public record Options(long groupCommitMillis, int maxRecordBytes, int queueCapacity) {
        static final int MIN_RECORD_BYTES = 64;
        static final int MAX_RECORD_BYTES = 64 * 1024 * 1024;
        static final int MAX_QUEUE = 1_048_576;

        public Options {
            if (groupCommitMillis < 0 || groupCommitMillis > TimeUnit.HOURS.toMillis(1)) {
                throw new IllegalArgumentException("groupCommitMillis must be 0..3600000: " + groupCommitMillis);
            }
            if (maxRecordBytes < MIN_RECORD_BYTES || maxRecordBytes > MAX_RECORD_BYTES) {
                throw new IllegalArgumentException("maxRecordBytes must be " + MIN_RECORD_BYTES + ".."
                        + MAX_RECORD_BYTES + ": " + maxRecordBytes);
            }
            if (queueCapacity < 1 || queueCapacity > MAX_QUEUE) {
                throw new IllegalArgumentException("queueCapacity must be 1.." + MAX_QUEUE + ": " + queueCapacity);
            }
        }

        /** 10 ms group commit, 64 KiB records, 4096 queued appends. */
        public static Options defaults() {
            return new Options(10, 64 * 1024, 4096);
        }
    }

    // ---------------------------------------------------------------------------
    // Entry
    // ---------------------------------------------------------------------------

    /**
     * One replayed record. {@code fields} is a defensive, unmodifiable copy; a {@code null}
     * map becomes an empty one, null names or values are rejected.
     */
    public record Entry(long seq, long timeMillis, String type, String key, Map<String, String> fields) {
        public Entry {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(key, "key");
            fields = immutableCopy(fields);
        }
    }

    // ---------------------------------------------------------------------------
    // Process-wide lock registry
    // ---------------------------------------------------------------------------

    private record LockHold(FileChannel channel, FileLock lock, Object key) {}

    private static final Object REGISTRY = new Object();
    // guarded by REGISTRY
    private static final Set<Object> LOCKED = new HashSet<>();

    // Lock-file channels kept open instead of closed, since closing a channel on a file
    // locked elsewhere in this JVM can drop that lock. Reused by the next acquire of the
    // same file.
    private static final Map<Object, List<FileChannel>> PARKED = new HashMap<>();

    // ---------------------------------------------------------------------------
    // Writer queue items
    // ---------------------------------------------------------------------------

    private static final int KIND_RECORD = 0;
    private static final int KIND_SYNC = 1;
    private static final int KIND_ADVANCE = 2;
    private static final int KIND_CLOSE = 3;

    private record Item(int kind, long seq, long time, byte[] body, boolean force) {}

    private static final int MAX_BATCH = 1024;
    private static final int WRITE_BUFFER = 256 * 1024;

    private final Path dir;
    private final Path journalDir;
    private final Options options;
    private final LongSupplier clock;
    private final LockHold hold;
    private final long recoveredTruncatedBytes;
    private final ArrayBlockingQueue<Item> queue;
    private final long groupCommitNanos;

    // Producer-side serialization; also orders every seq allocation before its queue slot.
    private final ReentrantLock appendLock = new ReentrantLock();
    private long nextSeq;
    private volatile boolean closed;

    // Writer progress, guarded by the monitor.
    private final Object monitor = new Object();
    private long durableSeq;
    private Throwable failure;

    // Held by tests to stop the writer before it writes its next batch.
    private final ReentrantLock writerPause = new ReentrantLock();

    // Which file the replay covers up to and how far within. Published after each written
    // batch and each rollover.
    private record ActiveView(Path path, LocalDate day, long limit) {}
    private volatile ActiveView active;

    // Day of the newest record; skipped by retention so recovery still finds the last seq
    // after close+reopen.
    private volatile LocalDate anchorDay;

    // Number of channel forces the writer issued.
    private volatile long forceCount;

    // ---------------------------------------------------------------------------
    // Writer-thread state (from here on this thread is the only writer)
    // ---------------------------------------------------------------------------

    private Thread writer;
    private FileChannel channel;
    private LocalDate currentDay;
    private Path currentPath;
    private long position;
    private long writtenSeq;

    private final ByteBuffer buffer;
    private final CRC32 crc = new CRC32();
    private final byte[] seqTime = new byte[16];

    private Journal(Path dir, Options options, LongSupplier clock, LockHold hold, Recovery recovery) {
        this.dir = dir;
        this.journalDir = dir.resolve("journal");
        this.options = options;
        this.clock = clock;
        this.hold = hold;
        this.recoveredTruncatedBytes = recovery.truncated;
        this.queue = new ArrayBlockingQueue<>(options.queueCapacity());
        this.groupCommitNanos = TimeUnit.MILLISECONDS.toNanos(options.groupCommitMillis());
        this.nextSeq = recovery.lastSeq + 1;
        this.durableSeq = recovery.lastSeq; // records found on disk at recovery count as durable
        this.writtenSeq = recovery.lastSeq;
        this.anchorDay = recovery.anchorDay;
        this.channel = recovery.channel;
        this.currentDay = recovery.day;
        this.currentPath = recovery.path;
        this.position = recovery.end;
        this.active = recovery.path == null
                ? null
                : new ActiveView(recovery.path, recovery.day, recovery.end);
        this.buffer = ByteBuffer.allocate(Math.min(WRITE_BUFFER, Math.max(options.maxRecordBytes(), 16384)));
    }

    private static final class Recovery {
        FileChannel channel;
        Path path;
        LocalDate day;
        long end;
        long lastSeq;
        LocalDate anchorDay;
        long truncated;
    }

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    /** Opens (creating if needed) the journal under {@code dir} with the system clock. */
    public static Journal open(Path dir, Options options) throws IOException {
        return open(dir, options, System::currentTimeMillis);
    }

    static Journal open(Path dir, Options options, LongSupplier clock) throws IOException {
        Objects.requireNonNull(dir, "dir");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(clock, "clock");
        Path abs = dir.toAbsolutePath().normalize();
        Spool.createDirectoriesDurably(abs);

        LockHold hold = acquire(abs.toRealPath().resolve(LOCK_FILE), abs);
        Recovery recovery = null;
        try {
            Path jd = abs.resolve("journal");
            Spool.createDirectoriesDurably(jd);
            Spool.restrictQuietly(jd);
            recovery = recover(jd, options);
            Journal j = new Journal(abs, options, clock, hold, recovery);
            j.startWriter();
            return j;
        } catch (Throwable t) {
            if (recovery != null && recovery.channel != null) {
                closeQuietly(recovery.channel);
            }
            release(hold);
            throw t;
        }
    }

    private static LockHold acquire(Path lockFile, Path shownDir) throws IOException {
        synchronized (REGISTRY) {
            Object before = identity(lockFile);
            if (before != null && LOCKED.contains(before)) {
                throw locked(shownDir);
            }
            FileChannel lc = before == null ? null : unpark(before);
            if (lc == null) {
                lc = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            }
            Object key;
            try {
                key = identity(lockFile);
                if (key == null) {
                    throw new NoSuchFileException(lockFile.toString(), null, "lock file vanished while opening");
                }
            } catch (IOException | RuntimeException e) {
                // No usable key means this channel can never be released properly. Park it.
                park(new Object(), lc);
                throw e;
            }
            if (LOCKED.contains(key)) {
                // Two instances on one file (symlink or hardlink layout). Park the new
                // channel rather than risk another instance's lock.
                park(key, lc);
                throw locked(shownDir);
            }
            FileLock fl;
            try {
                fl = lc.tryLock();
            } catch (OverlappingFileLockException elsewhereInThisJvm) {
                park(key, lc);
                throw locked(shownDir);
            } catch (IOException | RuntimeException | Error e) {
                closeQuietly(lc);
                throw e;
            }
            if (fl == null) {
                closeQuietly(lc);
                throw locked(shownDir);
            }
            Spool.restrictQuietly(lockFile);
            LOCKED.add(key);
            return new LockHold(lc, fl, key);
        }
    }

    private static void release(LockHold hold) {
        synchronized (REGISTRY) {
            try {
                hold.lock().release();
            } catch (IOException | RuntimeException ignored) {
                // The channel close below drops the OS lock anyway.
            }
            closeQuietly(hold.channel());
            LOCKED.remove(hold.key());
        }
    }

    private static Object identity(Path file) throws IOException {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(file, BasicFileAttributes.class);
        } catch (NoSuchFileException absent) {
            return null; // never yet created: no such identity can be locked
        }
        Object fileKey = attrs.fileKey();
        return fileKey != null ? fileKey : file.toRealPath();
    }

    private static void park(Object key, FileChannel ch) {
        PARKED.computeIfAbsent(key, k -> new ArrayList<>()).add(ch);
    }

    private static FileChannel unpark(Object key) {
        List<FileChannel> l = PARKED.get(key);
        if (l == null) {
            return null;
        }
        FileChannel ch = l.remove(l.size() - 1);
        if (l.isEmpty()) {
            PARKED.remove(key);
        }
        return ch;
    }

    /** Number of parked lock-file channels. */
    static int parkedLockChannels() {
        synchronized (REGISTRY) {
            int n = 0;
            for (List<FileChannel> l : PARKED.values()) {
                n += l.size();
            }
            return n;
        }
    }

    private static As2Exception locked(Path dir) {
        return new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                "journal locked: " + dir);
    }

    // ---------------------------------------------------------------------------
    // Recovery
    // ---------------------------------------------------------------------------

    private static Recovery recover(Path journalDir, Options options) throws IOException {
        Recovery recovery = new Recovery();
        List<JournalFormat.DayFile> files = JournalFormat.list(journalDir);
        if (files.isEmpty()) {
            return recovery;
        }

        JournalFormat.DayFile newest = files.get(files.size() - 1);
        long size;
        boolean rewriteHeader;
        long validEnd;
        long lastSeq;
        try (FrameReader fr = new FrameReader(newest.path(), Long.MAX_VALUE, options.maxRecordBytes(), 0L)) {
            size = fr.size();
            FrameReader.HeaderState hs = fr.readHeader();
            if (hs == FrameReader.HeaderState.FOREIGN) {
                throw new As2Exception(Failure.MALFORMED,
                        "not an as2-core journal file: " + newest.path());
            }
            if (hs == FrameReader.HeaderState.UNSUPPORTED_VERSION) {
                throw new As2Exception(Failure.MALFORMED, "unsupported journal file version: " + newest.path());
            }
            rewriteHeader = hs == FrameReader.HeaderState.TORN;
            if (!rewriteHeader) {
                while (fr.next() != null) {
                    // walking to the first bad frame is the scan
                }
                refuseOversized(fr, newest.path(), options);
            }
            validEnd = rewriteHeader ? 0 : fr.validEnd();
            lastSeq = rewriteHeader ? 0 : fr.lastSeq();
        }

        // If the newest file holds no record, walk back to the newest earlier file that
        // does, for the last seq and its day.
        LocalDate anchor = lastSeq > 0 ? newest.day() : null;
        for (int i = files.size() - 2; i >= 0 && lastSeq == 0; i--) {
            JournalFormat.DayFile f = files.get(i);
            try (FrameReader fr = new FrameReader(f.path(), Long.MAX_VALUE, options.maxRecordBytes(), 0L)) {
                if (fr.readHeader() != FrameReader.HeaderState.OK) {
                    continue; // files with a bad header are skipped
                }
                while (fr.next() != null) {
                    // walk to the last good frame
                }
                refuseOversized(fr, f.path(), options);
                if (fr.lastSeq() > 0) {
                    lastSeq = fr.lastSeq();
                    anchor = f.day();
                }
            }
        }

        FileChannel ch = FileChannel.open(newest.path(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            if (rewriteHeader || validEnd < size) {
                ch.truncate(validEnd);
                if (rewriteHeader) {
                    writeFully(ch, ByteBuffer.wrap(JournalFormat.fileHeader()), 0);
                    validEnd = 5; // file header length
                }
                ch.force(true);
                recovery.truncated = size - (rewriteHeader ? 0 : validEnd);
            }
        } catch (IOException | RuntimeException e) {
            closeQuietly(ch);
            throw e;
        }
        recovery.channel = ch;
        recovery.path = newest.path();
        recovery.day = newest.day();
        recovery.end = validEnd;
        recovery.lastSeq = lastSeq;
        recovery.anchorDay = anchor;
        return recovery;
    }

    /** A valid frame above maxRecordBytes stops the replay like a bad CRC and would have clipped the seq window as torn tail. That must not happen silently. */
    private static void refuseOversized(FrameReader fr, Path file, Options options)
            throws As2Exception {
        if (fr.oversizedFrameBytes() > 0) {
            throw new As2Exception(Failure.MALFORMED,
                    "journal file " + file + " holds a valid record of " + fr.oversizedFrameBytes()
                            + " bytes at offset " + fr.validEnd() + ", larger than maxRecordBytes "
                            + options.maxRecordBytes() + ": maxRecordBytes is lower than records already written; nothing was changed");
        }
    }

    // ---------------------------------------------------------------------------
    // Writer thread
    // ---------------------------------------------------------------------------

    private void startWriter() {
        Thread t = new Thread(this::runWriter, "as2core-journal-writer");
        t.setDaemon(true);
        this.writer = t;
        t.start();
    }

    // ---------------------------------------------------------------------------
    // Appending
    // ---------------------------------------------------------------------------

    /**
     * Appends a record and returns its seq. The record becomes durable within the group-commit
     * window, not immediately. Blocks only while the queue is full.
     */
    public long append(String type, String key, Map<String, String> fields) throws IOException {
        return enqueue(type, key, fields, false).seq();
    }

    /** Appends a record and returns its seq, blocking until the batch that carries this record
     * has been forced to storage. */
    public long appendDurable(String type, String key, Map<String, String> fields) throws IOException {
        long seq = enqueue(type, key, fields, true).seq();
        awaitDurable(seq);
        return seq;
    }

    /** Blocks until every record appended before this call is durable. */
    public void sync() throws IOException {
        appendLock.lock();
        long target;
        try {
            ensureOpen();
            target = nextSeq - 1;
            synchronized (monitor) {
                throwIfFailed();
                if (durableSeq >= target) {
                    return;
                }
            }
            offer(new Item(KIND_SYNC, target, 0, null, true));
        } finally {
            appendLock.unlock();
        }
        awaitDurable(target);
    }

    record Stamp(long seq, long timeMillis) {}

    /** Allocates the seq, takes the current clock reading and queues the record as one
     * atomic step under appendLock. */
    Stamp enqueue(String type, String key, Map<String, String> fields, boolean force) throws IOException {
        String k = key == null ? "" : key;
        byte[] body = JournalFormat.encodeBody(type, k, fields, options.maxRecordBytes()); // size check before seq
        appendLock.lock();
        try {
            ensureOpen();
            long seq = nextSeq;
            long time = clock.getAsLong();
            offer(new Item(KIND_RECORD, seq, time, body, force));
            nextSeq = seq + 1;
            return new Stamp(seq, time);
        } finally {
            appendLock.unlock();
        }
    }

    void awaitDurable(long seq) throws IOException {
        synchronized (monitor) {
            while (durableSeq < seq) {
                throwIfFailed();
                if (!writer.isAlive()) {
                    throw new As2Exception(
                        Failure.UNEXPECTED_PROCESSING_ERROR,
                        "journal closed before seq " + seq + " was durable");
                }
                try {
                    monitor.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted waiting for the journal to sync");
                }
            }
        }
    }

    /** Moves the sequence space forward so the next append gets a seq above {@code seq};
     * does nothing if it is already there. */
    void advanceSeqTo(long seq) throws IOException {
        appendLock.lock();
        try {
            ensureOpen();
            if (seq < nextSeq) {
                return;
            }
            offer(new Item(KIND_ADVANCE, seq, 0, null, false));
            nextSeq = seq + 1;
        } finally {
            appendLock.unlock();
        }
    }

    /** Highest seq confirmed durable so far. */
    long durableSeq() {
        synchronized (monitor) {
            return durableSeq;
        }
    }

    /** Number of channel forces the writer issued (rotation and batch). */
    long forceCount() {
        return forceCount;
    }

    /** Lock that, while held, stops the writer before its next batch. Release via {@code unlock()}. */
    ReentrantLock writerPauseForTest() {
        return writerPause;
    }

    /** Queues an item, failing fast rather than waiting on a dead writer. */
    private void offer(Item item) throws IOException {
        synchronized (monitor) {
            throwIfFailed();
        }
        if (queue.offer(item)) {
            return;
        }
        while (true) {
            synchronized (monitor) {
                throwIfFailed();
            }
            try {
                if (queue.offer(item, OFFER_POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted waiting for journal queue space");
            }
        }
    }

    private static final long OFFER_POLL_MILLIS = 50;

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("journal closed");
        }
    }

    private void throwIfFailed() throws As2Exception {
        if (failure != null) {
            throw new As2Exception(
                Failure.UNEXPECTED_PROCESSING_ERROR,
                "journal writer failed: " + failure, failure);
        }
    }

    // ---------------------------------------------------------------------------
    // Writer loop
    // ---------------------------------------------------------------------------

    private void runWriter() {
        List<Item> batch = new ArrayList<>();
        boolean dirty = false;
        long deadline = 0;
        try {
            boolean stop = false;
            while (!stop) {
                Item first;
                try {
                    if (dirty) {
                        long wait = deadline - System.nanoTime();
                        first = wait > 0
                                ? queue.poll(wait, TimeUnit.NANOSECONDS)
                                : queue.poll();
                    } else {
                        first = queue.take();
                    }
                } catch (InterruptedException e) {
                    continue;
                }
                boolean forceNow = false;
                if (first != null) {
                    writerPause.lock();
                    writerPause.unlock();
                    batch.clear();
                    batch.add(first);
                    queue.drainTo(batch, MAX_BATCH - 1);
                    long batchSeq = writtenSeq;
                    boolean wrote = false;
                    for (Item item : batch) {
                        switch (item.kind()) {
                            case KIND_RECORD -> {
                                writeRecord(item);
                                wrote = true;
                                batchSeq = Math.max(batchSeq, item.seq());
                                if (!dirty) {
                                    dirty = true;
                                    deadline = System.nanoTime() + groupCommitNanos;
                                }
                                forceNow |= item.force();
                            }
                            case KIND_SYNC -> forceNow = true;
                            case KIND_ADVANCE -> batchSeq = Math.max(batchSeq, item.seq());
                            case KIND_CLOSE -> {
                                forceNow = true;
                                stop = true;
                            }
                            default -> throw new IllegalStateException("unknown journal item " + item.kind());
                        }
                    }
                    // Hand the batch to the channel; the force below makes it durable.
                    flushBuffer();
                    writtenSeq = batchSeq;
                    if (wrote) {
                        anchorDay = currentDay;
                    }
                    if (currentPath != null) {
                        active = new ActiveView(currentPath, currentDay, position);
                    }
                }
                // Force when the group-commit window has closed, a durability request
                // arrived or group commit is off.
                if (dirty && (forceNow
                        || groupCommitNanos == 0
                        || System.nanoTime() - deadline >= 0)) {
                    channel.force(false);
                    forceCount++;
                    dirty = false;
                }
                if (!dirty) {
                    // durableSeq only advances once nothing written is left unforced.
                    synchronized (monitor) {
                        if (writtenSeq > durableSeq) {
                            durableSeq = writtenSeq;
                        }
                        monitor.notifyAll();
                    }
                }
            }
        } catch (Throwable t) {
            synchronized (monitor) {
                failure = t;
                monitor.notifyAll();
            }
        } finally {
            if (channel != null) {
                closeQuietly(channel);
            }
        }
    }

    private void writeRecord(Item item) throws IOException {
        LocalDate day = JournalFormat.dayOf(item.time());
        // Calendar days only move forward within a run. A backwards clock step stays in
        // the current file instead of going back to an older one.
        if (currentDay != null && day.isBefore(currentDay)) {
            day = currentDay;
        }
        if (channel == null || day.isAfter(currentDay)) {
            rollTo(day);
        }

        // Frame: payload length, CRC, then seq and time (16 bytes) and the body.
        int payloadLen = 16 + item.body().length;
        ByteBuffer st = ByteBuffer.wrap(seqTime);
        st.putLong(item.seq()).putLong(item.time());
        crc.reset();
        crc.update(seqTime, 0, 16);
        crc.update(item.body(), 0, item.body().length);

        int frameLen = 8 + payloadLen;
        if (buffer.remaining() < frameLen) {
            flushBuffer();
        }
        if (buffer.remaining() < frameLen) {
            // Larger than the whole write buffer: written directly, after the flush
            // above, to keep ordering.
            ByteBuffer big = ByteBuffer.allocate(frameLen);
            big.putInt(payloadLen).putInt((int) crc.getValue()).put(seqTime).put(item.body());
            big.flip();
            position += writeFully(channel, big, position);
            return;
        }
        buffer.putInt(payloadLen).putInt((int) crc.getValue()).put(seqTime).put(item.body());
    }

    private void flushBuffer() throws IOException {
        if (buffer.position() == 0) {
            return;
        }
        buffer.flip();
        position += writeFully(channel, buffer, position);
        buffer.clear();
    }

    private void rollTo(LocalDate day) throws IOException {
        flushBuffer();
        if (channel != null) {
            // Rolling commits the file about to close, independent of the background force.
            channel.force(false);
            forceCount++;
            channel.close();
            channel = null;
        }
        Path p = JournalFormat.dayFile(journalDir, day);
        Path yearDir = p.getParent();
        for (Path created : Spool.createDirectoriesDurably(yearDir)) {
            Spool.restrictQuietly(created);
        }
        FileChannel ch = FileChannel.open(p, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
        try {
            Spool.restrictQuietly(p);
            // The header is written and forced before the directory entry is forced.
            writeFully(ch, ByteBuffer.wrap(JournalFormat.fileHeader()), 0);
            ch.force(true);
            forceCount++;
        } catch (IOException | RuntimeException e) {
            closeQuietly(ch);
            throw e;
        }
        Spool.forceDirectory(yearDir);
        channel = ch;
        currentDay = day;
        currentPath = p;
        position = 5; // file header length
        active = new ActiveView(p, day, position);
    }

    private static int writeFully(FileChannel ch, ByteBuffer buf, long at) throws IOException {
        int total = 0;
        while (buf.hasRemaining()) {
            total += ch.write(buf, at + total);
        }
        return total;
    }

    // ---------------------------------------------------------------------------
    // Replay
    // ---------------------------------------------------------------------------

    /** Replays every durable record in seq order, oldest first. Syncs first unless closed
     * or the writer has failed. */
    public void replay(Consumer<Entry> visitor) throws IOException {
        replayFrom(0, visitor);
    }

    /** Replays durable records with {@code seq > afterSeq} in seq order. Day files entirely
     * at or below the bound are skipped without being read. */
    public void replayFrom(long afterSeq, Consumer<Entry> visitor) throws IOException {
        Objects.requireNonNull(visitor, "visitor");
        if (!closed) {
            // A failed writer skips the sync; replay reads whatever reached the files.
            boolean failed;
            synchronized (monitor) {
                failed = failure != null;
            }
            if (!failed) {
                try {
                    sync();
                } catch (IllegalStateException raced) {
                    // close() raced us. Replay the final state.
                }
            }
        }
        ActiveView act = active;
        if (act == null) {
            return;
        }
        List<JournalFormat.DayFile> files = new ArrayList<>();
        for (JournalFormat.DayFile f : JournalFormat.list(journalDir)) {
            if (!f.day().isAfter(act.day())) {
                files.add(f);
            }
        }
        // seq monotonicity is checked across the replayed files. A vanished file is
        // passed over, since retention may run in parallel.
        long prev = 0;
        for (int i = 0; i < files.size(); i++) {
            JournalFormat.DayFile f = files.get(i);
            boolean isActive = f.day().equals(act.day());
            long limit = isActive ? act.limit() : Long.MAX_VALUE;
            if (afterSeq > 0 && i + 1 < files.size()) {
                // The first record of the next file is read; if it is at or below
                // afterSeq + 1, every record of this file is at or below the bound,
                // because seqs grow monotonically across files.
                JournalFormat.DayFile nf = files.get(i + 1);
                long nextLimit = nf.day().equals(act.day()) ? act.limit() : Long.MAX_VALUE;
                long nextFirst = firstSeq(nf.path(), nextLimit);
                if (nextFirst > 0 && nextFirst <= afterSeq + 1) {
                    continue;
                }
            }
            prev = replayFile(f.path(), limit, prev, afterSeq, visitor);
        }
    }

    /** Replays one day file up to {@code limit}, validating seq monotonicity against
     * {@code prev} and visiting records {@code > afterSeq}. Returns the new monotonicity
     * bound (the highest seq seen). A vanished file is passed over. */
    private long replayFile(Path file, long limit, long prev, long afterSeq,
            Consumer<Entry> visitor) throws IOException {
        FrameReader fr;
        try {
            fr = new FrameReader(file, limit, options.maxRecordBytes(), 0L);
        } catch (NoSuchFileException gone) {
            // Deleted by retention meanwhile: pass it over.
            return prev;
        }
        try (fr) {
            if (fr.readHeader() != FrameReader.HeaderState.OK) {
                throw new As2Exception(Failure.MALFORMED,
                        "journal file " + file + " has an invalid header");
            }
            Entry e;
            while ((e = fr.next()) != null) {
                if (e.seq() <= prev) {
                    throw new As2Exception(Failure.MALFORMED,
                            "journal file " + file + " goes back to seq " + e.seq() + " after " + prev);
                }
                prev = e.seq();
                if (e.seq() > afterSeq) {
                    visitor.accept(e);
                }
            }
            refuseOversized(fr, file, options);
            if (fr.problem() != null) {
                throw new As2Exception(Failure.MALFORMED,
                        "journal file " + file + " is corrupt at offset " + fr.validEnd()
                                + ": " + fr.problem());
            }
        }
        return prev;
    }

    /** Seq of the first valid record of a file up to {@code limit}. 0 if the file yields
     * none (empty file, bad header, torn first frame, vanished file). */
    private long firstSeq(Path file, long limit) throws IOException {
        try (FrameReader fr = new FrameReader(file, limit, options.maxRecordBytes(), 0L)) {
            if (fr.readHeader() != FrameReader.HeaderState.OK) {
                return 0;
            }
            Entry e = fr.next();
            return e == null ? 0 : e.seq();
        } catch (NoSuchFileException gone) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------
    // Retention
    // ---------------------------------------------------------------------------

    /** Deletes day files strictly before {@code day}, except the active file, the anchor of
     * the newest record and today's file. Year directories of earlier years are removed
     * once empty. Returns the number of deleted files. */
    public int deleteDaysBefore(LocalDate day) throws IOException {
        return deleteDaysBefore(day, Long.MAX_VALUE);
    }

    /**
     * Deletes day files strictly before {@code day} only when their whole record range is at
     * or below {@code coveredSeq}. A file whose last seq cannot be bounded (no later file with
     * a readable first record) is kept. {@code Long.MAX_VALUE} drops the seq condition, as in
     * {@link #deleteDaysBefore(LocalDate)}.
     */
    int deleteDaysBefore(LocalDate day, long coveredSeq) throws IOException {
        Objects.requireNonNull(day, "day");
        ensureOpen();
        sync();
        ActiveView act = active;
        if (act == null) {
            return 0;
        }
        LocalDate anchor = anchorDay;
        LocalDate today = JournalFormat.dayOf(clock.getAsLong());
        List<JournalFormat.DayFile> files = new ArrayList<>();
        for (JournalFormat.DayFile f : JournalFormat.list(journalDir)) {
            if (!f.day().isAfter(act.day())) {
                files.add(f);
            }
        }
        int deleted = 0;
        for (int i = 0; i < files.size(); i++) {
            JournalFormat.DayFile f = files.get(i);
            LocalDate d = f.day();
            // Today's, the active and the anchor day's files are never deleted.
            if (!d.isBefore(day) || !d.isBefore(today) || !d.isBefore(act.day())
                    || d.equals(anchor)
                    || coveredSeq != Long.MAX_VALUE
                            && lastSeqBound(files, i, act) > coveredSeq) {
                continue;
            }
            if (Files.deleteIfExists(f.path())) {
                deleted++;
            }
            if (d.getYear() < act.day().getYear()) {
                try {
                    Files.deleteIfExists(f.path().getParent());
                } catch (DirectoryNotEmptyException sibling) {
                    // Other files keep the directory.
                }
            }
        }
        if (deleted > 0) {
            Spool.forceDirectory(journalDir);
        }
        return deleted;
    }

    /** Upper bound for the last record seq of {@code files[i]}: the first seq of the next
     * file with a readable first record, minus 1, or {@code Long.MAX_VALUE} if none follows
     * (counts as unproven). */
    private long lastSeqBound(List<JournalFormat.DayFile> files, int i, ActiveView act)
            throws IOException {
        for (int j = i + 1; j < files.size(); j++) {
            JournalFormat.DayFile nf = files.get(j);
            long first = firstSeq(nf.path(),
                    nf.day().equals(act.day()) ? act.limit() : Long.MAX_VALUE);
            if (first > 0) {
                return first - 1;
            }
        }
        return Long.MAX_VALUE; // no later file has a readable first record
    }

    // ---------------------------------------------------------------------------
    // State, close
    // ---------------------------------------------------------------------------

    /** Number of torn-tail bytes discarded when this instance recovered. 0 for a clean tail. */
    public long recoveredTruncatedBytes() {
        return recoveredTruncatedBytes;
    }

    /** The directory this instance lives in (the {@code dir} passed to {@link #open}). */
    public Path directory() {
        return dir;
    }

    /** Syncs pending records, stops the writer and releases the lock. Appending afterwards
     * fails with {@link IllegalStateException}. */
    @Override
    public void close() throws IOException {
        appendLock.lock();
        boolean first;
        try {
            first = !closed;
            if (first) {
                closed = true;
                enqueueClose();
            }
        } finally {
            appendLock.unlock();
        }
        joinWriter();
        if (!first) {
            return;
        }
        release(hold);
        synchronized (monitor) {
            if (failure != null) {
                throw new As2Exception(
                    Failure.UNEXPECTED_PROCESSING_ERROR,
                    "journal writer had failed; records after seq " + durableSeq
                    + " may be lost: " + failure, failure);
            }
        }
    }

    private void enqueueClose() {
        Item stop = new Item(KIND_CLOSE, 0, 0, null, true);
        boolean interrupted = false;
        try {
            while (true) {
                synchronized (monitor) {
                    if (failure != null) {
                        return; // the writer is gone and the offer could never succeed
                    }
                }
                try {
                    if (queue.offer(stop, OFFER_POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                } catch (InterruptedException retry) {
                    interrupted = true; // complete the shutdown protocol first
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void joinWriter() {
        boolean interrupted = false;
        while (writer.isAlive()) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                interrupted = true; // close() must not return with a live writer
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException | RuntimeException ignored) {
            // best-effort cleanup
        }
    }

    /** Immutable, insertion-ordered copy; a null map gives an empty one, null names or
     * values are rejected. */
    static Map<String, String> immutableCopy(Map<String, String> fields) {
        if (fields == null || fields.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> copy = new LinkedHashMap<>(fields);
        for (Map.Entry<String, String> e : copy.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                throw new IllegalArgumentException("field names and values must not be null");
            }
        }
        return Collections.unmodifiableMap(copy);
    }
}
